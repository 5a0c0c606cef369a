/*
 * Renders the photographer's order page from CHomeViewModel state, refreshing once on entry and
 * again on pull-to-refresh. Keyword edits, tab picks and notice dismissals go back to the view
 * model, and the screen redraws from the state it emits. A frozen account adds a red banner above
 * the content. Retouchers get only an entry card to their workbench and earnings. Everyone else
 * gets a search field, underline tabs and a list of order cards that open the order's detail
 * route.
 */
package com.pritarel.app.ui.photographer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.NoticeBar
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SearchOrderField
import com.pritarel.app.ui.components.Segmented
import com.pritarel.app.ui.components.SegmentedStyle
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.Format

/** 摄影「订单页」。
 *  下方列表卡（拍摄信息行，无"接/拒接单"按钮）。
 *  修图师只显示"修图工作台 + 我的业绩"入口卡。*/
@Composable
fun CHomeScreen() {
    // The key carries the session generation, so a new session generation gets its own
    // CHomeViewModel instead of reusing the state held by the previous one.
    val vm: CHomeViewModel = viewModel(key = "c-home-${ServiceLocator.session.state.collectAsState().value.generation}")
    val st by vm.state.collectAsState()
    val nav = ServiceLocator.navigator

    // Keyed on Unit, this runs once when the screen enters composition; the pull gesture below
    // calls refresh(true) instead.
    LaunchedEffect(Unit) { vm.refresh() }

    PageScaffold(title = "订单", scrollable = false, leading = { }, tabRoot = true) {
        NoticeBar(st.notices, vm::closeNotice, Modifier.padding(horizontal = 24.rpx(), vertical = 12.rpx()), false)

        // 账号被冻结醒目色条
        if (st.frozen) FrozenBanner()

        // 修图师身份 → 仅显示修图入口卡（工作台 + 业绩），不展示订单列表/搜索/tab
        if (st.isRetoucher) {
            RetoucherEntryCard(
                onOpenWorkbench = { nav.push(Route.CRetoucher) },
                onOpenEarnings = { nav.push(Route.CRetoucherEarnings) },
            )
            // Returning from the content lambda here means search, tabs and the order list are
            // never composed for retouchers.
            return@PageScaffold
        }

        // 订单号/手机号/店名搜索
        SearchOrderField(
            value = st.keyword,
            onValueChange = vm::onKeywordChange,
            onClear = vm::clearKeyword,
            placeholder = "搜索订单号 / 手机号 / 店名",
        )

        // tab 切换（下划线样式）
        Segmented(
            options = vm.tabs,
            selected = vm.tabs.first { it.first == st.activeTab },
            label = { it.second },
            onSelect = { vm.onTab(it.first) },
            style = SegmentedStyle.Underline,
        )

        // Orders shown are visibleOrders, while allOrders decides the loading and empty cases
        // below.
        val orders = st.visibleOrders
        val refreshing = st.loading
        // With a non-scrolling scaffold, weight(1f) gives the list whatever height remains under
        // the search field and tabs; the spinner follows st.loading.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { vm.refresh(true) },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            LazyColumn(Modifier.fillMaxSize()) {
                when {
                    // During a load with nothing fetched yet, only an empty item is shown, so no
                    // empty hint appears before the first result.
                    st.loading && st.allOrders.isEmpty() -> item { }
                    orders.isEmpty() -> item {
                        EmptyHint(
                            text = when {
                                st.noMatch -> "没有匹配的订单"
                                st.allOrders.isEmpty() -> "暂无订单"
                                else -> "该时间段暂无订单"
                            },
                        )
                    }
                    else -> {
                        // Keying items by order id keeps each card's identity when the list is
                        // filtered or refreshed; two orders with the same id would break the
                        // LazyColumn key rule.
                        items(orders.size, key = { orders[it].id }) { i ->
                            val o = orders[i]
                            COrderCard(o) { nav.push(Route.COrderDetail(o.id)) }
                        }
                        item { }
                    }
                }
            }
        }
    }
}

@Composable
private fun RetoucherEntryCard(onOpenWorkbench: () -> Unit, onOpenEarnings: () -> Unit) {
    // The two buttons below both use weight(1f), so they split the row width equally.
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 24.rpx())) {
        Text("修图工作台", fontSize = 40.rpxText(), fontWeight = FontWeight.SemiBold, fontFamily = serifFamily, color = Pal.ink)
        Spacer(Modifier.height(12.rpx()))
        Text(
            "认领待选片订单，提交底片与精修网盘链接，录入顾客加修信息。",
            fontSize = 24.rpxText(), color = Pal.ink45, lineHeight = 38f.rpxText(),
        )
        Spacer(Modifier.height(28.rpx()))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.rpx()), verticalAlignment = Alignment.Top) {
            PrimaryButton("进入工作台", modifier = Modifier.weight(1f), onClick = onOpenWorkbench)
            OutlineButton("我的业绩", modifier = Modifier.weight(1f), onClick = onOpenEarnings)
        }
    }
}

@Composable
private fun FrozenBanner() {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Pal.frozenRed)
            .padding(horizontal = 24.rpx(), vertical = 20.rpx()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("账号已被平台冻结，暂时无法接单，请联系平台客服", color = Pal.paper, fontSize = 24.rpxText())
    }
}

/** 订单卡片：拍摄信息行，无操作按钮。 */
@Composable
fun COrderCard(order: OrderItem, onClick: () -> Unit) {
    // Padding comes before clickable, so the outer margin is not part of the tap area.
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 20.rpx()).clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets a long store name shrink and ellipsize so the status
            // tag stays visible, without stretching a short name.
            Text(order.storeBName, fontSize = 30.rpxText(), fontWeight = FontWeight.SemiBold, color = Pal.ink, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            Spacer(Modifier.width(16.rpx()))
            StatusTag(order.status, Format.dreamerOrderStatusText(order))
        }
        // 聚焦套餐/拍摄/地点/顾客，不展示价格。
        COrderRow("套餐", order.packageName)
        // Format helpers turn the raw shoot time and location into display text; no price is shown
        // on this card.
        COrderRow("拍摄时间", Format.shootTimeText(order.shootTime))
        COrderRow("地点", Format.locationText(order.shootLocation))
        COrderRow("顾客", order.customerName)
    }
}

@Composable
private fun COrderRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(top = 14.rpx()), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // A fixed 140 rpx label column lines up the values of every row in the card.
        Text(label, fontSize = 26.rpxText(), color = Pal.ink45, modifier = Modifier.width(140.rpx()), lineHeight = 39f.rpxText())
        // An empty value shows a dash instead of a blank cell.
        Text(value.ifEmpty { "—" }, fontSize = 26.rpxText(), color = Pal.ink, modifier = Modifier.weight(1f), lineHeight = 39f.rpxText())
    }
}
