/*
 * Fetches the available retoucher orders from storeBApi as RetoucherOrder values.
 */
package com.pritarel.app.ui.photographer

internal suspend fun CRetoucherTaskViewModel.loadAvailableRetoucherOrders(): List<RetoucherOrder> =
    storeBApi.retoucherAvailable().toRetoucherOrders()
