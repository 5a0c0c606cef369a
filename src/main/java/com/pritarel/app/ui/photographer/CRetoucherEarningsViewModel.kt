package com.pritarel.app.ui.photographer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asDoubleOrZero
import com.pritarel.app.core.asIntOrZero
import com.pritarel.app.core.asLongOrZero
import com.pritarel.app.core.asObjectOrNull
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.remote.StoreBApi
import com.pritarel.app.util.Format
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Earnings view for 修图师 (retouchers) with 本月 (this month) and 全部 (all) tabs.
 *
 * The report is loaded from [StoreBApi.retoucherEarnings], optionally narrowed with a
 * `startDate`/`endDate` window; a failed load yields an empty row list.
 *
 * State machines:
 *  - 本月 / 全部   tab (`activeTab`) → startDate/endDate filter, on/off.
 */
class CRetoucherEarningsViewModel : ViewModel() {

    data class UiState(
        val activeTab: String = "month",          // 本月 | 全部
        val rows: List<RetoucherEarningRow> = emptyList(),
        val loading: Boolean = true,
    ) {
        /**
         * Totals are recomputed from rows on every read; with no rows each total is 0.
         */
        val totalSalary: Double get() = rows.sumOf { it.salary }
        val totalBase: Double get() = rows.sumOf { it.baseSalary }
        val totalCommission: Double get() = rows.sumOf { it.commission }
        val totalPerformance: Double get() = rows.sumOf { it.performance }
        val totalProduct: Double get() = rows.sumOf { it.productAmount }
        val totalOrders: Int get() = rows.sumOf { it.orderCount }
    }

    private val storeBApi: StoreBApi = ServiceLocator.storeBApi

    /** 本月 / 全部 tab keys and labels. */
    val tabs: List<Pair<String, String>> = listOf(
        "month" to "本月",
        "all" to "全部",
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private var loadVersion = 0L

    /** Switch the 本月 / 全部 tab. "month" adds a current-month start/end window. */
    fun onTab(key: String) {
        // Re-selecting the active tab returns early, so it triggers no reload.
        if (key == _state.value.activeTab) return
        _state.update { it.copy(activeTab = key) }
        refresh()
    }

    /** Re-pull the earnings report honouring the active tab's date window. */
    fun refresh() {
        val cur = _state.value
        var start: String? = null
        var end: String? = null
        if (cur.activeTab == "month") {
            // Current-month window, yyyy-MM-01 .. yyyy-MM-31.
            val today = Format.todayStr()   // yyyy-MM-dd
            // take(7) keeps the yyyy-MM prefix, so both bounds share the current year and month
            // and are built as text, with the end day always 31.
            start = today.take(7) + "-01"
            end = today.take(7) + "-31"
        }
        // Loading is raised before the call, and the old rows stay visible until the response
        // replaces them.
        val version = ++loadVersion
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            // The date window is captured before launch, so switching tabs mid-call does not
            // change this request. Any thrown failure becomes an empty row list, which the screen
            // shows as zero totals rather than an error. Only the latest request (the tab now shown)
            // may set the rows and clear loading.
            val r = runCatching { storeBApi.retoucherEarnings(startDate = start, endDate = end).toEarningRows() }
            val rows = r.getOrDefault(emptyList())
            if (version == loadVersion) _state.update { it.copy(rows = rows, loading = false) }
        }
    }
}

// ─── JSON shapers ────────────────────────────────────────────────────────────
/**
 * The earnings report is nested: the rows live under `list`, each is one summary
 * row. Entries that are not objects are skipped; a missing field becomes zero or
 * an empty string.
 */
internal fun JsonElement?.toEarningRows(): List<RetoucherEarningRow> {
    // A non-object root, or a missing or non-array `list`, yields an empty list.
    val list = asObjectOrNull()?.fieldOrNull("list") as? JsonArray ?: return emptyList()
    return list.mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        // Absent fields default to zero or empty text, so a bare object still becomes a row and
        // adds zeros to the totals.
        RetoucherEarningRow(
            selectorId = o.fieldOrNull("selectorId").asLongOrZero(),
            selectorName = o.fieldOrNull("selectorName").asStringOrEmpty(),
            orderCount = o.fieldOrNull("orderCount").asIntOrZero(),
            performance = o.fieldOrNull("performance").asDoubleOrZero(),
            productAmount = o.fieldOrNull("productAmount").asDoubleOrZero(),
            commissionRate = o.fieldOrNull("commissionRate").asDoubleOrZero(),
            baseSalary = o.fieldOrNull("baseSalary").asDoubleOrZero(),
            commission = o.fieldOrNull("commission").asDoubleOrZero(),
            salary = o.fieldOrNull("salary").asDoubleOrZero(),
        )
    }
}
