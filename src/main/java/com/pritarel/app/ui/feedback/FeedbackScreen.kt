/*
 * Collects free-text feedback and submits it through commonApi. Blank input only shows a toast.
 * Otherwise sending flips to true, the trimmed text is sent in a coroutine, and on success a
 * thank-you toast appears and the page pops. sending returns to false whether the call succeeds or
 * throws, so the button comes back after a failure.
 */
package com.pritarel.app.ui.feedback

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.components.SimpleFormRow
import com.pritarel.app.ui.components.SimpleTextField
import com.pritarel.app.ui.theme.rpx

/** 问题反馈：填写内容提交到平台。 */
@Composable
fun FeedbackScreen() {
    val nav = ServiceLocator.navigator
    val scope = rememberCoroutineScope()
    var content by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

    PageScaffold(title = "问题反馈") {
        Spacer(Modifier.height(rpx(20)))
        SimpleFormRow("反馈内容") {
            SimpleTextField(value = content, placeholder = "请描述遇到的问题或建议", onValueChange = { content = it })
        }
        Spacer(Modifier.height(rpx(48)))
        // While sending, the label changes and enabled is false, so the handler is not offered a
        // second tap that would start another request.
        PrimaryButton(if (sending) "提交中..." else "提交", Modifier.padding(horizontal = rpx(24)), enabled = !sending) {
            if (content.isBlank()) {
                AppEvents.toast("请填写反馈内容")
                return@PrimaryButton
            }
            sending = true
            scope.launch {
                // runCatching keeps an exception from the call from reaching the scope; a failure
                // skips onSuccess and leaves the page open with the text still in the field.
                runCatching { ServiceLocator.commonApi.feedback(content.trim()) }
                    .onSuccess {
                        AppEvents.toast("感谢反馈，我们会尽快处理")
                        nav.pop()
                    }
                sending = false
            }
        }
    }
}
