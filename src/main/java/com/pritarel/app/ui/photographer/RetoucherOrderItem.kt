package com.pritarel.app.ui.photographer

import androidx.compose.runtime.Composable
import com.pritarel.app.ui.nav.AppNavigator
import com.pritarel.app.ui.nav.Route

/**
 * One task card in the retoucher list: on the "available" tab an [AvailableCard]
 * that claims the order and then opens its task, otherwise a [MineTaskCard] that
 * opens the task directly.
 */
@Composable
internal fun RetoucherOrderItem(
    item: RetoucherOrder,
    s: CRetoucherViewModel.UiState,
    vm: CRetoucherViewModel,
    nav: AppNavigator,
) {
    if (s.activeTab == "available") {
        val claiming = s.claimingId == item.id
        // A claimingId of 0 means no claim is in progress; any active claim, including this card's
        // own, sets otherClaiming.
        val otherClaiming = s.claimingId != 0L
        AvailableCard(
            order = item,
            claiming = claiming,
            disabled = otherClaiming,
            onClaim = { vm.claim(item.id) { nav.push(Route.CRetoucherTask(item.id)) } },
        )
    } else {
        MineTaskCard(
            order = item,
            onClick = { nav.push(Route.CRetoucherTask(item.id)) },
        )
    }
}
