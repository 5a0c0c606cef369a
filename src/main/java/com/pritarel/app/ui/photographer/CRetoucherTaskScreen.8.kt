package com.pritarel.app.ui.photographer

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.pritarel.app.data.model.DeliveryPhoto
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx

private fun deliveryPhotoTapped(onPick: (String) -> Unit, photo: DeliveryPhoto) {
    onPick(photo.url)
}

private fun deliveryNegativeTapped(onPick: (String) -> Unit) {
    // The callback gets either a photo URL or one of the fixed strings "negative" and "retouched",
    // so receivers must tell those strings apart from URLs.
    onPick("negative")
}

private fun deliveryRetouchedTapped(onPick: (String) -> Unit) {
    onPick("retouched")
}

@Composable
private fun FieldRow(label: String, content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = rpx(18)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 160 rpx label width keeps every field's content starting at the same x
        // position, and the content takes the remaining width.
        Text(label, color = Pal.ink45, fontSize = com.pritarel.app.ui.theme.rpxText(26), modifier = Modifier.width(rpx(160)))
        Box(modifier = Modifier.weight(1f)) { content() }
    }
}

@Composable
private fun TaskLine(label: String, value: String) {
    // Top alignment keeps the label beside the value's first line; line height 39 is 1.5 × the 26
    // font size.
    Row(Modifier.fillMaxWidth().padding(top = rpx(14)), verticalAlignment = Alignment.Top) {
        Text(label, color = Pal.ink45, fontSize = com.pritarel.app.ui.theme.rpxText(26), lineHeight = com.pritarel.app.ui.theme.rpxText(39f), modifier = Modifier.width(rpx(140)))
        // 单行显示，超长省略。
        Text(value.ifBlank { "—" }, color = Pal.ink, fontSize = com.pritarel.app.ui.theme.rpxText(26), lineHeight = com.pritarel.app.ui.theme.rpxText(39f), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
    }
}

private fun readUiState(value: State<CRetoucherTaskViewModel.UiState>): CRetoucherTaskViewModel.UiState = value.value

/**
 * Writing the state value recomposes every composable that reads it.
 */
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
