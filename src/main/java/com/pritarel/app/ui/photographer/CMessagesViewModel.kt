/*
 * Holds the photographer-side notification list as one immutable UiState in a StateFlow and runs
 * each network call in viewModelScope. load fetches the list, while markRead, readAll and delete
 * call the API and then patch the local list instead of reloading. readingIds, readingAll and
 * deletingIds are in-flight flags: each is set before launching, cleared in finally, and checked
 * on entry. This keeps a reload from replacing pending read results and keeps reads from starting
 * during loading or a mark-all. routeFor maps an item's type to a navigation Route.
 */
package com.pritarel.app.ui.photographer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.NotificationItem
import com.pritarel.app.ui.nav.Route
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CMessagesViewModel : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    data class UiState(
        val loading: Boolean = true,
        val list: List<NotificationItem> = emptyList(),
        val readingIds: Set<Long> = emptySet(),
        val readingAll: Boolean = false,
        val deletingIds: Set<Long> = emptySet(),
    )

    fun load() {
        val current = _state.value
        // Skips reloading while any read is pending, so a fresh list cannot overwrite read flags
        // that are being patched locally.
        if (current.readingAll || current.readingIds.isNotEmpty()) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // On failure the previous list is kept and only loading is cleared.
            runCatching { ServiceLocator.commonApi.notifications(true) }
                .onSuccess { page -> _state.update { it.copy(loading = false, list = page.list) } }
                .onFailure { _state.update { it.copy(loading = false) } }
        }
    }

    fun markRead(item: NotificationItem) {
        val current = _state.value
        if (current.loading || current.readingAll || current.readingIds.contains(item.id)) return
        // Returns when the item is absent or already has read == 1; an item with read 0 passes.
        if (current.list.none { it.id == item.id && it.read != 1 }) return
        // Set synchronously before launching, so a second tap on the same item is stopped by the
        // contains check above.
        _state.update { it.copy(readingIds = it.readingIds + item.id) }
        viewModelScope.launch {
            try {
                ServiceLocator.commonApi.readNotification(item.id)
                _state.update { st ->
                    st.copy(list = st.list.map { n ->
                        if (n.id == item.id) n.copy(read = 1) else n
                    })
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation still ends the coroutine; finally still removes the id.
                throw e
            } catch (e: Exception) {
                // on failure the item simply stays unread
            } finally {
                _state.update { it.copy(readingIds = it.readingIds - item.id) }
            }
        }
    }

    fun delete(item: NotificationItem) {
        // Only a repeated delete of the same id is blocked; loading and reading flags are not
        // checked here.
        if (_state.value.deletingIds.contains(item.id)) return
        _state.update { it.copy(deletingIds = it.deletingIds + item.id) }
        viewModelScope.launch {
            try {
                ServiceLocator.commonApi.deleteNotification(item.id)
                _state.update { st ->
                    st.copy(list = st.list.filterNot { it.id == item.id })
                }
                // The toast is shown only after the server call returns without throwing.
                AppEvents.toast("已删除")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // on failure the item stays in the list
            } finally {
                _state.update { it.copy(deletingIds = it.deletingIds - item.id) }
            }
        }
    }

    fun readAll() {
        val current = _state.value
        if (current.loading || current.readingAll || current.readingIds.isNotEmpty()) return
        // Nothing to mark when every item is read; an empty list also returns here, since all is
        // true on an empty list.
        if (current.list.all { it.read == 1 }) return
        _state.update { it.copy(readingAll = true) }
        viewModelScope.launch {
            try {
                ServiceLocator.commonApi.readAllNotifications()
                _state.update { st -> st.copy(list = st.list.map { n -> n.copy(read = 1) }) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // on failure the items stay unread
            } finally {
                _state.update { it.copy(readingAll = false) }
            }
        }
    }

    /** 摄影师端消息 type 跳转路由（暂无则返回 null） */
    fun routeFor(item: NotificationItem): Route? = when (item.type) {
        "order_assigned", "auto_review", "confirm_select", "confirm_retouch",
        "confirm_makeup", "confirm_complete", "new_review", "order_reassigned",
        -> {
            // refId = order_id
            val id = item.refId
            // A missing or non-positive refId yields no route.
            if (id == null || id <= 0) {
                null
            } else {
                val profile = ServiceLocator.session.state.value.profile
                val profession = profile.fieldOrNull("profession").asStringOrEmpty()
                // The exact profile value "retoucher" opens the retoucher task screen; any other
                // value opens order detail.
                if (profession == "retoucher") Route.CRetoucherTask(id) else Route.COrderDetail(id)
            }
        }
        "resident_set", "coop_invite", "apply_approved", "apply_rejected",
        "apply_expired", "apply_cancelled",
        -> Route.CStoreManage
        else -> null
    }
}
