/*
 * Shows the logged-in phone number taken from the session, plus a row that opens the
 * change-password screen. Collecting the session state recomposes the screen when applyMe or a
 * logout replaces the stored user.
 */
package com.pritarel.app.ui.account

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.settings.EntryRow
import com.pritarel.app.ui.theme.rpx

/** 账号与安全：登录手机号，修改登录密码。 */
@Composable
fun AccountScreen() {
    val nav = ServiceLocator.navigator
    val user = ServiceLocator.session.state.collectAsState().value.user
    PageScaffold(title = "账号与安全") {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
            // The phone is read from the raw user JsonObject. A null user or a missing field shows
            // empty text.
            EntryRow("手机号", user.fieldOrNull("phone").asStringOrEmpty())
            // false selects the voluntary mode, which asks for the old password and lets the user
            // go back.
            EntryRow("修改登录密码") { nav.push(Route.ResetPassword(false)) }
        }
    }
}
