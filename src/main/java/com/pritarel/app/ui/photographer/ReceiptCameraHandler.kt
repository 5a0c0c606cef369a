/*
 * Turns a camera receipt photo into a data URI on the IO dispatcher, then passes it to the view
 * model or shows a failure toast.
 */
package com.pritarel.app.ui.photographer

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.pritarel.app.core.AppEvents

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleReceiptCamera(
    vm: CRetoucherTaskViewModel,
    context: Context,
    uri: Uri,
    pickerBusy: MutableState<Boolean>,
) {
    val dataUri = withContext(Dispatchers.IO) { compressReceiptUri(context, uri) }
    // The busy flag is reset whether or not compression succeeded.
    pickerBusy.value = false
    if (!dataUri.isNullOrBlank()) vm.onReceipt(dataUri)
    else AppEvents.toast("照片处理失败，请重试")
}
