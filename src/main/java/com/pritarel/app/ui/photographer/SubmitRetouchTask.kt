/*
 * Posts a retouch result for one order, then copies the sent fields into the order and UI state so
 * the screen shows the saved values before load runs. On failure the editor stays open with an
 * error and the entered fields untouched, and savingRetouch is cleared in every outcome.
 */
package com.pritarel.app.ui.photographer

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Suppress("CognitiveComplexMethod")
internal suspend fun CRetoucherTaskViewModel.submitRetouchTask(
    orderId: Long,
    order: RetoucherOrder,
    url: String,
    state: CRetoucherTaskViewModel.UiState,
    extraRetouchCount: Int,
    extraRetouchAmount: Double,
    extraRetouchReceipt: String,
) {
    try {
        ServiceLocator.api.post(
            "/api/store-b/retoucher/tasks/$orderId/retouch",
            buildJsonObject {
                put("retouchCloudUrl", url)
                // The boolean flag is sent as 1 or 0, while the count, amount and receipt go as
                // given.
                put("extraRetouch", if (state.extraRetouch) 1 else 0)
                put("extraRetouchCount", extraRetouchCount)
                put("extraRetouchAmount", extraRetouchAmount)
                put("extraRetouchReceipt", extraRetouchReceipt)
            },
        )
        // A blank url keeps the order's previous retouchCloudUrl locally, even though the blank
        // value was still posted.
        val updated =
            order.copy(
                retouchCloudUrl = url.ifBlank { order.retouchCloudUrl },
                extraRetouch = state.extraRetouch,
                extraRetouchCount = extraRetouchCount,
                extraRetouchAmount = extraRetouchAmount,
                extraRetouchReceipt = extraRetouchReceipt,
            )
        _state.update {
            it.copy(
                savingRetouch = false,
                order = updated,
                savedRetouch = updated,
                retouchEditing = false,
                retouchError = null,
                retouchCloudUrl = updated.retouchCloudUrl,
            )
        }
        AppEvents.toast("\u7cbe\u4fee\u4fe1\u606f\u5df2\u4fdd\u5b58")
        load(orderId)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being shown as a save
        // failure.
        throw e
    } catch (_: Exception) {
        _state.update {
            it.copy(retouchEditing = true, retouchError = "\u4fdd\u5b58\u5931\u8d25\uff0c\u8349\u7a3f\u5df2\u4fdd\u7559\uff0c\u8bf7\u91cd\u8bd5")
        }
    } finally {
        // Runs after success, failure and cancellation alike, so the saving flag never stays set.
        _state.update {
            it.copy(savingRetouch = false)
        }
    }
}
