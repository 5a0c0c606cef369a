/*
 * Holds screen state for a photographer managing partner stores: two public catalogs of stores
 * (type B in catalog, type A in catalogA) to apply to, the stores already linked, the current
 * application and cooperation invites. refresh fetches five sources in parallel and merges them
 * into one UiState flow. Each action sets its own busy marker, calls the API, shows a toast,
 * triggers refresh and clears the marker in finally. Failures are caught and dropped, so after an
 * error the only visible change is the marker being reset.
 */
package com.pritarel.app.ui.photographer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.CatalogStore
import com.pritarel.app.data.model.CoopInvite
import com.pritarel.app.data.model.PhotographerApplication
import com.pritarel.app.data.model.PhotographerProfile
import com.pritarel.app.data.model.PhotographerStoreLink
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 摄影师合作门店管理：找合作 / 已合作 / 申请记录。 */
class CStoreManageViewModel : ViewModel() {
    private val photographerApi = ServiceLocator.photographerApi
    private val catalogApi = ServiceLocator.catalogApi

    val tabs = listOf("find" to "找合作", "joined" to "已合作", "apply" to "申请记录")

    data class UiState(
        val activeTab: String = "find",
        val findStoreType: String = "B",
        val keyword: String = "",
        val profile: PhotographerProfile? = null,
        val stores: List<PhotographerStoreLink> = emptyList(),
        val application: PhotographerApplication? = null,
        val catalog: List<CatalogStore> = emptyList(),
        val catalogA: List<CatalogStore> = emptyList(),
        val invites: List<CoopInvite> = emptyList(),
        val handlingInviteId: Long = 0L,
        val loading: Boolean = true,
        val applyingKey: String = "",
        val unbindingKey: String = "",
        val cancelling: Boolean = false,
    ) {
        // Builds "type-id" keys for stores that must not appear as apply targets: every linked
        // store, plus the application's store while it is pending or rejected with cooldown days
        // left. A non-A application with a null storeBId falls back to storeAId, e.g. type "B",
        // storeBId null, storeAId 7 gives "B-7". Null or non-positive ids add no key.
        private val excludedKeys: Set<String> get() {
            val set = mutableSetOf<String>()
            stores.forEach { set += "${it.storeType}-${it.storeId}" }
            application?.takeIf {
                it.status == "pending" || (it.status == "rejected" && it.cooldownDays > 0)
            }?.let { app ->
                val id = if (app.storeType == "A") app.storeAId else (app.storeBId ?: app.storeAId)
                if (id != null && id > 0) set += "${app.storeType}-$id"
            }
            return set
        }
        val findList: List<CatalogStore> get() = findListOf(findStoreType)
        // Uses catalogA for "A" and catalog for any other type, drops entries whose "type-id" key
        // is excluded, then keeps those where name, address, phone, contact name or contact phone
        // contains the trimmed keyword, ignoring case. A blank keyword keeps every remaining
        // entry. excludedKeys is rebuilt on each call, so findCountB and findCountA each rebuild
        // it.
        fun findListOf(type: String): List<CatalogStore> {
            val excluded = excludedKeys
            val kw = keyword.trim()
            return (if (type == "A") catalogA else catalog)
                .filter { !excluded.contains("$type-${it.id}") }
                .filter { s ->
                    kw.isBlank() || listOf(s.name, s.address, s.phone, s.contactName, s.contactPhone)
                        .any { it.contains(kw, ignoreCase = true) }
                }
        }
        val findCountB: Int get() = findListOf("B").size
        val findCountA: Int get() = findListOf("A").size
        val joinedList: List<PhotographerStoreLink> get() = stores
        val pendingInvites: List<CoopInvite> get() = invites.filter { it.status == "pending" }
    }

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Any key is accepted; it is not checked against tabs.
     */
    fun onTab(key: String) { if (key != _state.value.activeTab) _state.update { it.copy(activeTab = key) } }
    fun onFindType(type: String) {
        // Any value other than "A" becomes "B", so findStoreType always names one of the two
        // catalogs.
        val v = if (type == "A") "A" else "B"
        if (v != _state.value.findStoreType) _state.update { it.copy(findStoreType = v) }
    }
    fun onKeyword(v: String) { _state.update { it.copy(keyword = v) } }

    fun refresh() {
        // loading is set before the coroutine starts and cleared only once all five results are
        // merged.
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            // Each request is wrapped in runCatching, so one failing call neither cancels the
            // others nor aborts the merge; all five run concurrently.
            val myJob = async { runCatching { photographerApi.my() } }
            val applyJob = async { runCatching { photographerApi.apply() } }
            val catalogJob = async { runCatching { catalogApi.list(isPublicStudio = true).list } }
            val catalogAJob = async { runCatching { catalogApi.listA(isPublicStudio = true).list } }
            val invitesJob = async { runCatching { photographerApi.invites() } }
            val my = myJob.await().getOrNull()
            // On failure, profile, stores and invites keep their previous values, while
            // application becomes null and both catalogs become empty lists.
            _state.update {
                it.copy(
                    profile = my?.profile ?: it.profile,
                    stores = my?.stores ?: it.stores,
                    application = applyJob.await().getOrNull()?.application,
                    catalog = catalogJob.await().getOrNull() ?: emptyList(),
                    catalogA = catalogAJob.await().getOrNull() ?: emptyList(),
                    invites = invitesJob.await().getOrNull()?.list ?: it.invites,
                    loading = false,
                )
            }
        }
    }

    fun acceptInvite(id: Long) {
        // A non-zero handlingInviteId means an invite is in progress; accept and reject share it,
        // so only one invite is handled at a time.
        if (_state.value.handlingInviteId != 0L) return
        _state.update { it.copy(handlingInviteId = id) }
        viewModelScope.launch {
            try {
                photographerApi.acceptInvite(id)
                AppEvents.toast("已接受邀请")
                // refresh launches its own coroutine and returns at once, so the finally below
                // clears the marker before the reload completes.
                refresh()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(handlingInviteId = 0L) }
            }
        }
    }

    /**
     * Mirrors acceptInvite, sharing the same handlingInviteId lock.
     */
    fun rejectInvite(id: Long) {
        if (_state.value.handlingInviteId != 0L) return
        _state.update { it.copy(handlingInviteId = id) }
        viewModelScope.launch {
            try {
                photographerApi.rejectInvite(id)
                AppEvents.toast("已拒绝邀请")
                refresh()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(handlingInviteId = 0L) }
            }
        }
    }

    fun applyJoin(storeType: String, storeId: Long) {
        val key = "$storeType-$storeId"
        // applyingKey records the store being applied to, e.g. "B-12", so the UI can mark that
        // row; while it is non-empty every further applyJoin call is ignored.
        if (_state.value.applyingKey.isNotEmpty()) return
        _state.update { it.copy(applyingKey = key) }
        viewModelScope.launch {
            try {
                photographerApi.applyJoin(storeType, storeId)
                // Type "A" stores get a different confirmation text from all other types.
                AppEvents.toast(if (storeType == "A") "妆造店申请已提交，等待店家审核" else "申请已提交，等待店家审核")
                refresh()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(applyingKey = "") }
            }
        }
    }

    fun cancelApply() {
        // cancelling blocks repeated calls until the request finishes.
        if (_state.value.cancelling) return
        _state.update { it.copy(cancelling = true) }
        viewModelScope.launch {
            try {
                photographerApi.cancelApply(); AppEvents.toast("申请已撤回"); refresh()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(cancelling = false) }
            }
        }
    }

    fun unbind(storeType: String, storeId: Long) {
        val key = "$storeType-$storeId"
        // unbindingKey works like applyingKey but is a separate field, so an unbind can run while
        // an apply is in progress.
        if (_state.value.unbindingKey.isNotEmpty()) return
        _state.update { it.copy(unbindingKey = key) }
        viewModelScope.launch {
            try {
                photographerApi.unbind(storeType, storeId); AppEvents.toast("已解除合作"); refresh()
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(unbindingKey = "") }
            }
        }
    }
}
