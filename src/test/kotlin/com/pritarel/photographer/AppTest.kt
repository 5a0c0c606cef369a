package com.pritarel.photographer

import android.content.Context
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pritarel.stubs.StubServer
import com.pritarel.stubs.obj
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Harness of the app's tests: the stubs/ backend on a free loopback port with [seed], the app pointed at it
 * (pritarel.baseUrl), the saved login of [loginAs] (as a restart finds it), then MainActivity as a user sees it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /** Phone of the account that is logged in at launch; null starts logged out. */
    protected open val loginAs: String? = "13800000001"

    protected open fun seed(): JsonObject = StubServer.loadSeed()

    lateinit var server: StubServer
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            server = StubServer(seed())
            server.start()
            System.setProperty("pritarel.baseUrl", server.baseUrl)
            val phone = loginAs ?: return
            val account = server.rows("accounts").first { it["phone"]?.jsonPrimitive?.content == phone }
            val user = obj("id" to account["id"]!!.jsonPrimitive.long, "phone" to phone, "nickname" to account["nickname"])
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("token", server.tokenFor(phone))
                .putString("user", user.toString())
                .putString("profile", account["profile"]?.toString())
                .commit()
        }

        override fun after() = server.stop()
    }).around(compose)

    /** Waits until [text] shows (the backend answers on IO threads), then returns its node. */
    fun shows(text: String, substring: Boolean = false, timeoutMs: Long = 5_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true)[0]
    }

    fun gone(text: String, substring: Boolean = false) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }

    fun click(text: String, substring: Boolean = false) {
        shows(text, substring)
        compose.onAllNodesWithText(text, substring = substring)[0].performClick()
        compose.waitForIdle()
    }

    /** Holds back the backend's answers to the requests [which] picks, until the returned latch is counted down. */
    fun holdAnswers(which: (path: String, query: Map<String, String>) -> Boolean): CountDownLatch =
        CountDownLatch(1).also { held -> server.beforeAnswer = { p, q -> if (which(p, q)) held.await(10, TimeUnit.SECONDS) } }

    /** Asserts that [text] does not show within [ms], e.g. from a late answer that must be dropped. */
    fun neverShows(text: String, ms: Long = 2_000) {
        assertThrows(ComposeTimeoutException::class.java) {
            compose.waitUntil(ms) { compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** A row of the backend's state, e.g. row("orders", 1001)["status"]. */
    fun row(table: String, id: Long): JsonObject = server.row(table, id)!!.jsonObject

    fun field(table: String, id: Long, key: String): String = row(table, id)[key]!!.jsonPrimitive.content

    /** Waits until the backend's row holds [expected] under [key]. */
    fun awaitField(table: String, id: Long, key: String, expected: String) =
        compose.waitUntil(5_000) { server.row(table, id)?.get(key)?.jsonPrimitive?.content == expected }
}
