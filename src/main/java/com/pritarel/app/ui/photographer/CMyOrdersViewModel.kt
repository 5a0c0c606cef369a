package com.pritarel.app.ui.photographer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 我的订单：状态 tab + 关键字（订单号 / 顾客手机号 / 店名），均在本地筛选。 */
class CMyOrdersViewModel : ViewModel() {
    private val ordersApi = ServiceLocator.ordersApi

    val tabs = listOf(
        "all" to "全部", "pending_shoot" to "待拍摄", "arrived" to "已到达", "shooting" to "拍摄中", "shot" to "已拍完",
    )

    data class UiState(
        val loading: Boolean = true,
        val allOrders: List<OrderItem> = emptyList(),
        val keyword: String = "",
        val activeTab: String = "all",
    ) {
        private val matched: List<OrderItem> get() = allOrders.matching(keyword)
        val noMatch: Boolean get() = keyword.isNotBlank() && matched.isEmpty()
        val visible: List<OrderItem> get() = matched.filter {
            when (activeTab) {
                "all" -> true
                "shot" -> it.status in SHOT_STATUSES
                else -> it.status == activeTab
            }
        }
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun refresh() {
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            // A failed request keeps the previous list.
            val orders = runCatching { ordersApi.list(order = "desc").list }.getOrNull()
            _state.update { it.copy(loading = false, allOrders = orders ?: it.allOrders) }
        }
    }

    fun onKeywordChange(v: String) = _state.update { it.copy(keyword = v) }
    fun clearKeyword() = _state.update { it.copy(keyword = "") }
    fun onTab(k: String) = _state.update { it.copy(activeTab = k) }
}

/** 拍摄结束之后的状态（选片、精修、确认、完成），归入「已拍完」。 */
private val SHOT_STATUSES = setOf("pending_select", "pending_retouch", "pending_confirm", "completed", "done")
