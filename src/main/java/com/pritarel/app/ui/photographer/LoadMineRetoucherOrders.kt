/*
 * Fetches the retoucher's own orders from storeBApi as RetoucherOrder values.
 */
package com.pritarel.app.ui.photographer

internal suspend fun CRetoucherTaskViewModel.loadMineRetoucherOrders(): List<RetoucherOrder> =
    storeBApi.retoucherMyOrders().toRetoucherOrders()
