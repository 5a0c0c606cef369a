/*
 * Builds the Mine tab from CMineViewModel state: a profile card, followed by either the edit form
 * or the switches, entry rows and logout button. The view model is keyed by session generation and
 * refreshed once per instance. The editing flag decides which branch renders and also enables the
 * back handler that closes the form. The avatar picker hands a crop request up to the screen,
 * which shows the crop overlay until it is dismissed.
 */
package com.pritarel.app.ui.photographer

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.CropRequest
import com.pritarel.app.ui.components.GhostButton
import com.pritarel.app.ui.components.ImageCropOverlay
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PickImageField
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.settings.EntryRow
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/** 「我的」tab：资料卡、接单 / 语音开关、资料编辑、功能入口、退出登录；右上齿轮进设置。 */
@Composable
fun CMineScreen(onLoggedOut: () -> Unit) {
    // 以会话代数为 key：换账号登录后拿到新的 ViewModel，不沿用上个账号的资料。
    val vm: CMineViewModel = viewModel(key = "c-mine-${ServiceLocator.session.state.collectAsState().value.generation}")
    val st by vm.state.collectAsState()
    val nav = ServiceLocator.navigator
    // Non-null while a crop is in progress; EditForm's avatar field sets it, and the overlay
    // clears it on dismiss.
    var cropRequest by remember { mutableStateOf<CropRequest?>(null) }

    // Keyed on vm, so refresh runs when the view model instance changes, such as after a new
    // login, and not on every recomposition.
    LaunchedEffect(vm) { vm.refresh() }
    // 编辑中系统返回先关闭表单。
    BackHandler(enabled = st.editing) { vm.closeEdit() }

    PageScaffold(
        title = "我的",
        showBack = false,
        actions = {
            Image(
                painterResource(com.pritarel.shared.R.drawable.ic_gear), contentDescription = "设置",
                modifier = Modifier.size(rpx(44)).clickable { nav.push(Route.Settings) },
            )
        },
    ) {
        // Null until the profile loads; meanwhile the card shows a loading or placeholder name and
        // no edit link.
        val p = st.profile
        // 资料卡
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                RemoteImage(p?.avatar.orEmpty(), rpx(112), shape = CircleShape)
                Spacer(Modifier.width(rpx(24)))
                Column(Modifier.weight(1f)) {
                    // A blank name is treated like a missing one: it shows the loading text while
                    // loading, and otherwise the not-filled placeholder.
                    Text(p?.name?.ifBlank { null } ?: if (st.loading) "加载中..." else "未填写姓名", color = Pal.ink,
                        fontSize = rpxText(36), fontWeight = FontWeight.SemiBold, fontFamily = serifFamily)
                    // Empty parts are dropped before joining. For example, an unknown profession
                    // with 3 orders shows only the order count, with no leading separator; with no
                    // profile, both parts are empty.
                    Text(
                        listOf(professionText(p?.profession.orEmpty()), if (p != null) "已接 ${p.orderCount} 单" else "")
                            .filter { it.isNotBlank() }.joinToString(" · "),
                        color = Pal.ink45, fontSize = rpxText(24), modifier = Modifier.padding(top = rpx(8)),
                    )
                }
                // The edit link is hidden while the form is open, so openEdit is not offered
                // again.
                if (p != null && !st.editing) {
                    Text("编辑资料", color = Pal.ink65, fontSize = rpxText(24),
                        modifier = Modifier.clickable { vm.openEdit() }.padding(rpx(12)))
                }
            }
            if (st.frozen) {
                Text("账号已被平台冻结，暂时无法接单，请联系平台客服", color = Pal.frozenRed, fontSize = rpxText(24),
                    modifier = Modifier.padding(top = rpx(20)))
            }
        }

        // Returning here skips the switches, entry rows and logout while editing. The crop overlay
        // below is outside this lambda, so it still renders.
        if (st.editing) {
            EditForm(st, vm) { cropRequest = it }
            return@PageScaffold
        }

        // 开关
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
            // The duty switch is disabled until a profile exists and while dutySwitching is true.
            SwitchRow("接单状态", if (p?.onDuty == true) "接单中" else "已暂停", p?.onDuty == true,
                enabled = p != null && !st.dutySwitching) { vm.toggleDuty() }
            // The voice switch has no enabled guard and does not depend on the profile.
            SwitchRow("语音播报", "新订单语音提醒", st.voiceOn) { vm.toggleVoice() }
        }

        // 功能入口
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
            EntryRow("我的订单") { nav.push(Route.CMyOrders) }
            EntryRow("合作门店") { nav.push(Route.CStoreManage) }
            EntryRow("订单与评价") { nav.push(Route.COrdersReviews) }
            EntryRow("账单管理") { nav.push(Route.CBills) }
            // Only a profile whose profession is exactly "retoucher" sees the earnings entry.
            if (p?.profession == "retoucher") EntryRow("我的业绩") { nav.push(Route.CRetoucherEarnings) }
        }

        // vm.logout is called before onLoggedOut, so the caller's handling comes after the view
        // model's.
        OutlineButton("退出登录", Modifier.padding(horizontal = rpx(24), vertical = rpx(32))) {
            vm.logout()
            onLoggedOut()
        }
    }

    // 头像裁剪弹层。
    cropRequest?.let { req -> ImageCropOverlay(req = req, onDismiss = { cropRequest = null }) }
}

/** 资料编辑表单：头像、姓名、性别、简介、擅长风格标签。 */
@Composable
private fun EditForm(st: CMineViewModel.UiState, vm: CMineViewModel, onCrop: (CropRequest) -> Unit) {
    // Every field reads from UiState and writes through a view model setter, so the form keeps no
    // local state of its own.
    Column(Modifier.fillMaxWidth().padding(horizontal = rpx(24))) {
        // Square crop with a 400 px output. onCrop passes the request up so the screen can draw
        // the overlay outside PageScaffold.
        PickImageField(
            label = "头像", url = st.formAvatar, aspectRatio = 1f, outputPx = 400,
            hint = "1:1 裁剪，长边 400px",
            onChange = { vm.onAvatar(it) }, onCrop = onCrop,
        )
        SimpleFormRow("姓名") {
            SimpleTextField(value = st.formName, placeholder = "请输入真实姓名", onValueChange = { vm.onName(it) })
        }
        SimpleFormRow("性别") {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rpx(16))) {
                // Gender is stored as "male" or "female"; any other value leaves both chips
                // unselected.
                ChoiceChip("男", st.formGender == "male") { vm.onGender("male") }
                ChoiceChip("女", st.formGender == "female") { vm.onGender("female") }
            }
        }
        SimpleFormRow("个人简介") {
            SimpleTextField(value = st.formIntro, placeholder = "选填，如「5 年人像经验」", onValueChange = { vm.onIntro(it) })
        }
        // enabled is false while saving, so tag input, add and remove are switched off during a
        // save.
        StyleTagFormBlock(
            label = "擅长风格", tags = st.formTags, input = st.formTagInput, hot = st.hotTags, enabled = !st.saving,
            onInputChange = { vm.onTagInput(it) }, onAdd = { vm.addTag(it) }, onRemove = { vm.removeTag(it) },
        )
        Spacer(Modifier.height(rpx(40)))
        // enabled is false while saving, and the label changes to show progress.
        PrimaryButton(if (st.saving) "保存中..." else "保存", enabled = !st.saving) { vm.save() }
        Spacer(Modifier.height(rpx(20)))
        // Cancel only calls closeEdit, the same call the system back button makes while editing.
        GhostButton("取消") { vm.closeEdit() }
        Spacer(Modifier.height(rpx(60)))
    }
}

@Composable
private fun SwitchRow(label: String, hint: String, checked: Boolean, enabled: Boolean = true, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = rpx(12)), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = Pal.ink, fontSize = rpxText(28))
            Text(hint, color = Pal.ink45, fontSize = rpxText(22))
        }
        // The new checked value is ignored. onToggle asks the caller to flip the setting, and the
        // switch shows whatever checked value it is passed on the next composition.
        Switch(checked = checked, onCheckedChange = { onToggle() }, enabled = enabled)
    }
}

/**
 * Any value other than the three known keys maps to an empty string, which the subtitle then
 * filters out.
 */
private fun professionText(p: String) = when (p) {
    "photographer" -> "摄影师"
    "makeup" -> "化妆师"
    "retoucher" -> "修图师"
    else -> ""
}
