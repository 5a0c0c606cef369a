/*
 * Supplies the fixed lazy-list item bodies for a retoucher earnings list: a loading hint and an
 * empty hint via EmptyHint, a section header text styled from the theme, and a 40-unit trailing
 * spacer. Which ones to emit is left to the caller.
 */
package com.pritarel.app.ui.photographer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

internal object RetoucherEarningsListItems {
    internal val loadingHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("\u52a0\u8f7d\u4e2d...") }

    internal val noEarningsHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("\u6682\u65e0\u4e1a\u7ee9\u6570\u636e") }

    /**
     * Padding is 28 on both sides but only 8 below against 24 above, keeping the header close to
     * the rows under it.
     */
    internal val byRetoucherHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "\u6309\u4fee\u56fe\u5e08",
            modifier = Modifier.padding(start = rpx(28), top = rpx(24), end = rpx(28), bottom = rpx(8)),
            color = Pal.ink,
            fontSize = rpxText(30),
            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            fontFamily = serifFamily,
        )
    }

    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(rpx(40))) }
}
