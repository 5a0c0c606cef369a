package com.pritarel.app.ui.photographer

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.util.Format

// Page body of the order detail screen: header band, scrollable cards and makeup callbacks.
@Composable
private fun ColumnScope.COrderDetailPage(
  model: COrderDetailViewModel,
  context: Context,
  orderId: Long,
  state: State<COrderDetailViewModel.UiState>,
  previewUri: MutableState<String?>,
) {
  val order = state.value.order
  // The loading hint shows only when no order is held yet; a reload with an order already held
  // keeps showing it.
  if (state.value.loading && order == null) {
    EmptyHint("加载中...")
    return
  }
  // Loading has finished and still no order arrived.
  if (order == null) {
    EmptyHint("订单加载失败")
    return
  }

  // 化妆师的「化妆动作区」在 CardBox 之外。
  if (state.value.isMakeupArtist && state.value.hasMakeupPhase) {
    // This card sits outside the weighted column, so it keeps its own height and the column below
    // gets the remaining space. The callbacks are remembered on model, context and orderId, so
    // they stay stable across recompositions and change only when one of those changes.
    MakeupActionCard(
      item = order,
      acting = state.value.makeupActing,
      onStart = remember(model, context, orderId) { { uri: String -> model.makeupStart(context, orderId, uri) } },
      onFinish = remember(model, context, orderId) { { uri: String -> model.makeupFinish(context, orderId, uri) } },
    )
  }

  // 深色顶部状态带（ink 黑底，白字）。
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .weight(1f),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .background(Pal.ink)
        .padding(horizontal = 24.rpx(), vertical = 32.rpx()),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        text = Format.dreamerOrderStatusText(order),
        color = Pal.paper,
        fontSize = 34.rpxText(),
        fontWeight = FontWeight.SemiBold,
      )
      Text(
        text = order.orderNo,
        color = Pal.paper65,
        fontSize = 22.rpxText(),
      )
    }

    // Weight gives this column the height left under the header band, which verticalScroll needs
    // as a bound; only the cards scroll while the status band stays fixed.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f)
        .verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // 订单信息 CardBox
      CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 20.rpx())) {
        orderInfoCard(order, state)
      }
      // 拍摄信息 CardBox
      CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 8.rpx())) {
        shootInfoCard(order, context)
      }
      // 服务信息 CardBox
      CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 8.rpx())) {
        serviceInfoCard(order, context)
      }
      // 我的照片 CardBox（有照片才显）
      if (state.value.photos.isNotEmpty()) {
        CardBox(modifier = Modifier.padding(horizontal = 24.rpx(), vertical = 8.rpx())) {
          photosCard(state)
        }
      }
      // 化妆环节照片（makeupStartPhoto / makeupDonePhoto 有值才显示）
      if (state.value.isPhotographer && state.value.hasMakeupPhase &&
        (order.makeupStartPhoto.isNotBlank() || order.makeupDonePhoto.isNotBlank())
      ) {
        // Setting previewUri is what opens the photo preview; the lambda is remembered once and
        // reused.
        MakeupPhotosCard(item = order, onClick = remember { { uri: String -> previewUri.value = uri } })
      }
      // Keeps the last card from sitting flush against the bottom edge.
      Spacer(Modifier.height(40.rpx()))
    }
  }
}
