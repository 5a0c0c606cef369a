/*
 * Holds the state behind the retoucher order screen and loads it from storeBApi. refresh runs
 * three requests in turn (orders open to claim, the user's own orders, the monthly earnings list),
 * and each result is merged into a single UiState flow. A failed request sets only its own error
 * field and keeps the lists already shown. claim sends one claim at a time, then starts a refresh.
 * The top-level helpers turn each request into a Result and map the task JSON into RetoucherOrder
 * values.
 */
package com.pritarel.app.ui.photographer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asBoolOrFalse
import com.pritarel.app.core.asDoubleOrZero
import com.pritarel.app.core.asIntOrZero
import com.pritarel.app.core.asLongOrZero
import com.pritarel.app.core.asObjectOrNull
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.util.Format
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Owns all screen state in one MutableStateFlow. refresh and claim are the only writers besides
 * tab changes.
 */
class CRetoucherViewModel : ViewModel() {
    data class TodayStats(val total: Int, val available: Int, val pendingSelect: Int, val pendingRetouch: Int, val done: Int)

    data class UiState(
        val activeTab: String = "mine",
        val available: List<RetoucherOrder> = emptyList(),
        val mine: List<RetoucherOrder> = emptyList(),
        val retouchPending: Int = 0,
        val salary: Double? = null,
        val salaryNote: String = "",
        val salaryOrderCount: Int = 0,
        val loading: Boolean = true,
        val availableLoaded: Boolean = false,
        val mineLoaded: Boolean = false,
        val earningsLoaded: Boolean = false,
        val availableError: String? = null,
        val mineError: String? = null,
        val earningsError: String? = null,
        val refreshing: Boolean = false,
        val claimingId: Long = 0L,
    ) {
        /**
         * Filters on status, not taskStatus, so it can differ from the pendingRetouch figure in
         * todayStats.
         */
        val retouch: List<RetoucherOrder>
            get() = mine.filter { it.status == "pending_retouch" }

        /**
         * Order is (available, mine, retouch).
         */
        val counts: Triple<Int, Int, Int>
            get() = Triple(available.size, mine.size, retouch.size)

        val todayStats: TodayStats
            get() {
                val today = Format.todayStr()
                // Only the first ten characters of shootTime are compared with Format.todayStr().
                val mineToday = mine.filter { it.shootTime.take(10) == today }
                val totalAvail = available.count { it.shootTime.take(10) == today }
                val pendingSelect = mineToday.count { it.taskStatus == "claimed" }
                val pendingRetouch = mineToday.count { it.taskStatus == "selected" || it.taskStatus == "retouched" }
                val done = mineToday.count { it.taskStatus == "done" }
                // Total adds today's open orders to today's own orders in the three counted task
                // states. With 2 available, 1 claimed, 1 selected, 1 retouched and 2 done, it is
                // 2+1+2+2 = 7. Own orders in any other taskStatus add nothing.
                return TodayStats(totalAvail + pendingSelect + pendingRetouch + done, totalAvail, pendingSelect, pendingRetouch, done)
            }

        val visible: List<RetoucherOrder>
            get() = if (activeTab == "mine") mine else available
    }

    private val storeBApi = ServiceLocator.storeBApi
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Raised by each refresh so a cancelled older job can tell it is no longer current.
     */
    private var refreshVersion = 0L
    private var refreshJob: Job? = null

    /**
     * Each pair is a tab key and its label. The key is what onTab receives and activeTab stores.
     */
    val tabs = listOf("mine" to "我的订单", "available" to "待认领")

    fun onTab(key: String) { if (key != _state.value.activeTab) _state.update { it.copy(activeTab = key) } }

    fun refresh(pull: Boolean = false) {
        // Cancels the previous refresh. Its finally block then sees a stale version and leaves the
        // loading flags to this run.
        val version = ++refreshVersion
        refreshJob?.cancel()
        // loading is true only before either list has loaded once. Later refreshes only show
        // refreshing, and only when pull is true.
        _state.update { it.copy(loading = !it.availableLoaded && !it.mineLoaded, refreshing = pull) }
        refreshJob = viewModelScope.launch {
            try {
                // The three requests run one after another. A failure in one does not stop the
                // next ones.
                retoucherRequest { storeBApi.retoucherAvailable() }.let { result ->
                    result.onSuccess { response ->
                        val orders = response.toRetoucherOrders()
                        // A count that is missing or not an integer, such as "3.0", becomes 0.
                        val pending = ((response as? JsonObject)?.get("retouchPendingCount") as? JsonPrimitive)
                            ?.content?.toIntOrNull() ?: 0
                        _state.update { it.copy(available = orders, retouchPending = pending, availableLoaded = true, availableError = null) }
                    }
                    // The old list and count are kept; only the error text is set.
                    result.onFailure { _state.update { it.copy(availableError = "待认领及待修图统计加载失败") } }
                }
                retoucherRequest { storeBApi.retoucherMyOrders().toRetoucherOrders() }.let { result ->
                    result.onSuccess { orders -> _state.update { it.copy(mine = orders, mineLoaded = true, mineError = null) } }
                    result.onFailure { _state.update { it.copy(mineError = "我的订单加载失败") } }
                }
                retoucherRequest { storeBApi.retoucherEarnings() }.let { result ->
                    result.onSuccess { response ->
                        val mine = ((response as? JsonObject)?.get("mine") as? JsonPrimitive)?.content?.toLongOrNull()
                        val list = (response as? JsonObject)?.get("list") as? JsonArray
                        // The earnings list holds every retoucher; pick the row whose selectorId is the current user
                        val row = if (mine != null && list != null) list.firstOrNull { row ->
                            ((row as? JsonObject)?.get("selectorId") as? JsonPrimitive)?.content?.toLongOrNull() == mine
                        } as? JsonObject else null
                        // If no row matches, salary stays null and the count and note fall back to
                        // 0 and an empty string.
                        val salary = row?.numberOf("salary")
                        val count = row?.numberOf("orderCount")?.toInt() ?: 0
                        val note = if (row != null) {
                            // "%.0f" rounds to whole units, so 2500.5 is shown as 2501. Missing
                            // parts are shown as 0.
                            val base = "%.0f".format(row.numberOf("baseSalary"))
                            val commission = "%.0f".format(row.numberOf("commission"))
                            val performance = "%.0f".format(row.numberOf("performance"))
                            "底薪 ¥$base + 提成 ¥$commission · 加修业绩 ¥$performance"
                        } else ""
                        _state.update { it.copy(salary = salary, salaryNote = note, salaryOrderCount = count, earningsLoaded = true, earningsError = null) }
                    }
                    result.onFailure { _state.update { it.copy(earningsError = "本月工资加载失败") } }
                }
            } finally {
                // Only the latest refresh clears the flags, so a cancelled one cannot end the
                // spinner of its replacement.
                if (version == refreshVersion) _state.update { it.copy(loading = false, refreshing = false) }
            }
        }
    }

    fun claim(orderId: Long, onClaimed: () -> Unit) {
        // Ignores non-positive ids and any claim made while another one is still pending.
        if (orderId <= 0 || _state.value.claimingId != 0L) return
        _state.update { it.copy(claimingId = orderId) }
        viewModelScope.launch {
            try {
                storeBApi.claim(orderId)
                AppEvents.toast("认领成功")
                // claimingId is cleared before refresh so the list can be claimed again once it
                // reloads.
                _state.update { s -> s.copy(claimingId = 0L) }
                // refresh only launches its job, so onClaimed runs before the reload finishes.
                refresh()
                onClaimed()
            } catch (e: Exception) {
                // A failed claim only clears claimingId. No error state is set here.
                _state.update { it.copy(claimingId = 0L) }
            }
        }
    }
    /**
     * A missing or non-numeric value reads as 0.0.
     */
    private fun JsonObject.numberOf(key: String): Double = (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: 0.0
}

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
    // Orders without a positive id are dropped. toRetoucherOrders uses mapNotNull, so they leave
    // no gap in the list.
    val id = fieldOrNull("id").asLongOrZero()
    if (id <= 0L) return null
    // Every other field is read by the same key name from the JSON object. Only id is checked.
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
