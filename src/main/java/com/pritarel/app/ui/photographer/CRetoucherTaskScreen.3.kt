package com.pritarel.app.ui.photographer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

@Composable
private fun ColumnScope.OrderCardBody(
    order: RetoucherOrder,
    state: State<CRetoucherTaskViewModel.UiState>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight with fill = false lets a long store name shrink and ellipsize so the status
        // tag keeps its full width. A short name takes only the space it needs.
        Text(
            order.storeAName.ifBlank { "修图任务" },
            modifier = Modifier.weight(1f, fill = false),
            color = Pal.ink,
            fontSize = rpxText(32),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(rpx(16)))
        StatusTag(
            status = order.status,
            text = order.taskStatusText.ifBlank { Format.statusText(order.status) },
        )
    }

    // The ownership check comes first, so an order not yet claimed by this user always shows the
    // claim prompt, whatever its status. Any status other than the two listed falls through to the
    // read-only message.
    val stageText = when {
        !state.value.mine -> "下一步：认领任务后开始选片"
        order.status == "pending_select" -> "当前任务：选片 · 完成后确认进入精修"
        order.status == "pending_retouch" -> "当前任务：精修交付 · 保存链接与加修信息"
        else -> "任务已流转，可查看交付记录"
    }
    Text(
        stageText,
        modifier = Modifier.padding(top = rpx(16)),
        color = Pal.ink65,
        fontSize = rpxText(24),
    )

    TaskLine("订单号", order.orderNo)
    TaskLine("套餐", order.packageName)
    TaskLine("拍摄时间", Format.shootTimeText(order.shootTime))
    TaskLine("顾客", order.customerName)
    TaskLine("摄影师", order.photographerName)
    TaskLine("修图师", order.selectorName)
    // Link and extra-retouch lines appear only when they carry data, so an order early in the flow
    // shows no empty rows.
    if (order.selectCloudUrl.isNotBlank()) TaskLine("底片链接", order.selectCloudUrl)
    if (order.retouchCloudUrl.isNotBlank()) TaskLine("精修链接", order.retouchCloudUrl)
    if (order.extraRetouch) TaskLine(
        "加修",
        "${order.extraRetouchCount} 张 · ${Format.formatMoney(order.extraRetouchAmount)}",
    )
}

private fun onKindChanged(
    pickingKind: MutableState<String>,
    showPicker: MutableState<Boolean>,
    kind: String,
) {
    // The kind is set before the picker is shown, so the picker opens already knowing the chosen
    // kind.
    pickingKind.value = kind
    showPicker.value = true
}

private fun saveRetouchCloudUrl(
    viewModel: CRetoucherTaskViewModel,
    orderId: Long,
    state: State<CRetoucherTaskViewModel.UiState>,
) {
    // This saves the URL currently being edited in UI state, not the value already stored on the
    // order.
    viewModel.saveCloudUrl(orderId, state.value.retouchCloudUrl)
}

private fun retryDeliveries(
    viewModel: CRetoucherTaskViewModel,
    orderId: Long,
) {
    viewModel.retryDeliveries(orderId)
}

private fun onUrlChanged(
    editingUrl: MutableState<String>,
    it: String,
) {
    editingUrl.value = it
}

private fun claimTask(
    viewModel: CRetoucherTaskViewModel,
    orderId: Long,
) {
    viewModel.claim(orderId)
}

private fun onSelectUrlChanged(
    viewModel: CRetoucherTaskViewModel,
    it: String,
) {
    viewModel.onSelectCloudUrl(it)
}

private fun confirmSelect(
    viewModel: CRetoucherTaskViewModel,
    confirmSelect: MutableState<Boolean>,
) {
    // The confirmation dialog opens only when validation passes. On failure the flag stays
    // unchanged.
    if (viewModel.validateSelect()) {
        confirmSelect.value = true
    }
}

private fun beginRetouch(viewModel: CRetoucherTaskViewModel) {
    viewModel.beginRetouchEdit()
}

private fun onRetouchUrlChanged(
    viewModel: CRetoucherTaskViewModel,
    it: String,
) {
    viewModel.onRetouchCloudUrl(it)
}

private fun onExtraRetouchChanged(
    viewModel: CRetoucherTaskViewModel,
    it: Boolean,
) {
    viewModel.onExtraRetouch(it)
}

private fun onCountChanged(
    viewModel: CRetoucherTaskViewModel,
    it: String,
) {
    viewModel.onCount(it)
}

private fun onAmountChanged(
    viewModel: CRetoucherTaskViewModel,
    it: String,
) {
    viewModel.onAmount(it)
}

private fun showReceiptPicker(receiptPickRequested: MutableState<Boolean>) {
    receiptPickRequested.value = true
}

private fun showRetouchEditor(openRetouchEditor: MutableState<Boolean>) {
    openRetouchEditor.value = true
}

private fun removeReceipt(viewModel: CRetoucherTaskViewModel) {
    viewModel.removeReceipt()
}

private fun submitRetouch(
    viewModel: CRetoucherTaskViewModel,
    orderId: Long,
) {
    viewModel.submitRetouch(orderId)
}

@Composable
private fun ColumnScope.FinishedNotice(order: RetoucherOrder) {
    InnerTitle("当前任务", first = false)
    Text(
        "该任务已进入「${Format.statusText(order.status)}」，无需继续操作。",
        color = Pal.ink65,
        fontSize = rpxText(26),
        lineHeight = rpxText(39f),
    )
}

@Composable
private fun RetouchSummaryBlock(
    order: RetoucherOrder,
    onEdit: () -> Unit,
) {
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
        InnerTitle("精修信息 · 已保存", first = false)
        if (order.retouchCloudUrl.isNotBlank()) {
            TaskLine("精修网盘链接", order.retouchCloudUrl)
        }
        if (order.extraRetouch) {
            // The receipt note is appended only when a receipt value is present. It is never shown
            // for orders without extra retouching.
            val receipt = if (order.extraRetouchReceipt.isNotBlank()) " · 凭证已上传" else ""
            TaskLine(
                "是否加修",
                "加修 ${order.extraRetouchCount} 张 · ${Format.formatMoney(order.extraRetouchAmount)}$receipt",
            )
        } else {
            TaskLine("是否加修", "不加修")
        }
        Spacer(Modifier.height(rpx(18)))
        // The 48dp minimum height keeps the button at the common touch-target size even with
        // compact text.
        OutlineButton(
            text = "修改",
            modifier = Modifier.heightIn(min = 48.dp),
            onClick = onEdit,
        )
    }
}
