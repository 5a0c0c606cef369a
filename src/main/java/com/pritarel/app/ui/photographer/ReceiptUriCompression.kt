/*
 * Wraps receipt image compression so that any thrown exception becomes a null result instead of
 * reaching the callers.
 */
package com.pritarel.app.ui.photographer

import android.content.Context
import android.net.Uri

import com.pritarel.app.util.ImagePicking

internal fun compressReceiptUri(context: Context, uri: Uri): String? = runCatching {
    ImagePicking.compressToDataUri(context, uri)
}.getOrNull()
