package com.pritarel.photographer

import android.app.DatePickerDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.pritarel.stubs.StubServer
import com.pritarel.stubs.obj
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** 我的 → 账单管理: this month's totals and list, channel and date filters, reset, the .xlsx export and its 5000-row cap. */
@Config(qualifiers = "w360dp-h3000dp")
class BillsTest : AppTest() {
    private val xlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    private fun openBills() {
        compose.onNodeWithTag("tab_mine").performClick()
        click("账单管理")
    }

    private fun exports() = File(compose.activity.cacheDir, "exports").listFiles().orEmpty().toList()

    /** 5000 more wechat bills on last month's 20th: an export from last month on goes over the backend's 5000-row cap. */
    override fun seed(): JsonObject = StubServer.loadSeed().let { s ->
        val more = (1..5000).map { obj("id" to 100 + it, "accountId" to 1, "payMethod" to "wechat", "packageName" to "证件照", "billDate" to "{lastMonth}-20", "amount" to 10.0) }
        JsonObject(s + ("bills" to JsonArray(s["bills"]!!.jsonArray + more)))
    }

    @Test
    fun billsFilterResetAndExport() {
        // A spreadsheet app is installed, so the saved file opens and the count toast shows.
        val viewer = ComponentName("com.example.sheets", "com.example.sheets.View")
        shadowOf(compose.activity.packageManager).run {
            addActivityIfNotPresent(viewer)
            addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType(xlsx) })
        }
        // The stand-in's first workbook loads POI (seconds on a busy machine): load it before the 5 s waits.
        XSSFWorkbook().use { it.createSheet("warm-up"); it.write(ByteArrayOutputStream()) }
        openBills()
        val today = LocalDate.now()
        // Default range: the 1st of this month to today — bills 1 (wechat 150) and 2 (credit 300), not last month's.
        shows(today.toString()); shows(today.withDayOfMonth(1).toString())
        shows("账单明细（2）"); shows("¥150.00"); shows("¥300.00"); shows("汉服写真"); gone("毕业照")
        click("微信支付")
        shows("账单明细（1）"); shows("¥0.00"); gone("汉服写真")
        click("记账")
        shows("账单明细（1）"); gone("个人形象照"); shows("汉服写真")

        click("导出账单明细")
        shows("已导出 1 条账单")
        val file = exports().single()
        assertTrue(file.name.endsWith(".xlsx"))
        assertEquals("PK", String(file.readBytes().copyOf(2)))
        // The backend built the sheet under the same filter: the header and the one credit bill.
        XSSFWorkbook(file.inputStream()).use { wb ->
            val sheet = wb.getSheetAt(0)
            assertEquals(1, sheet.lastRowNum)
            assertEquals("PO1003", sheet.getRow(1).getCell(1).stringCellValue)
        }
        assertEquals(xlsx, shadowOf(compose.activity.application).nextStartedActivity.type)

        // End before start: nothing left, and the export is refused.
        val lastMonth = today.minusMonths(1)
        pick(today.toString(), lastMonth.withDayOfMonth(5), if (today.dayOfMonth == 1) 1 else 0)
        shows("暂无账单")
        click("导出账单明细")
        shows("当前筛选条件下暂无账单")
        // Start in last month too: last month's credit bill (孙同学, the 3rd) shows.
        pick(today.withDayOfMonth(1).toString(), lastMonth.withDayOfMonth(1))
        shows("账单明细（1）"); shows("¥180.50"); shows("孙同学")
        click("重置")
        shows("账单明细（2）"); shows("¥150.00"); gone("孙同学"); shows(today.toString())

        // 微信支付 then 记账, tapped before the first answer is back: that answer lands last and is dropped.
        val held = holdAnswers { path, query -> path.endsWith("/bills") && query["type"] == "wechat" }
        click("微信支付"); click("记账")
        gone("个人形象照"); shows("汉服写真")
        held.countDown()
        neverShows("个人形象照")

        // From last month's 1st, 全部 holds 5004 bills: the opened export stops at the backend's 5000 and says so.
        click("全部")
        pick(today.withDayOfMonth(1).toString(), lastMonth.withDayOfMonth(1))
        shows("账单明细（5004）")
        click("导出账单明细")
        shows("已导出 5000 条账单", substring = true, timeoutMs = 30_000) // 5000 rows take the stand-in seconds
        shows("注意：账单超过 5000 条，本次仅导出最新 5000 条。", substring = true)
    }

    /** Picks [date] in the [index]th date field showing [field] (on the 1st, start and end show the same date). */
    private fun pick(field: String, date: LocalDate, index: Int = 0) {
        shows(field)
        compose.onAllNodesWithText(field)[index].performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.waitForIdle()
    }
}
