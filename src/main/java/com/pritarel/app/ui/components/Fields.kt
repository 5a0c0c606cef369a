package com.pritarel.app.ui.components

import android.app.DatePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import java.util.Calendar
import java.util.Locale

import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 无边框输入框；内容为空时显示占位文字。 */
@Composable
fun SimpleTextField(
    value: String,
    placeholder: String = "",
    onValueChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    Box(Modifier.fillMaxWidth()) {
        if (value.isEmpty() && placeholder.isNotEmpty()) Text(placeholder, color = Pal.ink30, fontSize = rpxText(28))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(28)),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            cursorBrush = SolidColor(Pal.ink),
        )
    }
}

/** 订单搜索框：白底胶囊，有内容时右侧出现清除「×」。 */
@Composable
fun SearchOrderField(value: String, onValueChange: (String) -> Unit, onClear: () -> Unit, placeholder: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(12))
            .background(Pal.white, RoundedCornerShape(rpx(999)))
            .padding(horizontal = rpx(28), vertical = rpx(18)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f)) {
            if (value.isEmpty()) Text(placeholder, color = Pal.ink30, fontSize = rpxText(26))
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(26)),
                cursorBrush = SolidColor(Pal.ink),
            )
        }
        if (value.isNotEmpty()) {
            Text("×", color = Pal.ink45, fontSize = rpxText(32),
                modifier = Modifier.clickable(onClick = onClear).padding(start = rpx(16)))
        }
    }
}

/** 日期选择框（yyyy-MM-dd），点开系统日期选择器；空值显示占位文字。 */
@Composable
fun DatePickField(value: String, placeholder: String, onPick: (String) -> Unit) {
    val ctx = LocalContext.current
    Box(
        Modifier.fillMaxWidth().border(rpx(2), Pal.ink14, RoundedCornerShape(rpx(12)))
            .clickable {
                val cal = Calendar.getInstance()
                val parts = value.split("-").mapNotNull { it.toIntOrNull() }
                if (parts.size == 3) cal.set(parts[0], parts[1] - 1, parts[2])
                DatePickerDialog(ctx, { _, y, m, d -> onPick("%04d-%02d-%02d".format(Locale.ROOT, y, m + 1, d)) },
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
            }
            .padding(horizontal = rpx(20), vertical = rpx(16)),
    ) {
        Text(value.ifEmpty { placeholder }, color = if (value.isEmpty()) Pal.ink30 else Pal.ink, fontSize = rpxText(26))
    }
}

