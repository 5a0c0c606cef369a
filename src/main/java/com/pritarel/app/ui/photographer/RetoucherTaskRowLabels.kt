package com.pritarel.app.ui.photographer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpxText

internal object RetoucherTaskRowLabels {
    /**
     * Both row labels use size 26; only the second takes Pal.danger, which sets it apart from the
     * first.
     */
    internal val previewLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "预览",
            color = Pal.ink,
            fontSize = rpxText(26),
        )
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = Pal.danger,
            fontSize = rpxText(26),
        )
    }
}
