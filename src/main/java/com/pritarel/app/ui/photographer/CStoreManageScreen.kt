package com.pritarel.app.ui.photographer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.viewmodel.compose.viewModel

import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.data.model.CatalogStore
import com.pritarel.app.data.model.CoopInvite
import com.pritarel.app.data.model.PhotographerApplication
import com.pritarel.app.data.model.PhotographerStoreLink
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.EmptyHint
import com.pritarel.app.ui.components.ModalConfirm
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SearchOrderField
import com.pritarel.app.ui.components.SectionTitle
import com.pritarel.app.ui.components.Segmented
import com.pritarel.app.ui.components.SegmentedStyle
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import com.pritarel.app.ui.theme.serifFamily

/** 合作门店管理：找合作（摄影店 B / 妆造店 A）、已合作（含门店邀请）、申请记录。 */
@Composable
fun CStoreManageScreen(selfUid: Long) {
    val vm: CStoreManageViewModel = viewModel(key = "c-stores-$selfUid")
    val st = vm.state.collectAsState()
    val s = st.value
    val nav = ServiceLocator.navigator
    val unbindTarget = remember { mutableStateOf<PhotographerStoreLink?>(null) }

    LaunchedEffect(Unit) { vm.refresh() }

    unbindTarget.value?.let { link ->
        ModalConfirm(
            title = "解除合作",
            message = "确定解除与「${storeName(link.storeType, link.storeId, link.storeName, s)}」的合作吗？",
            confirmText = "解除",
            onDismiss = { unbindTarget.value = null },
            onConfirm = { unbindTarget.value = null; vm.unbind(link.storeType, link.storeId) },
        )
    }

    PageScaffold("合作门店", true, { nav.pop() }, false) {
        Segmented(
            options = vm.tabs,
            selected = vm.tabs.first { it.first == s.activeTab },
            label = { it.second },
            style = SegmentedStyle.Underline,
            onSelect = { vm.onTab(it.first) },
        )
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            when (s.activeTab) {
                "find" -> {
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = rpx(24), vertical = rpx(16)),
                            horizontalArrangement = Arrangement.spacedBy(rpx(16)),
                        ) {
                            ChoiceChip("摄影店（${s.findCountB}）", s.findStoreType == "B") { vm.onFindType("B") }
                            ChoiceChip("妆造店（${s.findCountA}）", s.findStoreType == "A") { vm.onFindType("A") }
                        }
                        SearchOrderField(
                            value = s.keyword,
                            onValueChange = { vm.onKeyword(it) },
                            onClear = { vm.onKeyword("") },
                            placeholder = "搜索店名 / 地址 / 电话 / 联系人",
                        )
                    }
                    val list = s.findList
                    when {
                        s.loading && s.catalog.isEmpty() && s.catalogA.isEmpty() -> item { EmptyHint("加载中...") }
                        list.isEmpty() -> item { EmptyHint("暂无可申请的门店") }
                        else -> items(list.size, key = { "${s.findStoreType}-${list[it].id}" }) { i ->
                            StoreItemContent(list, vm, st, i)
                        }
                    }
                }
                "joined" -> {
                    val invites = s.pendingInvites
                    if (invites.isNotEmpty()) {
                        item { SectionTitle("合作邀请（${invites.size}）") }
                        items(invites, key = { "invite-${it.id}" }) { inv ->
                            InviteCard(
                                inv, s.handlingInviteId == inv.id,
                                onAccept = { vm.acceptInvite(inv.id) }, onReject = { vm.rejectInvite(inv.id) },
                            )
                        }
                    }
                    val links = s.joinedList
                    item { SectionTitle("已合作门店（${links.size}）") }
                    when {
                        s.loading && links.isEmpty() -> item { EmptyHint("加载中...") }
                        links.isEmpty() -> item { EmptyHint("暂无合作门店") }
                        else -> items(links.size, key = { "${links[it].storeType}-${links[it].storeId}" }) { i ->
                            LinkItemContent(links, st, unbindTarget, i)
                        }
                    }
                }
                else -> {
                    val app = s.application
                    when {
                        s.loading && app == null -> item { EmptyHint("加载中...") }
                        app == null -> item { EmptyHint("暂无申请记录") }
                        else -> item { ApplicationCard(app, s, onCancel = { vm.cancelApply() }) }
                    }
                }
            }
            item { Spacer(Modifier.height(rpx(60))) }
        }
    }
}

/** 找合作列表行：店名、地址、联系人，右侧「申请合作」。 */
@Composable
fun StoreRow(store: CatalogStore, storeType: String, applying: Boolean, onJoin: () -> Unit) {
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(store.name, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold,
                    fontFamily = serifFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
                StoreLine("地址", store.address)
                StoreLine("联系人", listOf(store.contactName, store.contactPhone.ifBlank { store.phone }).filter { it.isNotBlank() }.joinToString(" "))
            }
            Spacer(Modifier.width(rpx(16)))
            PrimaryButton(if (applying) "申请中..." else "申请合作", Modifier.width(rpx(200)), enabled = !applying, onClick = onJoin)
        }
    }
}

/** 已合作门店卡：店名、类型、地址，「解除合作」。 */
@Composable
fun JoinedStoreCard(link: PhotographerStoreLink, findStore: (String, Long) -> CatalogStore?, unbinding: Boolean, onUnbind: () -> Unit) {
    val store = findStore(link.storeType, link.storeId)
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
        Text(store?.name ?: link.storeName.ifBlank { "门店 #${link.storeId}" }, color = Pal.ink, fontSize = rpxText(30),
            fontWeight = FontWeight.SemiBold, fontFamily = serifFamily, maxLines = 1, overflow = TextOverflow.Ellipsis)
        StoreLine("类型", if (link.storeType == "A") "妆造店" else "摄影店")
        StoreLine("地址", store?.address.orEmpty())
        Spacer(Modifier.height(rpx(20)))
        OutlineButton(if (unbinding) "解除中..." else "解除合作", onClick = { if (!unbinding) onUnbind() })
    }
}

@Composable
private fun InviteCard(invite: CoopInvite, handling: Boolean, onAccept: () -> Unit, onReject: () -> Unit) {
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(12))) {
        Text(invite.storeName.ifBlank { "门店 #${invite.storeId}" }, color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
        StoreLine("类型", if (invite.storeType == "A") "妆造店" else "摄影店")
        if (invite.createdAt.isNotBlank()) StoreLine("邀请时间", invite.createdAt)
        Spacer(Modifier.height(rpx(20)))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(rpx(16))) {
            OutlineButton("拒绝", Modifier.weight(1f), onClick = { if (!handling) onReject() })
            PrimaryButton(if (handling) "处理中..." else "接受", Modifier.weight(1f), enabled = !handling, onClick = onAccept)
        }
    }
}

@Composable
private fun ApplicationCard(app: PhotographerApplication, s: CStoreManageViewModel.UiState, onCancel: () -> Unit) {
    val id = if (app.storeType == "A") app.storeAId else (app.storeBId ?: app.storeAId)
    CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
        Text(storeName(app.storeType, id ?: 0L, "", s), color = Pal.ink, fontSize = rpxText(30), fontWeight = FontWeight.SemiBold)
        StoreLine("门店类型", if (app.storeType == "A") "妆造店" else "摄影店")
        StoreLine("申请状态", when (app.status) {
            "pending" -> "审核中"
            "approved" -> "已通过"
            "rejected" -> if (app.cooldownDays > 0) "已拒绝（${app.cooldownDays} 天后可再次申请）" else "已拒绝"
            "cancelled" -> "已撤回"
            "expired" -> "已过期"
            else -> app.status
        })
        if (app.status == "pending") {
            Spacer(Modifier.height(rpx(24)))
            OutlineButton(if (s.cancelling) "撤回中..." else "撤回申请", onClick = { if (!s.cancelling) onCancel() })
        }
    }
}

/** 门店名：先查目录，查不到用给定名称，再不行显示编号。 */
private fun storeName(type: String, id: Long, fallback: String, s: CStoreManageViewModel.UiState): String =
    (if (type == "A") s.catalogA else s.catalog).firstOrNull { it.id == id }?.name
        ?: fallback.ifBlank { "门店 #$id" }

@Composable
private fun StoreLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(top = rpx(10)), verticalAlignment = Alignment.Top) {
        Text(label, color = Pal.ink45, fontSize = rpxText(24), modifier = Modifier.width(rpx(130)))
        Text(value.ifBlank { "—" }, color = Pal.ink, fontSize = rpxText(24), modifier = Modifier.weight(1f))
    }
}

