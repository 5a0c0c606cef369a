/*
 * Renders a scrolling page for one photographer entry: three summary stats, the list of shoot
 * orders and the list of reviews. All of it is read from a single state flow of a view model
 * scoped to the entry id. The screen collects that state, asks the view model to refresh when it
 * enters composition, and rebuilds the list whenever new state arrives. Tapping an order card
 * pushes an order detail route, and the back action pops the shared navigator. Private helpers
 * draw the stat cells, review cards, label-value rows and placeholders, and format the average
 * rating.
 */
package com.pritarel.app.ui.photographer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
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
import com.pritarel.app.data.model.PhotographerReview
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.Hairline
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.SectionTitle
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.Format
import java.util.Locale

@Composable
fun COrdersReviewsScreen(entryUid: Long) {
    // The key includes entryUid so each entry gets its own view model instance and state; with a
    // fixed key, opening a different entry would reuse the previous entry's data.
    val vm: COrdersReviewsViewModel = viewModel(key = "c-reviews-$entryUid")
    val state by vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    // Keyed on Unit, so refresh runs once each time the screen enters composition, not on every
    // recomposition that new state triggers.
    LaunchedEffect(Unit) { vm.refresh() }

    PageScaffold(
        "订单与评价",
        true,
        { nav.pop() },
        false,
    ) {
        // weight(1f) makes the list take the vertical space left inside the scaffold; single items
        // and keyed lists are mixed in this one lazy list.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // 统计
            item {
                CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = rpx(16)),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each stat has weight 1f, so the three cells split the row width into
                        // equal thirds.
                        StatItem(state.orderCount.toString(), "累计接单", Modifier.weight(1f))
                        StatItem(fmtAvg(state.avg), "我的评分", Modifier.weight(1f))
                        StatItem(state.reviewCount.toString(), "评价数", Modifier.weight(1f))
                    }
                }
            }
            // 拍摄订单
            item { SectionTitle("拍摄订单（${state.orders.size}）") }
            // The loading placeholder appears only while nothing is shown yet; during a refresh
            // that already has orders, the existing cards stay visible.
            if (state.loading && state.orders.isEmpty()) {
                item { loadingPlaceholder() }
            } else if (state.orders.isEmpty()) {
                item { emptyOrdersPlaceholder() }
            } else {
                // Order keys get an "o-" prefix and review keys an "r-" prefix because both lists
                // share one LazyColumn, where keys must be unique; an order and a review with the
                // same id would otherwise collide.
                items(state.orders, key = { "o-${it.id}" }) { order ->
                    CardBox(
                        Modifier
                            .padding(horizontal = rpx(24), vertical = rpx(12))
                            .clickable { nav.push(Route.COrderDetail(order.id)) }
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                order.packageName,
                                color = Pal.ink,
                                fontSize = rpxText(30),
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(rpx(16)))
                            StatusTag(order.status, Format.dreamerOrderStatusText(order))
                        }
                        ReviewLine("摄影店", order.storeBName)
                        ReviewLine("拍摄时间", Format.shootTimeText(order.shootTime))
                        ReviewLine("顾客", order.customerName)
                        ReviewLine("金额", Format.formatMoney(order.amount))
                    }
                }
            }
            // 评价
            item { SectionTitle("我的评价（${state.reviewCount}）") }
            // Reviews get no loading placeholder: while loading with no reviews, items receives an
            // empty list and the section shows only its title.
            if (!state.loading && state.reviews.isEmpty()) {
                item { emptyReviewsPlaceholder() }
            } else {
                items(state.reviews, key = { "r-${it.id}" }) { review -> ReviewCard(review) }
            }
            item { bottomSpacer() }
        }
    }
}

@Composable
private fun StatItem(value: String, label: String, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = Pal.ink, fontSize = rpxText(40), fontWeight = FontWeight.SemiBold, fontFamily = serifFamily)
        Spacer(Modifier.height(rpx(8)))
        Text(label, color = Pal.ink45, fontSize = rpxText(22))
    }
}

@Composable
private fun ReviewCard(review: PhotographerReview) {
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A review without an attached order shows an empty store name instead of failing on
            // null.
            Text(
                review.order?.storeAName.orEmpty(),
                color = Pal.ink,
                fontSize = rpxText(28),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(rpx(16)))
            Text("${review.stars} ★", color = Pal.amber, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(rpx(12)))
        // Blank content is replaced by placeholder text, and the same blank check picks the faded
        // colour so the placeholder reads as secondary.
        Text(
            review.content.ifBlank { "（无文字评价）" },
            color = if (review.content.isBlank()) Pal.ink30 else Pal.ink,
            fontSize = rpxText(26),
            lineHeight = rpxText(39f)
        )
        // The reply block and its hairline separator are drawn only for a non-blank reply, so
        // cards without a reply end straight after the content.
        if (review.reply.isNotBlank()) {
            Spacer(Modifier.height(rpx(16)))
            Hairline()
            Spacer(Modifier.height(rpx(16)))
            Text(
                "商家回复：${review.reply}",
                color = Pal.teal,
                fontSize = rpxText(24),
                lineHeight = rpxText(36f)
            )
        }
        Spacer(Modifier.height(rpx(16)))
        // Missing or blank package name and shoot time are dropped before joining. Both present
        // gives "name · time", one gives that value alone, and none gives an empty line.
        val pkgName = review.order?.packageName?.takeIf { it.isNotBlank() }
        val shootTime = review.order?.shootTime?.takeIf { it.isNotBlank() }?.let { Format.shootTimeText(it) }
        val sub = listOfNotNull(pkgName, shootTime).joinToString(" · ")
        Text(sub, color = Pal.ink45, fontSize = rpxText(22))
    }
}

@Composable
private fun ReviewLine(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(top = rpx(12)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The fixed label width keeps values lined up in one column across rows; the value takes
        // the remaining width and shows a dash when blank.
        Text(label, color = Pal.ink45, fontSize = rpxText(24), modifier = Modifier.width(rpx(140)))
        Text(value.ifBlank { "—" }, color = Pal.ink, fontSize = rpxText(24), modifier = Modifier.weight(1f))
    }
}

/**
 * Locale.US forces a dot as the decimal separator whatever the device locale, with one decimal
 * place; for example 4.66 becomes "4.7" and 0.0 becomes "0.0".
 */
private fun fmtAvg(v: Double): String = String.format(Locale.US, "%.1f", v)

@Composable
private fun loadingPlaceholder() {
    EmptyHint("加载中...")
}

@Composable
private fun emptyOrdersPlaceholder() {
    EmptyHint("\u6682\u65e0\u62cd\u6444\u8ba2\u5355")
}

@Composable
private fun emptyReviewsPlaceholder() {
    EmptyHint("\u6682\u65e0\u8bc4\u4ef7")
}

@Composable
private fun bottomSpacer() {
    // Adds 60 rpx of empty space after the last review card at the end of the list.
    Spacer(Modifier.height(rpx(60)))
}
