package com.pritarel.app.ui.photographer

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.pritarel.app.core.AppEvents
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.UploadSourceSheet
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.util.ImagePicking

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
    var showSheet by remember { mutableStateOf(false) }   // 控制弹层显示
    // This is set before the sheet opens and read later by the launcher callbacks to route the
    // photo.
    var actionType by remember { mutableStateOf("") }    // "start" 开妆 / "finish" 妆造完成
    var cameraUri by remember { mutableStateOf<Uri?>(null) } // 供相机写入的临时 uri
    var finishPhoto by remember { mutableStateOf("") }

    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { ok ->
        if (ok && cameraUri != null) {
            // Any compression exception becomes null, which falls through to the retry toast
            // instead of crashing.
            val dataUri = runCatching {
                ImagePicking.compressToDataUri(ctx, cameraUri!!)
            }.getOrNull()
            if (!dataUri.isNullOrBlank()) {
                // "start" reports the photo at once, while "finish" only stores it for the card
                // content. Any other type drops the photo silently.
                when (actionType) {
                    "start" -> onStart(dataUri)
                    "finish" -> finishPhoto = dataUri
                }
            } else {
                AppEvents.toast("照片处理失败，请重试")
            }
        }
    }
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // A null uri means the picker was cancelled, and nothing happens.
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

    fun openCamera(type: String) {
        actionType = type
        // The camera result only reports success, so the target uri is kept in state for the
        // callback to read.
        val uri = ImagePicking.createCaptureUri(ctx, item.id)
        cameraUri = uri
        takePicture.launch(uri)
    }

    fun openAlbum(type: String) {
        actionType = type
        pickLauncher.launch("image/*")
    }

    CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 16.rpx())) {
        makeupActionCardContent(
            item,
            acting,
            onFinish,
            finishPhoto,
            { finishPhoto = it },
            { type ->
                actionType = type
                showSheet = true
            },
            this
        )
    }
    // The sheet is composed only while showSheet is true.
    if (!showSheet) return
    // 底部选择上传方式
    val sheetTitle = if (actionType == "start") "上传开妆照" else "上传妆造完成照"
    UploadSourceSheet(
        title = sheetTitle,
        onDismiss = {
            showSheet = false
        },
        onCamera = {
            showSheet = false
            openCamera(actionType)
        },
        onAlbum = {
            showSheet = false
            openAlbum(actionType)
        }
    )
}
