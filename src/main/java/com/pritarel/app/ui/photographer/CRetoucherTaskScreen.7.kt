package com.pritarel.app.ui.photographer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pritarel.app.data.model.DeliveryPhoto
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// 交付区块内容：底片与精修成品列表、上传按钮及网盘链接
@Composable
fun ColumnScope.DeliveryBlockContent(state: CRetoucherTaskViewModel.UiState, busy: Boolean, saveCloudLink: () -> Unit, retryDeliveryLoad: () -> Unit, preview: (DeliveryPhoto) -> Unit, upload: (String) -> Unit) { 
    InnerTitle("交付")
    if (state.deliveryLoading) {
        RetoucherLoadingHint("正在加载交付记录…")
    }
    // The card is shown regardless of the loading flag; whether a load or upload is running is
    // passed along with the retry action.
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
        Row(Modifier.fillMaxWidth().padding(top = rpx(14)), verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (state.deliveriesLoaded) "$label ${list.size} 张" else "$label · 待加载",
                color = Pal.ink, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold
            )
        }
        // An empty list means either nothing uploaded yet or not loaded, so the text follows
        // deliveriesLoaded.
        if (list.isEmpty()) {
            Text(
                if (state.deliveriesLoaded) "暂未上传" else "加载成功后显示交付记录",
                Modifier.padding(top = rpx(6)),
                color = Pal.ink45, fontSize = rpxText(22)
            )
        } else {
            // Scrolls sideways so many thumbnails stay on one line; tapping one opens its preview.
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
    // Any running load, upload or retouch save disables both upload buttons and the link save, so
    // only one write runs at a time.
    val uploadBusy = busy || state.uploading || state.savingRetouch || state.loading
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Only the negative button carries the progress text, falling back to "上传中..." when it is
        // blank; the other button shows a fixed wait label whichever kind is uploading.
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
    val saveLinkLabel = if (state.uploading) {
        // Shows "保存中..." only when the progress text is exactly that string; other progress text
        // during an upload leaves the default label.
        if (state.uploadProgress == "保存中...") "保存中..." else "仅保存网盘链接"
    } else {
        "仅保存网盘链接"
    }
    // A blank link keeps this disabled; the hint below explains why.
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
