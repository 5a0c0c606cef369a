/*
 * Checks the lenient JSON readers the screens use, and how ServiceLocator.init picks the root
 * screen from the saved session. The JSON test feeds each helper good, malformed, null and
 * wrong-kind values. The restart test runs init again with a fresh context wrapper after each
 * login change, then reads the navigator's single root route and the session state.
 */
package com.pritarel.photographer

import android.content.Context
import android.content.ContextWrapper
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.SessionStore
import com.pritarel.app.core.asBoolOrFalse
import com.pritarel.app.core.asLongOrZero
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.ui.nav.Route
import com.pritarel.stubs.js
import com.pritarel.stubs.obj
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The JSON helpers the screens read the backend with, and the saved session a restart starts from. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    @Test
    fun jsonHelpers() {
        // asBoolOrFalse: the backend sends flags as 1, "1" or true
        for (v in listOf(js(1), js("1"), js(true), js("true"))) assertTrue("$v", v.asBoolOrFalse())
        // Anything other than 1, "1", true or "true" reads as false, including other
        // truthy-looking text, nulls and objects.
        for (v in listOf(js(0), js("0"), js(false), js(""), js("yes"), JsonNull, null, obj("a" to 1))) assertFalse("$v", v.asBoolOrFalse())
        // asLongOrZero: numbers and numeric strings, else 0
        assertEquals(42L, js("42").asLongOrZero())
        // Surrounding whitespace in a numeric string is tolerated.
        assertEquals(42L, js(" 42 ").asLongOrZero())
        // A decimal string is cut toward zero, not rounded: 12.7 gives 12.
        assertEquals(12L, js("12.7").asLongOrZero())
        assertEquals(1001L, js(1001).asLongOrZero())
        for (v in listOf(js("abc"), JsonNull, null, JsonArray(listOf(js(1))))) assertEquals(0L, v.asLongOrZero())
        // asStringOrEmpty: never the text "null"
        assertEquals("", JsonNull.asStringOrEmpty())
        // A Kotlin null gives the empty string just as JSON null does, and so does an object.
        assertEquals("", (null as JsonPrimitive?).asStringOrEmpty())
        assertEquals("", obj("a" to 1).asStringOrEmpty())
        assertEquals("5", js(5).asStringOrEmpty())
        // Only a JSON null becomes empty; the four-letter string is content and passes through.
        assertEquals("null", js("null").asStringOrEmpty()) // a real string is kept
        // fieldOrNull: only objects have fields
        assertEquals(js(1), obj("a" to 1).fieldOrNull("a"))
        assertNull(obj("a" to 1).fieldOrNull("b"))
        // Arrays, primitives and nulls have no fields, so the lookup answers null rather than
        // throwing.
        for (v in listOf(JsonArray(listOf(obj("a" to 1))), js("a"), JsonNull, null)) assertNull("$v", v.fieldOrNull("a"))
    }

    /** A new process (a new application context) starts from the saved login; a cleared one starts at log in. */
    @Test
    fun savedLoginSurvivesARestart() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Each call builds a new wrapper that is its own application context, so init sees a new
        // context as after a process restart, while ContextWrapper still forwards preference reads
        // to the same app.
        fun restart() = ServiceLocator.init(object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
        })
        restart()
        // With nothing saved, the stack holds exactly one entry: the login route.
        assertEquals(Route.Login, ServiceLocator.navigator.stack.value.single().route)
        // The token, user, profile and frozen flag given here are all read back after the next
        // restart.
        ServiceLocator.session.login("tok-1", obj("id" to 1, "phone" to "13800000001"), obj("id" to 101, "name" to "阿光"), frozen = true)

        restart()
        // A saved login roots the stack at CHome instead.
        assertEquals(Route.CHome, ServiceLocator.navigator.stack.value.single().route)
        val s = ServiceLocator.session.state.value
        assertEquals("tok-1", s.token)
        assertEquals("13800000001", s.user!!["phone"]!!.jsonPrimitive.content)
        assertEquals("阿光", s.profile!!["name"]!!.jsonPrimitive.content)
        assertTrue(s.frozen)

        ServiceLocator.session.clearLogin()
        restart()
        assertEquals(Route.Login, ServiceLocator.navigator.stack.value.single().route)
        // A SessionStore built on the plain application context also sees no login, so clearLogin
        // changed what is stored, not only the in-memory state.
        assertFalse(SessionStore(app).isLoggedIn)
    }
}
