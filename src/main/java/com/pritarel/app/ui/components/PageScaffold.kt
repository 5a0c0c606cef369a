/*
 * Lays out every page as a fixed header, a content column that fills the remaining height, and, on
 * tab root pages, a bottom tab bar. PageScaffold watches the navigator's stack, so the back arrow
 * and the tab bar appear or vanish as pages are pushed, popped or replaced. TabBar reads the
 * shared tabs list and calls the navigator's switchTab, which rebuilds the stack with one entry;
 * PageScaffold then sees a single tab root and shows the bar with the new tab active.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.shared.R

/**
 * 页面骨架：标题栏（返回箭头 / leading 插槽、居中标题、右侧 topRight + actions 插槽）、
 * 可滚动或固定高度的 ColumnScope 内容区；导航栈只剩一个 tab 根页（订单/消息/我的）时底部带 tab 栏。
 * scrollable = false 时内容区高度有界，可在其中用 weight(1f) 放懒加载列表。
 */
@Composable
fun PageScaffold(
    title: String,
    showBack: Boolean = true,
    onBack: () -> Unit = { ServiceLocator.navigator.pop() },
    scrollable: Boolean = true,
    topRight: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    tabRoot: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Collected as state so the header and tab bar recompose whenever the navigator pushes, pops
    // or replaces the stack.
    val stack by ServiceLocator.navigator.stack.collectAsState()
    // The tab bar shows only when the stack holds exactly one entry and that entry is CHome,
    // CMessages or CMine. A page pushed over a tab, or a single Login root, yields null and no
    // bar.
    val tabRoute = stack.singleOrNull()?.route
        ?.takeIf { it is Route.CHome || it is Route.CMessages || it is Route.CMine }

    Column(Modifier.fillMaxSize().background(Pal.paper)) {
        Box(Modifier.fillMaxWidth().heightIn(min = rpx(88)).padding(horizontal = rpx(24))) {
            Row(Modifier.align(Alignment.CenterStart), verticalAlignment = Alignment.CenterVertically) {
                when {
                    // A supplied leading slot replaces the back arrow entirely, whatever showBack,
                    // tabRoot or the stack size say; with no leading slot the arrow also needs
                    // more than one stack entry.
                    leading != null -> leading()
                    // 根页没有可返回的页面，不画返回箭头。
                    showBack && !tabRoot && stack.size > 1 -> Text(
                        "‹", color = Pal.ink, fontSize = rpxText(56),
                        modifier = Modifier.clickable(onClick = onBack).padding(end = rpx(24)),
                    )
                }
            }
            // The 96 horizontal padding keeps a long, ellipsized title clear of the left and right
            // slots, which share the same Box and would otherwise be drawn over it.
            Text(
                title, color = Pal.ink, fontSize = rpxText(34), fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = rpx(96)),
            )
            Row(
                Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.spacedBy(rpx(12)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // topRight is drawn before actions, and both sit at the end of the header 12
                // apart.
                topRight?.invoke()
                actions?.invoke()
            }
        }
        // weight(1f) gives the content all the height left between the header and the tab bar.
        // With scrollable = false that height stays bounded, so a child can take weight(1f)
        // itself; with true the column scrolls instead.
        Column(
            Modifier.fillMaxWidth().weight(1f)
                .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier),
            content = content,
        )
        if (tabRoute != null) TabBar(tabRoute)
    }
}

/**
 * Pairs a tab's route with its label, its normal and active icons and the test tag used to find
 * it.
 */
private class TabSpec(val route: Route, val label: String, val icon: Int, val activeIcon: Int, val tag: String)

private val tabs = listOf(
    TabSpec(Route.CHome, "订单", R.drawable.tab_home, R.drawable.tab_home_active, "tab_home"),
    TabSpec(Route.CMessages, "消息", R.drawable.tab_message, R.drawable.tab_message_active, "tab_message"),
    TabSpec(Route.CMine, "我的", R.drawable.tab_mine, R.drawable.tab_mine_active, "tab_mine"),
)

@Composable
private fun TabBar(current: Route) {
    Column(Modifier.fillMaxWidth().background(Pal.white)) {
        Hairline()
        Row(Modifier.fillMaxWidth()) {
            // A tab is active when its route equals the current one; the tab routes are data
            // objects, so equality holds across references.
            tabs.forEach { tab ->
                val active = tab.route == current
                // Tapping the already active tab does nothing, so switchTab is only called for a
                // different tab.
                Column(
                    Modifier.weight(1f).testTag(tab.tag)
                        .clickable { if (!active) ServiceLocator.navigator.switchTab(tab.route) }
                        .padding(vertical = rpx(12)),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Image(painterResource(if (active) tab.activeIcon else tab.icon), null, Modifier.size(rpx(44)))
                    Text(tab.label, color = if (active) Pal.ink else Pal.ink45, fontSize = rpxText(20))
                }
            }
        }
    }
}

/** 不可用页面的占位：标题 + 一行说明。 */
@Composable
fun PlaceholderScreen(title: String, message: String) {
    PageScaffold(title) { EmptyHint(message) }
}
