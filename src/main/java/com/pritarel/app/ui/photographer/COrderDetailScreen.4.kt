package com.pritarel.app.ui.photographer

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.InnerTitle
import com.pritarel.app.ui.components.RemoteImage
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

/** 顾客信息：手机号 / 备用手机点击拨打，微信号点击复制 */
@Composable
private fun CustomerInfoCard(item: OrderItem, context: Context) {
    CardBox {
        InnerTitle("顾客信息")
        DetailRow("顾客姓名", item.customerName)
        // The phone row is always shown, even when blank, unlike the optional WeChat and backup
        // rows below.
        ContactRow("手机号", item.customerPhone) { dial(context, item.customerPhone) }
        if (item.customerWechat.isNotBlank()) {
            // The WeChat ID is copied rather than dialed, so this row passes its own action label.
            ContactRow("微信号", item.customerWechat, "复制") { copyText(context, item.customerWechat) }
        }
        if (item.customerBackupPhone.isNotBlank()) {
            ContactRow("备用手机", item.customerBackupPhone) { dial(context, item.customerBackupPhone) }
        }
        if (item.remark.isNotBlank()) DetailRow("备注", item.remark)
        DetailRow("下单店铺", item.displayStoreAName)
    }
}

/** 已上传照片：数量 + 小程序端查看提示 */
@Composable
private fun PhotosSection(state: State<COrderDetailViewModel.UiState>) {
    // Reading through the delegate makes the photo count follow later state updates.
    val s by state
    CardBox {
        InnerTitle("已上传照片（${s.photos.size}）")
        Text("顾客可在小程序端查看你上传的拍摄原片", fontSize = 22.rpxText(), color = Pal.ink45)
    }
}

/** 妆造照片：开妆照 / 妆造完成照（点击预览） */
@Composable
private fun MakeupPhotosCard(order: OrderItem, onPreview: (String) -> Unit) {
    CardBox(Modifier.padding(horizontal = 24.rpx(), vertical = 8.rpx())) {
        InnerTitle("妆造照片")
        // Each photo block is skipped when its URL is blank, but the card and its title always
        // render, even when both photos are missing.
        if (order.makeupStartPhoto.isNotBlank()) {
            RemoteImage(
                order.makeupStartPhoto, w = 220.rpx(), h = 220.rpx(),
                modifier = Modifier.clickable { onPreview(order.makeupStartPhoto) },
                shape = RoundedCornerShape(12.rpx())
            )
            Text("开妆照", fontSize = 22.rpxText(), color = Pal.ink45, modifier = Modifier.padding(top = 8.rpx()))
            Spacer(Modifier.height(16.rpx()))
        }
        if (order.makeupDonePhoto.isNotBlank()) {
            RemoteImage(
                order.makeupDonePhoto, w = 220.rpx(), h = 220.rpx(),
                modifier = Modifier.clickable { onPreview(order.makeupDonePhoto) },
                shape = RoundedCornerShape(12.rpx())
            )
            // The time suffix is added only when makeupDoneAt is non-blank, giving "妆造完成照 ·
            // <formatted time>"; otherwise the label stays bare, so Format.formatDateTime never
            // receives a blank string.
            Text(
                "妆造完成照" + (order.makeupDoneAt.takeIf { it.isNotBlank() }?.let { " · ${Format.formatDateTime(it)}" }
                    ?: ""),
                fontSize = 22.rpxText(), color = Pal.ink45, modifier = Modifier.padding(top = 8.rpx())
            )
        }
    }
}
