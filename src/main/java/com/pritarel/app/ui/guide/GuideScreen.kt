/*
 * Shows numbered help steps for a role, each step as a card with its title and body, taken from a
 * text table built into the app.
 */
package com.pritarel.app.ui.guide

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 帮助引导：按身份（role，本端为 "C"）展示使用步骤。文本随 App 发布。 */
@Composable
fun GuideScreen(role: String) {
    // An unknown role falls back to the "C" list, which is present in GUIDES, so getValue does not
    // throw here.
    val steps = GUIDES[role] ?: GUIDES.getValue("C")
    PageScaffold(title = "帮助引导") {
        // Numbering starts at 1: index 0 renders as "1. " before its title.
        steps.forEachIndexed { i, (title, text) ->
            CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
                Text("${i + 1}. $title", color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
                Text(text, color = Pal.ink65, fontSize = rpxText(26), lineHeight = rpxText(42), modifier = Modifier.padding(top = rpx(12)))
            }
        }
    }
}

/**
 * Keyed by role. Each value is an ordered list of title-to-body pairs, shown in this order.
 */
private val GUIDES = mapOf(
    "C" to listOf(
        "完善资料" to "首次登录后填写头像、姓名、身份与擅长风格，资料会展示给派单的摄影店。",
        "合作门店" to "在「我的 - 合作门店」申请加入摄影店或妆造店，或接受门店的合作邀请。",
        "接单" to "在「我的」打开接单开关后，门店派给你的订单会出现在「订单」页，并有消息提醒。",
        "拍摄" to "顾客到达后在订单详情点「顾客到达」，添加照片后上传并开始拍摄；化妆师上传开妆照与完成照。",
        "修图" to "修图师在「订单 - 修图工作台」认领任务，提交底片与精修网盘链接。",
        "账单" to "在「我的 - 账单管理」按时间与渠道查看入账，并可导出明细。",
    ),
)
