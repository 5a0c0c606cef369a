/*
 * Loads the user's orders and unread notifications in parallel and filters the orders locally by
 * keyword and date tab. refresh first takes the frozen and retoucher flags from the session, then
 * starts both requests. UiState derives the visible list from allOrders, keyword and activeTab
 * each time it is read, so changing the tab or keyword needs no network call. matching is applied
 * first, then inRange.
 */
package com.pritarel.app.ui.photographer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.NotificationItem
import com.pritarel.app.data.model.OrderItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 摄影「订单页」：我的订单按拍摄时间段 tab + 关键字筛选（本地），顶部未读通知条。 */
class CHomeViewModel : ViewModel() {
    private val ordersApi = ServiceLocator.ordersApi
    private val commonApi = ServiceLocator.commonApi
    private val session = ServiceLocator.session

    /**
     * These keys are the ones inRange understands; any other key shows all orders.
     */
    val tabs = listOf("all" to "全部", "today" to "今天", "week" to "本周", "month" to "本月")

    data class UiState(
        val loading: Boolean = true,
        val allOrders: List<OrderItem> = emptyList(),
        val notices: List<NotificationItem> = emptyList(),
        val frozen: Boolean = false,
        val isRetoucher: Boolean = false,
        val keyword: String = "",
        val activeTab: String = "all",
    ) {
        // Computed on each access and not cached, so every read of noMatch or visibleOrders
        // filters again.
        private val matched: List<OrderItem> get() = allOrders.matching(keyword)
        // True only when the keyword filters out every order, regardless of the tab. A tab whose
        // date range is empty while orders still match does not count as no match.
        val noMatch: Boolean get() = keyword.isNotBlank() && matched.isEmpty()
        // shootTime.take(10) keeps the date part. An empty shootTime never matches today, week or
        // month.
        val visibleOrders: List<OrderItem> get() = matched.filter { inRange(it.shootTime.take(10), activeTab) }
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun refresh(pull: Boolean = false) {
        // 下拉与进入页面同样重载；loading 同时驱动下拉指示器。
        val s = session.state.value
        // The session snapshot sets frozen and isRetoucher before the requests start. isRetoucher
        // is true only when the profile's profession is exactly "retoucher".
        _state.update {
            it.copy(loading = true, frozen = s.frozen,
                isRetoucher = s.profile.fieldOrNull("profession").asStringOrEmpty() == "retoucher")
        }
        viewModelScope.launch {
            // runCatching inside each async keeps one failing request from cancelling the other.
            val ordersJob = async { runCatching { ordersApi.list(order = "desc").list } }
            // Only notifications whose read is not 1 reach the notice bar.
            val noticesJob = async { runCatching { commonApi.notifications(true).list.filter { it.read != 1 } } }
            val orders = ordersJob.await().getOrNull()
            val notices = noticesJob.await().getOrNull()
            // A failed request keeps the previous list.
            _state.update {
                it.copy(loading = false, allOrders = orders ?: it.allOrders, notices = notices ?: it.notices)
            }
        }
    }

    /** 关闭通知：服务端标记已读后从通知条移除。 */
    fun closeNotice(n: NotificationItem) {
        viewModelScope.launch {
            // If marking the notice read fails, it stays in the bar.
            runCatching { commonApi.readNotification(n.id) }
                .onSuccess { _state.update { it.copy(notices = it.notices.filterNot { x -> x.id == n.id }) } }
        }
    }

    fun onKeywordChange(v: String) = _state.update { it.copy(keyword = v) }
    fun clearKeyword() = _state.update { it.copy(keyword = "") }
    fun onTab(key: String) = _state.update { it.copy(activeTab = key) }
}

/** date 为 yyyy-MM-dd；本周从周一算起。 */
private fun inRange(date: String, tab: String): Boolean {
    // Uses the device's current date and default time zone.
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val cal = Calendar.getInstance()
    val today = fmt.format(cal.time)
    return when (tab) {
        "today" -> date == today
        "week" -> {
            // Days since Monday: MONDAY (2) gives 0, SUNDAY (1) gives 6.
            cal.add(Calendar.DAY_OF_MONTH, -((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7))
            // For a Wednesday (DAY_OF_WEEK 4), (4 + 5) % 7 = 2 moves the calendar back two days to
            // Monday; adding 6 then reaches Sunday.
            val start = fmt.format(cal.time)
            cal.add(Calendar.DAY_OF_MONTH, 6)
            // yyyy-MM-dd strings sort in date order, so plain string comparison works as a date
            // range check.
            date >= start && date <= fmt.format(cal.time)
        }
        "month" -> date.take(7) == today.take(7)
        else -> true
    }
}

/** 关键字匹配订单号 / 顾客手机号 / 摄影店名，忽略大小写；空关键字不筛选。 */
internal fun List<OrderItem>.matching(keyword: String): List<OrderItem> {
    val kw = keyword.trim()
    // A blank or whitespace-only keyword returns the list unchanged. Otherwise an order matches if
    // any of the three fields contains the trimmed keyword; for example, "ab" matches an order
    // number containing "AB".
    return if (kw.isBlank()) this
    else filter { o -> listOf(o.orderNo, o.customerPhone, o.storeBName).any { it.contains(kw, ignoreCase = true) } }
}
