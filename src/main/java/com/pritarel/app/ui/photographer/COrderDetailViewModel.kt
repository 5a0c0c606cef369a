/*
 * Backs a staff member's order detail screen and moves the order through arrival, makeup and
 * shooting steps using the orders API. load fetches the order detail and merges it with the count
 * of locally staged photos into one immutable UiState, which the screen reads as a StateFlow. Each
 * action sets a busy flag, calls the API and then reloads. Makeup actions use makeupActing, while
 * arrival, shooting and uploads share acting, so at most one action from each group runs at a
 * time. Photos can be staged locally in PendingPhotos and sent later.
 */
package com.pritarel.app.ui.photographer

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.PackageDto
import com.pritarel.app.data.remote.OrdersApi
import com.pritarel.app.util.PendingPhotos
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class COrderDetailViewModel : ViewModel() {

    private val ordersApi: OrdersApi = ServiceLocator.ordersApi

    data class UiState(
        val loading: Boolean = true,
        val order: OrderItem? = null,
        val packageInfo: PackageDto? = null,
        val storeBName: String = "",
        val photos: List<String> = emptyList(),
        val myId: Long = 0L,
        val makeupActing: Boolean = false,
        val acting: Boolean = false,
        // 本地暂存照片数与服务端待传数的较大值
        val pendingLocal: Int = 0,
        val failedPhotos: List<String> = emptyList(),
        // 本地照片处理进度
        val processing: Boolean = false,
        val processedCount: Int = 0,
        val processTotal: Int = 0
    ) {
        /**
         * A missing profile makes myId 0, and the myId > 0 check stops it from matching an order
         * whose photographerId is also 0.
         */
        val isPhotographer: Boolean get() =
            order != null && myId > 0 && order.photographerId != null && order.photographerId == myId
        val isMakeupArtist: Boolean get() =
            order != null && myId > 0 && order.makeupArtistId != null && order.makeupArtistId == myId
        /**
         * With a null order both safe calls yield null, so this is false.
         */
        val hasMakeupPhase: Boolean get() =
            order?.serviceType == "makeup" || order?.serviceType == "both"
    }

    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Returns 0 when there is no profile, no "id" key, or an id that is not a numeric primitive.
     * For example, "42" gives 42 and a nested object gives 0.
     */
    private fun readMyId(): Long {
        val profile = ServiceLocator.session.state.value.profile ?: return 0
        val el = profile["id"] ?: return 0
        return (el as? JsonPrimitive)?.content?.toLongOrNull() ?: 0
    }

    /**
     * If the request fails, only loading is cleared and the previously loaded order and photos
     * stay on screen.
     */
    fun load(context: Context, orderId: Long) {
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                val r = ordersApi.detail(orderId)
                // A package that cannot be decoded becomes null instead of failing the whole load.
                val pkg: PackageDto? = r.packageInfo?.let { runCatching { AppJson.instance.decodeFromJsonElement(PackageDto.serializer(), it) }.getOrNull() }
                // pendingLocal takes the larger of the server and local counts. For example, a
                // server count of 3 and 5 local photos gives 5.
                _state.update {
                    it.copy(
                        loading = false,
                        order = r.order,
                        packageInfo = pkg,
                        storeBName = r.storeB?.asName() ?: "",
                        photos = r.photos,
                        myId = readMyId(),
                        pendingLocal = maxOf(r.order.pendingPhotoCount, PendingPhotos.count(context, orderId))
                    )
                }
            } catch (_: Exception) {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    // 化妆状态转换
    fun makeupStart(context: Context, orderId: Long, photo: String) { if (_state.value.makeupActing) return; _state.update { it.copy(makeupActing = true) }; viewModelScope.launch { try { ordersApi.makeupStart(orderId, photo); AppEvents.toast("已开始化妆"); load(context, orderId) } catch (_: Exception) { } finally { _state.update { it.copy(makeupActing = false) } } } }
    /**
     * The blank-photo check runs before makeupActing is set, so an early return never leaves the
     * flag stuck.
     */
    fun makeupFinish(context: Context, orderId: Long, photo: String) { if (_state.value.makeupActing) return; if (photo.isBlank()) { AppEvents.toast("请先拍摄妆造完成照"); return }; _state.update { it.copy(makeupActing = true) }; viewModelScope.launch { try { ordersApi.makeupFinish(orderId, photo); AppEvents.toast("已完成化妆，等待顾客签字确认"); load(context, orderId) } catch (_: Exception) { } finally { _state.update { it.copy(makeupActing = false) } } } }
    fun arrive(context: Context, orderId: Long) {
        act(context, orderId) { ordersApi.arrive(orderId) }
    }
    fun startShooting(context: Context, orderId: Long, photos: List<String>) {
        // Returns silently while another action holds acting, or when there is nothing to send.
        if (photos.isEmpty() || _state.value.acting) return
        _state.update { it.copy(acting = true) }
        viewModelScope.launch {
            try {
                ordersApi.startShooting(orderId, photos)
                // Local staged photos are cleared only after the server accepts the start.
                PendingPhotos.clear(context, orderId)
                AppEvents.toast("操作成功")
                load(context, orderId)
            } catch (_: Exception) {
                // On failure the photos are kept in failedPhotos so the screen can offer a retry.
                // clearFailedPhotos empties the list.
                _state.update { it.copy(failedPhotos = photos) }
            } finally {
                _state.update { it.copy(acting = false) }
            }
        }
    }
    /**
     * Saves the photos locally before the request and sends only their count. If the request
     * fails, the photos can still be sent later through uploadStaged.
     */
    fun startShootingPending(context: Context, orderId: Long, photos: List<String>) {
        if (photos.isEmpty() || _state.value.acting) return
        PendingPhotos.save(context, orderId, photos)
        // Drops failedPhotos left over from an earlier direct start.
        _state.update { it.copy(acting = true, failedPhotos = emptyList()) }
        viewModelScope.launch {
            try {
                ordersApi.startShooting(orderId, expectedPhotos = photos.size)
                AppEvents.toast("已开始拍摄，照片可稍后补传")
            } catch (_: Exception) {
            } finally {
                _state.update { it.copy(acting = false) }
                // The reload runs even after a failure, so pendingLocal picks up the photos just
                // saved.
                load(context, orderId)
            }
        }
    }
    fun clearFailedPhotos() { _state.update { it.copy(failedPhotos = emptyList()) } }

    /** 本地照片处理进度 */
    fun beginProcessing(total: Int) { _state.update { it.copy(processing = true, processedCount = 0, processTotal = total) } }
    /**
     * done is an absolute count, not an increment. After beginProcessing(4), onPhotoProcessed(2)
     * shows 2 of 4.
     */
    fun onPhotoProcessed(done: Int) { _state.update { it.copy(processedCount = done) } }
    fun endProcessing() { _state.update { it.copy(processing = false) } }

    // 服务期间：补传暂存照片，成功后清除暂存
    fun uploadPending(context: Context, orderId: Long, photos: List<String>) {
        if (photos.isEmpty()) return
        // If uploadPhotos throws, the clear below is skipped and the staged photos stay for
        // another try.
        act(context, orderId) {
            val rsp = ordersApi.uploadPhotos(orderId, photos)
            PendingPhotos.clear(context, orderId)   // 上传成功才清
            rsp
        }
    }
    // 延迟直传：从 PendingPhotos 读本地照片补传（按状态分发 start vs upload）
    fun uploadStaged(context: Context, orderId: Long) {
        val photos = PendingPhotos.read(context, orderId)
        if (photos.isEmpty()) { AppEvents.toast("没有待上传的本地照片"); return }
        // Status comes from the last loaded state. Before the first successful load the order is
        // null, so the else branch shows its toast.
        val st = _state.value.order?.status
        when (st) {
            "arrived" -> startShooting(context, orderId, photos)   // 到达→开始拍摄
            "shooting" -> uploadPending(context, orderId, photos)  // 服务期间补传
            else -> AppEvents.toast("当前订单状态不支持上传照片")
        }
    }
    // 重算本地暂存数（取服务端与本地的较大值）
    fun refreshPendingLocal(context: Context, orderId: Long) {
        // Recomputes the count without a network call. A null order counts as 0 on the server
        // side.
        _state.update { it.copy(pendingLocal = maxOf(it.order?.pendingPhotoCount ?: 0, PendingPhotos.count(context, orderId))) }
    }

    /**
     * Does nothing while acting is set. Exceptions are swallowed and the success toast appears
     * only when block returns. The reload in finally runs after both success and failure.
     */
    private fun act(context: Context, orderId: Long, block: suspend () -> JsonElement) {
        if (_state.value.acting) return
        _state.update { it.copy(acting = true) }
        viewModelScope.launch {
            try { block(); AppEvents.toast("操作成功") }
            catch (_: Exception) { }
            finally { _state.update { it.copy(acting = false) }; load(context, orderId) }
        }
    }

    private fun JsonElement.asName(): String = runCatching {
        // A string primitive's toString keeps its quotes, which trim removes. A non-object element
        // throws, and runCatching turns that into "".
        this.jsonObject["name"]?.toString()?.trim('"') ?: ""
    }.getOrDefault("")
}
