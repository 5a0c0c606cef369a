/*
 * Defines every page as a Route and keeps the page stack in a state flow that screens observe.
 * Each push or root replacement wraps the route in a NavEntry with a fresh uid. pop never removes
 * the last entry, so the stack is never empty.
 */
package com.pritarel.app.ui.nav

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 本 App 的全部页面。 */
sealed class Route {
    data object Login : Route()
    data object CHome : Route()
    data object CMessages : Route()
    data object CMine : Route()
    data object Settings : Route()
    data object CProfileEdit : Route()
    data class COrderDetail(val id: Long) : Route()
    data object CMyOrders : Route()
    data object CStoreManage : Route()
    data object COrdersReviews : Route()
    data object CBills : Route()
    data object CRetoucher : Route()
    data class CRetoucherTask(val orderId: Long) : Route()
    data object CRetoucherEarnings : Route()
    data class Guide(val role: String) : Route()
    data object Feedback : Route()
    data class Agreement(val kind: String) : Route()
    data object Account : Route()
    data class ResetPassword(val force: Boolean) : Route()
    data class LocationPreview(val name: String, val lat: Double, val lng: Double) : Route()
}

/** 栈中一页：uid 在每次入栈时分配，页面存活期间不变。 */
data class NavEntry(val route: Route, val uid: Long)

/** 导航栈，栈顶为当前页；始终至少有一个根页。 */
class AppNavigator(root: Route) {
    /**
     * Incremented before use, so the first entry, the initial root, gets uid 1.
     */
    private var lastUid = 0L
    private val _stack = MutableStateFlow(listOf(entry(root)))
    val stack: StateFlow<List<NavEntry>> = _stack.asStateFlow()

    /** 仅非根页可返回。 */
    val canGoBack: Boolean get() = _stack.value.size > 1

    /**
     * Synchronized, so two threads creating entries at the same time cannot get the same uid.
     */
    @Synchronized
    private fun entry(route: Route) = NavEntry(route, ++lastUid)

    fun push(route: Route) {
        val e = entry(route)
        // A new list is assigned rather than the old one mutated, so collectors see a changed
        // value.
        _stack.value = _stack.value + e
    }

    fun pop() {
        val s = _stack.value
        // On a single-entry stack pop does nothing.
        if (s.size > 1) _stack.value = s.dropLast(1)
    }

    fun back() = pop()

    fun replaceRoot(route: Route) {
        _stack.value = listOf(entry(route))
    }

    /** 切换底部 tab：栈只剩该 tab 根页；已在该根页时保持原样。 */
    fun switchTab(route: Route) {
        val s = _stack.value
        // Routes are compared by equality. A different tab, or the same tab with pages above it,
        // resets the stack to one new entry with a new uid.
        if (s.size == 1 && s[0].route == route) return
        _stack.value = listOf(entry(route))
    }
}
