/*
 * Renders the current page from the top entry of the shared navigator's stack, mapping each route
 * variant to its screen and passing along the entry's uid or the route's own fields. It also hosts
 * the global toast, sends the user to login whenever the unauthorized event stream emits, and
 * hands system back to the navigator while it reports that it can go back. Any route not matched
 * here falls through to a placeholder page.
 */
package com.pritarel.photographer

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.account.AccountScreen
import com.pritarel.app.ui.account.ResetPasswordScreen
import com.pritarel.app.ui.agreement.AgreementScreen
import com.pritarel.app.ui.components.PlaceholderScreen
import com.pritarel.app.ui.components.ToastHost
import com.pritarel.app.ui.feedback.FeedbackScreen
import com.pritarel.app.ui.guide.GuideScreen
import com.pritarel.app.ui.location.LocationPreviewScreen
import com.pritarel.app.ui.login.LoginScreen
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.photographer.CBillsScreen
import com.pritarel.app.ui.photographer.CHomeScreen
import com.pritarel.app.ui.photographer.CMessagesScreen
import com.pritarel.app.ui.photographer.CMineScreen
import com.pritarel.app.ui.photographer.CMyOrdersScreen
import com.pritarel.app.ui.photographer.COrderDetailScreen
import com.pritarel.app.ui.photographer.COrdersReviewsScreen
import com.pritarel.app.ui.photographer.CProfileEditScreen
import com.pritarel.app.ui.photographer.CRetoucherEarningsScreen
import com.pritarel.app.ui.photographer.CRetoucherScreen
import com.pritarel.app.ui.photographer.CRetoucherTaskScreen
import com.pritarel.app.ui.photographer.CStoreManageScreen
import com.pritarel.app.ui.settings.SettingsCenterScreen

/**
 * App 根路由 Host：按导航栈的栈顶渲染当前页，非根页拦截系统返回。
 */
@Composable
fun AppRoot() {
    // Every navigation action in this function (replaceRoot, pop and the canGoBack check) goes
    // through this one navigator.
    val nav = ServiceLocator.navigator
    // collectAsState recomposes this root whenever the stack changes; with an empty stack the
    // function returns at once, so neither the toast host, the unauthorized listener nor the back
    // handler is composed.
    val entry = nav.stack.collectAsState().value.lastOrNull() ?: return

    // 全局 Toast 宿主
    ToastHost()

    // 未授权事件 → 强制跳登录
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit starts this collector once and keeps it across
        // recompositions; collect suspends for as long as the root stays composed, and each
        // emission calls replaceRoot with Login.
        AppEvents.unauthorized.collect { nav.replaceRoot(Route.Login) }
    }

    // Binding the route in the when subject smart-casts it per branch, so fields such as id,
    // orderId, kind, force or lat/lng can be read, while uid always comes from the stack entry
    // itself.
    when (val route = entry.route) {
        is Route.Login -> LoginScreen(
            clientRoles = listOf("C" to "逐梦者"),
            serviceRoles = listOf("photographer" to "摄影师", "makeup" to "化妆师", "retoucher" to "修图师"),
            defaultRole = "逐梦者",
        )
        is Route.CHome -> CHomeScreen()
        is Route.CMessages -> CMessagesScreen()
        is Route.CMine -> CMineScreen { nav.replaceRoot(Route.Login) }
        is Route.Settings -> SettingsCenterScreen(
            identityName = "C",
            onLoggedOut = { nav.replaceRoot(Route.Login) },
            onBack = { nav.pop() },
        )
        is Route.CProfileEdit -> CProfileEditScreen()
        is Route.COrderDetail -> COrderDetailScreen(entry.uid, route.id)
        is Route.CMyOrders -> CMyOrdersScreen(entryUid = entry.uid)
        is Route.CStoreManage -> CStoreManageScreen(selfUid = entry.uid)
        is Route.COrdersReviews -> COrdersReviewsScreen(entryUid = entry.uid)
        is Route.CBills -> CBillsScreen(entryUid = entry.uid)
        is Route.CRetoucher -> CRetoucherScreen()
        is Route.CRetoucherTask -> CRetoucherTaskScreen(entryUid = entry.uid, orderId = route.orderId)
        is Route.CRetoucherEarnings -> CRetoucherEarningsScreen(entryUid = entry.uid)
        // 帮助引导
        is Route.Guide -> GuideScreen(role = route.role)
        // 问题反馈
        is Route.Feedback -> FeedbackScreen()
        // 协议（按 kind 展示对应页）
        is Route.Agreement -> AgreementScreen(route.kind)
        // 账号与安全
        is Route.Account -> AccountScreen()
        // 修改 / 设置登录密码
        is Route.ResetPassword -> ResetPasswordScreen(forceRequired = route.force)
        // App 内地图预览
        is Route.LocationPreview -> LocationPreviewScreen(route.name, route.lat, route.lng)
        else -> PlaceholderScreen("页面不可用", "该页面属于其他端的应用，请使用对应的 App")
    }

    // 仅非根页拦截系统返回
    BackHandler(enabled = nav.canGoBack) { nav.pop() }
}
