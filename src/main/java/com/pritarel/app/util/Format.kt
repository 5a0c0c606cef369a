package com.pritarel.app.util

import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.OrderItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonElement

/** 展示用格式化。 */
object Format {
    private val weekdays = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")

    fun formatMoney(value: Double): String = "¥" + String.format(Locale.US, "%.2f", value)

    /** yyyy-MM-dd */
    fun todayStr(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** "yyyy-MM-ddTHH:mm:ss" / "yyyy-MM-dd HH:mm:ss" → "yyyy-MM-dd HH:mm" */
    fun formatDateTime(value: String): String = value.replace('T', ' ').take(16)

    fun billDateText(billDate: String): String = formatDateTime(billDate)

    /** "yyyy-MM-dd HH:mm" → "yyyy-MM-dd 周六 HH:mm"；无法解析时原样返回。 */
    fun shootTimeText(shootTime: String): String {
        val t = formatDateTime(shootTime.trim())
        val date = runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(t.take(10))
        }.getOrNull() ?: return t
        val cal = Calendar.getInstance().apply { time = date }
        val week = weekdays[cal.get(Calendar.DAY_OF_WEEK) - 1]
        return (t.take(10) + " " + week + " " + t.drop(10).trim()).trim()
    }

    /** 地点对象 {"name","address",...} 取名称，缺省取地址；字符串原样。 */
    fun locationText(location: JsonElement?): String = when (location) {
        is JsonObject -> location.fieldOrNull("name").asStringOrEmpty()
            .ifBlank { location.fieldOrNull("address").asStringOrEmpty() }
        is JsonPrimitive -> location.asStringOrEmpty()
        else -> ""
    }

    /** 订单状态码 → 中文。 */
    fun dreamerOrderStatusText(order: OrderItem): String {
        if (order.status == "pending_shoot" && order.makeupStartedAt.isNotBlank() && order.makeupDoneAt.isBlank()) {
            return "化妆中"
        }
        return when (order.status) {
            "pending_pay" -> "待支付"
            "pending_shoot" -> "待拍摄"
            "arrived" -> "已到达"
            "shooting" -> "拍摄中"
            "pending_select" -> "待选片"
            "pending_retouch" -> "待精修"
            "pending_confirm" -> "待确认"
            "completed", "done" -> "已完成"
            "cancelled" -> "已取消"
            "refunded" -> "已退款"
            else -> order.status
        }
    }

    /** 修图任务状态码 → 中文（服务端未给 taskStatusText 时）。 */
    fun statusText(status: String): String = when (status) {
        "pending_select" -> "待选片"
        "pending_retouch" -> "待精修"
        "pending_confirm" -> "待确认"
        "claimed" -> "已认领"
        "selected" -> "已选片"
        "retouched" -> "已精修"
        "completed", "done" -> "已完成"
        "cancelled" -> "已取消"
        else -> status
    }
}
