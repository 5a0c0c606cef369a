package com.pritarel.photographer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.photographer.COrderDetailViewModel
import com.pritarel.app.util.PendingPhotos
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper

private const val PHOTO = "data:image/jpeg;base64,AAAA"

/** Opens the order's detail from the tab root (AppRoot keeps one composition for a detail over a detail). */
private fun AppTest.openOrder(id: Long) {
    compose.runOnUiThread { ServiceLocator.navigator.pop() }
    compose.waitForIdle()
    compose.runOnUiThread { ServiceLocator.navigator.push(Route.COrderDetail(id)) }
    shows("订单详情")
}

/** Answers the camera/gallery intent the screen just launched with a small PNG (file:// in the cache dir). */
private fun AppTest.answerPicker() {
    val f = File(compose.activity.cacheDir, "pick${System.nanoTime()}.png")
    ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", f)
    val shadow = Shadows.shadowOf(compose.activity)
    val req = shadow.nextStartedActivityForResult
    shadow.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    compose.waitForIdle()
}

/** The order detail as a photographer opens it: arrive, stage from the gallery, start shooting, upload staged. */
class OrderDetailTest : AppTest() {
    val ctx get() = compose.activity

    fun photos(id: Long) = (row("orders", id)["photos"] as JsonArray).size

    @Test
    fun arriveStageFromGalleryStartShootingThenUploadStaged() {
        openOrder(1001)
        shows("3 小时") // 拍摄时长: the package's duration, not the order's item name
        click("顾客到达")
        click("确认到达")
        awaitField("orders", 1001, "status", "arrived")
        click("开始拍摄（拍照 / 选相册）")
        click("从相册选择")
        answerPicker()
        click("上传暂存照片（1 张）并开始拍摄")
        awaitField("orders", 1001, "status", "shooting")
        shows("拍摄中，等待顾客确认完成")
        assertTrue((row("orders", 1001)["photos"] as JsonArray)[0].toString().contains("data:image/jpeg;base64,"))
        assertEquals(0, PendingPhotos.count(ctx, 1001))

        // A shooting order with photos staged on the device: upload them now.
        PendingPhotos.save(ctx, 1003, listOf(PHOTO, PHOTO))
        openOrder(1003)
        click("立即上传照片（3 张）") // the larger of the server's 3 pending and the 2 staged
        awaitField("orders", 1003, "pendingPhotoCount", "1")
        assertEquals(4, photos(1003))
        shows("立即上传照片（1 张）")
        assertEquals(0, PendingPhotos.count(ctx, 1003))
    }

    @Test
    fun failedUploadStartsShootingWithTheCountAndKeepsPhotosOnDevice() {
        PendingPhotos.save(ctx, 1002, listOf(PHOTO, PHOTO))
        openOrder(1002)
        shows("上传暂存照片（2 张）并开始拍摄")
        val port = server.baseUrl.substringAfterLast(':').toInt()
        server.stop() // the upload fails: the backend can't be reached
        click("上传暂存照片（2 张）并开始拍摄")
        shows("照片上传失败")
        server.start(port)
        click("稍后补传")
        awaitField("orders", 1002, "status", "shooting")
        assertEquals("2", field("orders", 1002, "pendingPhotoCount"))
        assertEquals(0, photos(1002))
        assertEquals(2, PendingPhotos.count(ctx, 1002))
        shows("立即上传照片（2 张）")
    }

    /** uploadStaged picks the request by the order status it holds; staged photos go only once a request succeeds. */
    @Test
    fun stagedUploadDispatchesByStatusAndKeepsPhotosUntilAccepted() {
        fun staged(id: Long, status: String): COrderDetailViewModel {
            PendingPhotos.save(ctx, id, listOf(PHOTO))
            val vm = COrderDetailViewModel()
            vm.load(ctx, id)
            compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); vm.state.value.order != null }
            vm._state.update { it.copy(order = it.order!!.copy(status = status)) }
            vm.uploadStaged(ctx, id)
            compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(); !vm.state.value.acting && !vm.state.value.loading }
            return vm
        }
        // shooting -> the photos call (refused: 1002 is only arrived), not start-shooting
        val a = staged(1002, "shooting")
        shows("请先开始拍摄")
        assertEquals("arrived", field("orders", 1002, "status"))
        assertEquals(listOf(PHOTO), PendingPhotos.read(ctx, 1002))
        assertTrue(a.state.value.failedPhotos.isEmpty())
        // any other status sends nothing
        staged(1004, "completed")
        shows("当前订单状态不支持上传照片")
        assertEquals(1, photos(1004))
        assertEquals(1, PendingPhotos.count(ctx, 1004))
    }
}

/** The makeup artist on an order with makeup: start photo, finish photo, finish. */
class MakeupStepsTest : AppTest() {
    override val loginAs = "13800000002"

    @Test
    fun startAndFinishMakeupWithPhotos() {
        openOrder(1001)
        click("\u4e0a\u4f20\u5f00\u5986\u7167")
        click("相册上传")
        answerPicker()
        compose.waitUntil(5_000) { field("orders", 1001, "makeupStartedAt").isNotEmpty() }
        assertTrue(field("orders", 1001, "makeupStartPhoto").startsWith("data:image/jpeg;base64,"))
        click("\u4e0a\u4f20\u5986\u9020\u5b8c\u6210\u7167")
        click("相册上传")
        answerPicker()
        shows("\u5986\u9020\u5b8c\u6210\u7167\u5df2\u62cd \u2713")
        click("\u5b8c\u6210\u5316\u5986")
        compose.waitUntil(5_000) { field("orders", 1001, "makeupDoneAt").isNotEmpty() }
        assertTrue(field("orders", 1001, "makeupDonePhoto").startsWith("data:image/jpeg;base64,"))
        shows("\u5df2\u63d0\u4ea4\uff0c\u7b49\u5f85\u987e\u5ba2\u7b7e\u5b57\u786e\u8ba4")
    }
}
