// Stand-in for the Pritarel platform's backend (the service-side API this app calls), for runs and tests.
// The real backend can't be had here. This small HTTP server (JDK com.sun.net.httpserver + kotlinx.serialization)
// keeps its data in memory, loaded at start from a JSON seed (stubs/seed.json is the shipped example), and computes
// every answer from that state and from the request; the write calls change the state as the real service would.
// In-process: StubServer(seed).start() returns the loopback port; alone: main(port, seedFile).
package com.pritarel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.apache.poi.xssf.usermodel.XSSFWorkbook

typealias Row = MutableMap<String, JsonElement>

/** A refused request: answered with [code] and {"message": ...}. */
class StubFail(val code: Int, message: String) : Exception(message)

private class Bin(val bytes: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

private class Call(val method: String, val segs: List<String>, val query: Map<String, String>, val raw: ByteArray, val contentType: String) {
    var acct: Row = mutableMapOf()
    val body: JsonObject by lazy {
        if (raw.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(String(raw, Charsets.UTF_8)).jsonObject }.getOrElse { throw StubFail(400, "请求格式错误") }
    }
    fun id(i: Int = 0): Long = segs.mapNotNull { it.toLongOrNull() }[i]
    fun q(name: String): String? = query[name]?.takeIf { it.isNotBlank() }
}

fun js(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is List<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg p: Pair<String, Any?>): JsonObject = JsonObject(p.associate { it.first to js(it.second) })

private fun JsonElement?.s(): String = (this as? JsonPrimitive)?.takeIf { this !is JsonNull }?.content ?: ""
private fun JsonElement?.l(): Long = s().toDoubleOrNull()?.toLong() ?: 0L
private fun JsonElement?.d(): Double = s().toDoubleOrNull() ?: 0.0
private fun JsonElement?.b(): Boolean = s() == "true" || s().toDoubleOrNull()?.let { it != 0.0 } == true
private fun JsonElement?.o(): JsonObject? = this as? JsonObject
private fun round2(v: Double) = Math.round(v * 100) / 100.0

class StubServer(seed: JsonObject) {
    private val tables = LinkedHashMap<String, MutableList<Row>>()
    private val tokens = HashMap<String, Long>()
    private val files = HashMap<Long, Triple<String, String, ByteArray>>() // id -> (file name, mime, bytes)
    private var server: HttpServer? = null
    var baseUrl: String = ""
        private set

    /** Runs on an API request's own thread (requests are answered concurrently) before it is answered: tests hold an answer back with it. */
    @Volatile var beforeAnswer: (path: String, query: Map<String, String>) -> Unit = { _, _ -> }

    init {
        // POI logs through log4j-api; the simple logger spares the "no logging implementation" error line.
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory")
        val today = LocalDate.now()
        val month = DateTimeFormatter.ofPattern("yyyy-MM")
        val subs = mapOf(
            "{today}" to today.toString(), "{yesterday}" to today.minusDays(1).toString(),
            "{tomorrow}" to today.plusDays(1).toString(), "{month}" to today.format(month),
            "{lastMonth}" to today.minusMonths(1).format(month),
        )
        fun dates(e: JsonElement): JsonElement = when (e) {
            is JsonObject -> JsonObject(e.mapValues { dates(it.value) })
            is JsonArray -> JsonArray(e.map { dates(it) })
            is JsonPrimitive -> if (e.isString && e.content.contains('{')) JsonPrimitive(subs.entries.fold(e.content) { s, t -> s.replace(t.key, t.value) }) else e
        }
        seed.forEach { (name, v) ->
            if (v is JsonArray) tables[name] = v.map { (dates(it) as JsonObject).toMutableMap() }.toMutableList()
        }
    }

    // ---------------------------------------------------------------- life cycle and test access

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return s.address.port
    }

    fun stop() { server?.stop(0); server = null }

    @Synchronized fun rows(table: String): List<JsonObject> = t(table).map { JsonObject(it.toMap()) }

    @Synchronized fun row(table: String, id: Long): JsonObject? = t(table).firstOrNull { it["id"].l() == id }?.let { JsonObject(it.toMap()) }

    /** A valid Bearer token for the account with this phone, without going through log-in. */
    @Synchronized fun tokenFor(phone: String): String =
        UUID.randomUUID().toString().also { tokens[it] = t("accounts").first { a -> a["phone"].s() == phone }["id"].l() }

    /** The bytes of an uploaded delivery file, by its url. */
    @Synchronized fun fileBytes(url: String): ByteArray? = files[url.substringAfterLast('/').toLongOrNull()]?.third

    // ---------------------------------------------------------------- plumbing

    private fun t(name: String): MutableList<Row> = tables.getOrPut(name) { mutableListOf() }
    private fun nextId(name: String): Long = (t(name).maxOfOrNull { it["id"].l() } ?: 0L) + 1
    private fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    private fun out(r: Row, vararg drop: String): JsonObject = JsonObject(r.toMap() - drop.toSet())
    private fun list(items: List<JsonElement>, vararg extra: Pair<String, Any?>) = obj("list" to items, *extra)
    private val ok = JsonObject(emptyMap())

    private fun handle(ex: HttpExchange) {
        try {
            val raw = ex.requestBody.readBytes()
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET" && path.startsWith("/files/")) {
                val f = synchronized(this) { files[path.substringAfterLast('/').toLongOrNull()] } ?: throw StubFail(404, "文件不存在")
                return send(ex, 200, f.third, f.second)
            }
            if (!path.startsWith("/api/")) throw StubFail(404, "接口不存在")
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            beforeAnswer(path, query)
            val call = Call(ex.requestMethod, path.removePrefix("/api/").trim('/').split('/'), query, raw,
                ex.requestHeaders.getFirst("Content-Type").orEmpty())
            val result = synchronized(this) {
                val key = call.method + " " + call.segs.joinToString("/") { if (it.toLongOrNull() != null) "*" else it }
                if (key != "POST auth/login") {
                    val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
                    val id = tokens[token] ?: throw StubFail(401, "登录已过期，请重新登录")
                    call.acct = t("accounts").firstOrNull { it["id"].l() == id } ?: throw StubFail(401, "登录已过期，请重新登录")
                }
                route(key, call)
            }
            when (result) {
                is Bin -> { result.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }; send(ex, 200, result.bytes, result.type) }
                else -> send(ex, 200, result.toString().toByteArray(), "application/json; charset=utf-8")
            }
        } catch (f: StubFail) {
            send(ex, f.code, obj("message" to f.message).toString().toByteArray(), "application/json; charset=utf-8")
        } catch (e: Exception) {
            send(ex, 500, obj("message" to "服务器错误：${e.message}").toString().toByteArray(), "application/json; charset=utf-8")
        }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun route(key: String, c: Call): Any = when (key) {
        "POST auth/login" -> login(c)
        "POST auth/password" -> password(c)
        "POST common/feedback" -> feedback(c)
        "GET common/me" -> obj("user" to userOut(c.acct), "profile" to profileOut(c.acct), "frozen" to c.acct["frozen"].b())
        "GET common/todos" -> obj("items" to mine(c, "todos").map { out(it, "accountId") })
        "GET common/notifications" ->
            list(mine(c, "notifications").sortedWith(compareBy({ it["createdAt"].s() }, { it["id"].l() })).reversed().map { out(it, "accountId") })
        "POST common/notifications/*/read" -> ok.also { notification(c)["read"] = js(1) }
        "POST common/notifications/read-all" -> ok.also { mine(c, "notifications").forEach { it["read"] = js(1) } }
        "POST common/notifications/*/delete" -> ok.also { t("notifications").remove(notification(c)) }
        "GET catalog/store-b" -> catalog(c, "storesB")
        "GET catalog/store-a" -> catalog(c, "storesA")
        "GET photographer/my" -> obj("profile" to profileOut(c.acct), "stores" to mine(c, "storeLinks").map { linkOut(it) })
        "POST photographer/duty" -> duty(c)
        "POST photographer/profile" -> updateProfile(c)
        "GET photographer/reviews" -> reviews(c)
        "GET photographer/bills" -> bills(c)
        "GET photographer/bills/export" -> exportBills(c)
        "GET photographer/apply" -> obj("application" to currentApplication(c)?.let { appOut(it) })
        "POST photographer/apply" -> applyJoin(c)
        "POST photographer/apply/cancel" -> cancelApply(c)
        "GET photographer/invites" ->
            list(mine(c, "invites").sortedByDescending { it["createdAt"].s() }.map { JsonObject(out(it, "accountId") + ("storeName" to js(storeName(it)))) })
        "POST photographer/invites/*/accept" -> answerInvite(c, true)
        "POST photographer/invites/*/reject" -> answerInvite(c, false)
        "POST photographer/stores/unbind" -> unbind(c)
        "GET orders" -> orders(c)
        "GET orders/*" -> orderDetail(c)
        "POST orders/*/arrive" -> arrive(c)
        "POST orders/*/start-shooting" -> startShooting(c)
        "POST orders/*/photos" -> uploadPhotos(c)
        "POST orders/*/makeup-start" -> makeup(c, finish = false)
        "POST orders/*/makeup-finish" -> makeup(c, finish = true)
        "GET store-b/retoucher/tasks/available" -> available()
        "GET store-b/retoucher/tasks/mine" -> list(t("tasks").filter { profileId(c.acct) > 0 && it["selectorId"].l() == profileId(c.acct) }
            .sortedByDescending { it["shootTime"].s() }.map { taskOut(it) })
        "GET store-b/retoucher/earnings" -> earnings(c)
        "POST store-b/retoucher/tasks/*/claim" -> claim(c)
        "POST store-b/retoucher/tasks/*/select-complete" -> selectComplete(c)
        "POST store-b/retoucher/tasks/*/retouch" -> saveRetouch(c)
        "GET store-b/retoucher/tasks/*/deliveries" -> deliveries(c)
        "POST store-b/retoucher/tasks/*/deliveries" -> uploadDelivery(c)
        "POST store-b/retoucher/tasks/*/cloud-url" -> cloudUrl(c)
        else -> throw StubFail(404, "接口不存在")
    }

    // ---------------------------------------------------------------- accounts and profile

    private fun profile(a: Row): JsonObject? = a["profile"].o()
    private fun profileId(a: Row): Long = profile(a)?.get("id").l()
    private fun mine(c: Call, table: String): List<Row> = t(table).filter { it["accountId"].l() == c.acct["id"].l() }
    private fun userOut(a: Row) = obj("id" to a["id"].l(), "phone" to a["phone"].s(), "nickname" to a["nickname"].s())
    private fun ordersOf(pid: Long): List<Row> =
        if (pid <= 0) emptyList() else t("orders").filter { it["photographerId"].l() == pid || it["makeupArtistId"].l() == pid }
    private fun profileOut(a: Row): JsonElement =
        profile(a)?.let { JsonObject(it + ("orderCount" to js(ordersOf(it["id"].l()).size))) } ?: JsonNull

    private fun login(c: Call): JsonObject {
        val a = t("accounts").firstOrNull { it["phone"].s() == c.body["phone"].s().trim() && it["password"].s() == c.body["password"].s() }
            ?: throw StubFail(400, "手机号或密码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = a["id"].l()
        return obj("token" to token, "user" to userOut(a), "profile" to profileOut(a), "frozen" to a["frozen"].b())
    }

    private fun password(c: Call): JsonObject {
        val old = c.body["oldPassword"].s()
        if (old.isNotEmpty() && old != c.acct["password"].s()) throw StubFail(400, "原密码错误")
        val pw = c.body["newPassword"].s()
        if (pw.length < 6) throw StubFail(400, "新密码至少 6 位")
        c.acct["password"] = js(pw)
        return ok
    }

    private fun feedback(c: Call): JsonObject {
        val content = c.body["content"].s().trim()
        if (content.isEmpty()) throw StubFail(400, "请填写反馈内容")
        t("feedback") += mutableMapOf("id" to js(nextId("feedback")), "accountId" to js(c.acct["id"].l()), "content" to js(content), "createdAt" to js(now()))
        return ok
    }

    private fun duty(c: Call): JsonObject {
        val p = profile(c.acct) ?: throw StubFail(400, "请先完善资料")
        c.acct["profile"] = JsonObject(p + ("onDuty" to js(c.body["onDuty"].b())))
        return obj("profile" to profileOut(c.acct))
    }

    private fun updateProfile(c: Call): JsonObject {
        val b = c.body
        val old = profile(c.acct)
        val profession = b["profession"].s().ifBlank { old?.get("profession").s() }
        if (profession !in listOf("photographer", "makeup", "retoucher")) throw StubFail(400, "请选择身份")
        if (b["name"].s().isBlank()) throw StubFail(400, "请填写昵称")
        if (old != null && profession != old["profession"].s() &&
            (ordersOf(old["id"].l()).isNotEmpty() || t("tasks").any { it["selectorId"].l() == old["id"].l() }))
            throw StubFail(409, "身份为单选，已有订单后不能再切换")
        val id = old?.get("id").l().takeIf { it > 0 }
            ?: ((t("accounts").maxOfOrNull { profileId(it) } ?: 0L) + 1)
        val fields = listOf("name", "gender", "avatar", "intro", "styles").associateWith { js(b[it].s()) }
        c.acct["profile"] = JsonObject(mapOf("id" to js(id), "profession" to js(profession)) + (old ?: obj("onDuty" to false)) + fields +
            mapOf("profession" to js(profession), "tags" to (b["tags"] as? JsonArray ?: JsonArray(emptyList()))))
        return obj("profile" to profileOut(c.acct))
    }

    private fun notification(c: Call): Row = mine(c, "notifications").firstOrNull { it["id"].l() == c.id() } ?: throw StubFail(404, "消息不存在")

    // ---------------------------------------------------------------- stores, applications, invites

    private fun catalog(c: Call, table: String): JsonObject {
        val publicOnly = c.q("isPublicStudio").let { it == "1" || it == "true" }
        return list(t(table).filter { !publicOnly || it["isPublicStudio"]?.b() != false }.map { s ->
            JsonObject(listOf("name", "address", "phone", "contactName", "contactPhone").associateWith { js(s[it].s()) } + out(s))
        })
    }

    private fun store(type: String, id: Long): Row? = t(if (type == "A") "storesA" else "storesB").firstOrNull { it["id"].l() == id }
    private fun storeName(r: Row): String = store(r["storeType"].s(), r["storeId"].l())?.get("name").s()
    private fun linkOut(r: Row) = JsonObject(out(r, "accountId") + ("storeName" to js(storeName(r))))

    private fun appOut(r: Row): JsonObject {
        val sid = if (r["storeType"].s() == "A") r["storeAId"].l() else r["storeBId"].l()
        return JsonObject(out(r, "accountId") + ("storeName" to js(store(r["storeType"].s(), sid)?.get("name").s())))
    }

    private fun currentApplication(c: Call): Row? =
        mine(c, "applications").filter { it["status"].s() != "cancelled" }.maxByOrNull { it["id"].l() }

    private fun applyJoin(c: Call): JsonObject {
        val type = c.body["storeType"].s()
        val sid = c.body["storeId"].l()
        if (type !in listOf("A", "B") || store(type, sid) == null) throw StubFail(400, "门店不存在")
        if (mine(c, "storeLinks").any { it["storeType"].s() == type && it["storeId"].l() == sid }) throw StubFail(400, "已与该门店合作")
        val cur = currentApplication(c)
        if (cur?.get("status").s() == "pending") throw StubFail(400, "已有待审核的申请，请先撤回")
        if (cur?.get("status").s() == "rejected" && cur!!["cooldownDays"].l() > 0)
            throw StubFail(400, "申请被拒绝后需等待 ${cur["cooldownDays"].l()} 天才能再次申请")
        t("applications") += mutableMapOf(
            "id" to js(nextId("applications")), "accountId" to js(c.acct["id"].l()), "status" to js("pending"), "storeType" to js(type),
            "storeAId" to js(if (type == "A") sid else null), "storeBId" to js(if (type == "B") sid else null),
            "cooldownDays" to js(0), "createdAt" to js(now()),
        )
        return ok
    }

    private fun cancelApply(c: Call): JsonObject {
        val cur = currentApplication(c)?.takeIf { it["status"].s() == "pending" } ?: throw StubFail(400, "没有待审核的申请")
        cur["status"] = js("cancelled")
        return ok
    }

    private fun answerInvite(c: Call, accept: Boolean): JsonObject {
        val inv = mine(c, "invites").firstOrNull { it["id"].l() == c.id() } ?: throw StubFail(404, "邀请不存在")
        if (inv["status"].s() != "pending") throw StubFail(400, "邀请已处理")
        inv["status"] = js(if (accept) "accepted" else "rejected")
        if (accept && mine(c, "storeLinks").none { it["storeType"] == inv["storeType"] && it["storeId"].l() == inv["storeId"].l() })
            t("storeLinks") += mutableMapOf("accountId" to js(c.acct["id"].l()), "storeType" to inv["storeType"]!!,
                "storeId" to js(inv["storeId"].l()), "joinedAt" to js(now()))
        return ok
    }

    private fun unbind(c: Call): JsonObject {
        val link = mine(c, "storeLinks").firstOrNull { it["storeType"].s() == c.body["storeType"].s() && it["storeId"].l() == c.body["storeId"].l() }
            ?: throw StubFail(400, "未与该门店合作")
        t("storeLinks").remove(link)
        return ok
    }

    // ---------------------------------------------------------------- reviews and bills

    private fun reviews(c: Call): JsonObject {
        val pid = profileId(c.acct)
        val rs = t("reviews").filter { pid > 0 && it["profileId"].l() == pid }.sortedByDescending { it["createdAt"].s() }
        val items = rs.map { r ->
            val o = t("orders").firstOrNull { it["id"].l() == r["orderId"].l() }
            JsonObject(out(r) + ("order" to js(o?.let { mapOf("storeAName" to it["storeAName"].s(), "packageName" to it["packageName"].s(), "shootTime" to it["shootTime"].s()) })))
        }
        val avg = if (rs.isEmpty()) 0.0 else Math.round(rs.sumOf { it["stars"].d() } / rs.size * 10) / 10.0
        return list(items, "avg" to avg, "count" to rs.size)
    }

    private fun filteredBills(c: Call): List<Row> {
        val type = c.q("type")
        val start = c.q("startDate")
        val end = c.q("endDate")
        return mine(c, "bills").filter {
            val day = it["billDate"].s().take(10)
            (type == null || it["payMethod"].s() == type) && (start == null || day >= start) && (end == null || day <= end)
        }.sortedWith(compareBy({ it["billDate"].s() }, { it["id"].l() })).reversed()
    }

    private fun bills(c: Call): JsonObject {
        val bs = filteredBills(c)
        fun total(m: String) = round2(bs.filter { it["payMethod"].s() == m }.sumOf { it["amount"].d() })
        return list(bs.map { out(it, "accountId") }, "totalWechat" to total("wechat"), "totalCredit" to total("credit"), "count" to bs.size)
    }

    private fun exportBills(c: Call): Bin {
        val all = filteredBills(c)
        val bs = all.take(5000)
        val bytes = XSSFWorkbook().use { wb ->
            val sheet = wb.createSheet("账单明细")
            val head = listOf("账单日期", "订单号", "门店", "套餐", "客户", "支付方式", "金额")
            sheet.createRow(0).let { r -> head.forEachIndexed { i, h -> r.createCell(i).setCellValue(h) } }
            bs.forEachIndexed { i, b ->
                val r = sheet.createRow(i + 1)
                listOf("billDate", "orderNo", "storeBName", "packageName", "customerName").forEachIndexed { j, k -> r.createCell(j).setCellValue(b[k].s()) }
                r.createCell(5).setCellValue(if (b["payMethod"].s() == "wechat") "微信" else if (b["payMethod"].s() == "credit") "挂账" else b["payMethod"].s())
                r.createCell(6).setCellValue(b["amount"].d())
            }
            ByteArrayOutputStream().also { wb.write(it) }.toByteArray()
        }
        val headers = mutableMapOf("X-Export-Count" to bs.size.toString(), "Content-Disposition" to "attachment; filename=\"bills.xlsx\"")
        if (all.size > bs.size) headers["X-Export-Capped"] = "1"
        return Bin(bytes, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", headers)
    }

    // ---------------------------------------------------------------- orders

    private fun orderOut(o: Row) = out(o, "photos", "packageInfo")

    private fun orders(c: Call): JsonObject {
        val status = c.q("status")?.split(',')
        val kw = c.q("keyword")
        val os = ordersOf(profileId(c.acct)).filter { o ->
            (status == null || o["status"].s() in status) &&
                (kw == null || listOf("orderNo", "customerName", "packageName", "storeBName", "customerPhone").any { o[it].s().contains(kw, true) })
        }.sortedBy { it["shootTime"].s() }
        return list((if (c.q("order") == "asc") os else os.reversed()).map { orderOut(it) })
    }

    private fun myOrder(c: Call): Row = ordersOf(profileId(c.acct)).firstOrNull { it["id"].l() == c.id() } ?: throw StubFail(404, "订单不存在")

    private fun orderDetail(c: Call): JsonObject {
        val o = myOrder(c)
        val storeB = store("B", o["storeBId"].l())?.let { out(it) } ?: o["storeBName"].s().takeIf { it.isNotEmpty() }?.let { obj("name" to it) }
        return obj("order" to orderOut(o), "packageInfo" to o["packageInfo"].o(), "storeB" to storeB, "photos" to (o["photos"] as? JsonArray ?: JsonArray(emptyList())))
    }

    private fun photosOf(c: Call): List<JsonElement> =
        (c.body["photos"] as? JsonArray)?.filter { it.s().isNotBlank() } ?: emptyList()

    private fun addPhotos(o: Row, ps: List<JsonElement>) { o["photos"] = JsonArray((o["photos"] as? JsonArray).orEmpty() + ps) }

    private fun arrive(c: Call): JsonObject {
        val o = myOrder(c)
        if (o["status"].s() != "pending_shoot") throw StubFail(400, "订单当前状态不能确认到达")
        o["status"] = js("arrived"); o["arrivedAt"] = js(now())
        return obj("order" to orderOut(o))
    }

    private fun startShooting(c: Call): JsonObject {
        val o = myOrder(c)
        if (o["status"].s() != "arrived") throw StubFail(400, "订单当前状态不能开始拍摄")
        val ps = photosOf(c)
        val expected = c.body["expectedPhotos"].l()
        if (ps.isEmpty() && expected <= 0) throw StubFail(400, "开始拍摄前，需要先上传至少 1 张到场照片")
        addPhotos(o, ps)
        if (c.body["expectedPhotos"] != null && c.body["expectedPhotos"] !is JsonNull) o["pendingPhotoCount"] = js(expected)
        o["status"] = js("shooting"); o["shootingAt"] = js(now())
        return obj("order" to orderOut(o))
    }

    private fun uploadPhotos(c: Call): JsonObject {
        val o = myOrder(c)
        if (o["status"].s() !in listOf("shooting", "completed")) throw StubFail(400, "请先开始拍摄")
        val ps = photosOf(c)
        if (ps.isEmpty()) throw StubFail(400, "请选择照片")
        addPhotos(o, ps)
        o["pendingPhotoCount"] = js(maxOf(0L, o["pendingPhotoCount"].l() - ps.size))
        return obj("order" to orderOut(o), "count" to (o["photos"] as JsonArray).size)
    }

    private fun makeup(c: Call, finish: Boolean): JsonObject {
        val o = myOrder(c)
        if (o["makeupArtistId"].l() != profileId(c.acct)) throw StubFail(403, "仅化妆师可操作")
        if (o["serviceType"].s() !in listOf("makeup", "both")) throw StubFail(400, "该订单不含妆造服务")
        val photo = c.body["photo"].s()
        if (photo.isBlank()) throw StubFail(400, "请上传照片")
        if (!finish) {
            if (o["makeupStartedAt"].s().isNotEmpty()) throw StubFail(400, "已开始化妆")
            o["makeupStartedAt"] = js(now()); o["makeupStartPhoto"] = js(photo)
        } else {
            if (o["makeupStartedAt"].s().isEmpty()) throw StubFail(400, "请先开始化妆")
            if (o["makeupDoneAt"].s().isNotEmpty()) throw StubFail(400, "已完成化妆")
            o["makeupDoneAt"] = js(now()); o["makeupDonePhoto"] = js(photo)
        }
        return obj("order" to orderOut(o))
    }

    // ---------------------------------------------------------------- retoucher tasks

    private val taskTexts = mapOf("" to "待认领", "claimed" to "待选片", "selected" to "待修图", "retouched" to "已修图", "done" to "已完成")

    private fun taskOut(r: Row): JsonObject = JsonObject(out(r, "amount") + mapOf(
        "extraRetouch" to js(if (r["extraRetouch"].b()) 1 else 0),
        "taskStatusText" to js(taskTexts[r["taskStatus"].s()] ?: r["taskStatus"].s()),
    ))

    private fun available(): JsonObject {
        val open = t("tasks").filter { it["selectorId"].l() <= 0 }.sortedBy { it["shootTime"].s() }
        val pending = t("tasks").count { it["status"].s() == "pending_retouch" && it["retouchCloudUrl"].s().isBlank() }
        return list(open.map { taskOut(it) }, "retouchPendingCount" to pending)
    }

    private fun task(c: Call): Row = t("tasks").firstOrNull { it["id"].l() == c.id() } ?: throw StubFail(404, "任务不存在")

    private fun myTask(c: Call): Row = task(c).also {
        if (profileId(c.acct) <= 0 || it["selectorId"].l() != profileId(c.acct)) throw StubFail(403, "不是你认领的任务")
    }

    private fun claim(c: Call): JsonObject {
        val p = profile(c.acct)
        if (p?.get("profession").s() != "retoucher") throw StubFail(403, "仅修图师可认领")
        val r = task(c)
        if (r["selectorId"].l() > 0) throw StubFail(400, "该订单已被认领")
        r["selectorId"] = js(p!!["id"].l()); r["selectorName"] = js(p["name"].s())
        r["taskStatus"] = js("claimed"); r["claimedAt"] = js(now())
        return taskOut(r)
    }

    private fun selectComplete(c: Call): JsonObject {
        val r = myTask(c)
        if (r["status"].s() != "pending_select") throw StubFail(400, "当前状态不能完成选片")
        r["status"] = js("pending_retouch"); r["taskStatus"] = js("selected")
        r["selectCloudUrl"] = js(c.body["selectCloudUrl"].s().trim())
        return taskOut(r)
    }

    private fun saveRetouch(c: Call): JsonObject {
        val r = myTask(c)
        if (r["status"].s() != "pending_retouch") throw StubFail(400, "请先完成选片")
        val b = c.body
        val extra = b["extraRetouch"].b()
        r["retouchCloudUrl"] = js(b["retouchCloudUrl"].s().trim())
        r["extraRetouch"] = js(if (extra) 1 else 0)
        r["extraRetouchCount"] = js(if (extra) b["extraRetouchCount"].l() else 0L)
        r["extraRetouchAmount"] = js(if (extra) b["extraRetouchAmount"].d() else 0.0)
        r["extraRetouchReceipt"] = js(if (extra) b["extraRetouchReceipt"].s() else "")
        if (r["retouchCloudUrl"].s().isNotEmpty() && r["taskStatus"].s() != "done") r["taskStatus"] = js("retouched")
        return taskOut(r)
    }

    private fun cloudUrl(c: Call): JsonObject {
        val r = myTask(c)
        val url = c.body["retouchCloudUrl"].s().trim()
        if (url.isEmpty()) throw StubFail(400, "请填写网盘链接")
        r["retouchCloudUrl"] = js(url)
        if (r["taskStatus"].s() != "done") r["taskStatus"] = js("retouched")
        return ok
    }

    private fun deliveries(c: Call): JsonObject {
        val id = myTask(c)["id"].l()
        val ds = t("deliveries").filter { it["taskId"].l() == id }
        fun kind(k: String) = ds.filter { it["kind"].s() == k }.map { out(it, "taskId") }
        return obj("negative" to kind("negative"), "retouched" to kind("retouched"))
    }

    private fun uploadDelivery(c: Call): JsonObject {
        val id = myTask(c)["id"].l()
        val parts = multipart(c)
        val kind = parts["kind"]?.let { String(it.third, Charsets.UTF_8) }.orEmpty()
        if (kind !in listOf("negative", "retouched")) throw StubFail(400, "kind 须为 negative 或 retouched")
        val file = parts["file"] ?: throw StubFail(400, "缺少文件")
        if (file.third.isEmpty()) throw StubFail(400, "文件为空")
        if (file.third.size > 40 * 1024 * 1024) throw StubFail(400, "单张不能超过 40MB")
        val did = nextId("deliveries")
        files[did] = file
        val url = "$baseUrl/files/$did"
        t("deliveries") += mutableMapOf("id" to js(did), "taskId" to js(id), "kind" to js(kind), "url" to js(url),
            "fileName" to js(file.first), "mime" to js(file.second), "size" to js(file.third.size), "createdAt" to js(now()))
        return obj("id" to did, "kind" to kind, "url" to url)
    }

    /** multipart/form-data: part name -> (file name, content type, bytes). */
    private fun multipart(c: Call): Map<String, Triple<String, String, ByteArray>> {
        val boundary = c.contentType.substringAfter("boundary=", "").substringBefore(';').trim().trim('"')
        if (!c.contentType.startsWith("multipart/form-data") || boundary.isEmpty()) throw StubFail(400, "需要 multipart/form-data")
        val text = String(c.raw, Charsets.ISO_8859_1) // one char per byte, so the parts slice back to the exact bytes
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { part ->
            val p = part.removePrefix("\r\n")
            val headEnd = p.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val head = String(p.substring(0, headEnd).toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            val data = p.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("""\bname="([^"]*)"""").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val fileName = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1).orEmpty()
            val type = Regex("""(?i)content-type:\s*([^\r\n]+)""").find(head)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
            name to Triple(fileName, type, data)
        }.toMap()
    }

    /** Per retoucher: tasks claimed, by shoot date in [startDate, endDate] (plain text compare, so "2025-02-31" works). */
    private fun earnings(c: Call): JsonObject {
        val start = c.q("startDate")
        val end = c.q("endDate")
        val rows = t("accounts").mapNotNull { profile(it) }.filter { it["profession"].s() == "retoucher" }.map { p ->
            val ts = t("tasks").filter {
                val day = it["shootTime"].s().take(10)
                it["selectorId"].l() == p["id"].l() && (start == null || day >= start) && (end == null || day <= end)
            }
            val product = round2(ts.sumOf { it["amount"].d() })
            val performance = round2(ts.filter { it["extraRetouch"].b() }.sumOf { it["extraRetouchAmount"].d() })
            val rate = p["commissionRate"].d()
            val commission = round2((product + performance) * rate)
            obj("selectorId" to p["id"].l(), "selectorName" to p["name"].s(), "orderCount" to ts.size, "performance" to performance,
                "productAmount" to product, "commissionRate" to rate, "baseSalary" to p["baseSalary"].d(), "commission" to commission,
                "salary" to round2(p["baseSalary"].d() + commission))
        }
        return list(rows, "mine" to profileId(c.acct))
    }

    companion object {
        /** Reads a seed file (e.g. "stubs/seed.json", the shipped example). */
        fun loadSeed(path: String = "stubs/seed.json"): JsonObject = Json.parseToJsonElement(File(path).readText()).jsonObject
        fun fromFile(path: String = "stubs/seed.json") = StubServer(loadSeed(path))
    }
}

/** Runs the stand-in alone: main(port = 8080, seedFile = stubs/seed.json). */
fun main(args: Array<String>) {
    val stub = StubServer.fromFile(args.getOrNull(1) ?: "stubs/seed.json")
    stub.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Pritarel backend stand-in listening at ${stub.baseUrl}")
}
