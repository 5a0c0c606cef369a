/*
 * Backs the photographer's own profile screen with a single UiState StateFlow, changed only
 * through _state.update. refresh loads the profile from photographerApi. Duty switching and saving
 * run in viewModelScope and are guarded by the dutySwitching and saving flags, so repeat taps are
 * ignored while a request is pending. openEdit seeds the edit form from the loaded profile, tag
 * edits keep formTags and formStyles in step through StyleTags, and save submits a snapshot of the
 * form.
 */
package com.pritarel.app.ui.photographer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.PhotographerProfile
import com.pritarel.app.voice.VoiceWatch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 摄影师端-我的：个人资料、状态开关（接单开关/语音播报/退出登录），以及资料编辑。 */
class CMineViewModel : ViewModel() {

    /**
     * loading starts true, so the screen shows loading until the first refresh finishes.
     */
    data class UiState(
        val profile: PhotographerProfile? = null,
        val loading: Boolean = true,
        val frozen: Boolean = false,
        val dutySwitching: Boolean = false,
        val voiceOn: Boolean = true,
        val editing: Boolean = false,
        val saving: Boolean = false,
        val formName: String = "",
        val formGender: String = "male",
        val formAvatar: String = "",
        val formIntro: String = "",
        val formStyles: String = "",
        /** 风格标签（结构化）：提交时权威值；formStyles 仍由它生成、保持一致。 */
        val formTags: List<String> = emptyList(),
        val formTagInput: String = "",
        /** 热门风格标签候选（随职业切换），用于"热门标签点选"灌入。 */
        val hotTags: List<String> = StyleTags.hotFor("photographer"),
    )

    private val photographerApi = ServiceLocator.photographerApi
    private val session = ServiceLocator.session

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun refresh() {
        // frozen and voiceOn are read synchronously from the session and VoiceWatch on every
        // refresh, not from the API response.
        _state.update { it.copy(loading = true, frozen = session.state.value.frozen, voiceOn = VoiceWatch.isEnabled()) }
        viewModelScope.launch {
            try {
                val p = photographerApi.my().profile
                _state.update { it.copy(profile = p, loading = false) }
            } catch (e: Exception) {
                // A failed load clears loading but keeps any earlier profile, and shows no toast.
                _state.update { s -> s.copy(loading = false) }
            }
        }
    }

    /** 接单开关：请求成功后更新资料；失败时仅恢复切换状态（不得假成功）。 */
    fun toggleDuty() {
        // Does nothing until a profile has loaded, and ignores taps while a switch request is
        // pending.
        val p = _state.value.profile ?: return
        if (_state.value.dutySwitching) return
        val next = !p.onDuty
        _state.update { it.copy(dutySwitching = true) }
        viewModelScope.launch {
            try {
                // If the response carries no profile, the local copy is flipped instead; for
                // example, onDuty false gives next true, and the shown profile becomes onDuty
                // true.
                val n = photographerApi.setDuty(next).profile ?: p.copy(onDuty = next)
                _state.update { it.copy(profile = n, dutySwitching = false) }
                AppEvents.toast(if (next) "已开启接单" else "已暂停接单")
            } catch (e: Exception) {
                // On failure the profile is left untouched, so the switch keeps showing its
                // previous value.
                _state.update { it.copy(dutySwitching = false) }
            }
        }
    }

    fun toggleVoice() {
        val next = !_state.value.voiceOn
        // The preference is written before the UI state, and the preview plays only when turning
        // voice on.
        VoiceWatch.setEnabled(next)
        _state.update { it.copy(voiceOn = next) }
        if (next) VoiceWatch.preview()
    }

    fun logout() {
        // Only VoiceWatch and the session are reset; this ViewModel's state is not cleared here.
        VoiceWatch.reset()
        session.clearLogin()
    }

    // ---- 编辑资料 ----
    fun openEdit() {
        // Needs a loaded profile. A blank profession falls back to the photographer hot tags.
        val p = _state.value.profile ?: return
        _state.update {
            it.copy(editing = true, formName = p.name, formGender = p.genderNormalized,
                formAvatar = p.avatar, formIntro = p.intro, formStyles = p.styles,
                formTags = StyleTags.split(p.styles), formTagInput = "",
                hotTags = StyleTags.hotFor(p.profession.ifBlank { "photographer" }))
        }
    }
    /**
     * Closing is blocked while saving, so the form cannot vanish mid-request.
     */
    fun closeEdit() { if (!_state.value.saving) _state.update { it.copy(editing = false) } }
    fun onName(v: String) = _state.update { it.copy(formName = v) }
    fun onGender(v: String) = _state.update { it.copy(formGender = v) }
    fun onAvatar(v: String) = _state.update { it.copy(formAvatar = v) }
    fun onIntro(v: String) = _state.update { it.copy(formIntro = v) }
    /**
     * Typing free text rebuilds the tag list from that text, so here the text drives the tags.
     */
    fun onStyles(v: String) = _state.update { it.copy(formStyles = v, formTags = StyleTags.split(v)) }

    /** 输入框向标签芯片转换。 */
    fun onTagInput(v: String) {
        _state.update {
            // absorb returns the tags it accepted plus any leftover input. The leftover stays in
            // the box and formStyles is regenerated.
            val (tags, rest) = StyleTags.absorb(it.formTags, v)
            it.copy(formTags = tags, formStyles = StyleTags.toText(tags), formTagInput = rest)
        }
    }

    fun addTag(raw: String? = null) {
        _state.update { s ->
            val input = raw ?: s.formTagInput
            // Blank input leaves the state exactly as it was.
            if (input.isBlank()) return@update s
            val next = StyleTags.append(s.formTags, input)
            // An unchanged size means append rejected the tag, either because the limit was
            // reached or because it is a duplicate. Both cases clear the input.
            if (next.size == s.formTags.size) {
                AppEvents.toast(if (s.formTags.size >= StyleTags.MAX_TAGS) "最多添加 10 个标签" else "该标签已存在")
                s.copy(formTagInput = "")
            } else s.copy(formTags = next, formStyles = StyleTags.toText(next), formTagInput = "")
        }
    }

    fun removeTag(index: Int) = _state.update { s ->
        if (index !in s.formTags.indices) return@update s
        val t = s.formTags.toMutableList().apply { removeAt(index) }
        s.copy(formTags = t, formStyles = StyleTags.toText(t))
    }

    fun save() {
        // s is a snapshot taken before launching, so edits made while saving are not sent.
        val s = _state.value
        if (s.saving) return
        if (s.formName.isBlank()) { AppEvents.toast("请输入姓名"); return }
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            try {
                // 待点掉的输入框内容也并入，保证"没来得及回车的标签"也被保存。
                val tags = if (s.formTagInput.isBlank()) s.formTags else StyleTags.append(s.formTags, s.formTagInput)
                val p = photographerApi.updateProfile(
                    name = s.formName.trim(), gender = s.formGender, avatar = s.formAvatar,
                    intro = s.formIntro.trim(), styles = StyleTags.toText(tags), tags = tags,
                ).profile
                // A response without a profile keeps the current one, and the form closes either
                // way.
                _state.update { it.copy(profile = p ?: it.profile, editing = false, saving = false) }
                AppEvents.toast("保存成功")
            } catch (e: Exception) {
                // On failure the form stays open with its values, so the user can retry.
                _state.update { it.copy(saving = false) }
            }
        }
    }
}
