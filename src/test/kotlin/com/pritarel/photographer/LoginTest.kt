package com.pritarel.photographer

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.stubs.StubServer
import com.pritarel.stubs.obj
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Log in, first-login profile completion, and their guards; starts logged out. */
class LoginTest : AppTest() {
    override val loginAs: String? = null

    private fun route() = ServiceLocator.navigator.stack.value.last().route

    private fun type(index: Int, text: String) {
        compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)
        compose.waitForIdle()
    }

    /** On the login page: picks the profession chip [profession] (if any), types phone and password, taps 登录. */
    private fun logIn(phone: String, password: String, profession: String? = null) {
        shows("欢迎登录")
        profession?.let { click(it) }
        if (phone.isNotEmpty()) type(0, phone)
        if (password.isNotEmpty()) type(1, password)
        tap("登录")
    }

    private fun profile(accountId: Long): JsonObject? = row("accounts", accountId)["profile"] as? JsonObject

    @Test
    fun logInGoesHomeAndKeepsTheSession() {
        logIn("13800000001", "123456")
        shows("陈女士") // order 1001's customer: the home list loaded with the new token
        assertEquals(Route.CHome, route())
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session", Context.MODE_PRIVATE)
        compose.waitUntil(5_000) { prefs.getString("token", null).orEmpty().isNotBlank() }
        assertTrue(prefs.getString("user", null)!!.contains("13800000001"))
    }

    @Test
    fun refusedLogInsStayOnLogin() {
        shows("欢迎登录")
        tap("登录")
        shows("请输入手机号")
        type(0, "13800000001")
        tap("登录")
        shows("请输入密码")
        type(1, "wrong!")
        tap("登录")
        shows("手机号或密码错误") // the backend's refusal, toasted
        assertEquals(Route.Login, route())
        assertTrue(!ServiceLocator.session.isLoggedIn)
    }

    @Test
    fun firstLogInCompletesTheProfile() {
        logIn("13800000004", "123456", profession = "摄影师")
        shows("首次登录请完善资料")
        type(0, "新摄影")
        tap("女")
        tap("古风") // a hot style tag
        tap("保存并进入")
        shows("资料已保存")
        compose.waitUntil(5_000) { route() == Route.CHome }
        val p = profile(4)!!
        assertEquals("新摄影", p["name"]!!.jsonPrimitive.content)
        assertEquals("female", p["gender"]!!.jsonPrimitive.content)
        assertEquals("photographer", p["profession"]!!.jsonPrimitive.content)
        assertEquals("古风", p["styles"]!!.jsonPrimitive.content)
        assertEquals("古风", p["tags"]!!.jsonArray.single().jsonPrimitive.content)
        // the session now holds the profile, so a restart goes home rather than to completion
        assertEquals("新摄影", ServiceLocator.session.state.value.profile!!["name"]!!.jsonPrimitive.content)
    }

    @Test
    fun profileCompletionGuards() {
        logIn("13800000004", "123456", profession = "摄影师")
        shows("首次登录请完善资料")
        tap("保存并进入")
        shows("请填写姓名")
        type(0, "小新")
        tap("保存并进入")
        shows("请至少添加一个擅长风格标签") // a photographer needs a style tag
        assertNull(profile(4))
        tap("化妆师") // a makeup artist may save without one
        tap("保存并进入")
        shows("资料已保存")
        compose.waitUntil(5_000) { route() == Route.CHome }
        assertEquals("makeup", profile(4)!!["profession"]!!.jsonPrimitive.content)
        assertEquals("", profile(4)!!["styles"]!!.jsonPrimitive.content)
    }
}

/** Taps the clickable node (button, chip, row) that holds [text], not a title or label of the same text. */
fun AppTest.tap(text: String) {
    shows(text)
    compose.onAllNodes(hasText(text) and hasClickAction())[0].scrollClick()
    compose.waitForIdle()
}

/** The test window is small: scrolls the node into view (when in a scrolling page) before the click. */
fun SemanticsNodeInteraction.scrollClick() {
    runCatching { performScrollTo() }
    performClick()
}

/** A saved login whose token the backend does not know (as after a server-side expiry): the app starts at home, the first call answers 401, the app drops the dead login and returns to log in. */
class ExpiredSessionTest : AppTest() {
    override val loginAs: String? = null

    override fun seed(): JsonObject {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
            .putString("token", "expired-token")
            .putString("user", obj("id" to 1, "phone" to "13800000001", "nickname" to "阿光").toString())
            .commit()
        return StubServer.loadSeed()
    }

    @Test
    fun unauthorizedReturnsToLogin() {
        shows("登录已过期，请重新登录")
        shows("欢迎登录")
        assertEquals(Route.Login, ServiceLocator.navigator.stack.value.single().route)
        assertTrue(ServiceLocator.session.state.value.token.isEmpty())
    }
}
