package com.pritarel.app.ui.photographer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.pritarel.app.ui.components.OutlineButton
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

// Action bar of the photographer order detail screen: chooses its buttons and
// status text from the order's current state.
@Composable
private fun ActionBar(
    status: String,
    pendingLocal: Int,
    acting: Boolean,
    processing: Boolean,
    processedCount: Int,
    processTotal: Int,
    onArrive: () -> Unit,
    onOpenSource: () -> Unit,
    onUploadPending: () -> Unit
) {
    // Submitting and photo processing both block the primary actions, so one flag covers either.
    val busy = acting || processing
    Column(
        Modifier.fillMaxWidth().background(Pal.white).padding(horizontal = rpx(24), vertical = rpx(20))
    ) {
        // Status strings are matched exactly; any other value, including an empty one, falls
        // through to the no-action text.
        when (status) {
            "pending_shoot" -> {
                PrimaryButton(
                    text = if (acting) "提交中..." else "顾客到达",
                    onClick = onArrive,
                    enabled = !busy
                )
            }
            "arrived" -> {
                Column {
                    // 暂存束：本机拍照原图保留，可稍后统一上传并开始拍摄
                    if (pendingLocal > 0) {
                        Text("已暂存 $pendingLocal 张照片（拍照原图已保留在本机）", fontSize = rpxText(24), color = Pal.amber,
                            modifier = Modifier.padding(bottom = rpx(12)))
                        OutlineButton(
                            text = if (!acting && !processing) "上传暂存照片（$pendingLocal 张）并开始拍摄" else "处理中...",
                            modifier = Modifier.padding(bottom = rpx(12)),
                            onClick = onUploadPending
                        )
                    }
                    // Label priority: progress text while processing wins, otherwise the label
                    // changes once local photos are pending; the button stays disabled while
                    // either flag is set.
                    PrimaryButton(
                        text = if (processing) "正在处理照片 $processedCount/$processTotal"
                        else if (pendingLocal > 0) "继续添加照片（拍照 / 选相册）" else "开始拍摄（拍照 / 选相册）",
                        onClick = onOpenSource,
                        enabled = !busy
                    )
                }
            }
            "shooting" -> {
                Column {
                    // Zero or negative counts take the plain upload path with the waiting message.
                    if (pendingLocal > 0) {
                        Text("有 $pendingLocal 张照片待上传（已留存本机，可稍后再传）", fontSize = rpxText(24), color = Pal.amber,
                            modifier = Modifier.padding(bottom = rpx(12)))
                        // Label priority is processing progress, then "uploading", then the
                        // pending count, e.g. 3 pending shows "立即上传照片（3 张）".
                        OutlineButton(
                            text = if (processing) "正在处理照片 $processedCount/$processTotal"
                            else if (acting) "上传中..." else "立即上传照片（$pendingLocal 张）",
                            onClick = onUploadPending
                        )
                        OutlineButton(
                            text = "继续添加照片（拍照 / 选相册）",
                            modifier = Modifier.padding(top = rpx(12)),
                            onClick = onOpenSource
                        )
                    } else {
                        OutlineButton(text = "上传照片（拍照 / 选相册）", onClick = onOpenSource)
                        Text("拍摄中，等待顾客确认完成", fontSize = rpxText(26), color = Pal.ink45, textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(top = rpx(16)))
                    }
                }
            }
            else -> Text("当前状态无需操作", fontSize = rpxText(26), color = Pal.ink45, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(vertical = rpx(24)))
        }
    }
}
