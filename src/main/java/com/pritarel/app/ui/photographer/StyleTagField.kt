/*
 * Renders a stateless style-tag editor in Compose. The caller owns the tag list, the draft input
 * and the hot suggestions, and this code only reports edits through callbacks. StyleTagFormBlock
 * wraps StyleTagField with a label row, an optional red asterisk and a trailing hairline.
 * StyleTagField shows the chosen tags as removable chips, a single-line input with a counter, and
 * tappable hot tags. It never changes tags itself, so trimming, de-duplication and the cap are
 * whatever the caller's onAdd does.
 */
package com.pritarel.app.ui.photographer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 风格标签录入：已选 chip 列表 + 10 个上限 + 可自填 + 热门建议。 */
@Composable
fun StyleTagFormBlock(label: String, required: Boolean = false, tags: List<String>, input: String, hot: List<String>, enabled: Boolean = true, onInputChange: (String) -> Unit, onAdd: (String) -> Unit, onRemove: (Int) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().background(Pal.white).padding(horizontal = rpx(28), vertical = rpx(26))) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (required) Text("*", color = Pal.danger, fontSize = rpxText(28))
            Text(label, color = Pal.ink55, fontSize = rpxText(28))
        }
        Spacer(Modifier.height(rpx(16)))
        // Arguments are passed by position, so their order must keep matching StyleTagField's
        // parameter list.
        StyleTagField(tags, input, hot, enabled, onInputChange, onAdd, onRemove)
    }
    com.pritarel.app.ui.components.Hairline()
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StyleTagField(tags: List<String>, input: String, hot: List<String>, enabled: Boolean = true, onInputChange: (String) -> Unit, onAdd: (String) -> Unit, onRemove: (Int) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // With no tags the chip row is skipped entirely, so its bottom padding does not push the
        // input down.
        if (tags.isNotEmpty()) {
            FlowRow(modifier = Modifier.fillMaxWidth().padding(bottom = rpx(12)), horizontalArrangement = Arrangement.spacedBy(rpx(12)), verticalArrangement = Arrangement.spacedBy(rpx(12))) {
                tags.forEachIndexed { i, tag ->
                    Row(modifier = Modifier.background(Pal.ink06, RoundedCornerShape(rpx(999))).padding(start = rpx(20), top = rpx(8), end = rpx(8), bottom = rpx(8)), verticalAlignment = Alignment.CenterVertically) {
                        Text(tag, color = Pal.ink, fontSize = rpxText(24))
                        // onRemove receives the chip's index in tags rather than its text, so the
                        // caller removes by position.
                        Text("\u2715", color = Pal.ink45, fontSize = rpxText(20), modifier = Modifier.clickable { onRemove(i) }.padding(horizontal = rpx(12)))
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                // The placeholder is a separate Text stacked above the field and is drawn only
                // while input is empty. Once tags.size reaches StyleTags.MAX_TAGS, the hint
                // switches to the limit message.
                if (input.isEmpty()) Text(if (tags.size >= StyleTags.MAX_TAGS) "已达上限" else "输入标签，空格/逗号添加", color = Pal.ink30, fontSize = rpxText(28))
                // Edits are forwarded only while enabled, both here and through the field's own
                // enabled flag. Only the Done action submits, passing the raw input to onAdd; any
                // splitting on spaces or commas is left to onInputChange.
                androidx.compose.foundation.text.BasicTextField(
                    value = input,
                    onValueChange = { if (enabled) onInputChange(it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(28)),
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Text, imeAction = androidx.compose.ui.text.input.ImeAction.Done),
                    keyboardActions = androidx.compose.foundation.text.KeyboardActions(onDone = { onAdd(input) }),
                    singleLine = true,
                    cursorBrush = androidx.compose.ui.graphics.SolidColor(Pal.ink),
                )
            }
            // The counter shows the current count over a fixed 10, for example "3/10" with three
            // tags.
            Text("${tags.size}/10", color = Pal.ink30, fontSize = rpxText(22), modifier = Modifier.padding(start = rpx(12)))
        }
        Text("热门标签", color = Pal.ink45, fontSize = rpxText(22), modifier = Modifier.padding(top = rpx(20), bottom = rpx(12)))
        FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rpx(16)), verticalArrangement = Arrangement.spacedBy(rpx(16))) {
            hot.forEach { h ->
                val active = tags.contains(h)
                Text(h, modifier = Modifier.background(if (active) Pal.ink else Pal.white, RoundedCornerShape(rpx(999))).clickable { if (enabled) onAdd(h) }.padding(horizontal = rpx(24), vertical = rpx(10)), color = if (active) Pal.paper else Pal.ink65, fontSize = rpxText(24))
            }
        }
        // This is static helper text below the suggestions and carries no logic.
        Text("点选常用风格，或自己输入；顾客端会按标签展示与筛选", color = Pal.ink30, fontSize = rpxText(20), modifier = Modifier.padding(top = rpx(14)))
    }
}
