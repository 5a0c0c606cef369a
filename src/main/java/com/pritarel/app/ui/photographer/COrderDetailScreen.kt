package com.pritarel.app.ui.photographer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asDoubleOrZero
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.BottomSheet
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.GhostButton
import com.pritarel.app.ui.components.ImagePreview
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.UploadSourceSheet
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format
import com.pritarel.app.util.ImagePicking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/**
 * Upper bound for photos staged on the device at one time. stagePhotos subtracts the current
 * pendingLocal from it, so with 6 already staged only 3 more are accepted.
 */
private const val MAX_PHOTOS = 9

/**
 * entryUid only selects the view model instance. orderId is passed to the initial load and to
 * every action and staging call.
 */
@Composable
fun COrderDetailScreen(entryUid: Long, orderId: Long) {
    // Requests with the same key return the same instance from the owner's store, so each distinct
    // entryUid gets its own view model and recompositions reuse it.
    val model = viewModel<COrderDetailViewModel>(key = "c-order-$entryUid")
    // Kept as a State object and handed to helpers, so callbacks that run after composition read
    // the latest UiState instead of a value captured when they were created.
    val st = model.state.collectAsState()
    val ui by st
    val nav = ServiceLocator.navigator
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val showArrive = remember { mutableStateOf(false) }

    // Keyed on Unit, the load runs once when the screen enters composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) { model.load(ctx, orderId) }

    // Visibility of the add-photo bottom sheet. The action bar's add button sets it through
    // onUploadClick, and each sheet button clears it.
    val showAddSheet = remember { mutableStateOf(false) }
    // The TakePicture result reports only a Boolean, so the target URI is kept here as a string
    // between launch and result.
    val pendingUri = remember { mutableStateOf<String?>(null) }
    // An empty string means no preview is shown. A non-blank URL, set by tapping a makeup photo,
    // opens ImagePreview until it is dismissed.
    val previewUrl = remember { mutableStateOf("") }

    // GetMultipleContents returns a list that is empty when the user cancels; onMultiPicked drops
    // that case before staging.
    val pickMulti = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris -> onMultiPicked(model, scope, st, ctx, orderId, uris) }

    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success && pendingUri.value != null) {
            // The photo is staged only when the camera reports success and a target was
            // recorded. The same MAX_PHOTOS cap applies as for gallery picks.
            stagePhotos(model, scope, st, ctx, orderId, listOf(Uri.parse(pendingUri.value)))
        }
    }

    if (previewUrl.value.isNotBlank()) {
        ImagePreview(previewUrl.value, onDismiss = { previewUrl.value = "" })
    }

    // Confirming closes the dialog before calling arrive, so the dialog does not stay up while the
    // request runs.
    if (showArrive.value) {
        ModalConfirm(
            title = "确认顾客到达",
            message = "确认顾客已到达拍摄地点？确认后订单进入「拍摄中」流程。",
            confirmText = "确认到达",
            onDismiss = { showArrive.value = false },
            onConfirm = {
                showArrive.value = false
                model.arrive(ctx, orderId)
            },
        )
    }

    // This dialog stays up as long as failedPhotos is non-empty. Confirming hands exactly those
    // photos to startShootingPending, and dismissing clears them through clearFailedPhotos.
    if (ui.failedPhotos.isNotEmpty()) {
        // ui is a delegate over st, so the confirm lambda reads failedPhotos when it is tapped,
        // not when it was composed.
        ModalConfirm(
            title = "照片上传失败",
            message = "是否先开始拍摄，照片稍后补传？\n照片会暂存在本机，网络恢复后可在本页点「立即上传照片」。",
            confirmText = "稍后补传",
            onDismiss = { model.clearFailedPhotos() },
            onConfirm = { model.startShootingPending(ctx, orderId, ui.failedPhotos) },
        )
    }

    if (showAddSheet.value) {
        // Every button hides the sheet first, so it is gone before the picker or camera activity
        // comes to the front.
        BottomSheet("添加照片", { showAddSheet.value = false }, {}) {
            PrimaryButton(text = "从相册选择", onClick = {
                showAddSheet.value = false
                pickMulti.launch("image/*")
            })
            GhostButton(text = "拍照", onClick = {
                showAddSheet.value = false
                val uri = runCatching { ImagePicking.createCaptureUri(ctx, orderId) }.getOrNull()
                if (uri != null) {
                    // Recorded before launching, so the result callback above can find the file
                    // the camera was told to write.
                    pendingUri.value = uri.toString()
                    takePicture.launch(uri)
                }
            })
            GhostButton(text = "取消", onClick = { showAddSheet.value = false })
        }
    }

    // The unnamed false is passed positionally as PageScaffold's fourth parameter.
    PageScaffold(
        title = "订单详情",
        showBack = true,
        onBack = { nav.back() },
        false,
    ) {
        // Both children receive the same State object. The body's weighted column takes the height
        // left over, so the action bar stays below it.
        COrderDetailPage(model, ctx, orderId, st, previewUrl)
        PhotographerActionBar(st, model, ctx, orderId, showArrive, showAddSheet)
    }
}

// Page body of the order detail screen: header band, scrollable cards and makeup callbacks.
@Composable
private fun ColumnScope.COrderDetailPage(
  model: COrderDetailViewModel,
  context: Context,
  orderId: Long,
  state: State<COrderDetailViewModel.UiState>,
  previewUri: MutableState<String>,
) {
  // Three outcomes: loading with no order shows a loading hint, no order once loading ends shows a
  // failure hint, otherwise the full page. A reload while an order is already present keeps
  // showing that order instead of the loading hint.
  val order = state.value.order
  if (state.value.loading && order == null) {
    EmptyHint("加载中...")
    return
  }
  if (order == null) {
    EmptyHint("订单加载失败")
    return
  }

  // 化妆师的「化妆动作区」在 CardBox 之外。
  if (state.value.isMakeupArtist && state.value.hasMakeupPhase) {
    // Placed before the dark header and the scroll area, so it sits above them and does not
    // scroll. The lambdas are remembered per model, context and orderId so the card gets the same
    // callbacks across recompositions.
    MakeupActionCard(
      item = order,
      acting = state.value.makeupActing,
      onStart = remember(model, context, orderId) { { uri: String -> model.makeupStart(context, orderId, uri) } },
      onFinish = remember(model, context, orderId) { { uri: String -> model.makeupFinish(context, orderId, uri) } },
    )
  }

  // 深色顶部状态带（ink 黑底，白字）。
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .weight(1f),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Fixed header band with the status text and order number. It sits outside the scrolling
    // column below, so it stays put while the cards scroll.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .background(Pal.ink)
        .padding(horizontal = 24.rpx(), vertical = 32.rpx()),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = Format.dreamerOrderStatusText(order),
        color = Pal.paper,
        fontSize = 34.rpxText(),
        fontWeight = FontWeight.SemiBold,
      )
      Text(
        text = order.orderNo,
        color = Pal.paper65,
        fontSize = 22.rpxText(),
      )
    }

    // Only this inner column scrolls. weight(1f) gives it the height left under the header band.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        .verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // 订单信息 CardBox
      CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 20.rpx())) {
        // Receives the whole State so package details loaded separately (packageInfo) can fill
        // gaps left by the order.
        PackageDetailsSection(order, state)
      }
      // 拍摄信息 CardBox
      CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 8.rpx())) {
        ShootDetailsSection(order, context)
      }
      // 服务信息 CardBox
      CustomerInfoCard(order, context)
      // 我的照片 CardBox（有照片才显）
      if (state.value.photos.isNotEmpty()) {
        PhotosSection(state)
      }
      // 化妆环节照片（makeupStartPhoto / makeupDonePhoto 有值才显示）
      if (state.value.isPhotographer && state.value.hasMakeupPhase &&
        (order.makeupStartPhoto.isNotBlank() || order.makeupDonePhoto.isNotBlank())
      ) {
        // The unkeyed remember keeps the first lambda. It writes into previewUri, which is the
        // screen's remembered state object and stays the same across recompositions.
        MakeupPhotosCard(order = order, onPreview = remember { { uri: String -> previewUri.value = uri } })
      }
      Spacer(Modifier.height(40.rpx()))
    }
  }
}

/**
 * Caps the batch, shows progress, and copies each URI into the order's pending storage off the
 * main thread, then refreshes the count. Example: pendingLocal 7 and 5 picked gives remaining 2,
 * so the first 2 are kept and the toast reports 2; with pendingLocal already 9 nothing is staged.
 */
private fun stagePhotos(
    model: COrderDetailViewModel,
    scope: CoroutineScope,
    state: State<COrderDetailViewModel.UiState>,
    context: Context,
    orderId: Long,
    uris: List<Uri>
) {
    // pendingLocal is read from the State when the picker or camera result arrives.
    val remaining = MAX_PHOTOS - state.value.pendingLocal
    if (remaining <= 0) {
        AppNote("一次最多 9 张，请先上传已暂存的照片")
        return
    }
    // take keeps the first URIs in picker order, and the rest are discarded without being saved.
    val allowed = uris.take(remaining)
    if (uris.size > remaining) AppNote("一次最多 9 张，已保留前 $remaining 张")
    // 先亮处理态，再在 IO 线程进行
    model.beginProcessing(allowed.size)
    // beginProcessing has already run on the caller's thread before this launch, so the action bar
    // shows the processing state and disables its buttons right away.
    scope.launch {
        var saved = 0
        withContext(Dispatchers.IO) {
            // onPhotoProcessed receives a 1-based position before each save, so a batch of 3 shows
            // 1/3, 2/3 and 3/3 in the action bar.
            allowed.forEachIndexed { index, uri ->
                model.onPhotoProcessed(index + 1)
                if (ImagePicking.saveAsPendingPhoto(context, orderId, uri)) saved++
            }
        }
        // Runs after withContext returns, back on the scope's dispatcher. The refresh comes before
        // endProcessing, so the buttons turn back on only after the new count is in place.
        model.refreshPendingLocal(context, orderId)
        model.endProcessing()
        AppNote("已暂存，可继续添加或点「上传暂存照片」")
    }
}

/** 多选结果：暂存本机，不上传（上传由用户显式点按钮） */
private fun onMultiPicked(
    model: COrderDetailViewModel,
    scope: CoroutineScope,
    state: State<COrderDetailViewModel.UiState>,
    context: Context,
    orderId: Long,
    uris: List<Uri>
) {
    // An empty list from a cancelled picker returns without a toast or a processing state.
    if (uris.isEmpty()) return
    stagePhotos(model, scope, state, context, orderId, uris)
}

/** 拍照结果：暂存拍得的照片 */
private fun onSingleCaptured(
    photoUri: MutableState<Uri?>,
    model: COrderDetailViewModel,
    scope: CoroutineScope,
    state: State<COrderDetailViewModel.UiState>,
    context: Context,
    orderId: Long,
    captured: Boolean
) {
    // Reads the Uri the camera was pointed at. A failed or cancelled capture, or a missing Uri,
    // stages nothing; otherwise the single photo goes through the same cap as gallery picks.
    val uri = photoUri.value
    if (captured && uri != null) stagePhotos(model, scope, state, context, orderId, listOf(uri))
}

/**
 * Blank is the hidden value for this text state.
 */
private fun clearNote(note: MutableState<String>) {
    note.value = ""
}

/**
 * Hides the given sheet before requesting arrival, in the same order as the confirm dialog on the
 * screen.
 */
private fun arriveClicked(
    model: COrderDetailViewModel,
    context: Context,
    orderId: Long,
    sheetVisible: MutableState<Boolean>
) {
    sheetVisible.value = false
    model.arrive(context, orderId)
}

private fun dismissSheet(sheetVisible: MutableState<Boolean>) {
    sheetVisible.value = false
}

private fun startShootingPendingClicked(
    model: COrderDetailViewModel,
    context: Context,
    orderId: Long,
    state: State<COrderDetailViewModel.UiState>
) {
    // failedPhotos is read from the State when this runs, so it hands over the list that is
    // current at click time.
    model.startShootingPending(context, orderId, state.value.failedPhotos)
}

private fun clearFailedClicked(model: COrderDetailViewModel) {
    model.clearFailedPhotos()
}

private fun dismissPhotoSheet(photoSheetVisible: MutableState<Boolean>) {
    photoSheetVisible.value = false
}

/**
 * Two source rows for a photo sheet. The camera row goes through launchCapture and the gallery row
 * through launchGallery; both close the sheet first.
 */
@Composable
private fun ColumnScope.sourceOptions(
    context: Context,
    orderId: Long,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    photoSheetVisible: MutableState<Boolean>,
    photoUri: MutableState<Uri?>
) {
    SourceOption(
        "📷",
        "拍照",
        "调用相机拍摄，原图自动保留在本机",
        {
            launchCapture(context, orderId, cameraLauncher, photoSheetVisible, photoUri)
        }
    )
    SourceOption(
        "🖼",
        "从相册选择",
        "支持多选，连同已暂存的一次最多 9 张",
        {
            launchGallery(galleryLauncher, photoSheetVisible)
        }
    )
}

private fun launchCapture(
    context: Context,
    orderId: Long,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoSheetVisible: MutableState<Boolean>,
    photoUri: MutableState<Uri?>
) {
    photoSheetVisible.value = false
    // The sheet is hidden before the URI is created, and the URI is stored in photoUri before
    // launch so the camera result can read it.
    val uri = ImagePicking.createCaptureUri(context, orderId)
    photoUri.value = uri
    cameraLauncher.launch(uri)
}

private fun launchGallery(
    galleryLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    photoSheetVisible: MutableState<Boolean>
) {
    photoSheetVisible.value = false
    galleryLauncher.launch("image/*")
}

private fun popBack(navigator: AppNavigator) {
    navigator.pop()
}

/** 仅摄影师可见的操作栏 */
@Composable
private fun PhotographerActionBar(
    state: State<COrderDetailViewModel.UiState>,
    model: COrderDetailViewModel,
    context: Context,
    orderId: Long,
    arriveSheetVisible: MutableState<Boolean>,
    photoSheetVisible: MutableState<Boolean>
) {
    // Nothing is placed under the page body until an order is loaded and the user is the
    // photographer.
    val order = state.value.order
    if (order != null && state.value.isPhotographer) {
        // ActionBar takes plain values read from the State during this composition. The three
        // callbacks open the arrival dialog, open the photo sheet, and upload staged photos.
        ActionBar(
            order.status,
            state.value.pendingLocal,
            state.value.acting,
            state.value.processing,
            state.value.processedCount,
            state.value.processTotal,
            { markArriveSheetOpen(arriveSheetVisible) },
            { onUploadClick(state, photoSheetVisible) },
            { uploadStagedAction(model, context, orderId) }
        )
    }
}

private fun markArriveSheetOpen(arriveSheetVisible: MutableState<Boolean>) {
    arriveSheetVisible.value = true
}

private fun onUploadClick(
    state: State<COrderDetailViewModel.UiState>,
    photoSheetVisible: MutableState<Boolean>
) {
    // Ignores the tap while a request or a staging batch is running. The OutlineButtons in the
    // shooting branch get no enabled flag, so this check is what keeps the sheet closed while busy
    // there.
    if (!state.value.acting && !state.value.processing) photoSheetVisible.value = true
}

private fun uploadStagedAction(model: COrderDetailViewModel, context: Context, orderId: Long) {
    model.uploadStaged(context, orderId)
}

@Composable
private fun ColumnScope.PackageDetailsSection(
    item: OrderItem,
    state: State<COrderDetailViewModel.UiState>,
) {
    InnerTitle("套餐详情")
    DetailRow("套餐", item.packageName)
    // A blank packageItemName falls back to packageInfo.includes, and to an empty string when
    // packageInfo is null. DetailRow then shows a dash.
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
    // The settlement price row appears only when the order carries a non-null value.
    item.photographerSettlePrice?.let { DetailRow("结算价格", Format.formatMoney(it)) }
    val packageInfo = state.value.packageInfo
    // Duration, description and notice rows appear only when packageInfo is loaded and the field
    // is non-blank.
    packageInfo?.duration?.takeIf { it.isNotBlank() }?.let {
        DetailRow("拍摄时长", it)
    }
    packageInfo?.description?.takeIf { it.isNotBlank() }?.let { DetailRow("套餐说明", it) }
    packageInfo?.notice?.takeIf { it.isNotBlank() }?.let { DetailRow("注意事项", it) }
}

@Composable
private fun ColumnScope.ShootDetailsSection(item: OrderItem, context: Context) {
    InnerTitle("拍摄信息")
    DetailRow("拍摄时间", Format.shootTimeText(item.shootTime))
    // locations() prefers the array field and falls back to the single location. With neither, one
    // dash row is shown and no navigate button.
    val locationList = item.locations()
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
            // Numbered labels only when there are several: two locations show "地点 1" and "地点 2",
            // while a single one keeps the plain label.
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
            // Navigate button for this location. navToLocation declines with a toast when both
            // coordinates are zero.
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

/** 顾客信息：手机号 / 备用手机点击拨打，微信号点击复制 */
@Composable
private fun CustomerInfoCard(item: OrderItem, context: Context) {
    CardBox(Modifier.padding(horizontal = 24.rpx(), vertical = 8.rpx())) {
        InnerTitle("顾客信息")
        DetailRow("顾客姓名", item.customerName)
        // The phone row is always shown. With a blank number it shows a dash and ContactRow omits
        // the dial button.
        ContactRow("手机号", item.customerPhone) { dial(context, item.customerPhone) }
        // WeChat and backup phone rows appear only when non-blank. WeChat copies to the clipboard
        // instead of dialing.
        if (item.customerWechat.isNotBlank()) {
            ContactRow("微信号", item.customerWechat, "复制") { copyText(context, item.customerWechat) }
        }
        if (item.customerBackupPhone.isNotBlank()) {
            ContactRow("备用手机", item.customerBackupPhone) { dial(context, item.customerBackupPhone) }
        }
        if (item.remark.isNotBlank()) DetailRow("备注", item.remark)
        DetailRow("下单店铺", item.displayStoreAName)
    }
}

/** 已上传照片：数量 + 小程序端查看提示 */
@Composable
private fun PhotosSection(state: State<COrderDetailViewModel.UiState>) {
    // s delegates to the State, so the count below is read during this composition.
    val s by state
    CardBox(Modifier.padding(horizontal = 24.rpx(), vertical = 8.rpx())) {
        // The count comes from photos. The caller composes this card only when that list is
        // non-empty.
        InnerTitle("已上传照片（${s.photos.size}）")
        Text("顾客可在小程序端查看你上传的拍摄原片", fontSize = 22.rpxText(), color = Pal.ink45)
    }
}

/** 妆造照片：开妆照 / 妆造完成照（点击预览） */
@Composable
private fun MakeupPhotosCard(order: OrderItem, onPreview: (String) -> Unit) {
    CardBox(Modifier.padding(horizontal = 24.rpx(), vertical = 8.rpx())) {
        InnerTitle("妆造照片")
        // Each photo block appears only when its URL is non-blank. Tapping it passes that URL to
        // onPreview, which opens the screen's full-size preview.
        if (order.makeupStartPhoto.isNotBlank()) {
            RemoteImage(
                order.makeupStartPhoto, w = 220.rpx(), h = 220.rpx(),
                modifier = Modifier.clickable { onPreview(order.makeupStartPhoto) },
                shape = RoundedCornerShape(12.rpx())
            )
            Text("开妆照", fontSize = 22.rpxText(), color = Pal.ink45, modifier = Modifier.padding(top = 8.rpx()))
            Spacer(Modifier.height(16.rpx()))
        }
        if (order.makeupDonePhoto.isNotBlank()) {
            RemoteImage(
                order.makeupDonePhoto, w = 220.rpx(), h = 220.rpx(),
                modifier = Modifier.clickable { onPreview(order.makeupDonePhoto) },
                shape = RoundedCornerShape(12.rpx())
            )
            // The formatted makeupDoneAt time is appended only when it is non-blank; otherwise the
            // caption has no time part.
            Text(
                "妆造完成照" + (order.makeupDoneAt.takeIf { it.isNotBlank() }?.let { " · ${Format.formatDateTime(it)}" }
                    ?: ""),
                fontSize = 22.rpxText(), color = Pal.ink45, modifier = Modifier.padding(top = 8.rpx())
            )
        }
    }
}

// Makeup action card: shows an upload sheet and starts the camera or album pickers.
@Composable
private fun MakeupActionCard(
    item: OrderItem,
    acting: Boolean,
    onStart: (String) -> Unit,
    onFinish: (String) -> Unit
) {
    val ctx = LocalContext.current
    // 上传流程：点按钮/点照片 → 弹出底部选择面板（拍摄 / 从相册选择）→ 选择后进入对应流程
    val showSheetState = remember { mutableStateOf(false) }
    var showSheet by showSheetState   // 控制弹层显示
    // Set by MakeupActionContent to "start" or "finish" before the sheet opens. The sheet title
    // and both result callbacks route on it: start photos go straight to onStart, finish photos
    // are held in finishPhoto until submit.
    val actionTypeState = remember { mutableStateOf("") }
    var actionType by actionTypeState    // "start" 开妆 / "finish" 妆造完成
    // Kept across recompositions because TakePicture's result carries only a Boolean. It must be
    // set before the camera is launched.
    var cameraUri by remember { mutableStateOf<Uri?>(null) } // 供相机写入的临时 uri
    // Holds the compressed finish photo as a data URI. MakeupActionContent shows it and submits
    // it; it lives only in this composition and is not sent until the finish button is tapped.
    val finishPhotoState = remember { mutableStateOf("") }
    var finishPhoto by finishPhotoState

    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        if (ok && cameraUri != null) {
            // Any exception during compression becomes null, so both a thrown error and a blank
            // result end in the retry toast.
            val dataUri = runCatching {
                ImagePicking.compressToDataUri(ctx, cameraUri!!)
            }.getOrNull()
            if (!dataUri.isNullOrBlank()) {
                // An actionType other than "start" or "finish" drops the photo without a toast.
                when (actionType) {
                    "start" -> onStart(dataUri)
                    "finish" -> finishPhoto = dataUri
                }
            } else {
                AppEvents.toast("照片处理失败，请重试")
            }
        }
    }
    // GetContent yields null when the user backs out, and then nothing happens.
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            val dataUri = runCatching {
                ImagePicking.compressToDataUri(ctx, uri)
            }.getOrNull()
            if (!dataUri.isNullOrBlank()) {
                when (actionType) {
                    "start" -> onStart(dataUri)
                    "finish" -> finishPhoto = dataUri
                }
            } else {
                AppEvents.toast("照片处理失败，请换一张重试")
            }
        }
    }

    // Records the kind before launching, so the result callback knows where the photo goes. The
    // URI is stored before launch for the same reason.
    fun openCamera(type: String) {
        actionType = type
        val uri = ImagePicking.createCaptureUri(ctx, item.id)
        cameraUri = uri
        takePicture.launch(uri)
    }

    fun openAlbum(type: String) {
        actionType = type
        pickLauncher.launch("image/*")
    }

    CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 16.rpx())) {
        MakeupActionContent(
            item,
            acting,
            onFinish,
            finishPhotoState,
            actionTypeState,
            showSheetState
        )
    }
    // Returns after the card, so the source sheet is composed only while showSheet is true.
    if (!showSheet) return
    // 底部选择上传方式
    val sheetTitle = if (actionType == "start") "上传开妆照" else "上传妆造完成照"
    // Any actionType other than "start" gets the finish title. Each choice hides the sheet and
    // then opens the chosen picker with the current actionType.
    UploadSourceSheet(
        title = sheetTitle,
        onDismiss = {
            showSheet = false
        },
        onCamera = {
            showSheet = false
            openCamera(actionType)
        },
        onGallery = {
            showSheet = false
            openAlbum(actionType)
        }
    )
}

// Content of the makeup action card: shows the confirmation state, or walks the
// user through the start photo, the finish photo and submitting the finish photo.
@Composable
private fun ColumnScope.MakeupActionContent(
    item: OrderItem,
    uploading: Boolean,
    onSubmitPhoto: (String) -> Unit,
    finishPhoto: MutableState<String>,
    capturedKind: MutableState<String>,
    showPhotoPicker: MutableState<Boolean>,
) {
    InnerTitle("\u5986\u9020\u64cd\u4f5c")

    // Stages are checked in order: signed confirmation, then submitted finish time, then not yet
    // started, then in progress. Example: makeupConfirmed 0, makeupStartedAt set and makeupDoneAt
    // empty reaches the in-progress block at the end.
    if (item.makeupConfirmed > 0) {
        Text(
            "\u987e\u5ba2\u5df2\u7b7e\u7f72\u300a\u5316\u5986\u5b8c\u6210\u786e\u8ba4\u4e66\u300b\uff0c\u5986\u9020\u5b8c\u6210",
            color = Pal.ink65, fontSize = 26.rpxText(), lineHeight = 39f.rpxText()
        )
        return
    }
    // A non-empty makeupDoneAt means the finish photo was submitted, so only the waiting text is
    // shown and no buttons.
    if (item.makeupDoneAt.isNotEmpty()) {
        Text(
            "\u5df2\u63d0\u4ea4\uff0c\u7b49\u5f85\u987e\u5ba2\u7b7e\u5b57\u786e\u8ba4",
            color = Pal.ink65, fontSize = 26.rpxText(), lineHeight = 39f.rpxText()
        )
        return
    }
    // With no start time, only the start button is offered; the finish controls below are not
    // composed.
    if (item.makeupStartedAt.isEmpty()) {
        Text(
            "\u987e\u5ba2\u5230\u5e97\u540e\u8bf7\u5148\u62cd\u6444\u5f00\u5986\u7167\uff0c\u4f5c\u4e3a\u300c\u5df2\u5f00\u59cb\u5316\u5986\u300d\u7684\u51ed\u8bc1\u3002",
            color = Pal.ink45, fontSize = 24.rpxText(), lineHeight = 36f.rpxText()
        )
        Spacer(Modifier.height(14.rpx()))
        // Disabled while uploading, and the handler checks the flag again. Keying remember on
        // uploading rebuilds the lambda when the flag changes.
        PrimaryButton(
            text = if (uploading) "\u5904\u7406\u4e2d..." else "\u4e0a\u4f20\u5f00\u5986\u7167",
            enabled = !uploading,
            onClick = remember(uploading) {
                {
                    if (!uploading) {
                        // The kind is set before the sheet opens, so the card's sheet title and
                        // result routing both use it.
                        capturedKind.value = "start"; showPhotoPicker.value = true
                    }
                }
            },
        )
        return
    }

    // The server-side start photo is shown as a reminder while makeup is in progress.
    val startPreview: String = item.makeupStartPhoto
    if (startPreview.isNotBlank()) {
        RemoteImage(
            url = startPreview, w = 180.rpx(),
            shape = RoundedCornerShape(12.rpx()),
        )
        Spacer(Modifier.height(14.rpx()))
    }
    Text(
        "\u5316\u5986\u8fdb\u884c\u4e2d\u3002\u5b8c\u6210\u524d\u8bf7\u62cd\u6444\u5986\u9020\u5b8c\u6210\u7167\u7559\u8bc1\uff0c\u63d0\u4ea4\u540e\u987e\u5ba2\u9700\u7b7e\u7f72\u300a\u5316\u5986\u5b8c\u6210\u786e\u8ba4\u4e66\u300b\u3002",
        color = Pal.ink45, fontSize = 24.rpxText(), lineHeight = 36f.rpxText()
    )
    Spacer(Modifier.height(14.rpx()))
    // The finish photo is the locally held data URI, shown before it is submitted.
    if (finishPhoto.value.isNotBlank()) {
        RemoteImage(
            url = finishPhoto.value, w = 180.rpx(),
            shape = RoundedCornerShape(12.rpx()),
        )
        Spacer(Modifier.height(10.rpx()))
        Text("\u5986\u9020\u5b8c\u6210\u7167\u5df2\u62cd \u2713", color = Pal.ink45, fontSize = 22.rpxText())
        Spacer(Modifier.height(10.rpx()))
    }

    PrimaryButton(
        text = if (uploading) "\u5904\u7406\u4e2d..." else "\u4e0a\u4f20\u5986\u9020\u5b8c\u6210\u7167",
        enabled = !uploading,
        onClick = remember(uploading) {
            {
                if (!uploading) {
                    capturedKind.value = "finish"; showPhotoPicker.value = true
                }
            }
        },
    )
    Spacer(Modifier.height(12.rpx()))
    // Enabled only when not uploading and a finish photo exists. The lambda reads
    // finishPhoto.value on tap, so keying on onSubmitPhoto alone still submits the latest photo.
    PrimaryButton(
        text = if (uploading) "\u63d0\u4ea4\u4e2d..." else "\u5b8c\u6210\u5316\u5986",
        enabled = !uploading && finishPhoto.value.isNotBlank(),
        onClick = remember(onSubmitPhoto) { { onSubmitPhoto(finishPhoto.value) } },
    )
    // Hint under the finish button, shown while no finish photo is held.
    if (finishPhoto.value.isBlank()) {
        Spacer(Modifier.height(8.rpx()))
        Text(
            "\u8bf7\u5148\u62cd\u6444\u5986\u9020\u5b8c\u6210\u7167\u518d\u5b8c\u6210\u5316\u5986",
            color = Pal.ink30, fontSize = 20.rpxText()
        )
    }
}

private fun hidePicture(showPhotoPicker: MutableState<Boolean>) {
    showPhotoPicker.value = false
}

// Closes the picker and takes a photo of the currently requested kind with the camera.
private fun takePictureWithCamera(
    showPhotoPicker: MutableState<Boolean>,
    capturedKind: MutableState<String>,
    context: Context,
    item: OrderItem,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraUri: MutableState<Uri>,
) {
    // Closes the picker first. capturedKind.value is passed as the kind, so openCamera writes back
    // the same value.
    showPhotoPicker.value = false
    openCamera(context, item, cameraLauncher, capturedKind, cameraUri, capturedKind.value)
}

// Closes the picker and picks a photo of the currently requested kind from the album.
private fun pickPictureFromAlbum(
    showPhotoPicker: MutableState<Boolean>,
    capturedKind: MutableState<String>,
    albumLauncher: ManagedActivityResultLauncher<String, Uri>,
) {
    // Closes the picker first and reuses the currently requested kind for the album pick.
    showPhotoPicker.value = false
    openAlbum(albumLauncher, capturedKind, capturedKind.value)
}

/**
 * Sets the kind, creates the capture URI for item.id, and stores it in cameraUri before launching,
 * so the result handler can read both.
 */
private fun openCamera(context: Context, item: OrderItem, cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>, capturedKind: MutableState<String>, cameraUri: MutableState<Uri>, kind: String) {
    capturedKind.value = kind
    val uri = ImagePicking.createCaptureUri(context, item.id)
    cameraUri.value = uri
    cameraLauncher.launch(uri)
}

/**
 * Sets the kind before launching, so the album result can be routed by it.
 */
private fun openAlbum(albumLauncher: ManagedActivityResultLauncher<String, Uri>, capturedKind: MutableState<String>, kind: String) {
    capturedKind.value = kind
    albumLauncher.launch("image/*")
}

// Action bar of the photographer order detail screen: chooses its buttons and
// status text from the order's current state.
@Composable
private fun ActionBar(
    status: String,
    pendingLocal: Int,
    acting: Boolean,
    processing: Boolean,
    processedCount: Int,
    processTotal: Int,
    onArrive: () -> Unit,
    onOpenSource: () -> Unit,
    onUploadPending: () -> Unit
) {
    // busy covers both a server request (acting) and local staging (processing); the primary
    // buttons below are disabled while either is true.
    val busy = acting || processing
    Column(
        Modifier.fillMaxWidth().background(Pal.white).padding(horizontal = rpx(24), vertical = rpx(20))
    ) {
        // Only these three status strings get controls. Any other status shows a no-action
        // message.
        when (status) {
            "pending_shoot" -> {
                // The arrive button is disabled during staging as well as during a request.
                PrimaryButton(
                    text = if (acting) "提交中..." else "顾客到达",
                    onClick = onArrive,
                    enabled = !busy
                )
            }
            "arrived" -> {
                Column {
                    // 暂存束：本机拍照原图保留，可稍后统一上传并开始拍摄
                    if (pendingLocal > 0) {
                        Text("已暂存 $pendingLocal 张照片（拍照原图已保留在本机）", fontSize = rpxText(24), color = Pal.amber,
                            modifier = Modifier.padding(bottom = rpx(12)))
                        // No enabled flag is passed here, so this button stays tappable. Its label
                        // switches to the processing text while busy.
                        OutlineButton(
                            text = if (!acting && !processing) "上传暂存照片（$pendingLocal 张）并开始拍摄" else "处理中...",
                            modifier = Modifier.padding(bottom = rpx(12)),
                            onClick = onUploadPending
                        )
                    }
                    // During staging the label shows progress, for example 正在处理照片 2/5. Otherwise
                    // the wording depends on whether photos are already staged.
                    PrimaryButton(
                        text = if (processing) "正在处理照片 $processedCount/$processTotal"
                        else if (pendingLocal > 0) "继续添加照片（拍照 / 选相册）" else "开始拍摄（拍照 / 选相册）",
                        onClick = onOpenSource,
                        enabled = !busy
                    )
                }
            }
            "shooting" -> {
                Column {
                    if (pendingLocal > 0) {
                        Text("有 $pendingLocal 张照片待上传（已留存本机，可稍后再传）", fontSize = rpxText(24), color = Pal.amber,
                            modifier = Modifier.padding(bottom = rpx(12)))
                        // Label precedence: staging progress first, then the uploading text, then
                        // the staged count.
                        OutlineButton(
                            text = if (processing) "正在处理照片 $processedCount/$processTotal"
                            else if (acting) "上传中..." else "立即上传照片（$pendingLocal 张）",
                            onClick = onUploadPending
                        )
                        OutlineButton(
                            text = "继续添加照片（拍照 / 选相册）",
                            modifier = Modifier.padding(top = rpx(12)),
                            onClick = onOpenSource
                        )
                    } else {
                        // With nothing staged, only the add button and a waiting message are
                        // shown.
                        OutlineButton(text = "上传照片（拍照 / 选相册）", onClick = onOpenSource)
                        Text("拍摄中，等待顾客确认完成", fontSize = rpxText(26), color = Pal.ink45, textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(top = rpx(16)))
                    }
                }
            }
            else -> Text("当前状态无需操作", fontSize = rpxText(26), color = Pal.ink45, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = rpx(24)))
        }
    }
}

@Composable
private fun SourceOption(icon: String, title: String, subtitle: String, onClick: () -> Unit) {
    // The whole row is clickable, padding included, because clickable comes before padding.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = rpx(24), vertical = rpx(22)),
        verticalAlignment = Alignment.Top
    ) {
        Text(icon, fontSize = rpxText(40), modifier = Modifier.width(rpx(84)))
        Column {
            Text(title, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Pal.ink45, fontSize = rpxText(22), lineHeight = rpxText(32f), modifier = Modifier.padding(top = rpx(4)))
        }
    }
}

@Composable
private fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = rpx(14)),
        verticalAlignment = Alignment.Top
    ) {
        // Labels take a fixed 140 rpx width, and the value takes the remaining width and wraps.
        Text(label, color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.width(rpx(140)), lineHeight = rpxText(39f))
        // A blank value is shown as a dash
        Text(value.ifBlank { "—" }, color = Pal.ink, fontSize = rpxText(26), lineHeight = rpxText(39f), modifier = Modifier.weight(1f))
    }
}

/**
 * The action text defaults to the dial label, and callers pass their own text for copy.
 */
private @Composable fun ContactRow(label: String, value: String, actionText: String = "拨打", onAction: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = rpx(14)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.width(rpx(140)))
        Text(value.ifBlank { "—" }, color = Pal.ink, fontSize = rpxText(26), modifier = Modifier.weight(1f))
        // The action button is only shown when there is a value to act on
        if (value.isNotBlank()) {
            Spacer(Modifier.width(rpx(12)))
            Box(Modifier.clip(RoundedCornerShape(rpx(10))).background(Pal.ink).clickable { onAction() }.padding(horizontal = rpx(20), vertical = rpx(10))) {
                Text(actionText, color = Pal.paper, fontSize = rpxText(22))
            }
        }
    }
}

private fun navToLocation(context: Context, loc: JsonElement) {
    // Coordinates are read from the location's lat and lng fields.
    val lat = loc.fieldOrNull("lat").asDoubleOrZero()
    val lng = loc.fieldOrNull("lng").asDoubleOrZero()
    // Exactly 0,0 counts as no coordinates, so only a toast is shown and no navigation happens.
    if (lat == 0.0 && lng == 0.0) { AppNote("该地点暂无坐标，无法导航"); return }
    // A blank or missing name falls back to the generic location label.
    ServiceLocator.navigator.push(Route.LocationPreview(loc.fieldOrNull("name").asStringOrEmpty().ifBlank { "拍摄地点" }, lat, lng))
}

private fun dial(context: Context, phone: String) {
    if (phone.isBlank()) return
    // ACTION_DIAL opens the dialer with the number filled in and does not place a call. A
    // startActivity failure, such as no dialer installed, is caught and shown as a toast.
    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }.onFailure { AppNote("无法打开拨号界面") }
}

private fun copyText(context: Context, text: String) {
    // If the service is not a ClipboardManager, the function returns quietly without copying or
    // showing a toast.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText("pritarel", text))
    AppNote("已复制")
}

/**
 * All user messages in this file go through this wrapper to AppEvents.toast.
 */
private fun AppNote(msg: String) {
    AppEvents.toast(msg)
}

/**
 * Uses shootLocations when it is a non-empty JsonArray. Otherwise it wraps shootLocation in a
 * one-item list, or returns an empty list when that is null.
 */
private fun OrderItem.locations(): List<JsonElement> =
    shootLocations.let { if (it is JsonArray && it.isNotEmpty()) it.toList() else listOfNotNull(shootLocation) }
