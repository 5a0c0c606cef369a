/*
 * Renders the retoucher workbench: a stats card with a monthly salary summary and a link to
 * earnings, a tab switch between claimable orders and the user's own orders, and a pull-to-refresh
 * order list. The screen reads one state flow from CRetoucherViewModel. Tab changes, claims and
 * refreshes go back to the view model, and navigation goes through ServiceLocator.navigator. Each
 * figure or list area shows a dash, a spinner or a hint until its part of the state reports loaded
 * or failed. AvailableCard and MineTaskCard share OrderHeader and OrderLine for their layout.
 */
package com.pritarel.app.ui.photographer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.Segmented
import com.pritarel.app.ui.components.SegmentedStyle
import com.pritarel.app.ui.components.StatusTag
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily
import com.pritarel.app.util.Format

/**
 * 修图 C 端工作台。加载失败时已加载的列表保留显示。
 */
@Composable
fun CRetoucherScreen() {
  val vm: CRetoucherViewModel = viewModel()
  val state by vm.state.collectAsState()
  val navigator = ServiceLocator.navigator

  // With the Unit key, the effect runs once each time the screen enters composition, not on
  // recomposition. The first load uses refresh() without the flag that pull-to-refresh and retry
  // pass.
  LaunchedEffect(Unit) { vm.refresh() }

  PageScaffold("修图工作台", true, { navigator.pop() }, false) {
    // Destructuring follows the component order of state.counts: the first is the available count,
    // the second the claimed count, the third the count pending refinement.
    val (availableCount, mineCount, pendingRefineCount) = state.counts
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
      Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // A count is passed only once its source list has loaded. Before that, StatCell gets null
        // and shows a dash, so a default zero is never presented as a real zero.
        StatCell("待认领", if (state.availableLoaded) availableCount else null, modifier = Modifier.weight(1f))
        StatCell("已认领", if (state.mineLoaded) mineCount else null, modifier = Modifier.weight(1f))
        StatCell("待精修", if (state.mineLoaded) pendingRefineCount else null, modifier = Modifier.weight(1f))
        // This cell reads retouchPending but is gated on availableLoaded, not mineLoaded.
        StatCell(
          "待修图",
          if (state.availableLoaded) state.retouchPending else null,
          modifier = Modifier.weight(1f)
        )
      }
      Spacer(Modifier.height(rpx(16)))
      Box(
        Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(rpx(16)))
          .background(Pal.ink02)
          .padding(horizontal = rpx(24), vertical = rpx(18)),
        contentAlignment = Alignment.TopStart
      ) {
        // The property is copied into a local so that the null check below smart-casts it to a
        // number.
        val salary = state.salary
        if (salary != null) {
          Column(horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Text("应发工资（本月）", color = Pal.ink45, fontSize = rpxText(24))
              Spacer(Modifier.width(rpx(16)))
              Text(
                "¥${"%.2f".format(salary)}（${state.salaryOrderCount} 单）",
                color = Pal.ink,
                fontSize = rpxText(30),
                fontWeight = FontWeight.SemiBold
              )
            }
            if (state.salaryNote.isNotBlank()) {
              Spacer(Modifier.height(rpx(6)))
              Text(state.salaryNote, color = Pal.ink45, fontSize = rpxText(20))
            }
          }
        } else {
          // An error takes precedence over loading, so the failure text stays while a retry is in
          // flight. "No data" appears only when earnings loaded without error and salary is still
          // null.
          val hint = when {
            state.earningsError != null -> "应发工资（本月）：加载失败"
            !state.earningsLoaded -> "应发工资（本月）：加载中…"
            else -> "应发工资（本月）：暂无数据"
          }
          Text(hint, color = Pal.ink45, fontSize = rpxText(24))
        }
      }
      Spacer(Modifier.height(rpx(16)))
      // A radius of 999 rpx exceeds half the box height, which gives a pill shape. Clipping comes
      // before clickable so the ripple stays inside it, and heightIn keeps at least a 48dp touch
      // target.
      Box(
        Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(rpx(999)))
          .background(Pal.ink02)
          .clickable { navigator.push(Route.CRetoucherEarnings) }
          .heightIn(min = 48.dp)
          .padding(vertical = rpx(16)),
        contentAlignment = Alignment.Center
      ) {
        Text("我的业绩", color = Pal.ink, fontSize = rpxText(26))
      }
    }
    // The selected option is found with first, which throws if state.activeTab does not match the
    // first element of any pair in vm.tabs.
    Segmented(
      options = vm.tabs,
      selected = vm.tabs.first { it.first == state.activeTab },
      label = { it.second },
      style = SegmentedStyle.Underline,
      onSelect = { vm.onTab(it.first) }
    )
    PullRefreshList(refreshing = state.refreshing, onRefresh = { vm.refresh(true) }) {
      // Errors from all three sources are merged whatever the active tab is. For example, two
      // errors A and B give "A；B。已加载的数据保留显示，请重试更新。".
      val errors = listOfNotNull(
        state.availableError,
        state.mineError,
        state.earningsError
      )
      if (errors.isNotEmpty()) {
        item {
          RetoucherErrorCard(
            message = errors.joinToString("；") + "。已加载的数据保留显示，请重试更新。",
            busy = state.loading || state.refreshing,
            onRetry = { vm.refresh(true) }
          )
        }
      }
      // The loaded flag and error come from the active tab's source. Any tab value other than
      // "mine" uses the available source.
      val loaded = if (state.activeTab == "mine") state.mineLoaded else state.availableLoaded
      val error = if (state.activeTab == "mine") state.mineError else state.availableError
      val visible = state.visible
      // The spinner appears only while this tab has never loaded, has no error, and a fetch is
      // running. After the first load, refreshes keep the list visible under the pull indicator.
      if (!loaded && error == null && (state.loading || state.refreshing)) {
        item { RetoucherLoadingHint("正在加载修图任务…") }
      } else if (visible.isEmpty()) {
        // An empty list with an error shows only the error card. An empty list that has not loaded
        // and is not loading shows nothing.
        if (error == null && loaded) {
          item {
            EmptyHint(
              if (state.activeTab == "mine") "暂无我的订单，去「待认领」看看" else "暂无可认领的订单，可下拉刷新"
            )
          }
        }
      } else {
        // Keying by id keeps each item's identity across refreshes. Lazy lists reject duplicate
        // keys, so ids in visible must be unique.
        items(visible, key = { it.id }) { order ->
          if (state.activeTab == "available") {
            AvailableCard(
              order = order,
              claiming = state.claimingId == order.id,
              disabled = state.claimingId != 0L,
              onClaim = { vm.claim(order.id) { navigator.push(Route.CRetoucherTask(order.id)) } }
            )
          } else {
            MineTaskCard(order = order, onClick = { navigator.push(Route.CRetoucherTask(order.id)) })
          }
        }
        // This trailing spacer leaves room below the last card. It is added only when the list has
        // items.
        item {
          Spacer(Modifier.height(rpx(24)))
        }
      }
    }
  }
}

/**
 * Centered row with a small spinner followed by the given text.
 */
@Composable
fun RetoucherLoadingHint(text: String) {
  Row(
    Modifier.fillMaxWidth().padding(rpx(32)),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.CenterVertically
  ) {
    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Pal.ink, strokeWidth = 2.dp)
    Spacer(Modifier.width(rpx(16)))
    Text(text, color = Pal.ink65, fontSize = rpxText(26))
  }
}

/**
 * While busy, the retry button is disabled and relabeled, so a retry cannot be started again while
 * a load is running.
 */
@Composable
fun RetoucherErrorCard(message: String, busy: Boolean, onRetry: () -> Unit) {
  CardBox(modifier = Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
    Text(message, color = Pal.danger, fontSize = rpxText(24), lineHeight = rpxText(36))
    Spacer(Modifier.height(rpx(16)))
    PrimaryButton(
      text = if (busy) "正在重试…" else "重新加载",
      enabled = !busy,
      onClick = onRetry,
      modifier = Modifier.heightIn(min = 48.dp)
    )
  }
}

/**
 * The ColumnScope receiver is needed for weight(1f), which makes the list fill the height left in
 * the enclosing column below the tabs. Because the LazyColumn fills the box, the pull gesture also
 * works when the list is empty.
 */
@Composable
private fun ColumnScope.PullRefreshList(
  refreshing: Boolean,
  onRefresh: () -> Unit,
  content: LazyListScope.() -> Unit
) {
  PullToRefreshBox(
    isRefreshing = refreshing,
    onRefresh = onRefresh,
    modifier = Modifier.fillMaxWidth().weight(1f)
  ) {
    LazyColumn(modifier = Modifier.fillMaxSize(), content = content)
  }
}

/**
 * A null value shows a dash instead of a number.
 */
@Composable
private fun StatCell(label: String, value: Int?, modifier: Modifier = Modifier) {
  Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
    Text(
      text = value?.toString() ?: "—",
      color = Pal.ink,
      fontSize = rpxText(46),
      fontWeight = FontWeight.SemiBold,
      fontFamily = serifFamily
    )
    Spacer(Modifier.height(rpx(6)))
    Text(label, color = Pal.ink45, fontSize = rpxText(22))
  }
}

/**
 * Only the claim button is clickable, not the card. When disabled, its background turns to ink30
 * and clicks are ignored, and claiming only swaps the button label.
 */
@Composable
internal fun AvailableCard(
  order: RetoucherOrder,
  claiming: Boolean,
  disabled: Boolean,
  onClaim: () -> Unit
) {
  CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(10))) {
    OrderHeader(order)
    OrderLine("套餐", order.packageName)
    OrderLine("拍摄时间", Format.shootTimeText(order.shootTime))
    OrderLine("顾客", order.customerName)
    OrderLine("摄影师", order.photographerName)
    if (order.selectCloudUrl.isNotBlank()) {
      OrderLine("底片链接", order.selectCloudUrl)
    }
    Spacer(Modifier.height(rpx(18)))
    Box(
      Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(rpx(24)))
        .background(if (disabled) Pal.ink30 else Pal.ink)
        .clickable(enabled = !disabled, onClick = { onClaim() })
        .heightIn(min = 48.dp)
        .padding(vertical = rpx(20)),
      contentAlignment = Alignment.Center
    ) {
      Text(
        text = if (claiming) "认领中..." else "认领任务",
        color = Pal.paper,
        fontSize = rpxText(28),
        fontWeight = FontWeight.Medium
      )
    }
  }
}

@Composable
internal fun MineTaskCard(order: RetoucherOrder, onClick: () -> Unit) {
  CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(10)).clickable(onClick = onClick)) {
    OrderHeader(order)
    OrderLine("套餐", order.packageName)
    OrderLine("拍摄时间", Format.shootTimeText(order.shootTime))
    OrderLine("顾客", order.customerName)
    if (order.selectCloudUrl.isNotBlank()) {
      OrderLine("底片链接", order.selectCloudUrl)
    }
    if (order.retouchCloudUrl.isNotBlank()) {
      OrderLine("精修链接", order.retouchCloudUrl)
    }
    if (order.extraRetouch) {
      OrderLine("加修", "${order.extraRetouchCount} 张 · ${Format.formatMoney(order.extraRetouchAmount)}")
    }
    // Only the statuses pending_select and pending_retouch get a specific next step. Every other
    // status shows the generic view-records text.
    Text(
      text = when (order.status) {
        "pending_select" -> "下一步：选片并确认完成  ›"
        "pending_retouch" -> "下一步：交付精修 / 查看或修改加修信息  ›"
        else -> "查看任务与交付记录  ›"
      },
      modifier = Modifier.fillMaxWidth().padding(top = rpx(20)),
      color = Pal.ink,
      fontSize = rpxText(24)
    )
  }
}

/**
 * A blank store name makes the title fall back to the order number. The order number then gets its
 * own second line only when the store name is present, so it never appears twice. weight with fill
 * = false lets a long title shrink and ellipsize without pushing out the status tag. The tag text
 * prefers taskStatusText and falls back to Format.statusText.
 */
@Composable
private fun OrderHeader(order: RetoucherOrder) {
  Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
    Text(
      text = order.storeAName.ifBlank { "订单 ${order.orderNo}" },
      modifier = Modifier.weight(1f, fill = false),
      color = Pal.ink,
      fontSize = rpxText(30),
      fontWeight = FontWeight.Medium,
      fontFamily = serifFamily,
      overflow = TextOverflow.Ellipsis,
      maxLines = 1
    )
    Spacer(Modifier.width(rpx(16)))
    StatusTag(order.status, order.taskStatusText.ifBlank { Format.statusText(order.status) })
  }
  if (order.storeAName.isNotBlank()) {
    Text(order.orderNo, modifier = Modifier.padding(top = rpx(8)), color = Pal.ink30, fontSize = rpxText(22), maxLines = 1)
  }
}

/**
 * The fixed 140 rpx label width lines up values across rows. A blank value shows a dash, and long
 * values are cut to one line with an ellipsis.
 */
@Composable
private fun OrderLine(label: String, value: String) {
  Row(Modifier.fillMaxWidth().padding(top = rpx(12)), verticalAlignment = Alignment.Top) {
    Text(label, modifier = Modifier.width(rpx(140)), color = Pal.ink45, fontSize = rpxText(24))
    Text(
      text = value.ifBlank { "—" },
      modifier = Modifier.weight(1f),
      color = Pal.ink,
      fontSize = rpxText(24),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1
    )
  }
}
