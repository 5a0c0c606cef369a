/*
 * Holds the login form state and performs the login call. The field setters update the UiState
 * flow. login validates the input, sets loading, calls the API, stores the session, replaces the
 * navigation root and then clears loading.
 */
package com.pritarel.app.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.UserDto
import com.pritarel.app.ui.nav.Route
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** 登录：选职业 + 手机号密码；首次登录（尚无资料）进完善资料，否则进首页。 */
class LoginViewModel : ViewModel() {
    /**
     * pendingProfession lives on the companion, so it is shared by all instances and outlasts this
     * view model; onProfession writes it on each change.
     */
    companion object {
        /** 登录页选中的职业 key，完善资料页据此预选。 */
        var pendingProfession: String = ""
    }

    data class UiState(
        val profession: String = "",
        val phone: String = "",
        val password: String = "",
        val loading: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun onProfession(v: String) {
        pendingProfession = v
        _state.update { it.copy(profession = v) }
    }
    fun onPhone(v: String) = _state.update { it.copy(phone = v) }
    fun onPassword(v: String) = _state.update { it.copy(password = v) }

    fun login() {
        // A snapshot is read before launching, so the request uses the values at tap time even if
        // the fields change during the call.
        val s = _state.value
        if (s.loading) return
        if (s.phone.isBlank()) { AppEvents.toast("请输入手机号"); return }
        // Only an empty password is rejected, so a password of spaces passes. The password is sent
        // untrimmed, while the phone is trimmed.
        if (s.password.isEmpty()) { AppEvents.toast("请输入密码"); return }
        _state.update { it.copy(loading = true) }
        // A blank profession is sent as null. The returned user is re-encoded to JSON, and null is
        // passed if that element is not a JsonObject.
        viewModelScope.launch {
            // 服务端错误（如密码错误）由接口层 toast，这里只停在登录页。
            runCatching { ServiceLocator.commonApi.login(s.phone.trim(), s.password, s.profession.ifBlank { null }) }
                .onSuccess { r ->
                    ServiceLocator.session.login(
                        r.token,
                        AppJson.instance.encodeToJsonElement(UserDto.serializer(), r.user) as? JsonObject,
                        r.profile,
                        r.frozen,
                    )
                    // The password is cleared only after a successful login; after a failure it
                    // stays in place for a retry.
                    _state.update { it.copy(password = "") }
                    // replaceRoot drops the login page from the stack, so back cannot return to
                    // it. A null profile sends the user to profile setup.
                    ServiceLocator.navigator.replaceRoot(if (r.profile == null) Route.CProfileEdit else Route.CHome)
                }
            // Runs after both success and failure, because runCatching does not let the exception
            // reach this point.
            _state.update { it.copy(loading = false) }
        }
    }
}
