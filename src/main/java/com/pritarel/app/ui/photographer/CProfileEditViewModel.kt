/*
 * Holds the profile edit form in a StateFlow, and every handler writes to it as a copied UiState.
 * The tag handlers keep the tag list and the joined styles text in step through StyleTags, so
 * either one can be shown or saved. load fills the state from photographerApi.my() and sets
 * profession and originalProfession together. save checks the form, takes in any half-typed tag,
 * submits it, refreshes the session from commonApi.me() and then switches to the home tab.
 */
package com.pritarel.app.ui.photographer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.ApiException
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.AppJson
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.UserDto
import com.pritarel.app.data.model.getFrozenBool
import com.pritarel.app.data.model.getProfileObject
import com.pritarel.app.ui.nav.Route
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class CProfileEditViewModel : ViewModel() {
    data class UiState(
        val name: String = "",
        val gender: String = "male",
        val avatar: String = "",
        val intro: String = "",
        val styles: String = "",      // 拼接文本，兼容展示 / 组装保存
        val tags: List<String> = emptyList(),   // 标签数组编辑态（芯片）
        val tagInput: String = "",    // 标签输入框缓冲
        val hotTags: List<String> = StyleTags.hotFor("photographer"), // 当前职业 -> 热门标签
        val profession: String = "photographer",
        val originalProfession: String = "photographer",
        val saving: Boolean = false
    ) {
        /**
         * Only the "photographer" profession must have at least one style tag, and save enforces
         * this.
         */
        val stylesRequired: Boolean get() = profession == "photographer"
    }

    private val photographerApi = ServiceLocator.photographerApi
    private val commonApi = ServiceLocator.commonApi
    private val session = ServiceLocator.session

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun onName(v: String) = _state.update { it.copy(name = v) }
    fun onGender(v: String) = _state.update { it.copy(gender = v) }
    fun onAvatar(v: String) = _state.update { it.copy(avatar = v) }
    fun onIntro(v: String) = _state.update { it.copy(intro = v) }
    fun onStyles(v: String) = _state.update { it.copy(styles = v, tags = StyleTags.split(v)) } // 兼容文本同步

    /** 标签输入变化：已完成的标签并入芯片，剩余部分留在输入框 */
    fun onTagInput(v: String) = _state.update {
        // absorb moves the finished tags into the list and leaves the unfinished rest in the input
        // box, and styles is rebuilt from the merged list.
        val (tags, rest) = StyleTags.absorb(it.tags, v)
        it.copy(tags = tags, tagInput = rest, styles = StyleTags.toText(tags))
    }

    /** 添加标签；raw 为可选的直接入参，缺省取输入框内容 */
    fun addTag(raw: String? = null) = _state.update {
        val value = raw ?: it.tagInput
        if (value.isBlank()) return@update it
        val newTags = StyleTags.append(it.tags, value)
        // If append returns a list of the same size, the value was rejected, and the toast tells
        // whether the MAX_TAGS limit was reached or the tag is a duplicate. The input is cleared
        // in both cases.
        if (newTags.size == it.tags.size) {
            AppEvents.toast(
                if (it.tags.size >= StyleTags.MAX_TAGS) "最多添加 10 个标签" else "该标签已存在"
            )
            it.copy(tagInput = "")
        } else it.copy(tags = newTags, tagInput = "", styles = StyleTags.toText(newTags))
    }

    fun removeTag(index: Int) = _state.update {
        // An index out of range leaves the state unchanged instead of throwing.
        if (index < 0 || index >= it.tags.size) return@update it
        val newTags = it.tags.toMutableList().also { l -> l.removeAt(index) }
        it.copy(tags = newTags, styles = StyleTags.toText(newTags))
    }

    /** 角色切换：仅本地切热门标签池（不提交） */
    fun onProfession(v: String) = _state.update {
        // originalProfession stays untouched here, so a failed save can roll back to it.
        it.copy(profession = v, hotTags = StyleTags.hotFor(v))
    }

    /** 预填职业 + 热门标签池；非法值忽略 */
    fun preselectProfession(v: String) {
        // Any value outside the three known professions is ignored.
        if (v !in listOf("photographer", "makeup", "retoucher")) return
        _state.update {
            it.copy(profession = v, originalProfession = v, hotTags = StyleTags.hotFor(v))
        }
    }

    fun load() {
        viewModelScope.launch {
            // A failed request or a null profile leaves the current state as it is.
            val p = runCatching { photographerApi.my().profile }.getOrNull() ?: return@launch
            val profStyles = p.styles
            val parsedTags = StyleTags.split(profStyles)
            // A blank profession falls back to "photographer", which then decides the hot tags and
            // whether styles are required.
            val prof = p.profession.ifBlank { "photographer" }
            _state.update {
                it.copy(
                    name = p.name,
                    gender = p.genderNormalized,
                    avatar = p.avatar,
                    intro = p.intro,
                    styles = profStyles,
                    tags = parsedTags,
                    hotTags = StyleTags.hotFor(prof),
                    profession = prof,
                    originalProfession = prof
                )
            }
        }
    }

    fun save() {
        // Both the checks and the request use this snapshot, so edits made while the save runs are
        // not sent.
        val s = _state.value
        if (s.name.isBlank()) { AppEvents.toast("请填写姓名"); return }
        // 摄影师必须至少添加一个标签
        val finalTags = if (s.tagInput.isBlank()) s.tags else StyleTags.append(s.tags, s.tagInput)
        if (s.stylesRequired && finalTags.isEmpty()) { AppEvents.toast("请至少添加一个擅长风格标签"); return }
        // This check comes after validation, so taps while a request is running return here
        // without a toast.
        if (s.saving) return
        _state.update { it.copy(tags = finalTags, tagInput = "", styles = StyleTags.toText(finalTags), saving = true) } // 提交前吸收尾部半个标签
        viewModelScope.launch {
            try {
                // The styles text and the tag array are both built from finalTags, so the two stay
                // consistent on the server.
                photographerApi.updateProfile(
                    s.name.trim(), s.gender, s.avatar, s.intro.trim(), StyleTags.toText(finalTags),
                    s.profession, finalTags
                )
                // 重新拉取 me 刷新 session
                runCatching { commonApi.me() }.getOrNull()?.let { me ->
                    session.applyMe(
                        AppJson.instance.encodeToJsonElement(UserDto.serializer(), me.user) as? JsonObject,
                        getProfileObject(me),
                        getFrozenBool(me)
                    )
                }
                // These run only if updateProfile does not throw, and a failed me refresh does not
                // stop them.
                AppEvents.toast("资料已保存")
                ServiceLocator.navigator.switchTab(Route.CHome)
            } catch (e: Exception) {
                val msg = e.message ?: ""
                // A conflict is recognised either by the message or by an ApiException with HTTP
                // 409. Other errors only end the save.
                val isIdentityConflict = msg.contains("身份") || (e as? ApiException)?.httpStatus == 409
                // 身份冲突时回退角色
                if (isIdentityConflict) _state.update { it.copy(profession = it.originalProfession) }
            } finally {
                // saving is cleared on success and on failure alike, so the form can be submitted
                // again.
                _state.update { it.copy(saving = false) }
            }
        }
    }
}
