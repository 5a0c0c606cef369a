/*
 * Builds the retoucher's task page for one order. It loads the order through
 * CRetoucherTaskViewModel, shows the order's details, and lets the user claim the task, confirm
 * the selection with a cloud link, fill in retouch and extra-retouch details with a payment
 * receipt, and upload delivery photos. The screen composable creates the dialog, sheet and upload
 * flags as MutableState objects and passes them down to PageContent. PageContent's callbacks
 * either flip those flags or call view-model methods through small private helpers. The camera and
 * picker launchers live at screen level, and their results call the view model inside a coroutine.
 * Which block the page shows depends on the UiState: whether the task belongs to the user, and the
 * order's status.
 */
package com.pritarel.app.ui.photographer

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DeliveryPhoto
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.ImagePreview
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.components.UploadSourceSheet
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.CloudLink
import com.pritarel.app.util.Format
import com.pritarel.app.util.ImagePicking
import kotlinx.coroutines.launch

/**
 * Delivery uploads go to uploadDeliveries for the booking, and receipts go to onReceipt.
 * Each has its own camera launcher, picker launcher and sheet flag.
 */
@Composable
fun CRetoucherTaskScreen(
    bookingId: Long,
    navigator: AppNavigator,
    viewModel: CRetoucherTaskViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var selectExpanded by remember { mutableStateOf(false) }
    var declineExpanded by remember { mutableStateOf(false) }
    var isUploading by remember { mutableStateOf(false) }
    var deliveryNote by remember { mutableStateOf("") }
    var declineReason by remember { mutableStateOf("") }

    // deliverExpanded drives the delivery source sheet. deliverCameraUri remembers where the
    // pending capture is written, because TakePicture only returns a success Boolean and not the
    // Uri.
    var deliverExpanded by remember { mutableStateOf(false) }
    var deliverCameraUri by remember { mutableStateOf<Uri?>(null) }

    // Camera result: upload only when the capture succeeded and its target Uri is still known.
    val deliveryCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = deliverCameraUri
        // Both checks are needed. A cancelled capture reports false, and the Uri stays null until
        // onDeliverCamera has stored a capture target.
        if (success && uri != null) {
            isUploading = true
            scope.launch {
                // listOfNotNull turns a failed read (null) into an empty list, so uploadDeliveries
                // is still called but has nothing to send. isUploading is raised before the
                // coroutine starts and is reset once the call returns.
                viewModel.uploadDeliveries(bookingId, "retouched", listOfNotNull(readDeliveryFile(context, uri)))
                isUploading = false
            }
        }
    }

    // GetMultipleContents hands back an empty list when the user backs out, so the early return
    // leaves isUploading untouched. Otherwise each Uri is read, and unreadable ones are dropped by
    // mapNotNull.
    val deliveryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        isUploading = true
        scope.launch {
            viewModel.uploadDeliveries(bookingId, "retouched", uris.mapNotNull { readDeliveryFile(context, it) })
            isUploading = false
        }
    }

    // These are the receipt counterparts of deliverExpanded and deliverCameraUri. They are kept
    // separate so a pending delivery capture and a pending receipt capture never share a target
    // Uri.
    var receiptSheetExpanded by remember { mutableStateOf(false) }
    var receiptPendingCameraUri by remember { mutableStateOf<Uri?>(null) }

    val receiptCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = receiptPendingCameraUri
        if (success && uri != null) {
            isUploading = true
            scope.launch {
                // A null result from compressReceiptUri skips onReceipt. The flag is reset either
                // way.
                compressReceiptUri(context, uri)?.let { viewModel.onReceipt(it) }
                isUploading = false
            }
        }
    }

    // GetContent yields one Uri, or null on cancel. The null case returns before the flag is
    // raised.
    val receiptPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        isUploading = true
        scope.launch {
            compressReceiptUri(context, uri)?.let { viewModel.onReceipt(it) }
            isUploading = false
        }
    }

    // The dialog flag is cleared first, then the selection for this booking is submitted.
    val onConfirmSelect = {
        selectExpanded = false
        viewModel.submitSelect(bookingId)
    }
    val onDismissSelect = { selectExpanded = false }
    val onDismissDecline = { declineExpanded = false }
    val onClearDeclineReason = { declineReason = "" }

    val onDismissDeliver = { deliverExpanded = false }
    // The capture Uri is kept in state so the camera result can find it.
    val onDeliverCamera = {
        deliverExpanded = false
        val uri = ImagePicking.createCaptureUri(context, 0L)
        deliverCameraUri = uri
        deliveryCamera.launch(uri)
    }
    // Gallery picking needs no stored Uri, because the picker passes its Uris straight to
    // deliveryPicker's callback.
    val onDeliverGallery = {
        deliverExpanded = false
        deliveryPicker.launch("image/*")
    }

    val onDismissReceipt = { receiptSheetExpanded = false }
    // The steps follow the delivery camera: close the sheet, create a capture Uri, store it, then
    // launch. receiptCamera's callback can then read the Uri back from receiptPendingCameraUri.
    val onReceiptCamera = {
        receiptSheetExpanded = false
        val uri = ImagePicking.createCaptureUri(context, 0L)
        receiptPendingCameraUri = uri
        receiptCamera.launch(uri)
    }
    val onReceiptGallery = {
        receiptSheetExpanded = false
        receiptPicker.launch("image/*")
    }

    val onBack = { navigator.pop() }
}

@Composable
fun CRetoucherTaskScreen(entryUid: Long, orderId: Long) {
    // The key includes entryUid, so each screen entry gets its own view model instance in the
    // owner's store, even when two entries show the same orderId.
    val model: CRetoucherTaskViewModel = viewModel(key = "c-retoucher-task-$entryUid")
    // uiState is kept as a State object so PageContent and its helpers can read .value when a
    // click happens. state is the delegated snapshot used for the dialogs in this function.
    val uiState = model.state.collectAsState()
    val state by uiState
    val navigator = ServiceLocator.navigator
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each flag is created once as a MutableState and also read through a delegated var. This
    // function and PageContent therefore share one value, and a write on either side recomposes
    // both.
    val confirmFinishState = remember { mutableStateOf(false) }
    var confirmFinishOpen by confirmFinishState
    val receiptGalleryState = remember { mutableStateOf(false) }
    var receiptGalleryOpen by receiptGalleryState
    val uploadingState = remember { mutableStateOf(false) }
    var uploading by uploadingState
    // finalSource starts as "negative" and is set by DeliveryBlock's upload buttons before the
    // sheet opens. The sheet title and both launcher results read it.
    val finalSourceState = remember { mutableStateOf("negative") }
    var finalSource by finalSourceState
    // An empty string means no preview is open. DeliveryBlock writes a photo URL here to open
    // ImagePreview, and dismissing the preview writes the empty string back.
    val pickedFinalUrlState = remember { mutableStateOf("") }
    var pickedFinalUrl by pickedFinalUrlState

    // The effect restarts only when orderId changes, so ordinary recompositions do not reload the
    // order.
    LaunchedEffect(orderId) { model.load(orderId) }

    val uploadSheetState = remember { mutableStateOf(false) }
    var uploadSheetOpen by uploadSheetState
    // The Uri is stored as a String and parsed back when needed. It is written just before
    // cameraLauncher.launch, so the result callback, which only receives a Boolean, can still find
    // the file.
    var captureUri by remember { mutableStateOf<String?>(null) }
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        captureUri?.let {
            scope.launch {
                // The read runs before `ok` is checked, so the upload happens only when the camera
                // reported success and the file could be read.
                val file = readDeliveryFile(context, Uri.parse(it))
                if (ok && file != null) {
                    // `uploading` brackets the hand-over to the view model, whose own uploading flag
                    // shows progress while the upload runs.
                    uploading = true
                    // Example: after the user taps the retouched button, finalSource is
                    // "retouched" and the photo goes to the retouched list. Any other value,
                    // including the default "negative", uploads it as a negative.
                    when {
                        finalSource == "retouched" -> model.uploadDeliveries(orderId, "retouched", listOf(file))
                        else -> model.uploadDeliveries(orderId, "negative", listOf(file))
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
            // The flag is raised before reading here, so progress covers the whole batch, not just
            // the upload.
            uploading = true
            // Pictures that fail to read are dropped, and the rest keep their picked order.
            val files = uris.mapNotNull { readDeliveryFile(context, it) }
            when {
                // A retouched batch is handed on even when no picture could be read (uploadDeliveries
                // ignores an empty list); a negative batch only when at least one file exists.
                finalSource == "retouched" -> model.uploadDeliveries(orderId, "retouched", files)
                files.isNotEmpty() -> model.uploadDeliveries(orderId, "negative", files)
            }
            uploading = false
        }
    }

    // Camera and gallery sources for the payment receipt
    val recordPaymentState = remember { mutableStateOf(false) }
    // recordPaymentOpen is set by the receipt box in the retouch form, via showReceiptPicker.
    // paymentUri holds the capture target for the same reason captureUri does.
    var recordPaymentOpen by recordPaymentState
    var paymentUri by remember { mutableStateOf<String?>(null) }
    val paymentCameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok ->
        paymentUri?.let {
            scope.launch {
                // A cancelled capture (ok false) skips the handler and never raises the flag.
                // uploadingState itself is also passed, so handleReceiptCamera works with the same
                // shared flag object.
                if (ok) {
                    uploading = true
                    handleReceiptCamera(model, context, Uri.parse(it), uploadingState)
                    uploading = false
                }
            }
        }
    }
    // GetContent gives null on cancel, and the early return keeps the uploading flag down in that
    // case.
    val paymentPickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            uploading = true
            handleReceiptPicker(model, context, uri, uploadingState)
            uploading = false
        }
    }

    // The dialog only opens after confirmSelect has seen validateSelect succeed. The message adds
    // a note when the selection link is blank, and confirming closes the dialog before submitting
    // the selection for orderId.
    if (confirmFinishOpen) {
        val finishMsg = if (state.selectCloudUrl.isBlank())
            "未填底片链接，确认选片完成？订单将进入待精修。"
        else
            "确认选片完成？订单将进入待精修。"
        ModalConfirm(
            "选片完成",
            finishMsg,
            confirmText = "确认完成",
            onConfirm = {
                confirmFinishOpen = false
                model.submitSelect(orderId)
            },
            onDismiss = { confirmFinishOpen = false },
        )
    }
    // The preview needs both the open flag and a non-blank receipt. If the receipt is removed
    // while the flag is still true, nothing is shown.
    if (receiptGalleryOpen && state.receipt.isNotBlank()) {
        ImagePreview(state.receipt, onDismiss = { receiptGalleryOpen = false })
    }
    // The preview opens whenever a delivery thumbnail has written its URL, and it closes by
    // clearing the value.
    if (pickedFinalUrl.isNotBlank()) {
        ImagePreview(pickedFinalUrl, onDismiss = { pickedFinalUrl = "" })
    }
    // The title follows finalSource, which onKindChanged wrote just before opening the sheet. The
    // camera path closes the sheet, stores a fresh capture Uri and launches with it. The gallery
    // path allows several images.
    if (uploadSheetOpen) {
        UploadSourceSheet(
            title = if (finalSource == "negative") "上传底片" else "上传精修成品",
            cameraLabel = "拍摄上传",
            cameraHint = "拍摄单张，按原图直传（不压缩）",
            galleryLabel = "相册上传",
            galleryHint = "多选后逐张按原图直传",
            onDismiss = { uploadSheetOpen = false },
            onCamera = {
                uploadSheetOpen = false
                captureUri = ImagePicking.createCaptureUri(context, 0L).toString()
                cameraLauncher.launch(Uri.parse(captureUri))
            },
            onGallery = {
                uploadSheetOpen = false
                pickLauncher.launch("image/*")
            },
        )
    }
    // This is the receipt source sheet, opened from the retouch form. Its camera path stores
    // paymentUri before launching, for the same reason captureUri is stored first.
    if (recordPaymentOpen) {
        UploadSourceSheet(
            title = "上传支付凭证",
            onDismiss = { recordPaymentOpen = false },
            onCamera = {
                recordPaymentOpen = false
                paymentUri = ImagePicking.createCaptureUri(context, 0L).toString()
                paymentCameraLauncher.launch(Uri.parse(paymentUri))
            },
            onGallery = {
                recordPaymentOpen = false
                paymentPickLauncher.launch("image/*")
            },
        )
    }

    // PageContent receives the State and MutableState objects themselves rather than their values,
    // so its callbacks can write the flags that drive the dialogs and sheets above.
    PageScaffold("修图任务", true, { navigator.back() }) {
        PageContent(
            model = model,
            taskId = orderId,
            state = uiState,
            uploadingState = uploadingState,
            finalSourceState = finalSourceState,
            uploadSheetState = uploadSheetState,
            pickedFinalUrlState = pickedFinalUrlState,
            confirmFinishState = confirmFinishState,
            recordPaymentState = recordPaymentState,
            receiptGalleryState = receiptGalleryState,
        )
    }
}

// Page body: loading and error hints, the order card, and the block that matches the order's status.
@Composable
private fun ColumnScope.PageContent(
    model: CRetoucherTaskViewModel,
    taskId: Long,
    state: State<CRetoucherTaskViewModel.UiState>,
    uploadingState: MutableState<Boolean>,
    finalSourceState: MutableState<String>,
    uploadSheetState: MutableState<Boolean>,
    pickedFinalUrlState: MutableState<String>,
    confirmFinishState: MutableState<Boolean>,
    recordPaymentState: MutableState<Boolean>,
    receiptGalleryState: MutableState<Boolean>,
) {
    val s = state.value
    val order = s.order

    // Example: on the first load there is no order yet, so only the loading hint appears and the
    // function returns. During a reload with an order present, execution falls through and the
    // update hint appears above the content instead.
    if (s.loading && order == null) {
        RetoucherLoadingHint("正在加载修图任务…")
        return
    }
    // The error card does not return. When an order is already present, the page still renders it
    // below the error, and retry calls model.load again for the same task.
    if (s.loadError != null) {
        RetoucherErrorCard(s.loadError, s.loading, { model.load(taskId) })
    }
    // With no order, the empty hint appears only when no error card is already explaining the
    // situation.
    if (order == null) {
        if (s.loadError == null) EmptyHint("任务不存在，可能已被其他修图师认领")
        return
    }
    if (s.loading) {
        RetoucherLoadingHint("正在更新任务…")
    }

    // The order card is drawn for every order, claimed or not. Its stage line is chosen from the
    // same mine flag and status as the blocks below.
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
        OrderCardBody(order = order, state = state)
    }

    // 已认领状态：根据 order.status 渲染不同区域
    if (s.mine) {
        // For the user's own task, the delivery block appears whatever the status. onPick stores
        // the chosen kind and opens the upload sheet, and previews write the photo URL that opens
        // ImagePreview.
        DeliveryBlock(
            st = s,
            pickerBusy = uploadingState.value,
            onPick = { onKindChanged(finalSourceState, uploadSheetState, it) },
            onSaveCloudUrl = { saveRetouchCloudUrl(model, taskId, state) },
            onRetry = { retryDeliveries(model, taskId) },
            onPreview = { showPreview(pickedFinalUrlState, it) },
        )
    }

    // Branch order matters. An unclaimed task always shows the claim card, and the status is only
    // checked for the user's own tasks. Statuses other than the two pending ones fall through to
    // the finished notice.
    if (!s.mine) {
        ClaimBlock(claiming = s.claiming, onClaim = { claimTask(model, taskId) })
    } else if (order.status == "pending_select") {
        SelectBlock(
            url = s.selectCloudUrl,
            saving = s.savingSelect,
            onUrlChange = { onSelectUrlChanged(model, it) },
            onSubmit = { confirmSelect(model, confirmFinishState) },
        )
    } else if (order.status == "pending_retouch") {
        val savedRetouch = s.savedRetouch
        // A saved retouch record stays read-only until the user taps edit, which calls
        // beginRetouchEdit. When nothing is saved yet, or editing is on, the form is shown
        // instead.
        if (savedRetouch != null && !s.retouchEditing) {
            RetouchSummaryBlock(order = savedRetouch, onEdit = { beginRetouch(model) })
        } else {
            RetouchBlock(
                st = s,
                pickerBusy = uploadingState.value,
                onUrlChange = { onRetouchUrlChanged(model, it) },
                onExtraChange = { onExtraRetouchChanged(model, it) },
                onCountChange = { onCountChanged(model, it) },
                onAmountChange = { onAmountChanged(model, it) },
                onPickReceipt = { showReceiptPicker(recordPaymentState) },
                onPreviewReceipt = { showReceiptPreview(receiptGalleryState) },
                onRemoveReceipt = { removeReceipt(model) },
                onSubmit = { submitRetouch(model, taskId) },
            )
        }
    } else {
        // 其他状态
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
            FinishedNotice(order = order)
        }
    }
    Spacer(Modifier.height(rpx(40)))
}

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
        // fill = false lets the title take only the width it needs. With one line and an ellipsis,
        // the status tag after it keeps its place at the right end.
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
        // The order's own task status text is used when present. When it is blank,
        // Format.statusText derives a label from the status code.
        StatusTag(
            status = order.status,
            text = order.taskStatusText.ifBlank { Format.statusText(order.status) },
        )
    }

    // The mine check comes first, so an unclaimed order shows the claim hint even when its status
    // is pending_retouch.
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

    // A blank value shows a dash (see TaskLine). The link lines and the extra-retouch line below
    // are added only when they have content.
    TaskLine("订单号", order.orderNo)
    TaskLine("套餐", order.packageName)
    TaskLine("拍摄时间", Format.shootTimeText(order.shootTime))
    TaskLine("顾客", order.customerName)
    TaskLine("摄影师", order.photographerName)
    TaskLine("修图师", order.selectorName)
    if (order.selectCloudUrl.isNotBlank()) TaskLine("底片链接", order.selectCloudUrl)
    if (order.retouchCloudUrl.isNotBlank()) TaskLine("精修链接", order.retouchCloudUrl)
    // The count and the amount formatted by Format.formatMoney share one line, joined by a
    // separator.
    if (order.extraRetouch) TaskLine(
        "加修",
        "${order.extraRetouchCount} 张 · ${Format.formatMoney(order.extraRetouchAmount)}",
    )
}

/**
 * The kind is written before the sheet opens, so the sheet title and the later camera or gallery
 * result both see the kind the user tapped.
 */
private fun onKindChanged(
    pickingKind: MutableState<String>,
    showPicker: MutableState<Boolean>,
    kind: String,
) {
    pickingKind.value = kind
    showPicker.value = true
}

/**
 * state.value is read when the click happens, so the link saved is the one currently typed in the
 * retouch form, not a value captured in an earlier composition.
 */
private fun saveRetouchCloudUrl(
    viewModel: CRetoucherTaskViewModel,
    orderId: Long,
    state: State<CRetoucherTaskViewModel.UiState>,
) {
    viewModel.saveCloudUrl(orderId, state.value.retouchCloudUrl)
}

private fun retryDeliveries(
    viewModel: CRetoucherTaskViewModel,
    orderId: Long,
) {
    viewModel.retryDeliveries(orderId)
}

/**
 * Writing a non-blank URL here opens ImagePreview in the screen composable.
 */
private fun showPreview(
    previewUrl: MutableState<String>,
    url: String,
) {
    previewUrl.value = url
}

/**
 * The claim is sent for the task id given to PageContent. ClaimBlock disables its button while the
 * view model's claiming flag is up.
 */
private fun claimTask(
    viewModel: CRetoucherTaskViewModel,
    orderId: Long,
) {
    viewModel.claim(orderId)
}

private fun onSelectUrlChanged(
    viewModel: CRetoucherTaskViewModel,
    url: String,
) {
    viewModel.onSelectCloudUrl(url)
}

/**
 * Validation runs in the view model. When it fails, the dialog stays closed and nothing is
 * submitted. Submission happens only from the dialog's confirm action.
 */
private fun confirmSelect(
    viewModel: CRetoucherTaskViewModel,
    confirmSelect: MutableState<Boolean>,
) {
    if (viewModel.validateSelect()) {
        confirmSelect.value = true
    }
}

/**
 * Editing is switched on in the view model. PageContent then sees retouchEditing and replaces the
 * summary with the form.
 */
private fun beginRetouch(viewModel: CRetoucherTaskViewModel) {
    viewModel.beginRetouchEdit()
}

private fun onRetouchUrlChanged(
    viewModel: CRetoucherTaskViewModel,
    url: String,
) {
    viewModel.onRetouchCloudUrl(url)
}

private fun onExtraRetouchChanged(
    viewModel: CRetoucherTaskViewModel,
    checked: Boolean,
) {
    viewModel.onExtraRetouch(checked)
}

private fun onCountChanged(
    viewModel: CRetoucherTaskViewModel,
    text: String,
) {
    viewModel.onCount(text)
}

private fun onAmountChanged(
    viewModel: CRetoucherTaskViewModel,
    text: String,
) {
    viewModel.onAmount(text)
}

/**
 * This only opens the receipt source sheet. The chosen image then arrives through
 * paymentCameraLauncher or paymentPickLauncher.
 */
private fun showReceiptPicker(receiptPickRequested: MutableState<Boolean>) {
    receiptPickRequested.value = true
}

/**
 * The preview only appears if the receipt is also non-blank, as checked in the screen composable.
 */
private fun showReceiptPreview(receiptPreviewOpen: MutableState<Boolean>) {
    receiptPreviewOpen.value = true
}

private fun removeReceipt(viewModel: CRetoucherTaskViewModel) {
    viewModel.removeReceipt()
}

/**
 * This saves the whole retouch form for the order. The save button calling it is disabled while
 * any saving, uploading or loading flag is up.
 */
private fun submitRetouch(
    viewModel: CRetoucherTaskViewModel,
    orderId: Long,
) {
    viewModel.submitRetouch(orderId)
}

/**
 * The notice is shown for any status other than the two pending ones. Its text comes from
 * Format.statusText rather than from the order's own status text.
 */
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
            // The receipt note is appended only when a receipt was uploaded. Without extra
            // retouch, a fixed "no extra" line is shown instead.
            val receipt = if (order.extraRetouchReceipt.isNotBlank()) " · 凭证已上传" else ""
            TaskLine(
                "是否加修",
                "加修 ${order.extraRetouchCount} 张 · ${Format.formatMoney(order.extraRetouchAmount)}$receipt",
            )
        } else {
            TaskLine("是否加修", "不加修")
        }
        Spacer(Modifier.height(rpx(18)))
        // onEdit switches the view model into editing, so PageContent swaps this summary for the
        // editable form.
        OutlineButton(
            text = "修改",
            modifier = Modifier.heightIn(min = 48.dp),
            onClick = onEdit,
        )
    }
}

@Composable
private fun ClaimBlock(claiming: Boolean, onClaim: () -> Unit) {
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
        InnerTitle("认领任务")
        Text(
            "认领后该订单会锁定给你，其他修图师不可再认领。", color = Pal.ink45,
            fontSize = rpxText(24), lineHeight = rpxText(36f)
        )
        Spacer(Modifier.height(rpx(18)))
        // The button is disabled while a claim is in flight, so repeated taps do not send another
        // claim.
        PrimaryButton(
            if (claiming) "认领中..." else "认领任务", onClick = onClaim,
            enabled = !claiming, modifier = Modifier.heightIn(min = 48.dp)
        )
    }
}

/** 选片完成：填写底片/预览网盘链接，带"提取码"等文字也可（CloudLink 自动识别）。 */
@Composable
private fun SelectBlock(
    url: String,
    saving: Boolean,
    onUrlChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
        InnerTitle("底片 / 预览网盘链接")
        Box(
            Modifier
                .fillMaxWidth()
                .background(Pal.ink02, RoundedCornerShape(rpx(16)))
                .padding(horizontal = rpx(20), vertical = rpx(22)),
        ) {
            // The Box stacks its children, so this placeholder sits under the text field and is
            // drawn only while the field is empty.
            if (url.isEmpty()) {
                Text(
                    "粘贴网盘链接（可空），如 https://pan.baidu.com/s/...",
                    color = Pal.ink30, fontSize = rpxText(26),
                )
            }
            SimpleTextField(url, "", onUrlChange, KeyboardType.Uri)
        }
        // 实时识别：贴"文字+链接+提取码"时即时反馈平台与提取码
        CloudLink.parse(url)?.let { r ->
            Text(
                buildString {
                    append("已识别：${r.provider}")
                    if (r.code.isNotBlank()) append(" ｜ 提取码 ${r.code}")
                },
                color = Pal.teal, fontSize = rpxText(22),
                modifier = Modifier.padding(top = rpx(10)),
            )
        }
        Text(
            "平台只保存链接，不上传底片文件；可连同文字与提取码一起粘贴，系统自动识别。",
            color = Pal.ink30, fontSize = rpxText(22), lineHeight = rpxText(33f),
            modifier = Modifier.padding(top = rpx(12)),
        )
        Spacer(Modifier.height(rpx(18)))
        // The button is disabled while the selection is being saved. onSubmit validates first and
        // only then opens the confirmation dialog.
        PrimaryButton(
            if (saving) "提交中..." else "确认选片完成", onClick = onSubmit,
            enabled = !saving, modifier = Modifier.heightIn(min = 48.dp),
        )
    }
}

/** 精修交付卡片：链接、附加项、数量、金额与凭证的填写和提交。 */
@Composable
private fun RetouchBlock(
    st: CRetoucherTaskViewModel.UiState,
    pickerBusy: Boolean,
    onUrlChange: (String) -> Unit,
    onExtraChange: (Boolean) -> Unit,
    onCountChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onPickReceipt: () -> Unit,
    onPreviewReceipt: () -> Unit,
    onRemoveReceipt: () -> Unit,
    onSubmit: () -> Unit,
) {
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
        // Arguments are positional and their order differs from this function's parameters, so
        // check each callback lands in the right slot.
        retouchBlockContent(
            st, pickerBusy, onPickReceipt, onSubmit, onUrlChange, onExtraChange,
            onCountChange, onAmountChange, onPreviewReceipt, onRemoveReceipt,
        )
    }
}

// Retouch information block shown inside a card: the cloud link field, the
// extra-retouch switch with its count and amount fields, the receipt area,
// the error line and the save button.
@Composable
internal fun ColumnScope.retouchBlockContent(
    state: CRetoucherTaskViewModel.UiState,
    busy: Boolean,
    onPickReceipt: () -> Unit,
    onSave: () -> Unit,
    onCloudUrlChange: (String) -> Unit,
    onExtraRetouchChange: (Boolean) -> Unit,
    onCountChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onPreviewReceipt: () -> Unit,
    onRemoveReceipt: () -> Unit,
) {
    // A null savedRetouch means nothing has been saved yet, so the title marks the form as pending
    // save. Otherwise it marks the form as being edited.
    InnerTitle(if (state.savedRetouch == null) "精修信息 · 待保存" else "精修信息 · 编辑中")
    Text(
        "保存成功后自动收起；加修在线下付款，由商家确认收款。",
        Modifier.padding(bottom = rpx(16)),
        color = Pal.ink65, fontSize = rpxText(24),
    )

    Text("精修成品网盘链接", color = Pal.ink, fontSize = rpxText(26))
    Spacer(Modifier.height(rpx(12)))
    Box(
        Modifier.fillMaxWidth()
            .background(Pal.ink02, RoundedCornerShape(rpx(16)))
            .padding(horizontal = rpx(20), vertical = rpx(22)),
    ) {
        if (state.retouchCloudUrl.isEmpty()) Text("粘贴精修成品网盘链接（可空）", color = Pal.ink30, fontSize = rpxText(26))
        SimpleTextField(state.retouchCloudUrl, "", onCloudUrlChange, keyboardType = KeyboardType.Uri)
    }
    // CloudLink.parse returns null when it recognises nothing, which hides this line. The
    // extraction code is appended only when the parse found a non-blank code.
    val parsedCloud = CloudLink.parse(state.retouchCloudUrl)
    if (parsedCloud != null) {
        val tip = buildString {
            append("已识别：${parsedCloud.provider}")
            if (parsedCloud.code.isNotBlank()) append(" ｜ 提取码 ${parsedCloud.code}")
        }
        Text(tip, Modifier.padding(top = rpx(10)), color = Pal.teal, fontSize = rpxText(22))
    }

    Row(
        Modifier.fillMaxWidth().padding(top = rpx(24)),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text("顾客是否加修", color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(rpx(6)))
            Text("加修需填写张数与金额，并上传顾客支付凭证", color = Pal.ink45, fontSize = rpxText(22))
        }
        // The switch is disabled during a save, so the extra-retouch flag cannot change while a
        // submit is running.
        Switch(
            checked = state.extraRetouch,
            onCheckedChange = onExtraRetouchChange,
            enabled = !state.savingRetouch,
        )
    }

    // The count, amount and receipt inputs exist only while extra retouch is on. Turning the
    // switch off hides them.
    if (state.extraRetouch) {
        Spacer(Modifier.height(rpx(8)))
        FieldRow("加修张数") { retouchBlockCountField(state = state, onCountChange = onCountChange) }
        FieldRow("加修金额") { retouchBlockAmountField(state = state, onAmountChange = onAmountChange) }

        Text("顾客支付凭证", Modifier.padding(top = rpx(20), bottom = rpx(12)), color = Pal.ink55, fontSize = rpxText(26))
        // A blank receipt shows the attach box. Otherwise a thumbnail appears that opens the
        // preview when tapped, next to buttons to pick again or remove.
        if (state.receipt.isBlank()) {
            // Attaching is blocked while the screen's busy flag is up or the form is saving. While
            // busy, the label also changes to a grey processing text.
            val canAttach = !busy && !state.savingRetouch
            Box(
                Modifier.clip(RoundedCornerShape(rpx(16))).background(Pal.ink02)
                    .clickable(enabled = canAttach) { onPickReceipt() }
                    .heightIn(min = 48.dp)
                    .padding(horizontal = rpx(24), vertical = rpx(28)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (busy) "处理中..." else "＋ 上传支付凭证",
                    color = if (busy) Pal.ink30 else Pal.teal, fontSize = rpxText(26),
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Remove is disabled under the same conditions that block attaching.
                val canInteract = !state.savingRetouch && !busy
                RemoteImage(
                    state.receipt,
                    rpx(180), Modifier.clickable { onPreviewReceipt() },
                    RoundedCornerShape(rpx(16)),
                )
                Spacer(Modifier.width(rpx(20)))
                Column {
                    TextButton(onClick = onPickReceipt, modifier = Modifier.heightIn(min = 48.dp)) { Text("重新选择") }
                    TextButton(onClick = onRemoveReceipt, enabled = canInteract, modifier = Modifier.heightIn(min = 48.dp)) { Text("移除") }
                }
            }
        }
    }

    // When the view model sets retouchError, it appears directly above the save button.
    state.retouchError?.let { Text(it, Modifier.padding(top = rpx(16)), color = Pal.danger, fontSize = rpxText(24)) }
    Spacer(Modifier.height(rpx(24)))
    // Save stays disabled while any of four flags is up: the form saving, the view model uploading
    // or loading, or the screen's own busy flag.
    PrimaryButton(
        text = if (state.savingRetouch) "保存中..." else "保存精修信息",
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !state.savingRetouch && !state.uploading && !state.loading && !busy,
        onClick = onSave,
    )
}

/**
 * This field takes the count as text with a number keyboard. Turning the text into a count is left
 * to onCount in the view model.
 */
@Composable
private fun retouchBlockCountField(state: CRetoucherTaskViewModel.UiState, onCountChange: (String) -> Unit) {
    SimpleTextField(state.countText, "请输入张数", onCountChange, KeyboardType.Number)
}

/**
 * This field takes the amount in yuan as text with a decimal keyboard. The view model's onAmount
 * receives the raw text.
 */
@Composable
private fun retouchBlockAmountField(state: CRetoucherTaskViewModel.UiState, onAmountChange: (String) -> Unit) {
    SimpleTextField(state.amountText, "请输入金额（元）", onAmountChange, KeyboardType.Decimal)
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
        // deliveryPhotoTapped adapts the content's photo callback to onPreview, which expects a
        // String, by passing the photo's URL.
        DeliveryBlockContent(st, pickerBusy, onSaveCloudUrl, onRetry, { deliveryPhotoTapped(onPreview, it) }, onPick)
    }
}

// 交付区块内容：底片与精修成品列表、上传按钮及网盘链接
@Composable
fun ColumnScope.DeliveryBlockContent(state: CRetoucherTaskViewModel.UiState, busy: Boolean, saveCloudLink: () -> Unit, retryDeliveryLoad: () -> Unit, preview: (DeliveryPhoto) -> Unit, upload: (String) -> Unit) { 
    InnerTitle("交付")
    // The loading hint and the error card can appear together. Retry is disabled while deliveries
    // are loading or an upload is running.
    if (state.deliveryLoading) {
        RetoucherLoadingHint("正在加载交付记录…")
    }
    state.deliveryError?.let { deliveryErr ->
        RetoucherErrorCard(
            deliveryErr,
            state.deliveryLoading || state.uploading,
            retryDeliveryLoad,
        )
    }
    // 底片与精修成品两类交付照片
    listOf("negative" to "底片", "retouched" to "精修成品").forEach { (kind, label) ->
        val list = if (kind == "negative") state.deliveries.negative else state.deliveries.retouched
        // Counts appear only after the deliveries have loaded. Example: with 3 negatives loaded,
        // the label reads as negatives followed by 3. Before loading, the label shows a pending
        // mark instead.
        Row(Modifier.fillMaxWidth().padding(top = rpx(14)), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (state.deliveriesLoaded) "$label ${list.size} 张" else "$label · 待加载",
                color = Pal.ink, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold
            )
        }
        // Once loaded, an empty list reads as nothing uploaded. Before loading, it reads as a hint
        // to wait for the load.
        if (list.isEmpty()) {
            Text(
                if (state.deliveriesLoaded) "暂未上传" else "加载成功后显示交付记录",
                Modifier.padding(top = rpx(6)),
                color = Pal.ink45, fontSize = rpxText(22)
            )
        } else {
            // Thumbnails sit in one horizontally scrolling row, so long lists do not grow the
            // page. Tapping one passes that photo to preview.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = rpx(10)),
                horizontalArrangement = Arrangement.spacedBy(rpx(12)), verticalAlignment = Alignment.Top
            ) {
                list.forEach { p ->
                    RemoteImage(p.url, rpx(140), Modifier.clickable { preview(p) }, RoundedCornerShape(rpx(12)))
                }
            }
        }
    }

    Spacer(Modifier.height(rpx(20)))
    Text(
        "上传原图（JPG/PNG/WEBP/HEIC，单张 ≤ 40MB，服务端不压缩）",
        color = Pal.ink45, fontSize = rpxText(22)
    )
    Spacer(Modifier.height(rpx(12)))
    // Both upload buttons and the link button share this flag. Any one busy source disables all
    // three.
    val uploadBusy = busy || state.uploading || state.savingRetouch || state.loading
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // While uploading, the negative button shows the view model's progress text, or a fallback
        // when that text is blank. The retouched button shows a wait text instead. When only the
        // screen is busy, both show a processing text.
        val negativeLabel = if (state.uploading) {
            state.uploadProgress.ifBlank { "上传中..." }
        } else if (busy) {
            "处理中..."
        } else {
            "上传底片"
        }
        val retouchedLabel = if (state.uploading) {
            "请稍候"
        } else if (busy) {
            "处理中..."
        } else {
            "上传精修"
        }
        PrimaryButton(
            negativeLabel,
            Modifier.weight(1f).padding(horizontal = rpx(6)).heightIn(min = 48.dp),
            enabled = !uploadBusy
        ) { upload("negative") }
        PrimaryButton(
            retouchedLabel,
            Modifier.weight(1f).padding(horizontal = rpx(6)).heightIn(min = 48.dp),
            enabled = !uploadBusy
        ) { upload("retouched") }
    }
    Spacer(Modifier.height(rpx(20)))
    InnerTitle("精修成品网盘链接")
    Text(
        "成品较大时可不逐张上传，直接粘贴网盘链接（顾客可一键复制）。",
        color = Pal.ink45, fontSize = rpxText(22)
    )
    Spacer(Modifier.height(rpx(12)))
    // The saving label appears only while uploading with progress text equal to the saving string.
    // Any other progress leaves the default label.
    val saveLinkLabel = if (state.uploading) {
        if (state.uploadProgress == "保存中...") "保存中..." else "仅保存网盘链接"
    } else {
        "仅保存网盘链接"
    }
    // The button also needs a non-blank retouch link. That link is typed in the retouch form, not
    // here, which is why the hint below points there.
    PrimaryButton(
        saveLinkLabel,
        Modifier.heightIn(min = 48.dp),
        enabled = !uploadBusy && state.retouchCloudUrl.isNotBlank(),
        onClick = saveCloudLink,
    )
    if (state.retouchCloudUrl.isBlank()) {
        Spacer(Modifier.height(rpx(8)))
        Text(
            "先在下方「精修成品网盘链接」表单填写链接",
            color = Pal.ink30,
            fontSize = rpxText(20),
        )
    }
}

/**
 * Only the photo's URL is passed on. PageContent's onPreview writes it into the shared preview
 * state.
 */
private fun deliveryPhotoTapped(onPreview: (String) -> Unit, photo: DeliveryPhoto) {
    onPreview(photo.url)
}

private fun deliveryNegativeTapped(onPick: (String) -> Unit) {
    onPick("negative")
}

private fun deliveryRetouchedTapped(onPick: (String) -> Unit) {
    onPick("retouched")
}

/**
 * The label column is fixed at 160 rpx so labels line up across rows. The content box takes the
 * remaining width.
 */
@Composable
private fun FieldRow(label: String, content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = rpx(18)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.width(rpx(160)))
        Box(modifier = Modifier.weight(1f)) { content() }
    }
}

@Composable
private fun TaskLine(label: String, value: String) {
    // The label is fixed at 140 rpx, and the value takes the rest of the row. Top alignment keeps
    // the label level with the first line of the value.
    Row(Modifier.fillMaxWidth().padding(top = rpx(14)), verticalAlignment = Alignment.Top) {
        Text(label, color = Pal.ink45, fontSize = rpxText(26), lineHeight = rpxText(39f), modifier = Modifier.width(rpx(140)))
        // 单行显示，超长省略。
        Text(value.ifBlank { "—" }, color = Pal.ink, fontSize = rpxText(26), lineHeight = rpxText(39f), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
    }
}

private fun readUiState(value: State<CRetoucherTaskViewModel.UiState>): CRetoucherTaskViewModel.UiState = value.value

private fun assignFirstText(value: MutableState<String>, nextValue: String) {
    value.value = nextValue
}

private fun assignSecondText(value: MutableState<String>, nextValue: String) {
    value.value = nextValue
}

private fun assignFirstUri(value: MutableState<Uri?>, nextValue: Uri?) {
    value.value = nextValue
}

private fun assignSecondUri(value: MutableState<Uri?>, nextValue: Uri?) {
    value.value = nextValue
}
