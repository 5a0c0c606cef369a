package com.pritarel.app.ui.photographer

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 请求体构造。 */
object ReqBuilders {
    /** 精修链接 + 加修信息，与 SubmitRetouchTask 的请求体相同；extraRetouch 以 1 / 0 发送。 */
    fun retouchRequest(
        retouchCloudUrl: String,
        extraRetouch: Boolean,
        extraRetouchCount: Int,
        extraRetouchAmount: Double,
        extraRetouchReceipt: String,
    ): JsonObject = buildJsonObject {
        put("retouchCloudUrl", retouchCloudUrl)
        put("extraRetouch", if (extraRetouch) 1 else 0)
        put("extraRetouchCount", extraRetouchCount)
        put("extraRetouchAmount", extraRetouchAmount)
        put("extraRetouchReceipt", extraRetouchReceipt)
    }
}
