package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.pritarel.app.data.model.NotificationItem
import com.pritarel.app.data.model.TodoItem
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 首页通知条：显示第一条未读通知，「×」关闭（标记已读）后显示下一条。dark 为深色底。 */
@Composable
fun NoticeBar(
    notices: List<NotificationItem>,
    onClose: (NotificationItem) -> Unit,
    modifier: Modifier = Modifier,
    dark: Boolean = false,
) {
    val n = notices.firstOrNull() ?: return
    val fg = if (dark) Pal.paper else Pal.ink
    Row(
        modifier.fillMaxWidth()
            .background(if (dark) Pal.ink else Pal.amber.copy(alpha = 0.12f), RoundedCornerShape(rpx(12)))
            .padding(start = rpx(24), top = rpx(16), bottom = rpx(16)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            listOf(n.title, n.content).filter { it.isNotBlank() }.joinToString("："),
            color = fg, fontSize = rpxText(24), maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text("×", color = fg, fontSize = rpxText(32),
            modifier = Modifier.clickable { onClose(n) }.padding(horizontal = rpx(24)))
    }
}

/**
 * 消息页主体：待办在上、通知在下；「全部已读」「刷新」、单条删除。
 * 放在可滚动的页面里，所以不用懒加载列表。
 */
@Composable
fun NotificationsBody(
    items: List<NotificationItem>,
    role: String,
    todos: List<TodoItem>,
    loading: Boolean,
    readingAll: Boolean,
    readingIds: Set<Long>,
    deletingIds: Set<Long>,
    onReadAll: () -> Unit,
    onItemClick: (NotificationItem) -> Unit,
    onTodoClick: (TodoItem) -> Unit,
    onRefresh: () -> Unit,
    onDelete: (NotificationItem) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = rpx(24))) {
        if (todos.isNotEmpty()) {
            BodyHeader("待办（${todos.size}）")
            todos.forEach { t ->
                CardBox(Modifier.padding(bottom = rpx(16)).clickable { onTodoClick(t) }) {
                    Text(t.title, color = Pal.ink, fontSize = rpxText(28), fontWeight = FontWeight.SemiBold)
                    if (t.content.isNotBlank()) {
                        Text(t.content, color = Pal.ink65, fontSize = rpxText(24), modifier = Modifier.padding(top = rpx(8)))
                    }
                }
            }
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { BodyHeader("通知") }
            val unread = items.any { it.read == 0 }
            Text(
                if (readingAll) "处理中..." else "全部已读",
                color = if (unread && !readingAll) Pal.ink else Pal.ink30, fontSize = rpxText(24),
                modifier = Modifier.clickable(enabled = unread && !readingAll && !loading, onClick = onReadAll).padding(rpx(12)),
            )
            Text(
                "刷新", color = if (loading) Pal.ink30 else Pal.ink, fontSize = rpxText(24),
                modifier = Modifier.clickable(enabled = !loading, onClick = onRefresh).padding(rpx(12)),
            )
        }

        when {
            loading && items.isEmpty() -> EmptyHint("加载中...")
            items.isEmpty() -> EmptyHint("暂无消息")
            else -> items.forEach { n ->
                val deleting = n.id in deletingIds
                CardBox(Modifier.padding(bottom = rpx(16)).clickable(enabled = n.id !in readingIds) { onItemClick(n) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (n.read == 0) {
                            Box(Modifier.size(rpx(12)).background(Pal.danger, CircleShape))
                            Spacer(Modifier.width(rpx(12)))
                        }
                        Text(
                            n.title, color = Pal.ink, fontSize = rpxText(28), modifier = Modifier.weight(1f),
                            fontWeight = if (n.read == 0) FontWeight.SemiBold else FontWeight.Normal,
                        )
                        Text(
                            if (deleting) "删除中" else "删除", color = if (deleting) Pal.ink30 else Pal.danger,
                            fontSize = rpxText(24),
                            modifier = Modifier.clickable(enabled = !deleting) { onDelete(n) }.padding(start = rpx(16)),
                        )
                    }
                    if (n.content.isNotBlank()) {
                        Text(n.content, color = Pal.ink65, fontSize = rpxText(24), lineHeight = rpxText(36),
                            modifier = Modifier.padding(top = rpx(8)))
                    }
                    if (n.createdAt.isNotBlank()) {
                        Text(n.createdAt, color = Pal.ink30, fontSize = rpxText(22), modifier = Modifier.padding(top = rpx(8)))
                    }
                }
            }
        }
        Spacer(Modifier.height(rpx(24)))
    }
}

@Composable
private fun BodyHeader(text: String) {
    Text(text, color = Pal.ink45, fontSize = rpxText(26), fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = rpx(24), bottom = rpx(16)))
}
