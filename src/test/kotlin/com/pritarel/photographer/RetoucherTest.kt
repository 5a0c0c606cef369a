package com.pritarel.photographer

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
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

/** The retoucher's workbench (counts, lists, claim) and earnings (本月 / 全部), as the seed retoucher 阿K (profile 103) at 29 %. */
class RetoucherTest : AppTest() {
    override val loginAs = "13800000003"

    /** A commission rate of 0.29, which floating point makes 28.999… when scaled by 100. */
    override fun seed(): JsonObject = StubServer.loadSeed().let { s ->
        val accounts = s["accounts"]!!.jsonArray.map { a ->
            val o = a.jsonObject
            if (o["phone"] != JsonPrimitive(loginAs)) o
            else JsonObject(o + ("profile" to JsonObject(o["profile"]!!.jsonObject + ("commissionRate" to JsonPrimitive(0.29)))))
        }
        JsonObject(s + ("accounts" to JsonArray(accounts)))
    }

    /** All texts on screen in layout order. */
    private fun texts() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /** The number a StatCell shows above [label]. */
    private fun stat(label: String) = texts().let { it[it.indexOf(label) - 1] }

    private fun clickTab(label: String) {
        compose.onAllNodes(hasText(label) and hasClickAction())[0].performClick()
        compose.waitForIdle()
    }

    @Test
    fun workbenchShowsCountsAndListsAndClaimOpensTheTask() {
        shows("修图工作台")
        click("进入工作台")
        // Earnings load last; this month: base 3000 + 29 % of 1299 + 899 (tasks 2002, 2003).
        shows("¥3637.42（2 单）")
        // Available 2001, 2005; mine 2002, 2003, 2004; of mine pending_retouch 2003, 2004; without a retouch link only 2003.
        assertEquals(listOf("2", "3", "2", "1"), listOf("待认领", "已认领", "待精修", "待修图").map { stat(it) })
        shows("PO2002") // the list shows only the first card in the test window
        gone("订单 PO2005")

        clickTab("待认领")
        shows("订单 PO2005")
        shows("认领任务")
        compose.onAllNodesWithText("认领任务")[0].performScrollTo().performClick() // the first card: 2005, shot yesterday
        awaitField("tasks", 2005, "selectorId", "103")
        assertEquals("0", field("tasks", 2001, "selectorId"))
        shows("当前任务：选片 · 完成后确认进入精修")
        assertEquals(Route.CRetoucherTask(2005), ServiceLocator.navigator.stack.value.last().route)
    }

    @Test
    fun earningsThisMonthAndAllDiffer() {
        click("我的业绩")
        // 本月: tasks 2002 + 2003 -> 3000 + 0.29 × 2198.
        shows("本月应发工资"); shows("¥3637.42"); shows("完成订单 2 单")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("29% · 提成 ¥637.42")) // 阿K's card
        clickTab("全部")
        // 全部 adds 2004, shot last month: product 599, extra retouch 60 -> 3000 + 0.29 × (2797 + 60).
        shows("累计应发工资"); shows("¥3828.53"); shows("完成订单 3 单")
        gone("¥3637.42")
        clickTab("本月")
        shows("¥3637.42")
        // 全部 then 本月, tapped before 全部's answer is back: that answer lands last and is dropped.
        val held = holdAnswers { path, query -> path.endsWith("/earnings") && "startDate" !in query }
        clickTab("全部"); clickTab("本月")
        shows("¥3637.42")
        held.countDown()
        neverShows("¥3828.53")
    }
}
