/*
 * Renders the login form and a masked password field. LoginScreen keeps the identity choice in
 * local state and forwards profession, phone and password edits to LoginViewModel. It draws from
 * the view model's state flow, so the fields and the button label follow its UiState. Tapping the
 * button calls login, which validates the input, calls the API and navigates on success.
 */
package com.pritarel.app.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.photographer.ChoiceChip
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/** 登录页：身份（clientRoles，defaultRole 为其标签）+ 职业（serviceRoles）+ 手机号密码。 */
@Composable
fun LoginScreen(clientRoles: List<Pair<String, String>>, serviceRoles: List<Pair<String, String>>, defaultRole: String) {
    // viewModel() returns the same instance across recompositions, so typed input and the loading
    // flag survive redraws.
    val vm: LoginViewModel = viewModel()
    val st by vm.state.collectAsState()
    // Identity is matched by label, not key: defaultRole must equal one of the clientRoles labels
    // for a chip to start selected.
    var role by remember { mutableStateOf(defaultRole) }

    PageScaffold(title = "登录", showBack = false) {
        Column(Modifier.fillMaxWidth().padding(horizontal = rpx(24))) {
            Text("欢迎登录", fontSize = rpxText(40), fontFamily = serifFamily, color = Pal.ink,
                fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = rpx(48), bottom = rpx(8)))
            Text("使用平台分配的手机号与密码登录", fontSize = rpxText(24), color = Pal.ink45,
                modifier = Modifier.padding(bottom = rpx(28)))

            SimpleFormRow("身份") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rpx(12))) {
                    // Only the labels are used here; the keys of clientRoles are ignored.
                    for ((_, label) in clientRoles) ChoiceChip(label, role == label) { role = label }
                }
            }
            SimpleFormRow("职业") {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rpx(12))) {
                    // Profession chips compare the key with st.profession and send the key, so the
                    // view model stores keys from serviceRoles, never labels.
                    for ((k, label) in serviceRoles) ChoiceChip(label, st.profession == k) { vm.onProfession(k) }
                }
            }
            SimpleFormRow("手机号") {
                SimpleTextField(value = st.phone, placeholder = "请输入手机号", onValueChange = { vm.onPhone(it) },
                    keyboardType = KeyboardType.Phone)
            }
            SimpleFormRow("密码") {
                PasswordField(st.password, "请输入密码") { vm.onPassword(it) }
            }

            Spacer(Modifier.height(rpx(48)))
            // Disabled while loading; login also returns early when loading is already true.
            PrimaryButton(if (st.loading) "登录中..." else "登录", Modifier.fillMaxWidth(), enabled = !st.loading) {
                vm.login()
            }
            Spacer(Modifier.height(rpx(60)))
        }
    }
}

/** 密码输入框：与 SimpleTextField 同样式，输入内容以圆点显示。 */
@Composable
fun PasswordField(value: String, placeholder: String, onValueChange: (String) -> Unit) {
    // The placeholder sits under the text field in the same Box and shows only while value is
    // empty, so it disappears with the first typed character.
    Box(Modifier.fillMaxWidth()) {
        if (value.isEmpty()) Text(placeholder, color = Pal.ink30, fontSize = rpxText(28))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(28)),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            cursorBrush = SolidColor(Pal.ink),
        )
    }
}
