/*
 * Loads a picked content URI into memory on the IO dispatcher, along with its display name and
 * MIME type; a thrown exception or a stream that cannot be opened yields null.
 */
package com.pritarel.app.ui.photographer

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 一份交付成品（已读入内存的字节）。 */
data class DeliveryFile(
    val fileName: String,
    val mime: String,
    val bytes: ByteArray,
)

/** 读入所选图片：文件名取 DISPLAY_NAME（取不到时用路径末段），类型取 getType；读不出时返回 null。 */
internal suspend fun readDeliveryFile(context: Context, uri: Uri): DeliveryFile? = withContext(Dispatchers.IO) {
    runCatching {
        val resolver = context.contentResolver
        // A null cursor or an empty result falls back to the URI's last path segment, or to an
        // empty name.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
            ?: uri.lastPathSegment.orEmpty()
        // Unknown types default to image/jpeg.
        resolver.openInputStream(uri)?.use { it.readBytes() }
            ?.let { DeliveryFile(name, resolver.getType(uri) ?: "image/jpeg", it) }
    }.getOrNull()
}
