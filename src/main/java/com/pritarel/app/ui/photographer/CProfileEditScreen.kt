/*
 * Builds a profile-completion form whose values come from the view model's state flow and whose
 * every edit goes straight back through the view model's onX, tag and save methods. The screen
 * itself keeps only one piece of local state: the pending avatar crop request. On entering the
 * screen, the profession held in LoginViewModel.pendingProfession is passed to the view model
 * before load() is called. When PickImageField hands up a CropRequest, ImageCropOverlay is drawn
 * after the scaffold, on top of the form, until it is dismissed. The two chip composables draw the
 * single-choice rows, and each chip takes an equal weighted share of its row.
 */
package com.pritarel.app.ui.photographer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.ui.components.CropRequest
import com.pritarel.app.ui.components.ImageCropOverlay
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PickImageField
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.login.LoginViewModel
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

// 摄影师完善资料页:头像(1:1 裁剪)、姓名、性别、身份、简介、擅长风格标签。
// 预选身份取自登录页(pendingProfession)。
@Composable
fun CProfileEditScreen() {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same view
    // model survives recomposition and configuration changes.
    val vm: CProfileEditViewModel = viewModel()
    // collectAsState recomposes the screen on every emission, so each field below always shows the
    // latest state.
    val state by vm.state.collectAsState()

    // 非空时显示头像裁剪弹层。
    var cropRequest by remember { mutableStateOf<CropRequest?>(null) }

    // 进页面拿登录页预选身份 + 拉当前资料。
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition, not on recomposition. The
        // preselection is applied before load(), so anything load() writes to state comes after
        // it.
        vm.preselectProfession(LoginViewModel.pendingProfession)
        vm.load()
    }

    PageScaffold(title = "完善资料") {
        Column(Modifier.fillMaxWidth().padding(horizontal = rpx(24))) {
            Text("首次登录请完善资料", fontSize = rpxText(34), fontFamily = serifFamily,
                color = Pal.ink, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = rpx(36), bottom = rpx(8)))
            Text("资料将展示给派单的摄影店，请如实填写", fontSize = rpxText(24),
                color = Pal.ink45, modifier = Modifier.padding(bottom = rpx(28)))

            // 头像(1:1 裁剪)
            PickImageField(
                label = "头像", url = state.avatar, aspectRatio = 1f, outputPx = 400,
                hint = "1:1 裁剪，长边 400px",
                onChange = { vm.onAvatar(it) }, onCrop = { cropRequest = it },
            )

            SimpleFormRow("姓名") {
                SimpleTextField(value = state.name, onValueChange = { vm.onName(it) },
                    placeholder = "请输入真实姓名")
            }
            SimpleFormRow("性别") {
                // 男/女两档单选。
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rpx(16)),
                    verticalAlignment = Alignment.Top) {
                    // Gender is stored as the strings "male" and "female". An empty or any other
                    // value leaves both chips inactive.
                    ChoiceChip("男", state.gender == "male") { vm.onGender("male") }
                    ChoiceChip("女", state.gender == "female") { vm.onGender("female") }
                }
            }
            SimpleFormRow("身份") {
                // 三选一单选（摄影/化妆/修图）。
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rpx(12)),
                    verticalAlignment = Alignment.Top) {
                    // Selection is shown by comparing state.profession with the keys
                    // "photographer", "makeup" and "retoucher". A value matching none of them
                    // highlights no chip.
                    ProfessionChip("摄影师", "承接拍摄", state.profession == "photographer") {
                        vm.onProfession("photographer")
                    }
                    ProfessionChip("化妆师", "承接妆面", state.profession == "makeup") {
                        vm.onProfession("makeup")
                    }
                    ProfessionChip("修图师", "承接精修", state.profession == "retoucher") {
                        vm.onProfession("retoucher")
                    }
                }
            }
            // This line only displays text. The chips above stay clickable on this screen.
            Text("身份为单选，已有订单后不能再切换", fontSize = rpxText(20),
                color = Pal.ink30, modifier = Modifier.padding(start = rpx(24), top = rpx(4)))
            SimpleFormRow("个人简介") {
                SimpleTextField(value = state.intro, onValueChange = { vm.onIntro(it) },
                    placeholder = "选填，如「5 年人像经验」")
            }
            // The label suffix and the required flag both follow state.stylesRequired. Editing is
            // disabled while state.saving, so the tags cannot change during a save.
            StyleTagFormBlock(
                label = if (state.stylesRequired) "擅长风格" else "擅长风格（选填）",
                required = state.stylesRequired,
                tags = state.tags, input = state.tagInput, hot = state.hotTags,
                enabled = !state.saving,
                onInputChange = { vm.onTagInput(it) }, onAdd = { vm.addTag(it) },
                onRemove = { vm.removeTag(it) },
            )

            Spacer(Modifier.height(rpx(48)))
            // While saving, the button is relabelled and disabled, which stops repeated taps from
            // calling save() again.
            PrimaryButton(if (state.saving) "保存中..." else "保存并进入", enabled = !state.saving) {
                vm.save()
            }
            Spacer(Modifier.height(rpx(60)))
        }
    }

    // 头像裁剪弹层。
    cropRequest?.let { req -> ImageCropOverlay(req = req, onDismiss = { cropRequest = null }) }
}

/** 身份单选卡，主色表示选中。 */
@Composable
private fun RowScope.ProfessionChip(
    label: String, subtitle: String, active: Boolean, onClick: () -> Unit,
) {
    // With weight(1f) on each of the three chips, each one gets a third of the row width left
    // after the two rpx(12) gaps. Padding comes after clickable, so the whole padded area is the
    // tap target.
    Column(
        modifier = Modifier.weight(1f)
            .background(if (active) Pal.ink else Pal.white, RoundedCornerShape(rpx(16)))
            .clickable(onClick = onClick)
            .padding(vertical = rpx(16)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, fontSize = rpxText(26), color = if (active) Pal.paper else Pal.ink65,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
        // The subtitle uses the lighter ink30 when inactive, to set it apart from the ink65 label.
        Text(subtitle, fontSize = rpxText(20), color = if (active) Pal.paper else Pal.ink30)
    }
}

/** 单选 chip，主色表示选中。 */
@Composable
internal fun RowScope.ChoiceChip(
    label: String, active: Boolean, onClick: () -> Unit,
) {
    // A corner radius of rpx(999) is larger than half the chip's height, so the shape draws as a
    // pill. With two weighted chips, each takes half the row minus the rpx(16) gap.
    Box(
        modifier = Modifier.weight(1f)
            .background(if (active) Pal.ink else Pal.white, RoundedCornerShape(rpx(999)))
            .clickable(onClick = onClick)
            .padding(vertical = rpx(16)),
        contentAlignment = Alignment.Center,
    ) {
        // The active and inactive colours and weights match the label styling in ProfessionChip,
        // so both kinds of chip show selection the same way.
        Text(
            label, fontSize = rpxText(26),
            color = if (active) Pal.paper else Pal.ink65,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
