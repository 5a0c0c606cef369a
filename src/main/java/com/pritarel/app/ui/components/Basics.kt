package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 白底圆角卡片，内容纵向排列。调用方的 padding 在卡片外（即外边距）。 */
@Composable
fun CardBox(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(rpx(16))).background(Pal.white).padding(rpx(28)),
        content = content,
    )
}

/** 主按钮：墨底纸色字。禁用时变浅；加载中保持主色并显示转圈，均不可点。 */
@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        modifier.fillMaxWidth().heightIn(min = rpx(88)).clip(RoundedCornerShape(rpx(999)))
            .background(if (enabled) Pal.ink else Pal.ink30)
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(horizontal = rpx(32), vertical = rpx(20)),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (loading) {
                CircularProgressIndicator(Modifier.size(rpx(30)), color = Pal.paper, strokeWidth = 2.dp)
                Spacer(Modifier.width(rpx(12)))
            }
            Text(text, color = Pal.paper, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold)
        }
    }
}

/** 描边按钮：透明底墨色描边。 */
@Composable
fun OutlineButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.fillMaxWidth().heightIn(min = rpx(88)).clip(RoundedCornerShape(rpx(999)))
            .border(rpx(2), Pal.ink, RoundedCornerShape(rpx(999)))
            .clickable(onClick = onClick)
            .padding(horizontal = rpx(32), vertical = rpx(20)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Pal.ink, fontSize = rpxText(28))
    }
}

/** 次要按钮：浅墨底、无描边。 */
@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.fillMaxWidth().heightIn(min = rpx(88)).clip(RoundedCornerShape(rpx(999)))
            .background(Pal.ink06)
            .clickable(onClick = onClick)
            .padding(horizontal = rpx(32), vertical = rpx(20)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Pal.ink65, fontSize = rpxText(28))
    }
}

/** 卡片内小标题；非首个时上方留白。 */
@Composable
fun InnerTitle(text: String, first: Boolean = true) {
    Text(
        text, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = if (first) 0.dp else rpx(28), bottom = rpx(16)),
    )
}

/** 列表分段标题。 */
@Composable
fun SectionTitle(text: String) {
    Text(
        text, color = Pal.ink45, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = rpx(24), end = rpx(24), top = rpx(28), bottom = rpx(8)),
    )
}

/** 空状态提示。 */
@Composable
fun EmptyHint(text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = rpx(120)), contentAlignment = Alignment.Center) {
        Text(text, color = Pal.ink45, fontSize = rpxText(26))
    }
}

/** 状态标签：颜色按状态码区分（待处理琥珀、取消类红、完成类灰、进行中/已付青）。 */
@Composable
fun StatusTag(status: String, text: String) {
    val c = when {
        status.startsWith("pending") -> Pal.amber
        status in setOf("cancelled", "canceled", "refunded", "rejected", "closed", "failed") -> Pal.danger
        status in setOf("completed", "finished", "done") -> Pal.ink45
        else -> Pal.teal
    }
    Text(
        text, color = c, fontSize = rpxText(22),
        modifier = Modifier.background(c.copy(alpha = 0.12f), RoundedCornerShape(rpx(999)))
            .padding(horizontal = rpx(16), vertical = rpx(6)),
    )
}

/** 细分割线。 */
@Composable
fun Hairline() {
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(Pal.ink14))
}

/** 白底表单行：上方标签，下方输入内容，底部细线。 */
@Composable
fun SimpleFormRow(label: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Pal.white).padding(horizontal = rpx(28), vertical = rpx(26))) {
        Text(label, color = Pal.ink55, fontSize = rpxText(28))
        Spacer(Modifier.height(rpx(16)))
        content()
    }
    Hairline()
}

enum class SegmentedStyle { Underline, Box }

/** 分段切换：Underline 为文字 + 下划线，Box 为浅底胶囊里的白色选中块。 */
@Composable
fun <T> Segmented(
    options: List<T>,
    selected: T,
    label: (T) -> String,
    modifier: Modifier = Modifier,
    style: SegmentedStyle = SegmentedStyle.Underline,
    onSelect: (T) -> Unit,
) {
    val box = style == SegmentedStyle.Box
    Row(
        modifier.fillMaxWidth()
            .then(if (box) Modifier.clip(RoundedCornerShape(rpx(12))).background(Pal.ink06).padding(rpx(6)) else Modifier),
        horizontalArrangement = Arrangement.spacedBy(if (box) rpx(6) else 0.dp),
    ) {
        options.forEach { o ->
            val active = o == selected
            Column(
                Modifier.weight(1f)
                    .then(if (box && active) Modifier.clip(RoundedCornerShape(rpx(10))).background(Pal.white) else Modifier)
                    .clickable { onSelect(o) }
                    .padding(top = rpx(16), bottom = if (box) rpx(16) else 0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    label(o), color = if (active) Pal.ink else Pal.ink45, fontSize = rpxText(26),
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                )
                if (!box) {
                    Spacer(Modifier.height(rpx(12)))
                    Box(Modifier.width(rpx(40)).height(rpx(4)).background(if (active) Pal.ink else Color.Transparent))
                }
            }
        }
    }
}
