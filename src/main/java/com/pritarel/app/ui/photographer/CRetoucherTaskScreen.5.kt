package com.pritarel.app.ui.photographer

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.CloudLink

// Retouch information block shown inside a card: the cloud link field, the
// extra-retouch switch with its count and amount fields, the receipt area,
// the error line and the save button.
@Composable
internal fun ColumnScope.retouchBlockContent(
    state: CRetoucherTaskViewModel.UiState,
    busy: Boolean,
    onUpload: () -> Unit,
    onSave: () -> Unit,
    onCloudUrlChange: (String) -> Unit,
    onExtraRetouchChange: (Boolean) -> Unit,
    onCountChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onPickReceipt: () -> Unit,
    onRemoveReceipt: () -> Unit,
) {
    // The title reads as pending until a retouch record has been saved, then as editing.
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
        // The field's own hint is empty, so this placeholder sits in the same Box behind the input
        // and is drawn only while the link is empty.
        if (state.retouchCloudUrl.isEmpty()) Text("粘贴精修成品网盘链接（可空）", color = Pal.ink30, fontSize = rpxText(26))
        SimpleTextField(state.retouchCloudUrl, "", onCloudUrlChange, keyboardType = KeyboardType.Uri)
    }
    // The link is parsed on every recomposition; a null result hides the recognition tip.
    val parsedCloud = CloudLink.parse(state.retouchCloudUrl)
    if (parsedCloud != null) {
        val tip = buildString {
            append("已识别：${parsedCloud.provider}")
            // The extraction code is appended only when the parser found a non-blank one.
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
        // The switch is locked during a save so the choice cannot change mid-request.
        Switch(
            checked = state.extraRetouch,
            onCheckedChange = onExtraRetouchChange,
            enabled = !state.savingRetouch,
        )
    }

    // Count, amount and receipt are shown only while the extra-retouch switch is on.
    if (state.extraRetouch) {
        Spacer(Modifier.height(rpx(8)))
        FieldRow("加修张数") { retouchBlockCountField(state = state, onCountChange = onCountChange) }
        FieldRow("加修金额") { retouchBlockAmountField(state = state, onAmountChange = onAmountChange) }

        Text("顾客支付凭证", Modifier.padding(top = rpx(20), bottom = rpx(12)), color = Pal.ink55, fontSize = rpxText(26))
        // A blank receipt, including whitespace only, counts as none and shows the upload box
        // instead of a preview.
        if (state.receipt.isBlank()) {
            // Attaching is blocked while busy or saving; the label switches to a processing hint
            // while busy.
            val canAttach = !busy && !state.savingRetouch
            Box(
                Modifier.clip(RoundedCornerShape(rpx(16))).background(Pal.ink02)
                    .clickable(enabled = canAttach) { onUpload() }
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
                val canInteract = !state.savingRetouch && !busy
                RemoteImage(
                    state.receipt,
                    rpx(180), Modifier.clickable { onPickReceipt() },
                    RoundedCornerShape(rpx(16)),
                )
                Spacer(Modifier.width(rpx(20)))
                Column {
                    TextButton(onClick = onPickReceipt, modifier = Modifier.heightIn(min = 48.dp)) { Text("重新选择") }
                    // Removal is disabled while saving or busy.
                    TextButton(onClick = onRemoveReceipt, enabled = canInteract, modifier = Modifier.heightIn(min = 48.dp)) { Text("移除") }
                }
            }
        }
    }

    state.retouchError?.let { Text(it, Modifier.padding(top = rpx(16)), color = Pal.danger, fontSize = rpxText(24)) }
    Spacer(Modifier.height(rpx(24)))
    // Saving stays disabled while a save, an upload, a load or outside work is running, so only
    // one save can be in flight at a time.
    PrimaryButton(
        text = if (state.savingRetouch) "保存中..." else "保存精修信息",
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !state.savingRetouch && !state.uploading && !state.loading && !busy,
        onClick = onSave,
    )
}
