package com.pritarel.app.ui.photographer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.TodoItem
import com.pritarel.app.ui.components.NotificationsBody
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.nav.Route

/**
 * C-side inbox: todos alongside system notifications, each tappable
 * into the screen it's about.
 */
@Composable
fun CMessagesScreen() {
    // The session generation is part of the ViewModel key, so a new session gets a fresh ViewModel
    // instead of reusing the previous session's notifications.
    val key = "c-messages-${ServiceLocator.session.state.collectAsState().value.generation}"
    val vm: CMessagesViewModel = viewModel(key = key)
    val state by vm.state.collectAsState()
    val nav = ServiceLocator.navigator

    var todos by remember { mutableStateOf<List<TodoItem>>(emptyList()) }
    var refreshes by remember { mutableStateOf(0) }
    // Keyed on the ViewModel and the refresh count, so both loads run again whenever the generation
    // changes or 刷新 is tapped, and not on plain recomposition. A failed todo load keeps the todos
    // already shown.
    LaunchedEffect(vm, refreshes) {
        vm.load()
        todos = runCatching { ServiceLocator.commonApi.todos(true).items }.getOrElse { todos }
    }

    PageScaffold(
        title = "消息",
        showBack = false,
        actions = {},
        scrollable = true,
    ) {
        // Tapping a notification always marks it read, but navigates only when routeFor returns a
        // route.
        NotificationsBody(
            items = state.list,
            role = "C",
            todos = todos,
            loading = state.loading,
            readingAll = state.readingAll,
            readingIds = state.readingIds,
            deletingIds = state.deletingIds,
            onReadAll = { vm.readAll() },
            onItemClick = { n ->
                vm.markRead(n)
                vm.routeFor(n)?.let { nav.push(it) }
            },
            onTodoClick = { t ->
                if (t.refId > 0L) {
                    // Retouchers land on the retouch task; everyone else lands on the order.
                    val route = if (ServiceLocator.session.state.value.profile
                            .fieldOrNull("profession").asStringOrEmpty() == "retoucher") {
                        Route.CRetoucherTask(t.refId)
                    } else {
                        Route.COrderDetail(t.refId)
                    }
                    nav.push(route)
                }
            },
            onRefresh = { refreshes++ },
            onDelete = { n -> vm.delete(n) },
        )
    }
}
