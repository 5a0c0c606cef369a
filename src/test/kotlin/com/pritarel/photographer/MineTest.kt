/*
 * Drives the 我的 tab as the photographer from top to bottom: it flips the on-duty and voice
 * switches, renames the profile, then logs out. Each step is checked on screen and then against
 * the backend's account row or local state. Log-out has to come last because it clears the session
 * and leaves only the login route on the stack.
 */
package com.pritarel.photographer

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.voice.VoiceWatch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** 我的 as the photographer: on-duty and voice switches, profile edit, log out. */
class MineTest : AppTest() {
    /**
     * Reads account row 1's profile object and returns the key's primitive content as text, so a
     * boolean comes back as "false". The !! fails the test if the profile or the key is missing.
     */
    private fun profileField(key: String) = row("accounts", 1)["profile"]!!.jsonObject[key]!!.jsonPrimitive.content

    @Test
    fun mineSwitchesEditAndLogOut() {
        compose.onNodeWithTag("tab_mine").performClick()
        shows("接单中")
        // Toggles are picked by layout order: index 0 is the on-duty switch and index 1 is the
        // voice switch.
        compose.onAllNodes(isToggleable())[0].scrollClick() // 接单状态
        shows("已暂停接单")
        shows("已暂停")
        assertEquals("false", profileField("onDuty"))

        compose.onAllNodes(isToggleable())[1].scrollClick() // 语音播报
        // Waits for idle so the switch's effect has reached VoiceWatch before it is read.
        compose.waitForIdle()
        assertFalse(VoiceWatch.isEnabled())

        tap("编辑资料")
        // The name field is found by its current text and cleared. The new name is then typed into
        // the first text field, which relies on the name being the first editable field.
        compose.onNode(hasSetTextAction() and hasText("阿光")).performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("光哥")
        tap("保存")
        shows("保存成功")
        shows("光哥")
        assertEquals("光哥", profileField("name"))
        assertEquals("日系,清新", profileField("styles")) // untouched fields are sent back as they were

        tap("退出登录")
        shows("欢迎登录")
        assertEquals(Route.Login, ServiceLocator.navigator.stack.value.single().route)
        assertFalse(ServiceLocator.session.isLoggedIn)
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session", Context.MODE_PRIVATE)
        // Polls for up to 5 seconds because the token may still be in the prefs when the login
        // screen first shows. The user entry is checked once the token is gone.
        compose.waitUntil(5_000) { prefs.getString("token", null) == null }
        assertNull(prefs.getString("user", null))
    }
}
