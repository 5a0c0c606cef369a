package com.pritarel.app.ui.photographer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
private fun SourceOption(icon: String, title: String, subtitle: String, onClick: () -> Unit) {
    // Clickable comes before padding, so the padded area also responds to taps.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = rpx(24), vertical = rpx(22)),
        verticalAlignment = Alignment.Top
    ) {
        // A fixed icon width makes every option's title start at the same x.
        Text(icon, fontSize = rpxText(40), modifier = Modifier.width(rpx(84)))
        Column {
            Text(title, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Pal.ink45, fontSize = rpxText(22), lineHeight = rpxText(32f), modifier = Modifier.padding(top = rpx(4)))
        }
    }
}

@Composable
private fun DetailRow(label: String, value: String) {
    // Top alignment keeps the label beside the first line of a wrapped value.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = rpx(14)),
        verticalAlignment = Alignment.Top
    ) {
        // A fixed label width lines up values across rows; label and value share one line height
        // so wrapped lines stay level.
        Text(label, color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.width(rpx(140)), lineHeight = rpxText(39f))
        // A blank value is shown as a dash
        Text(value.ifBlank { "—" }, color = Pal.ink, fontSize = rpxText(26), lineHeight = rpxText(39f), modifier = Modifier.weight(1f))
    }
}
