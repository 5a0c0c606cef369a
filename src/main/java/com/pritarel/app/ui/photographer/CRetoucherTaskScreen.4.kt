package com.pritarel.app.ui.photographer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.CloudLink

@Composable
private fun ClaimBlock(claiming: Boolean, onClaim: () -> Unit) {
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(8))) {
        InnerTitle("认领任务")
        Text(
            "认领后该订单会锁定给你，其他修图师不可再认领。", color = Pal.ink45,
            fontSize = rpxText(24), lineHeight = rpxText(36f)
        )
        Spacer(Modifier.height(rpx(18)))
        // Disabled while a claim is in flight so the request is not sent twice.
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
            // The hint is drawn by the Box only while the field is empty, layered under the text
            // field in the same Box.
            if (url.isEmpty()) {
                Text(
                    "粘贴网盘链接（可空），如 https://pan.baidu.com/s/...",
                    color = Pal.ink30, fontSize = rpxText(26),
                )
            }
            // The field's own placeholder is left empty because the Box already draws the hint
            // above.
            SimpleTextField(url, "", onUrlChange, KeyboardType.Uri)
        }
        // 实时识别：贴"文字+链接+提取码"时即时反馈平台与提取码
        CloudLink.parse(url)?.let { r ->
            Text(
                buildString {
                    // Shown only when parse returns a result; the provider always appears, the
                    // code only when not blank.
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
        // Disabled while saving so repeated taps cannot submit twice.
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
        // check each callback lands in the right slot; `this` lets the extracted content emit into
        // the card.
        retouchBlockContent(
            st, pickerBusy, onPickReceipt, onSubmit, onUrlChange, onExtraChange,
            onCountChange, onAmountChange, onPreviewReceipt, onRemoveReceipt, this,
        )
    }
}
