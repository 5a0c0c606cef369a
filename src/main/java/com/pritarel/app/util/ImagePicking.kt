package com.pritarel.app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import com.pritarel.app.core.AppJson
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/** 拍照 / 选图：相机输出地址、压缩为 JPEG data URI、暂存到本机。 */
object ImagePicking {
    private const val MAX_SIDE = 1600

    /** cacheDir/captures 下的新文件，经 FileProvider 交给相机。 */
    fun createCaptureUri(context: Context, orderId: Long): Uri {
        val dir = File(context.cacheDir, "captures").apply { mkdirs() }
        val file = File(dir, "order_${orderId}_${System.currentTimeMillis()}.jpg")
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** 压缩后存入该订单的本机暂存；成功返回 true。 */
    fun saveAsPendingPhoto(context: Context, orderId: Long, uri: Uri): Boolean {
        val data = runCatching { compressToDataUri(context, uri) }.getOrNull() ?: return false
        PendingPhotos.add(context, orderId, data)
        return true
    }

    /** 长边缩到 ≤1600，JPEG 80 → "data:image/jpeg;base64,..."；无法读取时返回 null。 */
    fun compressToDataUri(context: Context, uri: Uri): String? {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (resolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return null
        val longSide = maxOf(decoded.width, decoded.height)
        val bitmap = if (longSide > MAX_SIDE) {
            val scale = MAX_SIDE.toFloat() / longSide
            Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * scale).toInt().coerceAtLeast(1),
                (decoded.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else decoded
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}

/** 每单本机暂存照片：filesDir/pending_photos/<orderId>.json，内容为 data URI 的 JSON 数组。 */
object PendingPhotos {
    private val serializer = ListSerializer(String.serializer())

    private fun file(context: Context, orderId: Long): File =
        File(File(context.filesDir, "pending_photos").apply { mkdirs() }, "$orderId.json")

    @Synchronized
    fun read(context: Context, orderId: Long): List<String> {
        val f = file(context, orderId)
        if (!f.exists()) return emptyList()
        return runCatching { AppJson.instance.decodeFromString(serializer, f.readText()) }.getOrDefault(emptyList())
    }

    fun count(context: Context, orderId: Long): Int = read(context, orderId).size

    /** 以 photos 替换该单的暂存。 */
    @Synchronized
    fun save(context: Context, orderId: Long, photos: List<String>) {
        file(context, orderId).writeText(AppJson.instance.encodeToString(serializer, photos))
    }

    @Synchronized
    fun add(context: Context, orderId: Long, photo: String) {
        save(context, orderId, read(context, orderId) + photo)
    }

    @Synchronized
    fun clear(context: Context, orderId: Long) {
        file(context, orderId).delete()
    }
}
