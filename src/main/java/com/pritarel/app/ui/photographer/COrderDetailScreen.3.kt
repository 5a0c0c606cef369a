package com.pritarel.app.ui.photographer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

// This file holds part of the order detail screen: the package details section and the
// shooting details section with its tappable location rows. The members below are declared
// elsewhere in the screen and are used here:
//   private fun DetailRow(label: String, value: String)
//   private fun navToLocation(context: Context, loc: JsonElement)
//   private fun OrderItem.locations(): List<JsonElement>

@Composable
private fun ColumnScope.PackageDetailsSection(
    item: OrderItem,
    state: State<COrderDetailViewModel.UiState>,
) {
    InnerTitle("套餐详情")
    DetailRow("套餐", item.packageName)
    // The order's own item name wins over the package's includes text. If both are missing, the
    // value is an empty string rather than the row being dropped.
    DetailRow(
        "套餐内容",
        item.packageItemName.takeIf { it.isNotBlank() }
            ?: state.value.packageInfo?.includes.orEmpty(),
    )
    Text(
        Format.formatMoney(item.amount),
        color = Pal.amber,
        fontSize = rpxText(40),
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = rpx(12)),
    )
    // The settlement row is omitted when no settle price is set.
    item.photographerSettlePrice?.let { DetailRow("结算价格", Format.formatMoney(it)) }
    val packageInfo = state.value.packageInfo
    packageInfo?.duration?.takeIf { it.isNotBlank() }?.let {
        // This row appears only when the package info has a non-blank duration, but it shows the
        // order's item name when that is non-blank and falls back to the duration otherwise.
        DetailRow("拍摄时长", item.packageItemName.takeIf { itemName -> itemName.isNotBlank() } ?: it)
    }
    packageInfo?.description?.takeIf { it.isNotBlank() }?.let { DetailRow("套餐说明", it) }
    packageInfo?.notice?.takeIf { it.isNotBlank() }?.let { DetailRow("注意事项", it) }
}

@Composable
private fun ColumnScope.ShootDetailsSection(item: OrderItem, context: Context) {
    InnerTitle("拍摄信息")
    DetailRow("拍摄时间", Format.shootTimeText(item.shootTime))
    val locationList = item.locations()
    // With no locations, one placeholder row is shown and the return skips the per-location rows.
    if (locationList.isEmpty()) {
        DetailRow("拍摄地点", "—")
        return
    }
    locationList.forEachIndexed { index, loc ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = rpx(14)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Labels are numbered from 1 only when there are several locations. For example, two
            // locations give "地点 1" and "地点 2", while a single one keeps "拍摄地点".
            Text(
                if (locationList.size > 1) "地点 ${index + 1}" else "拍摄地点",
                color = Pal.ink45,
                fontSize = rpxText(26),
                modifier = Modifier.width(rpx(140)),
            )
            Text(
                Format.locationText(loc),
                color = Pal.ink,
                fontSize = rpxText(26),
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(rpx(12)))
            // Each button's lambda captures its own loc, so a tap opens that row's location.
            Box(
                Modifier
                    .clip(RoundedCornerShape(rpx(10)))
                    .background(Pal.ink)
                    .clickable { navToLocation(context, loc) }
                    .padding(horizontal = rpx(20), vertical = rpx(10)),
                contentAlignment = Alignment.TopStart,
            ) { Text("导航", color = Pal.paper, fontSize = rpxText(22)) }
        }
    }
}
