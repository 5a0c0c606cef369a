/*
 * Walks the 合作门店 screen reached from 我的 through one long scenario: applying to a store and
 * withdrawing, switching between the two store lists, answering two invites and unbinding a store.
 * After each step it checks both the UI and the backend rows. The seed override empties the
 * applications table and adds a second pending invite, so the accepted and rejected invites can be
 * told apart by id. links() sums up account 1's store links as type-id strings in table order, and
 * the assertions compare them directly.
 */
package com.pritarel.photographer

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.pritarel.stubs.StubServer
import com.pritarel.stubs.obj
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** 我的 -> 合作门店: apply and cancel, the A/B switch, invites, unbind. */
class StoreManageTest : AppTest() {
    // No application yet; a second invite (A store 青禾妆造, older than the seed's B invite).
    override fun seed(): JsonObject = StubServer.loadSeed().let {
        // {yesterday} is one of the placeholders that StubServer's constructor replaces with a
        // date.
        val invite = obj("id" to 3, "accountId" to 1, "status" to "pending", "storeType" to "A", "storeId" to 2, "createdAt" to "{yesterday} 10:00")
        // Adding pairs to the seed map replaces just those keys, so every other table stays as
        // loaded.
        JsonObject(it + ("applications" to JsonArray(emptyList())) + ("invites" to JsonArray(it["invites"]!!.jsonArray + invite)))
    }

    fun clickNth(text: String, i: Int) {
        // shows() runs first so the text is known to be there before the i-th match, counted in
        // tree order, is clicked.
        shows(text)
        compose.onAllNodesWithText(text)[i].performClick()
        compose.waitForIdle()
    }

    /**
     * New links are appended to the table, so an accepted invite shows up at the end of this list.
     */
    fun links() = server.rows("storeLinks").filter { it["accountId"]!!.jsonPrimitive.content == "1" }
        .map { it["storeType"]!!.jsonPrimitive.content + "-" + it["storeId"]!!.jsonPrimitive.content }

    @Test
    fun applyCancelSwitchTypeAnswerInvitesAndUnbind() {
        compose.onNodeWithTag("tab_mine").performClick()
        shows("合作门店")
        compose.onAllNodesWithText("合作门店")[0].performScrollTo().performClick() // below the fold
        // 找合作, B stores: 光影 (joined) is hidden
        shows("摄影店（2）")
        gone("光影照相馆（徐汇店）")
        clickNth("申请合作", 0) // 时光影像工作室
        // The application row appears only once the app's request has been answered, so the test
        // waits for it instead of reading at once.
        compose.waitUntil(5_000) { server.rows("applications").isNotEmpty() }
        val app = server.rows("applications").single()
        assertEquals("pending", app["status"]!!.jsonPrimitive.content)
        // A B-type application keeps the store's id in storeBId.
        assertEquals("2", app["storeBId"]!!.jsonPrimitive.content)
        shows("摄影店（1）")
        gone("时光影像工作室")

        click("申请记录")
        shows("时光影像工作室")
        shows("审核中")
        click("撤回申请")
        // With the table emptied by the seed, this application got id 1, so that row is the one
        // now cancelled.
        awaitField("applications", 1, "status", "cancelled")
        shows("暂无申请记录")

        click("找合作")
        shows("时光影像工作室")
        click("妆造店（2）")
        shows("花样妆造（静安店）")
        shows("青禾妆造")
        gone("拾光摄影")

        click("已合作")
        shows("合作邀请（2）")
        clickNth("接受", 0) // 拾光摄影 (B-3), the newer invite
        awaitField("invites", 1, "status", "accepted")
        shows("已合作门店（2）")
        // Accepting added B-3 after the seed's B-1.
        assertEquals(listOf("B-1", "B-3"), links())
        click("拒绝")
        // Rejecting the invite with id 3 changes only its status and adds no link, so the list
        // stays the same.
        awaitField("invites", 3, "status", "rejected")
        gone("合作邀请", substring = true)
        assertEquals(listOf("B-1", "B-3"), links())

        clickNth("解除合作", 0)
        shows("确定解除与「光影照相馆（徐汇店）」的合作吗？")
        click("解除")
        // Unbinding removes the B-1 row, leaving only B-3.
        compose.waitUntil(5_000) { links() == listOf("B-3") }
        shows("已合作门店（1）")
        gone("光影照相馆（徐汇店）")
    }
}
