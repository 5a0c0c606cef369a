package com.pritarel.app.ui.photographer

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.util.ImagePicking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun stagePhotos(
    model: COrderDetailViewModel,
    scope: CoroutineScope,
    state: State<COrderDetailViewModel.UiState>,
    context: Context,
    orderId: Long,
    uris: List<Uri>
) {
    // At most 9 photos can be staged per batch, counting those already staged. For example, with
    // pendingLocal 6, remaining is 3, so picking 5 keeps only the first 3.
    val remaining = 9 - state.value.pendingLocal
    if (remaining <= 0) {
        AppNote("一次最多 9 张，请先上传已暂存的照片")
        return
    }
    val allowed = uris.take(remaining)
    if (uris.size > remaining) AppNote("一次最多 9 张，已保留前 $remaining 张")
    // 先亮处理态，再在 IO 线程进行
    model.beginProcessing(allowed.size)
    scope.launch {
        var saved = 0
        withContext(Dispatchers.IO) {
            // Progress is reported before each save from the IO thread, so processedCount counts
            // attempted photos, not saved ones.
            allowed.forEachIndexed { index, uri ->
                model.updateProcessed(index + 1)
                if (ImagePicking.saveAsPendingPhoto(context, orderId, uri)) saved++
            }
        }
        // The staged count is re-read from the device rather than derived from the picks, so
        // failed saves are not counted.
        model.refreshPendingLocal(context, orderId)
        // Processing ends only after the refresh, so the action bar never shows the old count once
        // the progress state clears.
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
    if (uris.isEmpty()) return
    stagePhotos(model, scope, state, context, orderId, uris.toList())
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
    // photoUri is set by launchCapture before the camera opens. When capture is cancelled or
    // fails, nothing is staged.
    val uri = photoUri.value
    if (captured && uri != null) stagePhotos(model, scope, state, context, orderId, listOf(uri))
}

private fun clearNote(note: MutableState<String>) {
    note.value = ""
}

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
    model.startShootingPending(context, orderId, state.value.failedPhotos)
}

private fun clearFailedClicked(model: COrderDetailViewModel) {
    model.clearFailedPhotos()
}

private fun dismissPhotoSheet(photoSheetVisible: MutableState<Boolean>) {
    photoSheetVisible.value = false
}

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
    val uri = ImagePicking.createCaptureUri(context, orderId)
    // The URI must be stored before launching, because the camera result only returns a Boolean.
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
private fun orderContent(
    state: State<COrderDetailViewModel.UiState>,
    model: COrderDetailViewModel,
    context: Context,
    orderId: Long,
    arriveSheetVisible: MutableState<Boolean>,
    photoSheetVisible: MutableState<Boolean>
) {
    val order = state.value.order
    // The action bar is shown only to the photographer. Nothing renders until the order has
    // loaded.
    if (order != null && state.value.isPhotographer) {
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
    // The source sheet stays closed while an action or staging is running, so a new batch cannot
    // start with an out-of-date pendingLocal.
    if (!state.value.acting && !state.value.processing) photoSheetVisible.value = true
}

private fun uploadStagedAction(model: COrderDetailViewModel, context: Context, orderId: Long) {
    model.uploadStaged(context, orderId)
}
