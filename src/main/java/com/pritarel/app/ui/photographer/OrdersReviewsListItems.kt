/*
 * Holds ready-made lazy-list item bodies for an orders and reviews list: three EmptyHint messages
 * for loading and the two empty states, and a trailing spacer.
 */
package com.pritarel.app.ui.photographer

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.theme.rpx

/**
 * Each val stores one lambda, so every use hands the lazy list the same instance.
 */
internal object OrdersReviewsListItems {
    internal val loadingHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("\u52a0\u8f7d\u4e2d...") }

    internal val noOrdersHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("\u6682\u65e0\u62cd\u6444\u8ba2\u5355") }

    internal val noReviewsHint: @Composable LazyItemScope.() -> Unit = { EmptyHint("\u6682\u65e0\u8bc4\u4ef7") }

    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(rpx(60))) }
}
