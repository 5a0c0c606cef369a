package com.pritarel.app.ui.photographer

/** 一份交付成品（已读入内存的字节）。 */
data class DeliveryFile(
    val fileName: String,
    val mime: String,
    val bytes: ByteArray,
)
