package com.pritarel.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.voice.VoiceWatch

/** 设置：账号与安全、协议、问题反馈、帮助引导、退出登录。identityName 为本端身份 key（"C"）。 */
@Composable
fun SettingsCenterScreen(identityName: String, onLoggedOut: () -> Unit, onBack: () -> Unit) {
    val nav = ServiceLocator.navigator
    PageScaffold(title = "设置", onBack = onBack) {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
            EntryRow("账号与安全") { nav.push(Route.Account) }
            EntryRow("用户协议") { nav.push(Route.Agreement("user")) }
            EntryRow("隐私政策") { nav.push(Route.Agreement("privacy")) }
            EntryRow("问题反馈") { nav.push(Route.Feedback) }
            EntryRow("帮助引导") { nav.push(Route.Guide(identityName)) }
        }
        OutlineButton("退出登录", Modifier.padding(horizontal = rpx(24), vertical = rpx(32))) {
            VoiceWatch.reset()
            ServiceLocator.session.clearLogin()
            onLoggedOut()
        }
    }
}

/** 列表入口行：左标签，右侧值与箭头；onClick 为 null 时只展示。 */
@Composable
fun EntryRow(label: String, value: String = "", onClick: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = rpx(24)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Pal.ink, fontSize = rpxText(28), modifier = Modifier.weight(1f))
        if (value.isNotEmpty()) Text(value, color = Pal.ink45, fontSize = rpxText(26))
        if (onClick != null) Text("›", color = Pal.ink30, fontSize = rpxText(32), modifier = Modifier.padding(start = rpx(12)))
    }
}
