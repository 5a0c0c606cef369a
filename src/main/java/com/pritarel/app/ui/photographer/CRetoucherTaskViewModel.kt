/*
 * Holds the screen state for one retoucher order and drives its server calls: loading the order,
 * claiming it, confirming selection, saving the retouch link with extra-retouch details, and
 * listing or uploading delivery files. All screen data lives in one immutable UiState inside a
 * MutableStateFlow, replaced through update so coroutines finishing in any order each change only
 * their own fields. load looks in the caller's own orders first, falls back to the available list,
 * and fetches deliveries only for an owned order. Busy flags block re-entry, and two version
 * counters let only the newest load or delivery fetch clear its loading flag.
 */
package com.pritarel.app.ui.photographer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.DeliveryListResponse
import com.pritarel.app.data.remote.StoreBApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CRetoucherTaskViewModel : ViewModel() {
    /**
     * One snapshot of the screen; loading starts true so the first frame shows progress before
     * load runs. savedRetouch is the last server record of the retouch form, and retouchEditing
     * chooses between showing editable fields and showing that record.
     */
    data class UiState(
        val loading: Boolean = true,
        val loadError: String? = null,
        val order: RetoucherOrder? = null,
        val mine: Boolean = false,
        val claiming: Boolean = false,
        val selectCloudUrl: String = "",
        val savingSelect: Boolean = false,
        val savedRetouch: RetoucherOrder? = null,
        val retouchEditing: Boolean = true,
        val retouchError: String? = null,
        val retouchCloudUrl: String = "",
        val extraRetouch: Boolean = false,
        val countText: String = "",
        val amountText: String = "",
        val receipt: String = "",
        val savingRetouch: Boolean = false,
        val deliveries: DeliveryListResponse = DeliveryListResponse(),
        val deliveryLoading: Boolean = false,
        val deliveriesLoaded: Boolean = false,
        val deliveryError: String? = null,
        val uploading: Boolean = false,
        val uploadProgress: String = ""
    )

    internal val storeBApi: StoreBApi = ServiceLocator.storeBApi
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private var loadJob: Job? = null
    /**
     * Raised by each accepted load call; a coroutine clears loading only while its captured number
     * still matches, so an older or cancelled load cannot hide the spinner of a newer one.
     */
    private var loadVersion = 0L
    /**
     * Same scheme as loadVersion, applied to fetchDeliveries and deliveryLoading.
     */
    private var deliveryVersion = 0L

    fun load(orderId: Long) {
        // A non-positive id shows the empty "no order" state without any request.
        if (orderId <= 0L) {
            _state.update { it.copy(loading = false, order = null) }
            return
        }
        // A reload is skipped while either save runs; submitSelect itself reloads after clearing
        // savingSelect.
        if (_state.value.savingRetouch || _state.value.savingSelect) return
        // Only the latest load may clear the loading flag.
        val version = loadVersion + 1L
        loadVersion = version
        // Only one load runs at a time; the cancelled job's finally sees a newer version and
        // leaves loading alone.
        loadJob?.cancel()
        _state.update { it.copy(loading = true, loadError = null) }
        loadJob = viewModelScope.launch {
            try {
                val minePage = retoucherRequest { loadMineRetoucherOrders() }
                val mineOrder = minePage.getOrNull()?.firstOrNull { it.id == orderId }
                // The available list is requested only when the order is not among the caller's
                // own; otherwise available stays null, which the failure check below treats as no
                // error.
                val available = if (mineOrder == null) {
                    retoucherRequest { loadAvailableRetoucherOrders() }
                } else {
                    null
                }
                val order = mineOrder ?: available?.getOrNull()?.firstOrNull { it.id == orderId }
                if (order != null) {
                    _state.update { state ->
                        val sameOrder = state.order?.id == orderId
                        // Unsaved edits of the same order are kept instead of the server values.
                        val keepDraft = sameOrder && state.retouchEditing
                        // If a saved record was already shown for this order, a saved record keeps
                        // being shown even when the server fields are all blank.
                        val keepEditedRecord = sameOrder && state.savedRetouch != null
                        // Picks whether the form opens as a saved record. Example: a new order
                        // with a blank retouch link, extraRetouch false and a blank receipt gives
                        // null, so retouchEditing becomes true and the empty form is shown.
                        val saved = when {
                            order.retouchCloudUrl.isNotBlank() -> order
                            order.extraRetouch -> order
                            order.extraRetouchReceipt.isNotBlank() -> order
                            keepEditedRecord -> order
                            else -> null
                        }
                        state.copy(
                            order = order,
                            mine = mineOrder != null,
                            savedRetouch = saved,
                            retouchEditing = if (sameOrder) {
                                state.retouchEditing
                            } else {
                                saved == null
                            },
                            selectCloudUrl = if (sameOrder) {
                                state.selectCloudUrl
                            } else {
                                order.selectCloudUrl
                            },
                            retouchCloudUrl = if (keepDraft) {
                                state.retouchCloudUrl
                            } else {
                                order.retouchCloudUrl
                            },
                            extraRetouch = if (keepDraft) {
                                state.extraRetouch
                            } else {
                                order.extraRetouch
                            },
                            countText = if (keepDraft) {
                                state.countText
                            } else {
                                // Zero becomes empty text so the field shows a blank rather than
                                // "0"; 3 becomes "3".
                                order.extraRetouchCount.takeIf { it > 0 }?.toString().orEmpty()
                            },
                            amountText = if (keepDraft) {
                                state.amountText
                            } else {
                                // Whole amounts drop the decimal part: 25.0 gives "25", 25.5 gives
                                // "25.5", 0 gives "".
                                order.extraRetouchAmount.takeIf { it > 0 }
                                    ?.let { value ->
                                        if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()
                                    }.orEmpty()
                            },
                            receipt = if (keepDraft) {
                                state.receipt
                            } else {
                                order.extraRetouchReceipt
                            }
                        )
                    }
                    // Cleared before the delivery fetch so the order appears while deliveries
                    // load; fetchDeliveries runs inside this job, so cancelling loadJob also
                    // cancels it.
                    if (version == loadVersion) _state.update { it.copy(loading = false) }
                    if (mineOrder != null) fetchDeliveries(orderId)
                } else if (minePage.isSuccess &&
                    (available == null || available.isSuccess)
                ) {
                    // Both lists loaded and the id is in neither, so the screen shows no order.
                    _state.update { it.copy(order = null, mine = false) }
                } else {
                    // A failed request leaves the current order and any drafts in place and only
                    // sets loadError.
                    _state.update {
                        it.copy(loadError = "任务加载失败，请重试；已有内容和草稿已保留")
                    }
                }
            } finally {
                // Runs on success, failure and cancellation alike; the version check keeps a
                // superseded job from clearing a newer load's flag.
                if (version == loadVersion) _state.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * Edits are ignored while the selection is being saved, so the shown link matches the one
     * being sent.
     */
    fun onSelectCloudUrl(v: String) = _state.update {
        if (it.savingSelect) it else it.copy(selectCloudUrl = v)
    }

    fun onRetouchCloudUrl(v: String) = editRetouch { it.copy(retouchCloudUrl = v) }

    fun onExtraRetouch(v: Boolean) = editRetouch { it.copy(extraRetouch = v) }

    /**
     * Keeps digits only: "12a3" becomes "123".
     */
    fun onCount(v: String) = editRetouch { it.copy(countText = v.filter(Char::isDigit)) }

    /**
     * Keeps digits and the first dot only. Example: "1.2.3x" filters to "1.2.3", the first dot is
     * at index 1, so "1." plus "23" gives "1.23".
     */
    fun onAmount(v: String) = editRetouch {
        val sanitized = v.filter { it.isDigit() || it == '.' }
        val firstDot = sanitized.indexOf('.')
        val next = if (firstDot < 0) {
            sanitized
        } else {
            sanitized.take(firstDot + 1) +
                sanitized.drop(firstDot + 1).replace(".", "")
        }
        it.copy(amountText = next)
    }

    fun onReceipt(dataUri: String) = editRetouch { it.copy(receipt = dataUri) }

    fun removeReceipt() = editRetouch { it.copy(receipt = "") }

    /**
     * Every retouch form edit passes through here: ignored while savingRetouch, otherwise the form
     * switches to editing and the last error is cleared, so typing after a validation message
     * removes it.
     */
    private fun editRetouch(transform: (UiState) -> UiState) {
        _state.update {
            if (it.savingRetouch) it else transform(it).copy(
                retouchEditing = true,
                retouchError = null
            )
        }
    }

    /**
     * Reopens the form from the saved view with the current field values unchanged.
     */
    fun beginRetouchEdit() = editRetouch { it }

    /**
     * On success the order is reloaded, which sets mine and fetches deliveries; a failure only
     * resets claiming.
     */
    fun claim(orderId: Long) {
        if (_state.value.claiming || orderId <= 0L) return
        _state.update { it.copy(claiming = true) }
        viewModelScope.launch {
            try {
                storeBApi.claim(orderId)
                AppEvents.toast("认领成功")
                _state.update { it.copy(claiming = false) }
                load(orderId)
            } catch (_: Exception) {
                _state.update { it.copy(claiming = false) }
            }
        }
    }

    /**
     * A blank link counts as valid; submitSelect sends it as null.
     */
    fun validateSelect(): Boolean {
        val u = _state.value.selectCloudUrl.trim()
        if (u.isNotEmpty() && !u.startsWithHttp()) {
            AppEvents.toast("链接需以 http:// 或 https:// 开头")
            return false
        }
        return true
    }

    fun submitSelect(orderId: Long) {
        // Validation runs before savingSelect is set, so a rejected link leaves the field
        // editable.
        if (_state.value.savingSelect || orderId <= 0L || !validateSelect()) return
        val u = _state.value.selectCloudUrl.trim()
        _state.update { it.copy(savingSelect = true) }
        viewModelScope.launch {
            try {
                storeBApi.selectComplete(orderId, u.ifBlank { null })
                AppEvents.toast("已确认选片完成")
                _state.update { it.copy(savingSelect = false) }
                load(orderId)
            } catch (_: Exception) {
                _state.update { it.copy(savingSelect = false) }
            }
        }
    }

    fun submitRetouch(orderId: Long) {
        val current = _state.value
        val order = current.order ?: return
        // Only the loaded, owned order with this id may be saved, and not while it reloads,
        // uploads or is already saving; the values come from the snapshot current, and editRetouch
        // ignores edits until the save ends.
        if (current.savingRetouch || current.uploading || current.loading ||
            order.id != orderId || !current.mine) return
        val u = current.retouchCloudUrl.trim()
        if (u.isNotEmpty() && !u.startsWithHttp()) {
            retouchError("链接需以 http:// 或 https:// 开头")
            return
        }
        // The length limit applies to the trimmed link.
        if (u.length > 500) {
            retouchError("网盘链接不能超过 500 个字符")
            return
        }
        val count: Int
        val amount: Double
        val receipt: String
        if (current.extraRetouch) {
            // Text that does not parse counts as 0 and is rejected by the count check below.
            count = current.countText.toIntOrNull() ?: 0
            amount = current.amountText.toDoubleOrNull() ?: 0.0
            if (count <= 0) {
                retouchError("请填写加修张数")
                return
            }
            // Blank amount text means 0.0 and passes; a lone "." fails to parse and is rejected,
            // as is a digit string too long to stay finite.
            if (!amount.isFinite() ||
                (current.amountText.isNotBlank() && current.amountText.toDoubleOrNull() == null)
            ) {
                retouchError("请填写有效的加修金额")
                return
            }
            if (current.receipt.isBlank()) {
                retouchError("请上传顾客支付凭证")
                return
            }
            receipt = current.receipt
        } else {
            // With extraRetouch off, zero and empty values are sent so leftover draft fields are
            // not stored.
            count = 0
            amount = 0.0
            receipt = ""
        }

        _state.update {
            it.copy(savingRetouch = true, retouchError = null)
        }
        viewModelScope.launch {
            try {
                val saved = retoucherRequest {
                    storeBApi.saveRetouchRequest(
                        orderId,
                        ReqBuilders.retouchRequest(
                            retouchCloudUrl = u,
                            extraRetouch = current.extraRetouch,
                            extraRetouchCount = count,
                            extraRetouchAmount = amount,
                            extraRetouchReceipt = receipt
                        )
                    )
                }
                // Success replaces both order and savedRetouch with the server response and leaves
                // editing; failure keeps every form field and reopens editing with a message.
                saved.fold(
                    onSuccess = { response ->
                        _state.update {
                            it.copy(
                                order = response,
                                savedRetouch = response,
                                retouchEditing = false,
                                retouchError = null
                            )
                        }
                        AppEvents.toast("链接与加修信息已保存")
                    },
                    onFailure = {
                        _state.update {
                            it.copy(
                                retouchEditing = true,
                                retouchError = "加修信息保存失败，表单已保留，请重试"
                            )
                        }
                    }
                )
            } finally {
                // Runs even when the save is cancelled, so the form does not stay locked.
                _state.update { it.copy(savingRetouch = false) }
            }
        }
    }

    /**
     * Shows the message both inline and as a toast and keeps the form editable.
     */
    private fun retouchError(message: String) {
        _state.update { it.copy(retouchEditing = true, retouchError = message) }
        AppEvents.toast(message)
    }

    fun retryDeliveries(orderId: Long) {
        // Skipped while a fetch or an upload runs; an upload refetches when it finishes.
        if (_state.value.deliveryLoading || _state.value.uploading) return
        viewModelScope.launch {
            fetchDeliveries(orderId)
        }
    }

    internal suspend fun fetchDeliveries(orderId: Long) {
        // Results of superseded requests are ignored.
        val version = deliveryVersion + 1L
        deliveryVersion = version
        _state.update { it.copy(deliveryLoading = true, deliveryError = null) }
        try {
            val response = retoucherRequest { storeBApi.deliveryList(orderId) }
            // A newer fetch has started, so this response is dropped and the finally block leaves
            // that fetch's flag untouched.
            if (version != deliveryVersion) return
            response.onSuccess {
                _state.update { state ->
                    state.copy(deliveries = it, deliveriesLoaded = true)
                }
            }
            // On failure the previous deliveries list stays on screen with an error message.
            if (response.isFailure) {
                _state.update {
                    it.copy(deliveryError = "交付列表加载失败，已保留上次数据")
                }
            }
        } finally {
            if (version == deliveryVersion) {
                _state.update { it.copy(deliveryLoading = false) }
            }
        }
    }

    /**
     * Files are sent one by one and the loop stops at the first failure, so later files are not
     * sent. Example: with 3 files and a failing second one, progress stops at "上传中 2/3", the third
     * is skipped, and the list is still refreshed so the first upload appears.
     */
    fun uploadDeliveries(orderId: Long, kind: String, files: List<DeliveryFile>) {
        if (_state.value.uploading || _state.value.savingRetouch || files.isEmpty() || orderId <= 0L) return
        // Set before the coroutine starts so a second call in the same frame already sees
        // uploading.
        _state.update { it.copy(uploading = true, uploadProgress = "上传中 1/${files.size}") }
        viewModelScope.launch {
            try {
                for ((index, file) in files.withIndex()) {
                    _state.update { it.copy(uploadProgress = "上传中 ${index + 1}/${files.size}") }
                    val uploaded = retoucherRequest { storeBApi.uploadDelivery(orderId, kind, file) }
                    if (uploaded.isFailure) break
                }
                fetchDeliveries(orderId)
            } finally {
                _state.update { it.copy(uploading = false, uploadProgress = "") }
            }
        }
    }

    fun saveCloudUrl(orderId: Long, urlRaw: String) {
        val u = urlRaw.trim()
        if (_state.value.uploading || _state.value.savingRetouch ||
            _state.value.loading || orderId <= 0L) return
        if (u.isEmpty()) {
            AppEvents.toast("请填写网盘链接")
            return
        }
        if (!u.startsWithHttp()) {
            AppEvents.toast("链接需以 http:// 或 https:// 开头")
            return
        }
        // Shares the uploading flag, which blocks uploads and delivery retries while the link
        // saves.
        _state.update { it.copy(uploading = true, uploadProgress = "保存中...") }
        viewModelScope.launch {
            try {
                storeBApi.saveDeliveryCloudUrl(orderId, u)
                // The link is patched locally into both order and savedRetouch instead of
                // reloading; a null record stays null.
                _state.update {
                    it.copy(
                        order = it.order?.copy(retouchCloudUrl = u),
                        savedRetouch = it.savedRetouch?.copy(retouchCloudUrl = u)
                    )
                }
                AppEvents.toast("网盘链接已保存；加修信息请另行保存")
                fetchDeliveries(orderId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The error goes to deliveryError, so it shows next to the delivery list and the
                // typed link is kept.
                _state.update {
                    it.copy(deliveryError = "网盘链接保存失败，输入已保留，请重新保存")
                }
            } finally {
                _state.update { it.copy(uploading = false, uploadProgress = "") }
            }
        }
    }

}

/** 是否以 http:// 或 https:// 开头（不区分大小写）。 */
private fun String.startsWithHttp(): Boolean =
    startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)
