/*
 * Collects the old, new and confirmation passwords, checks them locally, then calls changePassword
 * in a coroutine. forceRequired chooses the mode. In first-time setup there is no old password and
 * no back button, and success replaces the stack with CHome. In a voluntary change the old
 * password is required, and success pops back. The saving flag disables the button while the
 * request runs.
 */
package com.pritarel.app.ui.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.login.PasswordField
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.rpx

/** 修改 / 设置登录密码。forceRequired：必须设置（不填原密码、不可返回），成功后进首页。 */
@Composable
fun ResetPasswordScreen(forceRequired: Boolean) {
    val nav = ServiceLocator.navigator
    val scope = rememberCoroutineScope()
    // The field values survive recomposition but live only as long as this composable.
    var oldPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    PageScaffold(title = if (forceRequired) "设置登录密码" else "修改登录密码", showBack = !forceRequired) {
        Column(Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(20))) {
            if (!forceRequired) SimpleFormRow("原密码") {
                PasswordField(oldPwd, "请输入原密码") { oldPwd = it }
            }
            SimpleFormRow("新密码") {
                PasswordField(newPwd, "至少 6 位") { newPwd = it }
            }
            SimpleFormRow("确认新密码") {
                PasswordField(confirm, "再次输入新密码") { confirm = it }
            }
            Spacer(Modifier.height(rpx(48)))
            // Both the label and enabled follow saving, which blocks a second submit while one is
            // running.
            PrimaryButton(if (saving) "提交中..." else "确认", enabled = !saving) {
                // Checks run in order and only the first failure toasts. For example, an empty new
                // password with a mismatched confirmation reports only the empty field.
                when {
                    !forceRequired && oldPwd.isEmpty() -> AppEvents.toast("请输入原密码")
                    newPwd.isEmpty() -> AppEvents.toast("请输入新密码")
                    confirm.isEmpty() -> AppEvents.toast("请再次输入新密码")
                    // An exact string comparison, so trailing spaces count as a mismatch.
                    newPwd != confirm -> AppEvents.toast("两次输入的新密码不一致")
                    else -> {
                        saving = true
                        scope.launch {
                            // 服务端错误（原密码错误、过短）由接口层 toast。
                            runCatching { ServiceLocator.commonApi.changePassword(if (forceRequired) null else oldPwd, newPwd) }
                                .onSuccess {
                                    AppEvents.toast("密码已修改")
                                    // replaceRoot instead of push, so the forced setup screen
                                    // cannot be returned to.
                                    if (forceRequired) nav.replaceRoot(Route.CHome) else nav.pop()
                                }
                            // Runs after success and failure alike, because runCatching swallows
                            // the exception. The failure toast comes from ApiClient.
                            saving = false
                        }
                    }
                }
            }
        }
    }
}
