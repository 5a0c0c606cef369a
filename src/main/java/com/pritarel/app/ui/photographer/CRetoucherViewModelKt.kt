@file:JvmName("CRetoucherViewModelKt")

package com.pritarel.app.ui.photographer

import com.pritarel.app.core.asBoolOrFalse
import com.pritarel.app.core.asDoubleOrZero
import com.pritarel.app.core.asIntOrZero
import com.pritarel.app.core.asLongOrZero
import com.pritarel.app.core.asObjectOrNull
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** 修图师请求包装：取消优先传播 + 异常转 Result.failure（取消保留，不当失败展示）。 */
suspend fun <T> retoucherRequest(block: suspend () -> T): Result<T> =
    try { Result.success(block().also { currentCoroutineContext().ensureActive() }) }
    catch (ce: CancellationException) { throw ce }
    catch (e: Exception) { currentCoroutineContext().ensureActive(); Result.failure(e) }

/** 修图师任务 JSON → 模型列表；读取 list 字段，缺失时返回空列表。 */
fun JsonElement.toRetoucherOrders(): List<RetoucherOrder> =
    (asObjectOrNull()?.fieldOrNull("list") as? JsonArray)
        ?.mapNotNull { (it as? JsonObject)?.toRetoucherOrder() } ?: emptyList()

/** 单个修图任务 JSON → 模型；id 缺失或非正时返回 null。 */
fun JsonObject.toRetoucherOrder(): RetoucherOrder? {
    // The id is the only required field. Any value that does not read as a number above zero
    // counts as absent.
    val id = fieldOrNull("id").asLongOrZero()
    // Returning null lets mapNotNull in toRetoucherOrders skip this entry. One record without a
    // valid id is dropped instead of failing the whole list.
    if (id <= 0L) return null
    // The other fields are copied without checks, so a record with only a positive id still builds
    // an order. Callers must handle empty strings, zero counts and a false extraRetouch.
    return RetoucherOrder(
        id = id,
        orderNo = fieldOrNull("orderNo").asStringOrEmpty(),
        customerName = fieldOrNull("customerName").asStringOrEmpty(),
        customerPhone = fieldOrNull("customerPhone").asStringOrEmpty(),
        shootTime = fieldOrNull("shootTime").asStringOrEmpty(),
        status = fieldOrNull("status").asStringOrEmpty(),
        selectorId = fieldOrNull("selectorId").asLongOrZero(),
        selectorName = fieldOrNull("selectorName").asStringOrEmpty(),
        selectCloudUrl = fieldOrNull("selectCloudUrl").asStringOrEmpty(),
        retouchCloudUrl = fieldOrNull("retouchCloudUrl").asStringOrEmpty(),
        extraRetouch = fieldOrNull("extraRetouch").asBoolOrFalse(),
        extraRetouchCount = fieldOrNull("extraRetouchCount").asIntOrZero(),
        extraRetouchAmount = fieldOrNull("extraRetouchAmount").asDoubleOrZero(),
        extraRetouchReceipt = fieldOrNull("extraRetouchReceipt").asStringOrEmpty(),
        packageName = fieldOrNull("packageName").asStringOrEmpty(),
        packageItemName = fieldOrNull("packageItemName").asStringOrEmpty(),
        photographerName = fieldOrNull("photographerName").asStringOrEmpty(),
        storeAName = fieldOrNull("storeAName").asStringOrEmpty(),
        taskStatus = fieldOrNull("taskStatus").asStringOrEmpty(),
        taskStatusText = fieldOrNull("taskStatusText").asStringOrEmpty(),
    )
}
