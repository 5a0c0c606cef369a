/*
 * Carries one order's customer, shoot, selector, cloud-link, extra-retouch and package details,
 * plus a task status and its text.
 */
package com.pritarel.app.ui.photographer

/**
 * Every field has a default, so the class also gets a no-argument constructor.
 */
data class RetoucherOrder(
    val id: Long = 0,
    val orderNo: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val shootTime: String = "",
    val status: String = "",
    val selectorId: Long = 0,
    val selectorName: String = "",
    val selectCloudUrl: String = "",
    val retouchCloudUrl: String = "",
    val extraRetouch: Boolean = false,
    val extraRetouchCount: Int = 0,
    val extraRetouchAmount: Double = 0.0,
    val extraRetouchReceipt: String = "",
    val packageName: String = "",
    val packageItemName: String = "",
    val photographerName: String = "",
    val storeAName: String = "",
    val taskStatus: String = "",
    val taskStatusText: String = ""
)
