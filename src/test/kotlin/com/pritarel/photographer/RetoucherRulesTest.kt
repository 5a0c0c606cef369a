package com.pritarel.photographer

import com.pritarel.app.ui.photographer.CRetoucherTaskViewModel
import com.pritarel.app.ui.photographer.CRetoucherViewModel
import com.pritarel.app.ui.photographer.DeliveryFile
import com.pritarel.app.ui.photographer.RetoucherOrder
import com.pritarel.app.ui.photographer.toRetoucherOrder
import com.pritarel.app.ui.photographer.toRetoucherOrders
import com.pritarel.app.util.CloudLink
import com.pritarel.app.util.CloudLinkInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** Plain rules of the retoucher screens: cloud-link recognition, the task JSON reader, the workbench counters. */
class RetoucherRulesTest {
    @Test
    fun cloudLinkParse() {
        assertEquals(CloudLinkInfo("https://pan.baidu.com/s/1Ab-c", "百度网盘", "8k2d"),
            CloudLink.parse("链接: https://pan.baidu.com/s/1Ab-c 提取码: 8k2d 复制这段内容打开百度网盘"))
        assertEquals(CloudLinkInfo("https://www.alipan.com/s/x", "阿里云盘", "ab12"), CloudLink.parse("https://www.alipan.com/s/x 提取码：ab12"))
        assertEquals("阿里云盘", CloudLink.parse("https://www.aliyundrive.com/s/y")!!.provider)
        // ?pwd= in the link; the host is compared in lower case.
        assertEquals(CloudLinkInfo("https://PAN.QUARK.CN/s/q?pwd=Zz99", "夸克网盘", "Zz99"), CloudLink.parse("https://PAN.QUARK.CN/s/q?pwd=Zz99"))
        // Another host is named by its host, without port; no code gives "".
        assertEquals(CloudLinkInfo("http://files.example.com:8080/a", "files.example.com", ""), CloudLink.parse("http://files.example.com:8080/a"))
        assertEquals("pan.baidu.com.evil.cn", CloudLink.parse("https://pan.baidu.com.evil.cn/s/z")!!.provider)
        assertNull(CloudLink.parse("pan.baidu.com/s/1Abc 提取码: 8k2d"))
        assertNull(CloudLink.parse(""))
    }

    @Test
    fun toRetoucherOrderNeedsAPositiveId() {
        fun order(json: String) = Json.parseToJsonElement(json).jsonObject.toRetoucherOrder()
        listOf("{}", """{"id":0}""", """{"id":-3}""", """{"id":"abc"}""", """{"id":null}""", """{"id":0.5}""").forEach { assertNull(it, order(it)) }
        assertEquals(RetoucherOrder(id = 12, extraRetouch = true, extraRetouchAmount = 12.5),
            order("""{"id":"12","extraRetouch":1,"extraRetouchAmount":"12.5"}"""))
        // The list reader drops entries without a valid id and non-objects instead of failing the list.
        assertEquals(listOf(7L), Json.parseToJsonElement("""{"list":[{"id":0},{"id":7},"x",{"orderNo":"PO1"}]}""").toRetoucherOrders().map { it.id })
        assertEquals(emptyList<RetoucherOrder>(), Json.parseToJsonElement("""[{"id":7}]""").toRetoucherOrders())
    }

    @Test
    fun workbenchCountersFollowTheirLists() {
        val available = listOf(RetoucherOrder(1, status = "pending_retouch"), RetoucherOrder(2, status = "pending_select"))
        val mine = listOf(RetoucherOrder(3, status = "pending_select"), RetoucherOrder(4, status = "pending_retouch"), RetoucherOrder(5, status = "completed"))
        // 待认领 = available, 已认领 = mine, 待精修 = mine in pending_retouch (an available pending_retouch does not count).
        val s = CRetoucherViewModel.UiState(available = available, mine = mine)
        assertEquals(Triple(2, 3, 1), s.counts)
        assertEquals(listOf(4L), s.retouch.map { it.id })
        assertEquals(mine, s.visible)
        assertEquals(available, s.copy(activeTab = "available").visible)
        assertEquals(Triple(0, 1, 1), CRetoucherViewModel.UiState(mine = mine.drop(1).take(1)).counts)
    }
}

/** CRetoucherTaskViewModel's guards against the backend, driven as the task screen calls the view model. */
class RetoucherGuardsTest : AppTest() {
    override val loginAs = "13800000003"

    /** waitUntil that also runs the main looper's posted work (the view model here lives outside a composition). */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); condition() }

    private fun loaded(id: Long) = CRetoucherTaskViewModel().apply {
        load(id)
        until { state.value.order?.id == id && !state.value.loading && state.value.deliveriesLoaded }
    }

    @Test
    fun linkChecks() {
        val select = loaded(2002)
        // Text that does not start with http(s):// is refused.
        select.onSelectCloudUrl("pan.baidu.com/s/1Abc 提取码: 8k2d")
        assertFalse(select.validateSelect())
        select.submitSelect(2002)
        assertFalse(select.state.value.savingSelect)
        shows("链接需以 http:// 或 https:// 开头")
        assertEquals("pending_select", field("tasks", 2002, "status"))
        // An empty (blank) link is allowed and sent as null: the stand-in stores "".
        select.onSelectCloudUrl("   ")
        assertTrue(select.validateSelect())
        select.submitSelect(2002)
        awaitField("tasks", 2002, "status", "pending_retouch")
        assertEquals("", field("tasks", 2002, "selectCloudUrl"))

        val retouch = loaded(2003)
        retouch.onRetouchCloudUrl("ftp://pan.baidu.com/s/r")
        retouch.submitRetouch(2003)
        assertEquals("链接需以 http:// 或 https:// 开头", retouch.state.value.retouchError)
        retouch.onRetouchCloudUrl("https://" + "a".repeat(493))
        retouch.submitRetouch(2003)
        assertEquals("网盘链接不能超过 500 个字符", retouch.state.value.retouchError)
        // The delivery cloud link: blank and non-http are refused before any request.
        retouch.saveCloudUrl(2003, "  ")
        retouch.saveCloudUrl(2003, "www.alipan.com/s/x")
        assertFalse(retouch.state.value.uploading)
        assertEquals("", field("tasks", 2003, "retouchCloudUrl"))
        retouch.saveCloudUrl(2003, " HTTPS://www.alipan.com/s/x ")
        awaitField("tasks", 2003, "retouchCloudUrl", "HTTPS://www.alipan.com/s/x")
    }

    @Test
    fun extraRetouchNeedsCountAmountAndReceipt() {
        val vm = loaded(2003)
        vm.onRetouchCloudUrl("https://pan.baidu.com/s/r2003")
        vm.onExtraRetouch(true)
        fun refused(message: String) {
            vm.submitRetouch(2003)
            assertEquals(message, vm.state.value.retouchError)
            assertFalse(vm.state.value.savingRetouch)
        }
        refused("请填写加修张数")
        vm.onCount("0"); refused("请填写加修张数")
        vm.onCount("1a2")
        assertEquals("12", vm.state.value.countText)
        vm.onAmount("."); refused("请填写有效的加修金额")
        vm.onAmount("1.2.3")
        assertEquals("1.23", vm.state.value.amountText)
        refused("请上传顾客支付凭证")
        assertEquals("", field("tasks", 2003, "retouchCloudUrl"))
        // A blank amount is accepted as 0 (the code's rule); count and receipt are required.
        vm.onAmount("")
        vm.onReceipt("data:image/jpeg;base64,AAAA")
        vm.submitRetouch(2003)
        awaitField("tasks", 2003, "extraRetouch", "1")
        assertEquals("12", field("tasks", 2003, "extraRetouchCount"))
        assertEquals(0.0, field("tasks", 2003, "extraRetouchAmount").toDouble(), 0.0)
        assertEquals("data:image/jpeg;base64,AAAA", field("tasks", 2003, "extraRetouchReceipt"))
        until { !vm.state.value.savingRetouch && !vm.state.value.retouchEditing }
        // Switched off, the draft's count, amount and receipt are not sent.
        vm.onExtraRetouch(false)
        vm.submitRetouch(2003)
        awaitField("tasks", 2003, "extraRetouch", "0")
        assertEquals("0", field("tasks", 2003, "extraRetouchCount"))
        assertEquals("", field("tasks", 2003, "extraRetouchReceipt"))
    }

    @Test
    fun failedDeliveryUploadStopsTheBatchAndTheListRefreshes() {
        val vm = loaded(2003)
        val first = "first".toByteArray()
        // The stand-in refuses an empty file (400); the third file must not be sent.
        vm.uploadDeliveries(2003, "negative", listOf(DeliveryFile("1.jpg", "image/jpeg", first),
            DeliveryFile("2.jpg", "image/jpeg", ByteArray(0)), DeliveryFile("3.jpg", "image/jpeg", "third".toByteArray())))
        assertTrue(vm.state.value.uploading)
        until { !vm.state.value.uploading }
        val stored = server.rows("deliveries")
        assertEquals(listOf("1.jpg"), stored.map { it["fileName"]!!.jsonPrimitive.content })
        assertArrayEquals(first, server.fileBytes(stored[0]["url"]!!.jsonPrimitive.content))
        assertEquals(listOf(stored[0]["url"]!!.jsonPrimitive.content), vm.state.value.deliveries.negative.map { it.url })
        assertEquals("", vm.state.value.uploadProgress)
    }
}
