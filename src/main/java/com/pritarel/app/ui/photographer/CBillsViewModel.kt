/*
 * Holds the state behind a photographer's bill screen: a source filter, a date range, the bill
 * list and its totals, and an export flag, all in one StateFlow. Call initDates once first; after
 * that, each setter and clearFilter changes the filter and then calls load. load sends the current
 * filters to the photographer API and keeps only the newest reply. export sends the same filters
 * to a separate API call and passes the file to a caller callback.
 */
package com.pritarel.app.ui.photographer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.BillItem
import com.pritarel.app.data.remote.PhotographerApi
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 摄影师端账单明细 ViewModel。
 *
 * 总入账概览 + 来源筛选 + 时间范围（默认本月 1 日~今天）+ 账单列表，以及按当前筛选导出明细。
 */
class CBillsViewModel : ViewModel() {

    /**
     * Comes from the shared service locator when the view model is built, so every request here
     * uses the same API instance.
     */
    private val api: PhotographerApi = ServiceLocator.photographerApi

    data class UiState(
        /** 来源筛选（空 = 全部）。 */
        val type: String = "",
        /** 时间范围 yyyy-MM-dd（空 = 不限）。默认本月 1 日~今天。 */
        val startDate: String = "",
        val endDate: String = "",
        val maxDate: String = "",
        val list: List<BillItem> = emptyList(),
        val totalWechat: Double = 0.0,
        val totalCredit: Double = 0.0,
        val count: Int = 0,
        val loading: Boolean = true,
        /** 正在导出明细 —— 防重复触发。 */
        val exporting: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * Grows by one on each load call; a finished request applies its result only while its own
     * number is still the latest.
     */
    private var loadVersion = 0L

    fun initDates() {
        // Returns early once a start date exists, so a screen that is rebuilt keeps the range the
        // user picked.
        if (_state.value.startDate.isNotEmpty()) return
        val now = Calendar.getInstance()
        val today = fmt(now)
        // The date text is yyyy-MM-dd, so the first eight characters are the year, month and
        // dashes; adding "01" gives the first day of that month.
        val first = today.substring(0, 8) + "01"
        _state.update { it.copy(maxDate = today, startDate = first, endDate = today) }
    }

    /**
     * Each setter reloads straight away, so changing one field sends one request.
     */
    fun setType(type: String) { _state.update { it.copy(type = type) }; load() }
    fun setStartDate(v: String) { _state.update { it.copy(startDate = v) }; load() }
    fun setEndDate(v: String) { _state.update { it.copy(endDate = v) }; load() }

    /** 清空筛选重新拉（本月 1 日~今天 = 默认范围）。 */
    fun clearFilter() {
        val now = Calendar.getInstance()
        val today = fmt(now)
        val first = today.substring(0, 8) + "01"
        _state.update { it.copy(type = "", startDate = first, endDate = today) }
        load()
    }

    fun load() {
        // Snapshot the filters at request time.
        val filter = _state.value
        // Only the latest request may set the list, totals and loading: an earlier answer that
        // lands last belongs to a filter no longer selected.
        val version = ++loadVersion
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val data = api.bills(
                    type = filter.type.ifBlank { null },
                    startDate = filter.startDate.ifBlank { null },
                    endDate = filter.endDate.ifBlank { null },
                )
                if (version != loadVersion) return@launch
                _state.update {
                    it.copy(
                        list = data.list, totalWechat = data.totalWechat,
                        totalCredit = data.totalCredit, count = data.count, loading = false,
                    )
                }
            } catch (_: Exception) {
                // A failed request leaves the old list and totals in place and only stops the
                // spinner, and only if no newer request has started.
                if (version == loadVersion) _state.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * 导出当前筛选条件下的全部账单明细（type + startDate + endDate）。
     * 成功时回调文件名、字节内容、x-export-count 头（缺失为空串）和是否被截断（x-export-capped == "1"）；
     * 失败时不回调。
     */
    fun export(onResult: (String, ByteArray, String, Boolean) -> Unit) {
        val filter = _state.value
        if (filter.exporting) return
        // Checks the list that was last loaded, which saves a server call when the screen already
        // shows no bills.
        if (filter.list.isEmpty()) {
            AppEvents.toast("当前筛选条件下暂无账单")
            return
        }
        _state.update { it.copy(exporting = true) }
        viewModelScope.launch {
            try {
                val result = api.exportBills(
                    type = filter.type.ifBlank { null },
                    startDate = filter.startDate.ifBlank { null },
                    endDate = filter.endDate.ifBlank { null },
                )
                // Locale.US keeps the file-name stamp in ASCII digits, whatever the device
                // language is.
                val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                val fileName = "账单明细_$stamp.xlsx"
                onResult(fileName, result.bytes, result.headers["x-export-count"] ?: "", result.headers["x-export-capped"] == "1")
            } catch (_: Exception) {
                // 导出失败：不回调
            } finally {
                // Runs on success, failure or cancellation, so the exporting guard never stays
                // set.
                _state.update { it.copy(exporting = false) }
            }
        }
    }

    companion object {
        fun fmt(cal: Calendar): String {
            // Calendar.MONTH starts at zero, so one is added; for example, month 0 and day 5 give
            // "-01-05".
            val m = (cal.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
            val d = cal.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
            return "${cal.get(Calendar.YEAR)}-$m-$d"
        }
    }
}
