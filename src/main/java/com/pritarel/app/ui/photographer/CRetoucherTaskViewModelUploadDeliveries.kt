/*
 * Uploads delivery files one by one with a progress label, toasts a success/failure summary, then
 * always clears upload state and refreshes deliveries if any succeeded.
 */
package com.pritarel.app.ui.photographer

import com.pritarel.app.core.AppEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * 修图交付文件上传：
 *  - 逐个调用 uploadDeliveryFile()，累计成功/失败数，结束后 toast 汇总；
 *  - finally 用 update 清理上传状态（包括异常路径），有成功上传时刷新交付列表。
 */
internal suspend fun CRetoucherTaskViewModel.uploadDeliveries(
    files: List<DeliveryFile>,
    orderId: Long,
    kind: String,
) {
    // Declared outside try so finally can read ok; e.g. three files with one failure toasts 2
    // uploaded, 1 failed.
    var ok = 0
    var fail = 0
    try {
        files.forEachIndexed { i, f ->
            _state.update { it.copy(uploadProgress = "上传中 ${i + 1}/${files.size}") }
            try {
                storeBApi.uploadDeliveryFile(orderId, kind, f.fileName, f.mime, f.bytes)
                ok++
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the loop instead of counting as a failure.
                throw e
            } catch (e: Exception) {
                fail++
            }
        }
        AppEvents.toast(if (fail == 0) "已上传 $ok 张" else "已上传 $ok 张，失败 $fail 张")
    } finally {
        // 收尾用 update，总清掉"上传中"状态（包括异常路径）。
        _state.update { it.copy(uploading = false, uploadProgress = "") }
        // Also runs when cancellation stops the loop after some uploads succeeded.
        if (ok > 0) fetchDeliveries(orderId)
    }
}
