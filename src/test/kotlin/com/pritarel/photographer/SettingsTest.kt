/*
 * Drives the settings screen reached from the 我的 tab with Compose UI test actions, then checks
 * both the texts shown and the rows the backend holds afterwards. openSettings runs before each
 * test and leaves the settings list on screen. route() reads the top of the navigator's stack to
 * tell where navigation ended. type() picks text fields by their position among editable nodes, so
 * its indexes follow the form's on-screen order.
 */
package com.pritarel.photographer

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Settings (gear on 我的): account and password, agreements, guide, feedback. */
class SettingsTest : AppTest() {
    /**
     * The screen on top is the last entry of the navigator's back stack, so this is the route
     * currently showing.
     */
    private fun route() = ServiceLocator.navigator.stack.value.last().route

    private fun type(index: Int, text: String) {
        // Fields are addressed by order: in the password form, 0 is the old password, 1 the new
        // one and 2 the repeat, as the warnings in formGuards show.
        compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)
        compose.waitForIdle()
    }

    @Before
    fun openSettings() {
        compose.onNodeWithTag("tab_mine").performClick()
        compose.onNodeWithContentDescription("设置").performClick()
        compose.waitForIdle()
        shows("账号与安全")
    }

    @Test
    fun changePassword() {
        tap("账号与安全")
        shows("13800000001")
        tap("修改登录密码")
        type(0, "123456")
        type(1, "654321")
        type(2, "654321")
        tap("确认")
        shows("密码已修改")
        assertEquals(Route.Account, route())
        // Account 1 is the one whose phone appeared on the account page.
        assertEquals("654321", field("accounts", 1, "password"))
    }

    @Test
    fun agreementsGuideAndFeedback() {
        tap("用户协议")
        shows("欢迎使用本平台服务端 App", substring = true)
        tap("‹")
        tap("隐私政策")
        shows("我们重视你的个人信息保护", substring = true)
        tap("‹")
        tap("帮助引导")
        shows("1. 完善资料")
        shows("6. 账单")
        tap("‹")
        tap("问题反馈")
        // The spaces are typed on purpose: the backend trims the content before storing it, so the
        // row holds the text without them.
        type(0, "  导出的账单缺少月份  ")
        tap("提交")
        shows("感谢反馈，我们会尽快处理")
        assertEquals(Route.Settings, route())
        val fb = server.rows("feedback").single()
        assertEquals("导出的账单缺少月份", fb["content"]!!.jsonPrimitive.content)
    }

    /** The password and feedback forms refuse incomplete input locally, and a wrong old password at the backend. */
    @Test
    fun formGuards() {
        tap("问题反馈")
        // Spaces alone count as empty, so no feedback row is created.
        type(0, "   ")
        tap("提交")
        shows("请填写反馈内容")
        assertTrue(server.rows("feedback").isEmpty())
        tap("‹")
        tap("账号与安全")
        tap("修改登录密码")
        tap("确认")
        shows("请输入原密码")
        type(0, "000000")
        type(1, "654321")
        tap("确认")
        shows("请再次输入新密码")
        type(2, "654320")
        tap("确认")
        shows("两次输入的新密码不一致")
        // Clearing first matters because performTextInput adds to the field's existing text rather
        // than replacing it.
        compose.onAllNodes(hasSetTextAction())[2].performTextClearance()
        type(2, "654321")
        tap("确认")
        shows("原密码错误") // the backend's refusal
        // 000000 differs from the stored 123456, so the backend refuses, the form stays open and
        // the password is unchanged.
        assertEquals(Route.ResetPassword(false), route())
        assertEquals("123456", field("accounts", 1, "password"))
    }
}
