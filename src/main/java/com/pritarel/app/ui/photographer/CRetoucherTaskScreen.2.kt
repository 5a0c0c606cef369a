package com.pritarel.app.ui.photographer

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.theme.rpx

// Page body: loading and error hints, the order card, and the block that matches the order's status.
@Composable
private fun ColumnScope.PageContent(
    model: CRetoucherTaskViewModel,
    taskId: Long,
    state: State<CRetoucherTaskViewModel.UiState>,
    confirmBackState: MutableState<Boolean>,
    deliveryKindState: MutableState<String>,
    deliveryExtraState: MutableState<String>,
    deliveryNoteState: MutableState<String>,
    selectState: MutableState<String>,
    retouchEditState: MutableState<Boolean>,
    retouchSummaryState: MutableState<Boolean>,
) {
    val s = state.value
    val order = s.order

    // With no order yet, only the loading hint shows. Once an order exists, a reload keeps the
    // page and adds the hint at the top.
    if (s.loading && order == null) {
        RetoucherLoadingHint("正在加载修图任务…")
        return
    }
    // The error card does not end the page, so an order loaded earlier stays visible below the
    // retry.
    if (s.loadError != null) {
        RetoucherErrorCard(s.loadError!!, s.loading, { model.load(taskId) })
    }
    if (order == null) {
        // The empty hint shows only when loading finished without error, so a failed load does not
        // also claim the task is missing.
        if (s.loadError == null) EmptyHint("任务不存在，可能已被其他修图师认领")
        return
    }
    if (s.loading) {
        RetoucherLoadingHint("正在更新任务…")
    }

    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
        OrderCardContent(order = order, state = state)
    }

    // 已认领状态：根据 order.status 渲染不同区域
    if (s.mine) {
        // The delivery block shows for every status of a claimed task, on top of the status block
        // below.
        DeliveryBlock(
            state = s,
            flag = confirmBackState.value,
            onKind = { onDeliveryKindChanged(deliveryKindState, deliveryExtraState, it) },
            onSubmit = { submitDelivery(model, taskId, state) },
            onConfirm = { confirmDelivery(model, taskId) },
            onNote = { onDeliveryNoteChanged(deliveryNoteState, it) },
        )
    }

    // An unclaimed task shows only the claim block, whatever its status.
    if (!s.mine) {
        ClaimBlock(claiming = s.claiming, onClaim = { claimTask(model, taskId) })
    } else if (order.status == "pending_select") {
        SelectBlock(
            url = s.selectCloudUrl,
            saving = s.savingSelect,
            onUrlChanged = { onSelectUrlChanged(model, it) },
            onConfirm = { confirmSelect(model, selectState) },
        )
    } else if (order.status == "pending_retouch") {
        val savedRetouch = s.savedRetouch
        // A saved retouch shows as a summary until editing starts.
        if (savedRetouch != null && !s.retouchEditing) {
            RetouchSummaryBlock(order = savedRetouch, onEdit = { editSavedRetouch(model) })
        } else {
            RetouchBlock(
                state = s,
                flag = confirmBackState.value,
                onTextChanged = { onRetouchTextChanged(model, it) },
                onFlagChanged = { onRetouchFlagChanged(model, it) },
                onNoteChanged = { onRetouchNoteChanged(model, it) },
                onLinkChanged = { onRetouchLinkChanged(model, it) },
                onEditExisting = { startRetouchEdit(retouchEditState) },
                onCancelEditExisting = { dismissSummary(retouchSummaryState) },
                onSave = { submitRetouch(model) },
                onSubmit = { confirmRetouch(model, taskId) },
            )
        }
    } else {
        // 其他状态
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
            OtherStatusContent(order = order)
        }
    }
    Spacer(Modifier.height(rpx(40)))
}
