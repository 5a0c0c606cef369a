/*
 * Tests the photographer's three order lists through the UI on a 3000dp-tall screen, so lazy lists
 * compose every row and gone can check rows below the fold. seed() rewrites review id 1 to 1004,
 * the same as an order id, to prove the orders-and-reviews list still shows both. search replaces
 * the text in the screen's single text field, and route reads the top of the navigation stack.
 */
package com.pritarel.photographer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.stubs.StubServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** The photographer's order lists: home (订单 tab), 我的订单, 订单与评价. A tall screen composes every lazy row. */
@Config(qualifiers = "w360dp-h3000dp")
class OrdersTest : AppTest() {
    // Review 1 takes the id of order 1004, as the backend's tables may: both lists must still show.
    override fun seed(): JsonObject = StubServer.loadSeed().let { s ->
        val reviews = s["reviews"]!!.jsonArray.map { r ->
            val o = r.jsonObject
            // Adding a pair to the map replaces the "id" key. Other reviews pass through
            // unchanged.
            if (o["id"] == JsonPrimitive(1)) JsonObject(o + ("id" to JsonPrimitive(1004))) else o
        }
        JsonObject(s + ("reviews" to JsonArray(reviews)))
    }

    private fun search(text: String) {
        // onNode requires exactly one text field on screen and fails if there are more.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.waitForIdle()
    }

    /**
     * The last stack entry is the screen on top.
     */
    private fun route() = ServiceLocator.navigator.stack.value.last().route

    @Test
    fun homeListTabsSearchAndOpen() {
        // All four of the backend's orders of profile 101, last month's (1004, 赵同学) included.
        listOf("陈女士", "刘先生", "王女士", "赵同学").forEach { shows(it) }
        // 本月 drops order 1004, which is from last month.
        click("本月")
        shows("陈女士"); gone("赵同学")
        click("全部")
        shows("赵同学")
        // The search matches order number, customer phone and store name, as the next searches
        // show.
        search("PO1002")
        shows("刘先生"); gone("陈女士"); gone("赵同学")
        search("13600000004")
        shows("赵同学"); gone("刘先生")
        search("时光影像")
        shows("赵同学"); gone("陈女士")
        search("PO9999")
        shows("没有匹配的订单"); gone("赵同学")
        search("PO1003")
        click("王女士")
        // Tapping a row pushes that order's detail route.
        assertEquals(Route.COrderDetail(1003), route())
        shows("汉服写真")
    }

    @Test
    fun myOrdersStatusTabsAndKeyword() {
        compose.onNodeWithTag("tab_mine").performClick()
        click("我的订单")
        shows("PO1004")
        click("待拍摄")
        // 待拍摄 keeps 1001 and hides 1002 and 1004.
        shows("PO1001"); gone("PO1002"); gone("PO1004")
        click("已拍完")
        shows("PO1004"); gone("PO1001")
        click("全部")
        search("徐汇")
        shows("PO1003"); gone("PO1004")
        search("nothing")
        shows("没有匹配的订单")
    }

    @Test
    fun ordersAndReviewsShowStatsOrdersAndReplies() {
        compose.onNodeWithTag("tab_mine").performClick()
        click("订单与评价")
        // The headers count the seeded orders and reviews: 4 orders and 1 review.
        shows("拍摄订单（4）")
        shows("我的评价（1）")
        shows("5.0")
        // Order 1004 and review 1004 both show (keys "o-1004" / "r-1004").
        shows("毕业照")
        shows("拍得很自然，出片快")
        shows("商家回复：谢谢喜欢！")
        click("毕业照")
        assertEquals(Route.COrderDetail(1004), route())
    }
}
