/*
 * Keeps the login session in a StateFlow and mirrors it into private SharedPreferences, so a
 * restart restores it. login and clearLogin each bump generation, while applyMe refreshes profile
 * data and leaves generation alone. generation is never persisted, so it restarts at 0 in each
 * process. ApiClient reads the token from state on every request.
 */
package com.pritarel.app.core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject

/** 登录态。generation 每次登录 / 退出加一，用于区分新旧会话。 */
data class SessionState(
    val token: String = "",
    val user: JsonObject? = null,
    val profile: JsonObject? = null,
    val frozen: Boolean = false,
    val generation: Int = 0,
) {
    /**
     * Only the token decides login. user and profile may still be null while logged in.
     */
    val isLoggedIn: Boolean get() = token.isNotBlank()
}

/** 会话：保存在 SharedPreferences，重启后仍保持登录。 */
class SessionStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)
    /**
     * Property initializers run in order, so prefs is already assigned when restore() reads it
     * here.
     */
    private val _state = MutableStateFlow(restore())
    val state: StateFlow<SessionState> = _state.asStateFlow()

    val isLoggedIn: Boolean get() = _state.value.isLoggedIn

    fun login(token: String, user: JsonObject?, profile: JsonObject?, frozen: Boolean) {
        // Builds a fresh state instead of copying, so every field is replaced. generation comes
        // from the previous value, e.g. 3 becomes 4.
        _state.update { SessionState(token, user, profile, frozen, it.generation + 1) }
        persist()
    }

    /**
     * copy keeps the token and generation unchanged.
     */
    fun applyMe(user: JsonObject?, profile: JsonObject?, frozen: Boolean) {
        _state.update { it.copy(user = user, profile = profile, frozen = frozen) }
        persist()
    }

    fun clearLogin() {
        _state.update { SessionState(generation = it.generation + 1) }
        // clear() wipes every key in this prefs file, not only those that persist writes.
        prefs.edit().clear().apply()
    }

    /**
     * Reads _state.value after the update, and apply() saves asynchronously. Putting a null string
     * removes that key, so a null user or profile erases the stored copy.
     */
    private fun persist() {
        val s = _state.value
        prefs.edit()
            .putString("token", s.token)
            .putString("user", s.user?.toString())
            .putString("profile", s.profile?.toString())
            .putBoolean("frozen", s.frozen)
            .apply()
    }

    private fun restore(): SessionState = SessionState(
        token = prefs.getString("token", null).orEmpty(),
        user = readObject("user"),
        profile = readObject("profile"),
        frozen = prefs.getBoolean("frozen", false),
    )

    /**
     * A stored string that fails to parse, or parses to something other than an object, yields
     * null instead of throwing.
     */
    private fun readObject(key: String): JsonObject? =
        prefs.getString(key, null)?.let { runCatching { AppJson.instance.parseToJsonElement(it) as? JsonObject }.getOrNull() }
}
