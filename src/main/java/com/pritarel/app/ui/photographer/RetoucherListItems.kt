/*
 * Supplies a loading item and a 40-unit trailing spacer for a retoucher task list, as lambdas
 * typed for LazyItemScope.
 */
package com.pritarel.app.ui.photographer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.theme.rpx

internal object RetoucherListItems {
    /**
     * Uses RetoucherLoadingHint, not EmptyHint.
     */
    internal val loadingHint: @Composable LazyItemScope.() -> Unit = { RetoucherLoadingHint("正在加载任务…") }

    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(rpx(40))) }
}
