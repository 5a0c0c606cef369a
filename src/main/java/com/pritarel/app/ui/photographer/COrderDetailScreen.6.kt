package com.pritarel.app.ui.photographer

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Content of the makeup action card: shows the confirmation state, or walks the
// user through the start photo, the finish photo and submitting the finish photo.
@Composable
private fun ColumnScope.MakeupActionCard(
    item: OrderItem,
    uploading: Boolean,
    onSubmitPhoto: (String) -> Unit,
    finishPhoto: MutableState<String>,
    capturedKind: MutableState<String>,
    showPhotoPicker: MutableState<Boolean>,
) {
    InnerTitle("\u5986\u9020\u64cd\u4f5c")

    // The stages are checked in this order: confirmed, then submitted, then not started. Each one
    // returns early, so only one stage renders, and confirmation wins even if the other fields are
    // set.
    if (item.makeupConfirmed > 0) {
        Text(
            "\u987e\u5ba2\u5df2\u7b7e\u7f72\u300a\u5316\u5986\u5b8c\u6210\u786e\u8ba4\u4e66\u300b\uff0c\u5986\u9020\u5b8c\u6210",
            color = Pal.ink65, fontSize = 26.rpxText(), lineHeight = 39f.rpxText()
        )
        return
    }
    if (item.makeupDoneAt.isNotEmpty()) {
        Text(
            "\u5df2\u63d0\u4ea4\uff0c\u7b49\u5f85\u987e\u5ba2\u7b7e\u5b57\u786e\u8ba4",
            color = Pal.ink65, fontSize = 26.rpxText(), lineHeight = 39f.rpxText()
        )
        return
    }
    if (item.makeupStartedAt.isEmpty()) {
        Text(
            "\u987e\u5ba2\u5230\u5e97\u540e\u8bf7\u5148\u62cd\u6444\u5f00\u5986\u7167\uff0c\u4f5c\u4e3a\u300c\u5df2\u5f00\u59cb\u5316\u5986\u300d\u7684\u51ed\u8bc1\u3002",
            color = Pal.ink45, fontSize = 24.rpxText(), lineHeight = 36f.rpxText()
        )
        Spacer(androidx.compose.ui.Modifier.height(14.rpx()))
        PrimaryButton(
            label = if (uploading) "\u5904\u7406\u4e2d..." else "\u4e0a\u4f20\u5f00\u5986\u7167",
            enabled = !uploading,
            onClick = remember(uploading) {
                {
                    // The lambda is remembered per uploading value, so this check sees the current
                    // flag. It repeats the enabled rule inside the handler.
                    if (!uploading) {
                        // capturedKind must be set before the picker opens, because the camera and
                        // album helpers read it to tag the resulting photo as the start photo.
                        capturedKind.value = "start"; showPhotoPicker.value = true
                    }
                }
            },
        )
        return
    }

    val startPreview: String = item.makeupStartPhoto
    // A blank start photo path is skipped, so no empty image frame is drawn.
    if (startPreview.isNotBlank()) {
        RemoteImage(
            path = startPreview, width = 180.rpx(),
            radius = RoundedCornerShape(12.rpx()),
        )
        Spacer(androidx.compose.ui.Modifier.height(14.rpx()))
    }
    Text(
        "\u5316\u5986\u8fdb\u884c\u4e2d\u3002\u5b8c\u6210\u524d\u8bf7\u62cd\u6444\u5986\u9020\u5b8c\u6210\u7167\u7559\u8bc1\uff0c\u63d0\u4ea4\u540e\u987e\u5ba2\u9700\u7b7e\u7f72\u300a\u5316\u5986\u5b8c\u6210\u786e\u8ba4\u4e66\u300b\u3002",
        color = Pal.ink45, fontSize = 24.rpxText(), lineHeight = 36f.rpxText()
    )
    Spacer(androidx.compose.ui.Modifier.height(14.rpx()))
    // The preview and tick line show only after a finish photo has been captured.
    if (finishPhoto.value.isNotBlank()) {
        RemoteImage(
            path = finishPhoto.value, width = 180.rpx(),
            radius = RoundedCornerShape(12.rpx()),
        )
        Spacer(androidx.compose.ui.Modifier.height(10.rpx()))
        Text("\u5986\u9020\u5b8c\u6210\u7167\u5df2\u62cd \u2713", color = Pal.ink45, fontSize = 22.rpxText())
        Spacer(androidx.compose.ui.Modifier.height(10.rpx()))
    }

    PrimaryButton(
        label = if (uploading) "\u5904\u7406\u4e2d..." else "\u4e0a\u4f20\u5986\u9020\u5b8c\u6210\u7167",
        enabled = !uploading,
        onClick = remember(uploading) {
            {
                if (!uploading) {
                    // This does the same as the start button but tags the capture as "finish".
                    capturedKind.value = "finish"; showPhotoPicker.value = true
                }
            }
        },
    )
    Spacer(androidx.compose.ui.Modifier.height(12.rpx()))
    // Submit is enabled only once a finish photo exists and nothing is uploading. The remembered
    // lambda reads finishPhoto.value at click time, so it submits the latest photo.
    PrimaryButton(
        label = if (uploading) "\u63d0\u4ea4\u4e2d..." else "\u5b8c\u6210\u5316\u5986",
        enabled = !uploading && finishPhoto.value.isNotBlank(),
        onClick = remember(onSubmitPhoto) { { onSubmitPhoto(finishPhoto.value) } },
    )
    // This hint appears exactly when submit is disabled for lack of a finish photo.
    if (finishPhoto.value.isBlank()) {
        Spacer(androidx.compose.ui.Modifier.height(8.rpx()))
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
    showPhotoPicker.value = false
    // The picker is hidden before the camera launches. The kind is read at this moment and passed
    // along with the state.
    openCamera(context, item, cameraLauncher, capturedKind, cameraUri, capturedKind.value)
}

// Closes the picker and picks a photo of the currently requested kind from the album.
private fun pickPictureFromAlbum(
    showPhotoPicker: MutableState<Boolean>,
    capturedKind: MutableState<String>,
    albumLauncher: ManagedActivityResultLauncher<String, Uri>,
) {
    showPhotoPicker.value = false
    openAlbum(albumLauncher, capturedKind, capturedKind.value)
}
