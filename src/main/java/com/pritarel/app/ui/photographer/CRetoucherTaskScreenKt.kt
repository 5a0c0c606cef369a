package com.pritarel.app.ui.photographer

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.ImagePreview
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.UploadSourceSheet
import kotlinx.coroutines.launch

@Composable
fun CRetoucherTaskScreen(entryUid: Long, orderId: Long) {
    // Keyed by `entryUid`, so each entry gets its own ViewModel instance.
    val model: CRetoucherTaskViewModel = viewModel(key = "c-retoucher-task-$entryUid")
    val state by model.state.collectAsState()
    val navigator = ServiceLocator.navigator
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var confirmFinishOpen by remember { mutableStateOf(false) }
    var receiptGalleryOpen by remember { mutableStateOf(false) }
    var uploading by remember { mutableStateOf(false) }
    // Starts as "negative"; it picks both the sheet title and the upload type.
    var finalSource by remember { mutableStateOf("negative") }
    var pickedFinalUrl by remember { mutableStateOf("") }

    // Reloads whenever `orderId` changes.
    LaunchedEffect(orderId) { model.load(orderId) }

    var uploadSheetOpen by remember { mutableStateOf(false) }
    // Holds the file the camera writes into; the result callback does nothing while it is null.
    var captureUri by remember { mutableStateOf<String?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        captureUri?.let {
            scope.launch {
                // The copy runs before `ok` is checked, so the upload happens only when the camera
                // reported success and a local path came back.
                val localPath = CapturedImageStorage.saveCapturedUri(context, Uri.parse(it))
                if (ok && localPath != null) {
                    val refreshed = CapturedImageStorage.refreshPicturePath(context, localPath)
                    // `uploading` brackets the suspending upload so the content can show progress
                    // while it runs.
                    uploading = true
                    when {
                        // Any `finalSource` other than "retouched" uploads as a negative.
                        finalSource == "retouched" -> model.uploadFinal(orderId, refreshed, "retouched")
                        else -> model.uploadFinal(orderId, refreshed, "negative")
                    }
                    uploading = false
                }
            }
        }
    }
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        scope.launch {
            // The flag is raised before copying here, so progress covers the whole batch, not just
            // the upload.
            uploading = true
            // Pictures that fail to copy are dropped, and the rest keep their picked order.
            val paths = uris.mapNotNull {
                CapturedImageStorage.saveCapturedUri(context, it)?.let { path ->
                    CapturedImageStorage.refreshPicturePath(context, path)
                }
            }
            when {
                // A retouched batch is sent even when no picture could be copied and the list is
                // empty; a negative batch is sent only when at least one path exists.
                finalSource == "retouched" -> model.uploadFinalBatch(orderId, paths, "retouched")
                paths.isNotEmpty() -> model.uploadFinalBatch(orderId, paths, "negative")
            }
            uploading = false
        }
    }

    // Camera and gallery sources for the payment receipt
    var recordPaymentOpen by remember { mutableStateOf(false) }
    var paymentUri by remember { mutableStateOf<String?>(null) }
    val paymentCameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        paymentUri?.let {
            scope.launch {
                val localPath = CapturedImageStorage.saveCapturedUri(context, Uri.parse(it))
                if (ok && localPath != null) {
                    val refreshed = CapturedImageStorage.refreshPicturePath(context, localPath)
                    uploading = true
                    // The payment receipt is passed as a file URI built from the path, while final
                    // uploads pass the plain path.
                    model.recordPayment(CapturedImageStorage.fileUri(refreshed))
                    uploading = false
                }
            }
        }
    }
    val paymentPickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val localPath = CapturedImageStorage.saveCapturedUri(context, uri)
            if (localPath != null) {
                val refreshed = CapturedImageStorage.refreshPicturePath(context, localPath)
                uploading = true
                model.recordPayment(CapturedImageStorage.fileUri(refreshed))
                uploading = false
            }
        }
    }

    if (confirmFinishOpen) {
        // Warns when no negative cloud link has been filled in.
        val finishMsg = if (state.selectCloudUrl.isBlank())
            "未填底片链接，确认选片完成？订单将进入待精修。"
        else
            "确认选片完成？订单将进入待精修。"
        ModalConfirm(
            "选片完成",
            finishMsg,
            confirmLabel = "确认完成",
            onConfirm = {
                confirmFinishOpen = false
                model.finishSelect(orderId)
            },
            onDismiss = { confirmFinishOpen = false },
        )
    }
    // The preview opens only when a receipt exists.
    if (receiptGalleryOpen && state.receipt.isNotBlank()) {
        ImagePreview(state.receipt, onDismiss = { receiptGalleryOpen = false })
    }
    // An empty string means no preview is open; dismissing resets it to empty.
    if (pickedFinalUrl.isNotBlank()) {
        ImagePreview(pickedFinalUrl, onDismiss = { pickedFinalUrl = "" })
    }
    if (uploadSheetOpen) {
        val nTitle = if (finalSource == "negative") "上传底片" else "上传精修成品"
        UploadSourceSheet(
            title = nTitle,
            cameraLabel = "拍摄上传",
            cameraHint = "拍摄单张，按原图直传（不压缩）",
            galleryLabel = "相册上传",
            galleryHint = "多选后逐张按原图直传",
            onDismiss = { uploadSheetOpen = false },
            onCamera = {
                uploadSheetOpen = false
                captureUri = CapturedImageStorage.createTempCameraUri(context).toString()
                cameraLauncher.launch(Uri.parse(captureUri))
            },
            onGallery = {
                uploadSheetOpen = false
                pickLauncher.launch("image/*")
            },
        )
    }
    if (recordPaymentOpen) {
        UploadSourceSheet(
            title = "上传支付凭证",
            onDismiss = { recordPaymentOpen = false },
            onCamera = {
                recordPaymentOpen = false
                paymentUri = CapturedImageStorage.createTempCameraUri(context).toString()
                paymentCameraLauncher.launch(Uri.parse(paymentUri))
            },
            onGallery = {
                recordPaymentOpen = false
                paymentPickLauncher.launch("image/*")
            },
        )
    }

    PageScaffold("修图任务", true, { navigator.back() }) {
        CRetoucherTaskContent(
            model = model,
            orderId = orderId,
            state = state,
            uploading = uploading,
            finalSource = finalSource,
            onFinalSourceChange = { finalSource = it },
            onOpenUploadSheet = { uploadSheetOpen = true },
            onPreviewFinal = { pickedFinalUrl = it },
            onFinishSelect = { confirmFinishOpen = true },
            onRecordPayment = { recordPaymentOpen = true },
            onShowReceipt = { receiptGalleryOpen = true },
        )
    }
}
