/*
 * Drives the retoucher's task page through the UI. openTask goes from home to the workbench and
 * scrolls the lazy list to the order card, since unscrolled cards are not composed. tap scrolls
 * before clicking because the page is taller than the window. input addresses text fields by their
 * layout index, and answerPicker answers the picker intent the screen just launched. Each test
 * then checks the screen text and the server's task or delivery rows.
 */
package com.pritarel.photographer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The retoucher's task page: select complete, retouch and extra-retouch save, delivery upload and cloud link. */
class RetoucherTaskTest : AppTest() {
    /**
     * This is the retoucher account's phone, which the tests log in with.
     */
    override val loginAs = "13800000003"

    /** Scrolls the page to [text] and taps it (parts of the task page lie below the test window). */
    private fun tap(text: String) {
        // Waits until the text exists before scrolling to it.
        shows(text)
        // [0] takes the first of possibly several nodes with the same text.
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Home -> 进入工作台 -> the card of [orderNo] in 我的订单. */
    private fun openTask(orderNo: String) {
        click("进入工作台")
        shows("PO2002")
        // Scrolls the list until the card with orderNo is composed, because tap cannot find an
        // item the lazy list has not built.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(orderNo))
        tap(orderNo)
        shows("交付")
    }

    /**
     * The index is the text field's position in layout order. On the retouch form, 0 is the cloud
     * link, 1 the extra count and 2 the amount.
     */
    private fun input(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performScrollTo().performTextInput(text)

    /** Answers the picker the screen just launched (another app under Robolectric) with [bytes] as a file Uri. */
    private fun answerPicker(name: String, bytes: ByteArray) {
        val uri = Uri.fromFile(File(compose.activity.cacheDir, name).apply { writeBytes(bytes) })
        val activity = shadowOf(compose.activity)
        // nextStartedActivityForResult takes the request the screen just launched, and the result
        // is delivered to it with RESULT_OK.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    @Test
    fun selectCompleteWithALink() {
        openTask("PO2002")
        // A link with its code as ?pwd=: the screen recognises the provider and the code.
        val link = "https://pan.baidu.com/s/1AbCdEf?pwd=8k2d"
        input(0, link)
        // The provider and code are both read from the link, the code from its ?pwd= parameter.
        shows("已识别：百度网盘 ｜ 提取码 8k2d")
        tap("确认选片完成")
        // 确认选片完成 opens a confirmation, and 确认完成 sends the request.
        click("确认完成")
        awaitField("tasks", 2002, "status", "pending_retouch")
        // The link is stored exactly as typed, ?pwd= included.
        assertEquals(link, field("tasks", 2002, "selectCloudUrl"))
        shows("当前任务：精修交付 · 保存链接与加修信息")
    }

    @Test
    fun retouchSaveWithExtraRetouchAndReceipt() {
        openTask("PO2003")
        val link = "https://pan.quark.cn/s/r2003"
        input(0, link)
        shows("已识别：夸克网盘")
        // The extra-retouch switch is the only toggleable node on the page; it reveals the count
        // and amount fields.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        input(1, "3")
        input(2, "90")
        tap("＋ 上传支付凭证")
        click("相册上传")
        // The receipt is picked as a PNG, yet the stored value below is a JPEG data URL.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        answerPicker("receipt.png", png.toByteArray())
        shows("移除")
        tap("保存精修信息")
        awaitField("tasks", 2003, "extraRetouch", "1")
        val task = row("tasks", 2003)
        assertEquals(link, task["retouchCloudUrl"]!!.jsonPrimitive.content)
        // The stored value is parsed as a number, so the check holds whether the server keeps it
        // as a string or a number.
        assertEquals(3L, task["extraRetouchCount"]!!.jsonPrimitive.content.toLong())
        assertEquals(90.0, task["extraRetouchAmount"]!!.jsonPrimitive.content.toDouble(), 0.0)
        assertTrue(task["extraRetouchReceipt"]!!.jsonPrimitive.content.startsWith("data:image/jpeg;base64,"))
        shows("精修信息 · 已保存")
        // The summary formats the amount 90 as ¥90.00.
        shows("加修 3 张 · ¥90.00 · 凭证已上传")
        // 修改 switches the saved summary back to the editable form.
        tap("修改")
        shows("精修信息 · 编辑中")
        shows("保存精修信息")
    }

    @Test
    fun deliveryUploadAndCloudLinkOnly() {
        openTask("PO2003")
        // The delivery counter starts at 0 before any upload.
        shows("精修成品 0 张")
        tap("上传精修")
        click("相册上传")
        val bytes = "retouched photo 2003".toByteArray()
        answerPicker("r2003.jpg", bytes)
        shows("精修成品 1 张")
        // single() fails unless the upload stored exactly one delivery row.
        val delivery = server.rows("deliveries").single()
        // 上传精修 uploads as the "retouched" kind, and the stored file bytes must equal the picked
        // ones.
        assertEquals("retouched", delivery["kind"]!!.jsonPrimitive.content)
        assertArrayEquals(bytes, server.fileBytes(delivery["url"]!!.jsonPrimitive.content))

        val link = "https://www.alipan.com/s/d2003"
        input(0, link)
        tap("仅保存网盘链接")
        awaitField("tasks", 2003, "retouchCloudUrl", link)
        shows("网盘链接已保存；加修信息请另行保存")
        // Saving only the link leaves extraRetouch at "0", so extra-retouch data is not sent.
        assertEquals("0", field("tasks", 2003, "extraRetouch"))
    }
}
