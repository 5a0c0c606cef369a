/*
 * Wraps ApiClient with typed endpoint methods, grouped into accounts and notifications, store
 * catalogs, photographer data, orders and retoucher tasks. Each method builds the path and JSON
 * body. Methods that declare a data type decode the reply through decode(); those returning
 * JsonElement pass the raw body on. Error toasts, exceptions and 401 handling all come from
 * ApiClient, and these wrappers add none of their own.
 */
package com.pritarel.app.data.remote

import com.pritarel.app.core.AppJson
import com.pritarel.app.data.model.ApplicationResponse
import com.pritarel.app.data.model.BillsResponse
import com.pritarel.app.data.model.CatalogStore
import com.pritarel.app.data.model.CoopInvite
import com.pritarel.app.data.model.DeliveryListResponse
import com.pritarel.app.data.model.ListResponse
import com.pritarel.app.data.model.LoginResponse
import com.pritarel.app.data.model.MeResponse
import com.pritarel.app.data.model.NotificationItem
import com.pritarel.app.data.model.OrderDetailResponse
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.PhotographerMyResponse
import com.pritarel.app.data.model.ProfileResponse
import com.pritarel.app.data.model.ReviewsResponse
import com.pritarel.app.data.model.TodosResponse
import com.pritarel.app.ui.photographer.DeliveryFile
import com.pritarel.app.ui.photographer.RetoucherOrder
import com.pritarel.app.ui.photographer.toRetoucherOrder
import com.pritarel.app.util.Format
import java.util.Calendar
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Uses the shared AppJson instance. T is inferred from the caller's declared return type, e.g.
 * me(): MeResponse.
 */
private inline fun <reified T> JsonElement.decode(): T = AppJson.instance.decodeFromJsonElement(this)

/** 登录、账号、消息与待办。 */
class CommonApi(private val api: ApiClient) {
    /** 唯一不带 token 的请求。profession 仅作提示。 */
    suspend fun login(phone: String, password: String, profession: String?): LoginResponse =
        api.post("/api/auth/login", buildJsonObject {
            put("phone", phone)
            put("password", password)
            // A null profession is written as JSON null, not left out. With auth = false, no token
            // is sent even if a stale one is stored.
            put("profession", profession)
        }, auth = false).decode()

    /** oldPassword 为 null：首次设置密码。 */
    suspend fun changePassword(oldPassword: String?, newPassword: String) {
        api.post("/api/auth/password", buildJsonObject {
            // A null oldPassword is sent as JSON null, which the comment above ties to first-time
            // setup.
            put("oldPassword", oldPassword)
            put("newPassword", newPassword)
        })
    }

    suspend fun feedback(content: String) {
        // Returns nothing; failures surface only as ApiClient's toast and exception.
        api.post("/api/common/feedback", buildJsonObject { put("content", content) })
    }

    // Uses the default silent = false, so failures always toast.
    suspend fun me(): MeResponse = api.get("/api/common/me").decode()

    /** silent：后台加载，出错不 toast。 */
    suspend fun todos(silent: Boolean = false): TodosResponse = api.get("/api/common/todos", silent = silent).decode()

    // Decodes {"list":[...]}; an empty or missing list gives an empty List.
    suspend fun notifications(silent: Boolean = false): ListResponse<NotificationItem> =
        api.get("/api/common/notifications", silent = silent).decode()

    // Returns the raw reply from api.post; its body is not decoded.
    suspend fun readNotification(id: Long) = api.post("/api/common/notifications/$id/read")

    suspend fun readAllNotifications() = api.post("/api/common/notifications/read-all")

    suspend fun deleteNotification(id: Long) = api.post("/api/common/notifications/$id/delete")
}

/** 门店目录：list = B 店，listA = A 店（妆造店）。 */
class CatalogApi(private val api: ApiClient) {
    /**
     * isPublicStudio is always sent as 1 or 0, so false goes out as an explicit 0.
     */
    suspend fun list(isPublicStudio: Boolean = false): ListResponse<CatalogStore> =
        api.get("/api/catalog/store-b", mapOf("isPublicStudio" to if (isPublicStudio) 1 else 0)).decode()

    suspend fun listA(isPublicStudio: Boolean = false): ListResponse<CatalogStore> =
        api.get("/api/catalog/store-a", mapOf("isPublicStudio" to if (isPublicStudio) 1 else 0)).decode()
}

class PhotographerApi(private val api: ApiClient) {
    suspend fun my(): PhotographerMyResponse = api.get("/api/photographer/my").decode()

    /**
     * The reply is decoded as the updated profile wrapper.
     */
    suspend fun setDuty(onDuty: Boolean): ProfileResponse =
        api.post("/api/photographer/duty", buildJsonObject { put("onDuty", onDuty) }).decode()

    /** 尚无资料（首次登录）时创建资料。profession 为 null 时不改身份。 */
    suspend fun updateProfile(
        name: String,
        gender: String,
        avatar: String,
        intro: String,
        styles: String,
        profession: String? = null,
        tags: List<String> = emptyList(),
    ): ProfileResponse =
        api.post("/api/photographer/profile", buildJsonObject {
            put("name", name)
            put("gender", gender)
            put("avatar", avatar)
            put("intro", intro)
            put("styles", styles)
            // A null profession is left out here, which leaves the identity unchanged. login
            // instead sends null explicitly.
            if (profession != null) put("profession", profession)
            // tags is always sent, as [] when the list is empty.
            putJsonArray("tags") { tags.forEach { add(it) } }
        }).decode()

    suspend fun reviews(): ReviewsResponse = api.get("/api/photographer/reviews").decode()

    /**
     * ApiClient.url drops null filters, so passing all nulls sends no query string.
     */
    suspend fun bills(type: String?, startDate: String?, endDate: String?): BillsResponse =
        api.get("/api/photographer/bills", mapOf("type" to type, "startDate" to startDate, "endDate" to endDate)).decode()

    /**
     * Same filters as bills, but fetched raw through getBytes with lowercased header names.
     * getBytes has no silent option, so errors always toast.
     */
    suspend fun exportBills(type: String?, startDate: String?, endDate: String?): BinaryResponse =
        api.getBytes("/api/photographer/bills/export", mapOf("type" to type, "startDate" to startDate, "endDate" to endDate))

    /**
     * GET and POST share this path: apply reads the current application, while applyJoin submits a
     * new one.
     */
    suspend fun apply(): ApplicationResponse = api.get("/api/photographer/apply").decode()

    suspend fun applyJoin(storeType: String, storeId: Long) =
        api.post("/api/photographer/apply", buildJsonObject { put("storeType", storeType); put("storeId", storeId) })

    suspend fun cancelApply() = api.post("/api/photographer/apply/cancel")

    suspend fun invites(): ListResponse<CoopInvite> = api.get("/api/photographer/invites").decode()

    suspend fun acceptInvite(id: Long) = api.post("/api/photographer/invites/$id/accept")

    suspend fun rejectInvite(id: Long) = api.post("/api/photographer/invites/$id/reject")

    /**
     * Sends the same storeType and storeId pair as applyJoin.
     */
    suspend fun unbind(storeType: String, storeId: Long) =
        api.post("/api/photographer/stores/unbind", buildJsonObject { put("storeType", storeType); put("storeId", storeId) })
}

class OrdersApi(private val api: ApiClient) {
    /** 本人（摄影 / 化妆）的订单，按 shootTime 排序：desc / asc。 */
    suspend fun list(order: String = "desc"): ListResponse<OrderItem> =
        api.get("/api/orders", mapOf("order" to order)).decode()

    /**
     * Decodes into OrderDetailResponse, whose order falls back to an empty OrderItem when missing.
     */
    suspend fun detail(orderId: Long): OrderDetailResponse = api.get("/api/orders/$orderId").decode()

    suspend fun arrive(orderId: Long): JsonElement = api.post("/api/orders/$orderId/arrive")

    /** 带照片开始拍摄；或只报 expectedPhotos（照片暂存本机，稍后补传）。 */
    suspend fun startShooting(orderId: Long, photos: List<String> = emptyList(), expectedPhotos: Int? = null): JsonElement =
        api.post("/api/orders/$orderId/start-shooting", buildJsonObject {
            // photos is always sent, possibly empty. expectedPhotos goes out only when non-null,
            // e.g. startShooting(5, expectedPhotos = 12) sends {"photos":[],"expectedPhotos":12}.
            putJsonArray("photos") { photos.forEach { add(it) } }
            if (expectedPhotos != null) put("expectedPhotos", expectedPhotos)
        })

    suspend fun uploadPhotos(orderId: Long, photos: List<String>): JsonElement =
        api.post("/api/orders/$orderId/photos", buildJsonObject {
            putJsonArray("photos") { photos.forEach { add(it) } }
        })

    /**
     * Sends one photo string; makeupFinish below uses the same body shape on its own path.
     */
    suspend fun makeupStart(orderId: Long, photo: String): JsonElement =
        api.post("/api/orders/$orderId/makeup-start", buildJsonObject { put("photo", photo) })

    suspend fun makeupFinish(orderId: Long, photo: String): JsonElement =
        api.post("/api/orders/$orderId/makeup-finish", buildJsonObject { put("photo", photo) })
}

/** 修图师任务（B 店）。 */
class StoreBApi(private val api: ApiClient) {
    /** {"list":[task],"retouchPendingCount":n} */
    suspend fun retoucherAvailable(): JsonElement = api.get("/api/store-b/retoucher/tasks/available")

    /** {"list":[task]} */
    suspend fun retoucherMyOrders(): JsonElement = api.get("/api/store-b/retoucher/tasks/mine")

    /** 不传日期 = 本月；显式传 null = 不限。 */
    suspend fun retoucherEarnings(
        startDate: String? = Format.todayStr().take(7) + "-01",
        endDate: String? = Format.todayStr().take(7) + "-" + Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH),
    ): JsonElement = api.get("/api/store-b/retoucher/earnings", mapOf("startDate" to startDate, "endDate" to endDate))

    /**
     * orderId is placed in the task path; the reply is returned unread.
     */
    suspend fun claim(orderId: Long): JsonElement = api.post("/api/store-b/retoucher/tasks/$orderId/claim")

    /**
     * A null selectCloudUrl is sent as JSON null, not left out.
     */
    suspend fun selectComplete(orderId: Long, selectCloudUrl: String?): JsonElement =
        api.post("/api/store-b/retoucher/tasks/$orderId/select-complete", buildJsonObject { put("selectCloudUrl", selectCloudUrl) })

    /** 返回服务端更新后的任务。 */
    suspend fun saveRetouchRequest(orderId: Long, body: JsonObject): RetoucherOrder =
        (api.post("/api/store-b/retoucher/tasks/$orderId/retouch", body) as? JsonObject)?.toRetoucherOrder()
            ?: throw IllegalStateException("保存结果无效")

    /**
     * Decodes into the two lists, negative and retouched, each empty when absent.
     */
    suspend fun deliveryList(orderId: Long): DeliveryListResponse =
        api.get("/api/store-b/retoucher/tasks/$orderId/deliveries").decode()

    /**
     * Unpacks the DeliveryFile into the raw-bytes upload below.
     */
    suspend fun uploadDelivery(orderId: Long, kind: String, file: DeliveryFile): JsonElement =
        uploadDeliveryFile(orderId, kind, file.fileName, file.mime, file.bytes)

    /** kind: negative / retouched；原图直传，不压缩。 */
    suspend fun uploadDeliveryFile(orderId: Long, kind: String, fileName: String, mime: String, bytes: ByteArray): JsonElement =
        api.postMultipart("/api/store-b/retoucher/tasks/$orderId/deliveries", mapOf("kind" to kind), "file", fileName, mime, bytes)

    /**
     * The value goes under the key retouchCloudUrl.
     */
    suspend fun saveDeliveryCloudUrl(orderId: Long, url: String): JsonElement =
        api.post("/api/store-b/retoucher/tasks/$orderId/cloud-url", buildJsonObject { put("retouchCloudUrl", url) })
}
