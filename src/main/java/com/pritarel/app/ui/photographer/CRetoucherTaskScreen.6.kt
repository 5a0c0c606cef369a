package com.pritarel.app.ui.photographer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.rpx

/**
 * 修图师任务详情页。
 */
@Composable
fun CRetoucherTaskScreen(
    navController: NavHostController,
    taskId: String,
    vm: CRetoucherTaskViewModel = viewModel(),
) {
    val s = vm.state
    // Keyed on taskId, so it loads again only when the task changes, not on every recomposition;
    // the top bar refresh reloads by hand.
    LaunchedEffect(taskId) { vm.refresh(taskId) }
    Scaffold(
        topBar = {
            AppTopBar(
                title = "任务详情",
                onBack = { navController.popBackStack() },
                actionIconVector = Icons.Outlined.Refresh,
                onAction = { vm.refresh(taskId) },
            )
        },
        bottomBar = {
            BottomBarHost(
                navController = navController,
                showRetoucherTabs = false,
                showBackTabs = false,
                showPhotographerCapture = s.task?.showClaimEntry == true,
            )
        },
    ) { p ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(p)
                .padding(rpx(24))
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(rpx(24)),
        ) {
            if (s.error != null) {
                // A task kept from an earlier load that is readonly history replaces the raw error
                // with an informational notice.
                if (s.task?.isReadonlyHistory == true) {
                    CAlert(
                        type = AlertType.INFO,
                        title =
                            "本任务在运营台已取消/已结束，已无可供作业的任务入口；下方为历史记录，接口返回为已作废/已结束时无法再抢单、提交返工、材料或改片结果。",
                        color = WaTheme.bizInfo,
                    )
                } else {
                    CAlert(title = s.error, color = WaTheme.statusRefuse)
                }
            }
            CtTaskBlock(s.task, s.seedImagePreview)
            when {
                // Readonly history is tested first, so a cancelled or finished task shows no claim
                // or progress entry even if its other flags are set.
                s.task?.isReadonlyHistory == true -> {}
                // Claim entry appears here only for tasks in state P4 and takes priority over the
                // in-progress check; the `!!` cannot throw because the safe call has just matched
                // true.
                s.task?.showClaimEntry == true && (s.task!!.state == TaskState.P4) ->
                    ScratchEntryBlock(navController, taskId)
                s.task?.isInProgress == true -> ProgressBlock(s, navController, taskId)
                else -> ScratchEntryBlock(navController, taskId)
            }
            CRetoucherReviewSection(s = s, vm = vm, taskId = taskId)
            // Hidden when the task or its delivery block is null.
            if (s.task?.deliveryBlock?.needShow == true) {
                DeliveryBlock(
                    st = s,
                    pickerBusy = s.pickerBusy,
                    onPick = { vm.pickDelivery(it) },
                    onSaveCloudUrl = { vm.saveCloudUrl(taskId) },
                    onRetry = { vm.refresh(taskId) },
                    onPreview = { vm.preview(it) },
                )
            }
        }
    }
}

@Composable
private fun RetouchBlock(
    st: CRetoucherTaskViewModel.UiState,
    onCountChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    CardBox(Modifier) {
        // Both fields pass raw text upward; the keyboard types only shape input, and parsing
        // happens elsewhere.
        SimpleTextField(st.countText, "请输入张数", onCountChange, KeyboardType.Number)
        SimpleTextField(st.amountText, "请输入金额（元）", onAmountChange, KeyboardType.Decimal)
        Button(onClick = { onSubmit() }) { Text("提交") }
        Button(onClick = { onCancel() }) { Text("取消") }
    }
}

@Composable
private fun DeliveryBlock(
    st: CRetoucherTaskViewModel.UiState,
    pickerBusy: Boolean,
    onPick: (String) -> Unit,
    onSaveCloudUrl: () -> Unit,
    onRetry: () -> Unit,
    onPreview: (String) -> Unit,
) {
    CardBox(Modifier.padding(rpx(24), rpx(8))) {
        // Disabled while a pick is in progress so a second picker cannot open; save and retry are
        // not gated.
        Button(onClick = { onPick("image/*") }, enabled = !pickerBusy) { Text("选择成片") }
        Button(onClick = onSaveCloudUrl) { Text("保存云盘链接") }
        Button(onClick = onRetry) { Text("重试") }
    }
}
