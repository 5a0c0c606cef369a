/*
 * Serializable types that mirror the server's JSON bodies. Every property has a default, which
 * together with AppJson's lenient settings lets missing fields decode to those defaults. Fields
 * whose shape varies stay as JsonElement and are read later with the JsonExt helpers. The two
 * functions for MeResponse do exactly that for profile and frozen.
 */
package com.pritarel.app.data.model

import com.pritarel.app.core.asBoolOrFalse
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Account identity, nested in both LoginResponse and MeResponse.
 */
@Serializable
data class UserDto(
    val id: Long = 0,
    val phone: String = "",
    val nickname: String = "",
)

/**
 * One order, used in order lists and inside OrderDetailResponse. shootLocation and shootLocations
 * stay raw JSON, so callers decide how to read them. photographerSettlePrice and both ids are
 * nullable, so a missing value is kept distinct from zero. makeupConfirmed is an Int flag rather
 * than a Boolean.
 */
@Serializable
data class OrderItem(
    val id: Long = 0,
    val orderNo: String = "",
    val status: String = "",
    val storeAName: String = "",
    val storeBName: String = "",
    val packageName: String = "",
    val packageItemName: String = "",
    /** yyyy-MM-dd HH:mm */
    val shootTime: String = "",
    /** {"name","address","lat","lng"} */
    val shootLocation: JsonElement? = null,
    val shootLocations: JsonElement? = null,
    val customerName: String = "",
    val customerPhone: String = "",
    val customerWechat: String = "",
    val customerBackupPhone: String = "",
    val remark: String = "",
    val amount: Double = 0.0,
    val photographerSettlePrice: Double? = null,
    val photographerId: Long? = null,
    val makeupArtistId: Long? = null,
    val serviceType: String = "",
    val pendingPhotoCount: Int = 0,
    val makeupStartPhoto: String = "",
    val makeupDonePhoto: String = "",
    val makeupStartedAt: String = "",
    val makeupDoneAt: String = "",
    val makeupConfirmed: Int = 0,
) {
    /**
     * Shows an em dash when the name is empty or only whitespace.
     */
    val displayStoreAName: String get() = storeAName.ifBlank { "—" }
}

@Serializable
data class PackageDto(
    val includes: String = "",
    val duration: String = "",
    val description: String = "",
    val notice: String = "",
)

/**
 * One bill row in BillsResponse.list. amount becomes 0.0 when the server omits it.
 */
@Serializable
data class BillItem(
    val id: Long = 0,
    val payMethod: String = "",
    val storeBName: String = "",
    val packageName: String = "",
    val billDate: String = "",
    val customerName: String = "",
    val orderNo: String = "",
    val amount: Double = 0.0,
)

/**
 * read is an Int, so a 0/1 flag decodes directly. refId is null when the notification points at
 * nothing.
 */
@Serializable
data class NotificationItem(
    val id: Long = 0,
    val type: String = "",
    val refId: Long? = null,
    val read: Int = 0,
    val title: String = "",
    val content: String = "",
    val createdAt: String = "",
)

/**
 * Unlike NotificationItem, refId here defaults to 0 rather than null.
 */
@Serializable
data class TodoItem(
    val type: String = "",
    val refId: Long = 0,
    val title: String = "",
    val content: String = "",
)

/**
 * styles is one joined string, while tags is a real list. onDuty is the value that
 * PhotographerApi.setDuty changes.
 */
@Serializable
data class PhotographerProfile(
    val id: Long = 0,
    val profession: String = "",
    val name: String = "",
    val gender: String = "",
    val avatar: String = "",
    val intro: String = "",
    /** StyleTags 拼接文本 */
    val styles: String = "",
    val tags: List<String> = emptyList(),
    val onDuty: Boolean = false,
    val orderCount: Int = 0,
) {
    /**
     * Any value other than "female" or "女", including blank or unknown text, maps to "male".
     */
    val genderNormalized: String get() = if (gender == "female" || gender == "女") "female" else "male"
}

@Serializable
data class ReviewOrder(
    val storeAName: String = "",
    val packageName: String = "",
    val shootTime: String = "",
)

/**
 * order is a nested summary and is null when absent. reply is empty when there is no answer.
 */
@Serializable
data class PhotographerReview(
    val id: Long = 0,
    val stars: Int = 0,
    val content: String = "",
    val reply: String = "",
    val order: ReviewOrder? = null,
)

@Serializable
data class PhotographerStoreLink(
    val storeType: String = "",
    val storeId: Long = 0,
    val storeName: String = "",
)

/**
 * Both store ids are nullable, so an application can carry either one. cooldownDays defaults to 0.
 */
@Serializable
data class PhotographerApplication(
    val status: String = "",
    val cooldownDays: Int = 0,
    val storeType: String = "",
    val storeAId: Long? = null,
    val storeBId: Long? = null,
)

@Serializable
data class CatalogStore(
    val id: Long = 0,
    val name: String = "",
    val address: String = "",
    val phone: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
)

/**
 * An invitation that PhotographerApi accepts or rejects by its id.
 */
@Serializable
data class CoopInvite(
    val id: Long = 0,
    val status: String = "",
    val storeType: String = "",
    val storeId: Long = 0,
    val storeName: String = "",
    val createdAt: String = "",
)

@Serializable
data class DeliveryPhoto(val url: String = "")

/**
 * The two lists match the kind values "negative" and "retouched" that StoreBApi.uploadDeliveryFile
 * sends.
 */
@Serializable
data class DeliveryListResponse(
    val negative: List<DeliveryPhoto> = emptyList(),
    val retouched: List<DeliveryPhoto> = emptyList(),
)

// ---- 响应包装 ----

/** {"list":[...]} */
@Serializable
data class ListResponse<T>(val list: List<T> = emptyList())

/**
 * profile stays a raw JsonObject, the same type SessionStore.login stores. A missing user decodes
 * as an empty UserDto.
 */
@Serializable
data class LoginResponse(
    val token: String = "",
    val user: UserDto = UserDto(),
    /** null = 首次登录，账号尚无资料 */
    val profile: JsonObject? = null,
    val frozen: Boolean = false,
)

/**
 * profile and frozen are kept raw because their JSON types may vary. They are read through the two
 * functions below.
 */
@Serializable
data class MeResponse(
    val user: UserDto = UserDto(),
    val profile: JsonElement? = null,
    val frozen: JsonElement? = null,
)

/**
 * Any non-object value, including JSON null or a missing field, gives null.
 */
fun getProfileObject(me: MeResponse): JsonObject? = me.profile as? JsonObject

/**
 * true, 1, "1" and "true" all count as frozen. A missing field gives false.
 */
fun getFrozenBool(me: MeResponse): Boolean = me.frozen.asBoolOrFalse()

@Serializable
data class TodosResponse(val items: List<TodoItem> = emptyList())

/**
 * packageInfo and storeB stay raw JSON. photos is an empty list when absent.
 */
@Serializable
data class OrderDetailResponse(
    val order: OrderItem = OrderItem(),
    val packageInfo: JsonElement? = null,
    val storeB: JsonElement? = null,
    val photos: List<String> = emptyList(),
)

/**
 * Alongside the rows, the server sends two totals and a count, each 0 when missing.
 */
@Serializable
data class BillsResponse(
    val list: List<BillItem> = emptyList(),
    val totalWechat: Double = 0.0,
    val totalCredit: Double = 0.0,
    val count: Int = 0,
)

@Serializable
data class PhotographerMyResponse(
    val profile: PhotographerProfile? = null,
    val stores: List<PhotographerStoreLink> = emptyList(),
)

@Serializable
data class ProfileResponse(val profile: PhotographerProfile? = null)

/**
 * avg and count come as sent and are not computed from list.
 */
@Serializable
data class ReviewsResponse(
    val avg: Double = 0.0,
    val count: Int = 0,
    val list: List<PhotographerReview> = emptyList(),
)

/**
 * application is null when the server returns none.
 */
@Serializable
data class ApplicationResponse(val application: PhotographerApplication? = null)
