/*
 * Compresses a picked receipt image on the IO dispatcher and resets the busy flag, then passes the
 * data URI on or shows a failure toast.
 */
package com.pritarel.app.ui.photographer

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.pritarel.app.core.AppEvents

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleReceiptPicker(
    vm: CRetoucherTaskViewModel,
    context: Context,
    uri: Uri,
    pickerBusy: MutableState<Boolean>,
) {
    val dataUri = withContext(Dispatchers.IO) { compressReceiptUri(context, uri) }
    pickerBusy.value = false
    // A null or blank result counts as a failure.
    if (!dataUri.isNullOrBlank()) vm.onReceipt(dataUri) else AppEvents.toast("照片处理失败，请换一张重试")
}
