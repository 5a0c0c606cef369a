/*
 * Renders the photographer-side order list as a search field, a horizontally scrolling row of
 * status chips and a lazy list of order cards. All state comes from CMyOrdersViewModel, which the
 * screen collects as state. The screen only forwards keyword edits, clears and tab taps to the
 * view model, then reads back the keyword, active tab, loading flag, full order list and filtered
 * visible list. A refresh is launched when the screen enters composition. Tapping a card pushes
 * that order's detail route on the shared navigator, and the back action pops the screen.
 */
package com.pritarel.app.ui.photographer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.SearchOrderField
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.Format

/**
 * 我的订单（C 端摄影师版）：按关键字搜索、按状态切换，列出订单。
 */
@Composable
fun CMyOrdersScreen(entryUid: Long) {
    // The key includes entryUid, so each entry user gets a separate view model instance.
    val vm: CMyOrdersViewModel = viewModel(key = "c-myorders-$entryUid")
    val st by vm.state.collectAsState()
    val nav = ServiceLocator.navigator

    // Keyed on Unit, so the refresh runs when the screen enters composition and not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }

    PageScaffold("我的订单", true, { nav.pop() }, false) {
        SearchOrderField(
            value = st.keyword,
            onValueChange = { vm.onKeywordChange(it) },
            onClear = { vm.clearKeyword() },
            placeholder = "搜索订单号 / 手机号 / 店名",
        )
        // 状态 tab（横滑）
        Row(
            Modifier.fillMaxWidth().background(Pal.paper).horizontalScroll(rememberScrollState())
                .padding(horizontal = rpx(24), vertical = rpx(20)),
            horizontalArrangement = Arrangement.spacedBy(rpx(16)),
            verticalAlignment = Alignment.Top,
        ) {
            for ((k, label) in vm.tabs) {
                TabChip(label, st.activeTab == k) { vm.onTab(k) }
            }
        }

        val visible = st.visible
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            when {
                // The loading placeholder appears only while nothing has loaded yet, so a refresh
                // over existing orders keeps showing the old list.
                st.loading && st.allOrders.isEmpty() -> item { Loading() }
                visible.isEmpty() -> item {
                    EmptyHint(
                        when {
                            st.noMatch -> "没有匹配的订单"
                            st.allOrders.isEmpty() -> "暂无相关订单"
                            else -> "该状态下暂无订单"
                        },
                    )
                }
                else -> {
                    // Keying by id keeps each row's state attached to its order as filtering
                    // reorders the list, so ids must be unique because LazyColumn rejects
                    // duplicate keys.
                    items(visible, key = { it.id }) { order ->
                        MyOrderCard(order) {
                            nav.push(Route.COrderDetail(order.id))
                        }
                    }
                    // The end marker is added only after a non-empty list.
                    item { EndMark() }
                }
            }
        }
    }
}

/** C 端订单卡：店名、状态、套餐、拍摄时间、顾客，底部为订单号与金额。 */
@Composable
fun MyOrderCard(
    order: OrderItem,
    onClick: () -> Unit,
) {
    CardBox(
        Modifier.padding(horizontal = rpx(24), vertical = rpx(12)).clickable(onClick = onClick),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets a long store name shrink and ellipsize instead of
            // pushing the status tag off the row, while a short name keeps its natural width.
            Text(order.storeBName, color = Pal.ink, fontSize = rpxText(30),
                fontWeight = FontWeight.Medium, fontFamily = serifFamily,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            Spacer(Modifier.width(rpx(16)))
            StatusTag(order.status, Format.dreamerOrderStatusText(order))
        }
        OrderLine("套餐", order.packageName)
        OrderLine("拍摄时间", Format.shootTimeText(order.shootTime))
        OrderLine("顾客", order.customerName)
        Row(Modifier.fillMaxWidth().padding(top = rpx(16)), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The order number takes the leftover width and ellipsizes, so the amount on the right
            // always keeps its full width.
            Text(order.orderNo, color = Pal.ink45, fontSize = rpxText(22), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(rpx(16)))
            Text(Format.formatMoney(order.amount), color = Pal.amber, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun TabChip(label: String, active: Boolean, onClick: () -> Unit) {
    // Active and inactive chips swap background and text colours, so the selected tab reads as
    // inverted.
    Text(
        label, modifier = Modifier.clip(RoundedCornerShape(rpx(999)))
            .background(if (active) Pal.ink else Pal.white)
            .clickable(onClick = onClick)
            .padding(horizontal = rpx(28), vertical = rpx(14)),
        color = if (active) Pal.paper else Pal.ink65,
        fontSize = rpxText(26), fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
    )
}

@Composable
private fun OrderLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(top = rpx(12)), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The fixed 140 rpx label width lines up the values of every row in one column.
        Text(label, color = Pal.ink45, fontSize = rpxText(24), modifier = Modifier.width(rpx(140)))
        // A blank value shows a dash, so the row never collapses to a label alone.
        Text(value.ifBlank { "—" }, color = Pal.ink, fontSize = rpxText(24), modifier = Modifier.weight(1f))
    }
}

@Composable
private fun Loading() {
    // This reuses the empty-hint style so the loading text sits where the empty message would.
    EmptyHint("加载中...")
}

@Composable
private fun EndMark() {
    Text(
        "— 没有更多了 —", color = Pal.ink30, fontSize = rpxText(22), textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = rpx(32)),
    )
}
