package com.pritarel.app.ui.photographer

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.CachedImage
import com.pritarel.app.ui.components.ChipTone
import com.pritarel.app.ui.components.GhostButton
import com.pritarel.app.ui.components.ImagePreview
import com.pritarel.app.ui.components.InfoBlock
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SizedBox
import com.pritarel.app.ui.components.StatusChip
import com.pritarel.app.ui.theme.*

private const val MAX_PHOTOS = 9

@Composable
fun COrderDetailScreen(entryUid: Long, orderId: Long) {
    // The ViewModel is keyed by entryUid only, so two entries with the same uid share one instance
    // even if their orderId differs.
    val model = viewModel<COrderDetailViewModel>(key = "c-order-$entryUid")
    val ui by model.state.collectAsState()
    val nav = ServiceLocator.navigator
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val showArrive = remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once when this screen enters composition; a later change of
    // orderId does not reload.
    LaunchedEffect(Unit) { model.load(ctx, orderId) }

    val showAddSheet = remember { mutableStateOf(false) }
    // Holds the camera target as a String between launch and result. It is plain remember state,
    // so it is lost if the composition is recreated.
    val pendingUri = remember { mutableStateOf<String?>(null) }
    val previewUrl = remember { mutableStateOf("") }

    val pickMulti = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris -> model.uploadPicked(scope, ctx, orderId, uris, MAX_PHOTOS) }

    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success && pendingUri.value != null) {
            // The photo is uploaded only when the camera reports success and a target was
            // recorded. The same MAX_PHOTOS cap applies as for gallery picks.
            model.uploadPicked(scope, ctx, orderId, listOf(Uri.parse(pendingUri.value)), MAX_PHOTOS)
        }
    }

    // An empty string means no preview is open, and closing resets it to empty.
    if (previewUrl.value.isNotBlank()) {
        ImagePreview(previewUrl.value, onClose = { previewUrl.value = "" })
    }

    if (showArrive.value) {
        ModalConfirm(
            title = "确认顾客到达",
            message = "确认顾客已到达拍摄地点？确认后订单进入「拍摄中」流程。",
            confirmText = "确认到达",
            onDismiss = { showArrive.value = false },
            onConfirm = {
                showArrive.value = false
                model.confirmArrive(ctx, orderId)
            },
        )
    }

    // This dialog stays up as long as failedPhotos is non-empty. Confirming hands exactly those
    // photos to deferUploads, and dismissing clears them through dismissUploadDialog.
    if (ui.failedPhotos.isNotEmpty()) {
        ModalConfirm(
            title = "照片上传失败",
            message = "是否先开始拍摄，照片稍后补传？\n照片会暂存在本机，网络恢复后可在本页点「立即上传照片」。",
            confirmText = "稍后补传",
            onDismiss = { model.dismissUploadDialog() },
            onConfirm = { model.deferUploads(ctx, orderId, ui.failedPhotos) },
        )
    }

    if (showAddSheet.value) {
        BottomSheet("添加照片", { showAddSheet.value = false }, {}) {
            PrimaryButton(text = "从相册选择", onClick = {
                showAddSheet.value = false
                pickMulti.launch("image/*")
            })
            GhostButton(text = "拍照", onClick = {
                showAddSheet.value = false
                val uri = runCatching { createCameraUri(ctx, orderId) }.getOrNull()
                if (uri != null) {
                    // The target is stored before launching, because the TakePicture result only
                    // reports success and not which URI was written.
                    pendingUri.value = uri.toString()
                    takePicture.launch(uri)
                }
            })
            GhostButton(text = "取消", onClick = { showAddSheet.value = false })
        }
    }

    PageScaffold(
        title = "订单详情",
        showBack = true,
        onBack = { nav.back() },
        false,
        topRight = {
            StatusChip(text = ui.detail?.status ?: "-", tone = ChipTone.Neutral)
            ui.detail?.let { data ->
                GhostButton("添加照片", onClick = { showAddSheet.value = true })

                // Statuses are matched as exact strings. Any status not listed here shows only the
                // chip and the add-photo button.
                when {
                    data.order.status == "待接单" -> {
                        SizedBox(height = Spacing.sm)
                        PrimaryButton(
                            text = "接单",
                            onClick = { model.accept(ctx, orderId) },
                            loading = ui.loading,
                        )
                    }
                    // Arrival goes through the confirm dialog above.
                    data.order.status == "待到达" -> {
                        SizedBox(height = Spacing.sm)
                        PrimaryButton(
                            text = "到达",
                            onClick = { showArrive.value = true },
                            loading = ui.loading,
                        )
                    }
                    // When arrivedAt is null, the parentheses are shown empty.
                    data.order.status == "已到达" -> {
                        Text(
                            text = "已确认顾客到达（${data.order.arrivedAt ?: ""}），等待您开始拍摄…",
                            fontSize = MoneyFontSize.hint.sp,
                            color = Brass,
                        )
                    }
                    // Ending the shoot moves the order to "已拍摄" through updateStatus.
                    data.order.status == "拍摄中" -> {
                        SizedBox(height = Spacing.sm)
                        PrimaryButton(
                            text = "拍摄结束",
                            onClick = { model.updateStatus(ctx, orderId, "已拍摄") },
                            loading = ui.loading,
                        )
                    }
                }
            }
        },
    ) {
        ui.detail?.let { data ->
            val arrivalPhotoCount =
                data.photos.count { it.type == PhotoType.ARRIVAL }
            // Blank entries are filtered out, so the start-shooting hint appears only while the
            // status is "已到达".
            InfoBlock(
                title = "订单",
                lines = listOf(
                    "客户：${data.order.customerName}",
                    "地址：${data.order.shootingLocation}",
                    "服务：${data.order.serviceType}",
                    "到场状态：${if (!data.order.arrivedAt.isNullOrBlank()) "已确认到达，不可随意返回上一状态" else "未到场"}",
                    if (data.order.status == "已到达") "开始拍摄前，需要先上传至少 1 张到场照片" else "",
                    "到场照片：${arrivalPhotoCount} 张",
                ).filter { it.isNotBlank() },
            )
            Row(
                modifier = Modifier.padding(top = Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "照片",
                    fontSize = MoneyFontSize.subsection.sp,
                    color = MutedDark,
                    modifier = Modifier.weight(1f),
                )
                // Manual retry for photos kept on the device after a deferred upload.
                GhostButton("立即上传照片", onClick = { model.retryUploads(ctx, orderId) })
            }

            if (data.photos.isEmpty()) {
                Text(
                    text = "暂无照片，请添加到场照片。",
                    fontSize = MoneyFontSize.hint.sp,
                    color = Dust,
                )
            } else {
                // The grid has a fixed 320dp height, and its column count adapts to at least 92dp
                // per cell. For example, 300dp of width with no spacing gives 3 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 92.dp),
                    modifier = Modifier.height(320.dp),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                    verticalArrangement = Arrangement.spacedBy(Spacing.xs),
                    contentPadding = PaddingValues(Spacing.xs),
                ) {
                    items(data.photos) { p ->
                        val full = ServiceLocator.photoRepository.resolveAccessUrl(p)
                        Column(
                            modifier = Modifier
                                .background(White)
                                .border(Border.thin, Lightline, Shape.small)
                                .clickable { previewUrl.value = full }
                                .padding(Spacing.hairline),
                        ) {
                            CachedImage(
                                model = full,
                                contentDescription = null,
                                modifier = Modifier
                                    .height(72.dp)
                                    .fillMaxWidth(),
                            )
                            Text(
                                p.label,
                                fontSize = MoneyFontSize.annotation.sp,
                                color = Slate,
                            )
                        }
                    }
                }
            }
        }
    }
}
