package com.pritarel.app.ui.theme

import android.content.res.Resources
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 设计稿单位 rpx：屏幕宽度的 1/750。屏宽取自系统配置，所以组合外也能换算。
private fun rpxScale(): Float {
    val widthDp = Resources.getSystem().configuration.screenWidthDp
    return (if (widthDp > 0) widthDp else 375) / 750f
}

fun rpx(v: Int): Dp = (v * rpxScale()).dp

@JvmName("rpxExt")
fun Int.rpx(): Dp = rpx(this)

val Int.rpx: Dp get() = rpx(this)

fun rpxText(v: Int): TextUnit = (v * rpxScale()).sp

fun rpxText(v: Float): TextUnit = (v * rpxScale()).sp

@JvmName("rpxTextExt")
fun Int.rpxText(): TextUnit = rpxText(this)

@JvmName("rpxTextFloatExt")
fun Float.rpxText(): TextUnit = rpxText(this)

val Int.rpxText: TextUnit get() = rpxText(this)
