@file:JvmName("CRetoucherTaskViewModelKt")

package com.pritarel.app.ui.photographer

/** 是否以 http:// 或 https:// 开头（不区分大小写）。 */
private fun String.startsWithHttp(): Boolean =
    startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)
