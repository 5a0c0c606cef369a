/*
 * Holds one selector's earnings row: order count, performance, product amount, commission rate,
 * base salary, commission and salary.
 */
package com.pritarel.app.ui.photographer

data class RetoucherEarningRow(
    val selectorId: Long = 0,
    val selectorName: String = "",
    val orderCount: Int = 0,
    val performance: Double = 0.0,
    val productAmount: Double = 0.0,
    val commissionRate: Double = 0.0,
    val baseSalary: Double = 0.0,
    val commission: Double = 0.0,
    val salary: Double = 0.0
)
