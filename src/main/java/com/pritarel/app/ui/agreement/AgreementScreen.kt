/*
 * Shows either the user agreement or the privacy policy as one text block inside a card, chosen by
 * kind. Both texts are constants in this file, so changing them requires a new build.
 */
package com.pritarel.app.ui.agreement

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 协议页：kind = "user" 用户协议，"privacy" 隐私政策。文本随 App 发布。 */
@Composable
fun AgreementScreen(kind: String) {
    // Only the exact string "privacy" picks the policy. Any other kind, including a typo, shows
    // the user agreement.
    val privacy = kind == "privacy"
    PageScaffold(title = if (privacy) "隐私政策" else "用户协议") {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
            Text(if (privacy) PRIVACY_TEXT else USER_TEXT, color = Pal.ink65, fontSize = rpxText(26), lineHeight = rpxText(44))
        }
    }
}

/**
 * A raw string: its line breaks are kept as written, and the blank lines separate the numbered
 * sections on screen.
 */
private const val USER_TEXT = """欢迎使用本平台服务端 App。本 App 供与平台合作的摄影师、化妆师与修图师接收与处理拍摄订单。

一、账号：账号由平台开通，请妥善保管登录密码，不得转借他人使用。因账号保管不当造成的损失由账号持有人承担。

二、服务：你应按订单约定的时间、地点与内容提供服务，如实上传拍摄、妆造与修图成果，不得私下与顾客交易。

三、内容：你上传的照片仅用于订单交付与平台展示，须遵守法律法规并尊重顾客肖像权与隐私。

四、违规处理：违反本协议或平台规则的，平台可视情节暂停接单或冻结账号。

五、其他：平台可根据业务需要更新本协议，更新后继续使用即视为同意。"""

/**
 * Same layout as USER_TEXT. Editing either text changes only what this screen displays.
 */
private const val PRIVACY_TEXT = """我们重视你的个人信息保护。

一、收集的信息：手机号、姓名、性别、头像、简介与擅长风格等资料；订单处理中产生的照片、到店时间与位置信息。

二、使用目的：用于账号登录、派单与订单交付、结算对账，以及向合作门店与顾客展示你的服务资料。

三、权限：相机与相册用于上传拍摄与凭证照片；地图导航时会打开你设备上的地图应用。

四、共享：仅在完成订单所必需的范围内向合作门店与顾客提供信息，不会出售你的个人信息。

五、你的权利：你可在「我的」中查看和修改资料；如需注销账号，请通过「问题反馈」联系我们。"""
