/*
 * Drives the 消息 tab against the stub backend, with both seeded notifications reset to unread.
 * Before each test the tab is opened and its first load awaited. Each test then acts through the
 * UI and checks the backend's notification rows and the navigator's top route.
 */
package com.pritarel.photographer

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.stubs.StubServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config

/** 消息 tab: notifications and to-dos; read (and open the linked screen), read all, delete. */
@Config(qualifiers = "w360dp-h3000dp")
class MessagesTest : AppTest() {
    // Both of the photographer's notifications unread: 1 新订单 (order 1001), 2 合作邀请 (coop_invite).
    override fun seed(): JsonObject = StubServer.loadSeed().let { s ->
        JsonObject(s + ("notifications" to JsonArray(s["notifications"]!!.jsonArray.map { JsonObject(it.jsonObject + ("read" to JsonPrimitive(0))) })))
    }

    @Before
    fun openMessages() {
        compose.onNodeWithTag("tab_message").performClick()
        // The first load must settle before the to-do and notification entries are checked.
        ready()
        listOf("今日待拍摄", "待上传照片", "新订单", "合作邀请").forEach { shows(it) }
    }

    /** Waits until the list has loaded ("刷新" is enabled again). */
    private fun ready() = compose.waitUntil(5_000) {
        // 刷新 is disabled while a load runs, so an enabled one means the list has settled.
        compose.onAllNodes(hasText("刷新") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    private fun route() = ServiceLocator.navigator.stack.value.last().route

    @Test
    fun tapReadsAndOpensLinkedScreen() {
        click("新订单")
        // The read flag is checked on the server row, which changes only when the backend answers.
        awaitField("notifications", 1, "read", "1")
        assertEquals(Route.COrderDetail(1001), route())
        // Back is dispatched on the UI thread; ready then waits for the list to settle again
        // before the second tap.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        ready()
        click("合作邀请")
        awaitField("notifications", 2, "read", "1")
        assertEquals(Route.CStoreManage, route())
    }

    @Test
    fun readAllAndDelete() {
        click("全部已读")
        awaitField("notifications", 1, "read", "1")
        // One read-all marks both rows, so once row 1 reads 1, row 2 can be checked directly.
        assertEquals("1", field("notifications", 2, "read"))
        // 全部已读 turns disabled once nothing is unread, which settles the list before the delete.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("全部已读") and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("删除")
        shows("已删除")
        gone("新订单")
        shows("合作邀请")
        assertNull(server.row("notifications", 1))
        // Exactly one row is gone: three of the seeded notifications remain.
        assertEquals("notifications left", 3, server.rows("notifications").size)
    }
}
