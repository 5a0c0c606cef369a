package com.pritarel.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

/** 全局色板：墨色（ink）及其透明度梯度、纸色（paper）与几个强调色。inkNN = 墨色 NN% 不透明度。 */
object Pal {
    val ink = Color(0xFF1F1A17)
    val ink02 = ink.copy(alpha = 0.02f)
    val ink06 = ink.copy(alpha = 0.06f)
    val ink14 = ink.copy(alpha = 0.14f)
    val ink30 = ink.copy(alpha = 0.30f)
    val ink45 = ink.copy(alpha = 0.45f)
    val ink55 = ink.copy(alpha = 0.55f)
    val ink65 = ink.copy(alpha = 0.65f)
    val paper = Color(0xFFF6F2EC)
    val paper65 = paper.copy(alpha = 0.65f)
    val white = Color(0xFFFFFFFF)
    val amber = Color(0xFFC8892B)
    val teal = Color(0xFF2F7F7A)
    val danger = Color(0xFFD64541)
    val frozenRed = Color(0xFFB3261E)
}

/** 标题用衬线字体（系统衬线体）。 */
val serifFamily: FontFamily = FontFamily.Serif
