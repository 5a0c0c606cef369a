/*
 * Loads a photographer's order count, review average and count, orders and reviews into one
 * observable state. `refresh()` marks the state as loading, fetches the profile, order list and
 * reviews concurrently in `viewModelScope`, then merges them in a single update. Nothing is
 * fetched until `refresh()` is called.
 */
package com.pritarel.app.ui.photographer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.PhotographerReview
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class COrdersReviewsViewModel : ViewModel() {
    private val photographerApi = ServiceLocator.photographerApi
    private val ordersApi = ServiceLocator.ordersApi

    /**
     * Starts with `loading` true and zeroed figures, so observers see a loading state until the
     * first `refresh()` finishes.
     */
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    data class UiState(
        val orderCount: Int = 0,
        val avg: Double = 0.0,
        val reviewCount: Int = 0,
        val orders: List<OrderItem> = emptyList(),
        val reviews: List<PhotographerReview> = emptyList(),
        val loading: Boolean = true,
    )

    fun refresh() {
        // Set before `launch` so observers see loading at once, including on repeated refreshes.
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            // The three requests run in parallel; a failed one falls back to the previous or empty value.
            val meAsync = async { runCatching { photographerApi.my().profile } }
            val ordersAsync = async {
                runCatching {
                    ordersApi.list(order = "desc").list
                }
            }
            val reviewsAsync = async { runCatching { photographerApi.reviews() } }

            val me = meAsync.await().getOrNull()
            val orders = ordersAsync.await().getOrDefault(emptyList())
            val reviews = reviewsAsync.await().getOrNull()
            // If the reviews call fails, `avg` and `reviewCount` keep their old values, but the
            // reviews list becomes empty; a failed orders call likewise empties `orders`.
            _state.update {
                it.copy(
                    orderCount = me?.orderCount ?: it.orderCount,
                    avg = reviews?.avg ?: it.avg,
                    reviewCount = reviews?.count ?: it.reviewCount,
                    orders = orders,
                    reviews = reviews?.list ?: emptyList(),
                    loading = false,
                )
            }
        }
    }
}
