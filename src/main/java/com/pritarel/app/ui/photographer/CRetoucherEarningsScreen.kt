/*
 * Shows a retoucher's earnings as a tabbed page. The screen gets a view model keyed by `entryUid`,
 * asks it to refresh once on entry, and redraws from its state flow. The segmented control sends
 * tab changes to `onTab`. The list shows a loading message, an empty message, or a summary card, a
 * breakdown card and one card per retoucher row. The private helpers lay out single rows and share
 * the same label-left, value-right pattern.
 */
package com.pritarel.app.ui.photographer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.Segmented
import com.pritarel.app.ui.components.SegmentedStyle
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.Format

@Composable
fun CRetoucherEarningsScreen(entryUid: Long) {
    // Putting `entryUid` in the key gives each entry its own view model instance under the same
    // store owner, so two entries never share loading state, tab or rows.
    val model: CRetoucherEarningsViewModel = viewModel(key = "c-retoucher-earnings-$entryUid")
    val state by model.state.collectAsState()
    val navigator = ServiceLocator.navigator
    // The `Unit` key runs this only when the screen enters composition, not on recomposition or
    // tab switches; any reload after a tab change has to come from `onTab`.
    LaunchedEffect(Unit) { model.refresh() }

    PageScaffold("我的业绩", true, { navigator.pop() }, false) {
        Segmented(
            options = model.tabs,
            selected = model.tabs.first { it.first == state.activeTab },
            label = { it.second },
            modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(16)),
            style = SegmentedStyle.Box
        ) { model.onTab(it.first) }

        LazyColumn(Modifier.fillMaxSize()) {
            // Loading is tested before emptiness, so rows already in state stay hidden until
            // loading clears, and an empty result shows the empty message only after loading ends.
            when {
                state.loading -> item {
                    Text(
                        "加载中…",
                        color = Pal.ink45,
                        fontSize = rpxText(24),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(vertical = rpx(80))
                    )
                }
                state.rows.isEmpty() -> item {
                    Text(
                        "暂无数据",
                        color = Pal.ink45,
                        fontSize = rpxText(24),
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(vertical = rpx(80))
                    )
                }
                else -> {
                    item {
                        CardBox(
                            modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(8))
                        ) {
                            // Only the exact id "month" gets the monthly label; every other tab id
                            // falls through to the cumulative label.
                            val label = if (state.activeTab == "month")
                                "本月应发工资" else "累计应发工资"
                            Text(label, color = Pal.ink45, fontSize = rpxText(24))
                            Spacer(Modifier.height(rpx(10)))
                            Text(
                                Format.formatMoney(state.totalSalary),
                                color = Pal.amber,
                                fontSize = rpxText(56),
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = serifFamily
                            )
                            Spacer(Modifier.height(rpx(8)))
                            Text(
                                "完成订单 ${state.totalOrders} 单",
                                color = Pal.ink45,
                                fontSize = rpxText(22)
                            )
                        }
                    }
                    item {
                        CardBox(
                            modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(8))
                        ) {
                            Text(
                                "明细",
                                color = Pal.ink,
                                fontSize = rpxText(30),
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = serifFamily,
                                modifier = Modifier.padding(bottom = rpx(8))
                            )
                            // The totals here come straight from state fields. The screen does not
                            // add them up from `rows`, so they can differ from the per-row cards
                            // if the state does.
                            MoneyLine("底薪", state.totalBase)
                            MoneyLine("提成", state.totalCommission)
                            MoneyLine("加修业绩", state.totalPerformance)
                            MoneyLine("实体产品", state.totalProduct)
                            CountLine("完成订单", state.totalOrders)
                            // This footnote only describes how the commission base is computed. No
                            // value on this screen is calculated from it.
                            Text(
                                "提成基数 = 加修业绩 − 实体产品金额",
                                color = Pal.ink30,
                                fontSize = rpxText(22),
                                lineHeight = rpxText(33f),
                                modifier = Modifier.padding(top = rpx(16))
                            )
                        }
                    }
                    item {
                        Text(
                            "修图师明细",
                            color = Pal.ink45,
                            fontSize = rpxText(24),
                            modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(12))
                        )
                    }
                    // Lazy list keys must be unique, so two rows with the same `selectorId` would
                    // make the list fail. The stable key also keeps each card's position across
                    // refreshes.
                    items(state.rows, key = { it.selectorId }) { row ->
                        EarningCard(row)
                    }
                    // Bottom spacer, so the last card does not sit against the screen edge.
                    item { Spacer(Modifier.height(rpx(40))) }
                }
            }
        }
    }
}

@Composable
private fun EarningCard(row: RetoucherEarningRow) {
    CardBox(
        modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(8))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank name falls back to a generic label. `weight` with `fill = false` lets a long
            // name shrink and ellipsize, so the salary on the right always keeps its space.
            Text(
                row.selectorName.ifBlank { "修图师" },
                color = Pal.ink,
                fontSize = rpxText(30),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )
            Spacer(Modifier.width(rpx(16)))
            Text(
                Format.formatMoney(row.salary),
                color = Pal.amber,
                fontSize = rpxText(32),
                fontWeight = FontWeight.SemiBold
            )
        }
        MoneyLine("底薪", row.baseSalary)
        Text(
            "提成比例",
            color = Pal.ink45,
            fontSize = rpxText(24),
            modifier = Modifier.padding(top = rpx(12))
        )
        // `commissionRate` is a fraction turned into a whole percent. Going through `BigDecimal`
        // avoids binary rounding: 0.29 * 100 as a `Double` is 28.999999999999996, which `toInt`
        // would make 28, but here it gives 29. `toInt` still truncates, so 0.125 shows as 12%.
        Text(
            "${row.commissionRate.toBigDecimal().movePointRight(2).toInt()}% · 提成 ${Format.formatMoney(row.commission)}",
            color = Pal.ink,
            fontSize = rpxText(24),
            modifier = Modifier.padding(top = rpx(4))
        )
        MoneyLine("加修业绩", row.performance)
        MoneyLine("实体产品", row.productAmount)
        CountLine("完成订单", row.orderCount)
    }
}

@Composable
private fun MoneyLine(label: String, value: Double) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = rpx(14)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Pal.ink45, fontSize = rpxText(24))
        Text(Format.formatMoney(value), color = Pal.ink, fontSize = rpxText(24))
    }
}

@Composable
private fun CountLine(label: String, count: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = rpx(14)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Pal.ink45, fontSize = rpxText(24))
        Text("$count 单", color = Pal.ink, fontSize = rpxText(24))
    }
}
