/*
 * Renders a bill management page from the state flow of CBillsViewModel. It shows a channel
 * toggle, a date range filter with reset and export buttons, a row of totals and one card per
 * bill. Taps go to the view model's setters, and each new state it emits is collected and
 * recomposes the page. Export passes the view model a callback, and saveAndOpen writes the
 * returned spreadsheet bytes through FileExport and reports the outcome with a toast.
 * PhotographerBillCard and payMethodText are public and work on a single bill or method code; the
 * other helpers are private layout pieces.
 */
package com.pritarel.app.ui.photographer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.BillItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.DatePickField
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.SectionTitle
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.FileExport
import com.pritarel.app.util.Format

@Composable
fun CBillsScreen(entryUid: Long) {
    // The key includes entryUid, so each distinct uid gets its own view model in the owner's
    // store, while recompositions with the same uid reuse the existing one.
    val vm: CBillsViewModel = viewModel(key = "c-bills-$entryUid")
    // st is the latest snapshot of the flow; every emission recomposes this screen, and every
    // branch below reads from it.
    val st by vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    val ctx = LocalContext.current

    // Keyed on Unit, this effect runs when the screen enters composition, not on each
    // recomposition, and it always calls initDates before load.
    LaunchedEffect(Unit) { vm.initDates(); vm.load() }

    // The back action pops the shared navigator; the title, the lambda and both flags are passed
    // to PageScaffold by position.
    PageScaffold(
        "账单管理",
        true,
        { nav.pop() },
        false,
    ) {
        // weight(1f) means the scaffold content is laid out in a column, so the list fills
        // whatever height the scaffold leaves.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            // Payment channel toggle
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Pal.paper)
                        .padding(horizontal = 24.rpx, vertical = 20.rpx),
                    horizontalArrangement = Arrangement.spacedBy(16.rpx),
                ) {
                    // A tab is active only when st.type equals its key exactly, so a type outside
                    // these three keys leaves every tab unhighlighted.
                    listOf("" to "全部", "wechat" to "微信支付", "credit" to "记账").forEach { (t, label) ->
                        val active = st.type == t
                        // Equal weights give the three tabs equal widths. Clipping before
                        // background and clickable makes the fill and ripple follow the rounded
                        // corners, and the padding after clickable enlarges the tap area.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.rpx))
                                .background(if (active) Pal.ink else Pal.white)
                                .clickable { vm.setType(t) }
                                .padding(vertical = 20.rpx),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                label,
                                color = if (active) Pal.paper else Pal.ink65,
                                fontSize = 26.rpxText,
                            )
                        }
                    }
                }
            }

            // Date filter
            item {
                CardBox(modifier = Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx)) {
                    // The picked date string goes straight to the view model setter; the field
                    // shows whatever st holds.
                    FilterRow("开始日期", st.startDate, "选择开始日期") { vm.setStartDate(it) }
                    Spacer(Modifier.height(16.rpx))
                    FilterRow("结束日期", st.endDate, "选择结束日期") { vm.setEndDate(it) }
                    Spacer(Modifier.height(24.rpx))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Reset only delegates to clearFilter; what the filter returns to is
                        // decided there.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.rpx))
                                .border(2.rpx, Pal.ink14, RoundedCornerShape(12.rpx))
                                .clickable { vm.clearFilter() }
                                .padding(horizontal = 32.rpx, vertical = 16.rpx),
                        ) {
                            Text("重置", color = Pal.ink65, fontSize = 26.rpxText)
                        }
                        // While st.exporting is true, the button turns grey and clickable is
                        // disabled, so a second export cannot start until the flag goes false in a
                        // later state.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.rpx))
                                .background(if (st.exporting) Pal.ink30 else Pal.ink)
                                .clickable(enabled = !st.exporting) {
                                    // The callback receives the file name, the bytes, a count
                                    // string and a capped flag, and it captures ctx from
                                    // LocalContext for saving.
                                    vm.export { name, bytes, count, capped ->
                                        saveAndOpen(ctx, name, bytes, count, capped)
                                    }
                                }
                                .padding(horizontal = 32.rpx, vertical = 16.rpx),
                        ) {
                            Text(
                                if (st.exporting) "导出中..." else "导出账单明细",
                                color = Pal.paper,
                                fontSize = 26.rpxText,
                            )
                        }
                    }
                }
            }

            // Summary
            item {
                CardBox(modifier = Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx)) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 16.rpx),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Three equal-weight columns; the two money totals use Format.formatMoney,
                        // and the count is shown as a plain number.
                        SummaryItem(
                            text = Format.formatMoney(st.totalWechat),
                            label = "已支付合计",
                            modifier = Modifier.weight(1f),
                            price = true,
                        )
                        SummaryItem(
                            text = Format.formatMoney(st.totalCredit),
                            label = "记账合计",
                            modifier = Modifier.weight(1f),
                            price = true,
                        )
                        SummaryItem(
                            text = "${st.count}",
                            label = "账单笔数",
                            modifier = Modifier.weight(1f),
                            price = false,
                        )
                    }
                }
            }

            // Bill list
            item { SectionTitle("账单明细（${st.count}）") }
            // The placeholder shows only when loading with no rows yet; during a reload that
            // already has rows, the old list stays visible. Once loading ends with an empty list,
            // the empty hint appears.
            if (st.loading && st.list.isEmpty()) {
                item { LoadingShimmer(h = 80.rpx) }
            } else if (st.list.isEmpty()) {
                item { EmptyHint("暂无账单") }
            } else {
                // Keying by id keeps item identity stable when the list reloads; duplicate ids
                // would make LazyColumn throw.
                items(st.list, key = { it.id }) { item ->
                    PhotographerBillCard(item, payMethodText(item.payMethod))
                }
                // The bottom gap is added only after a non-empty list.
                item { BottomSpacer() }
            }
        }
    }
}

/**
 * Puts a fixed 160-rpx label beside a DatePickField that takes the rest of the row, passing each
 * pick to onPick.
 */
@Composable
private fun FilterRow(label: String, value: String, placeholder: String, onPick: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Pal.ink45, fontSize = 26.rpxText, modifier = Modifier.width(160.rpx))
        Box(modifier = Modifier.weight(1f)) {
            DatePickField(value, placeholder, onPick = onPick)
        }
    }
}

/**
 * Stacks a large value over a small label; price selects amber for money values, and ink
 * otherwise.
 */
@Composable
private fun SummaryItem(text: String, label: String, modifier: Modifier, price: Boolean) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text,
            color = if (price) Pal.amber else Pal.ink,
            fontSize = 34.rpxText,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(8.rpx))
        Text(label, color = Pal.ink45, fontSize = 22.rpxText)
    }
}

/**
 * Draws one bill as a header, three label and value rows, then the order number and amount. The
 * tag status is "paid" only when payMethod is "wechat"; every other code, including "credit" and
 * unknown ones, gets "pending_payment". The tag text comes from the caller, which here passes
 * payMethodText(item.payMethod).
 */
@Composable
fun PhotographerBillCard(item: BillItem, payMethodText: String) {
    CardBox(modifier = Modifier.padding(horizontal = 24.rpx, vertical = 12.rpx)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.rpx),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight plus ellipsis lets a long store name shrink to one line, so the status tag
            // always keeps its space.
            Text(
                item.storeBName,
                color = Pal.ink,
                fontSize = 30.rpxText,
                fontWeight = FontWeight.Medium,
                fontFamily = serifFamily,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(16.rpx))
            StatusTag(
                status = if (item.payMethod == "wechat") "paid" else "pending_payment",
                text = payMethodText,
            )
        }
        Spacer(Modifier.height(12.rpx))

        BillRow("套餐", item.packageName)
        BillRow("账单时间", Format.billDateText(item.billDate))
        BillRow("顾客", item.customerName)

        Spacer(Modifier.height(16.rpx))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The order number is cut the same way so the amount on the right is never pushed out.
            Text(
                item.orderNo,
                color = Pal.ink45,
                fontSize = 22.rpxText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(16.rpx))
            Text(
                Format.formatMoney(item.amount),
                color = Pal.amber,
                fontSize = 30.rpxText,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The fixed 150-rpx label column lines up values across rows, and top alignment keeps a wrapped
 * value's first line level with its label.
 */
@Composable
private fun BillRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.rpx),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = Pal.ink45,
            fontSize = 24.rpxText,
            modifier = Modifier.width(150.rpx),
        )
        Text(
            value,
            color = Pal.ink,
            fontSize = 24.rpxText,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Maps the two known codes to display labels and returns any other code unchanged; for example,
 * "cash" is shown as "cash".
 */
fun payMethodText(m: String): String = when (m) {
    "wechat" -> "微信支付"
    "credit" -> "记账"
    else -> m
}

/**
 * The Boolean from FileExport.saveAndOpen picks the message. On true, a count toast is shown only
 * if count is non-empty, so an empty count gives no feedback. On false, the toast says the file
 * was kept in the app cache directory.
 */
private fun saveAndOpen(ctx: Context, fileName: String, bytes: ByteArray, count: String, capped: Boolean) {
    // The 5000-row note is added whether or not the file could be opened.
    val cappedTip = if (capped) "\n\n注意：账单超过 5000 条，本次仅导出最新 5000 条。" else ""
    // The MIME type is the standard one for xlsx workbooks.
    if (FileExport.saveAndOpen(ctx, fileName, bytes, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
        if (count.isNotEmpty()) AppEvents.toast("已导出 $count 条账单$cappedTip")
    } else {
        AppEvents.toast("导出成功，文件已保存至应用缓存目录$cappedTip")
    }
}

/**
 * Draws one flat, rounded, tinted block of height h as a placeholder; it has no animation.
 */
@Composable
private fun LoadingShimmer(h: Dp) {
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 24.rpx, vertical = 12.rpx).height(h)
            .clip(RoundedCornerShape(16.rpx)).background(Pal.ink06)
    )
}

/**
 * Adds trailing space so the last card does not sit flush against the bottom of the list.
 */
@Composable
private fun BottomSpacer() {
    Spacer(Modifier.height(40.rpx))
}
