/*
 * Pins the pure display and filter rules on the plain JVM: money, date and shoot-time text,
 * location and status labels, style-tag parsing, and the home and my-orders list filters. Orders
 * come from one helper that fills only the fields these rules read. List rules are tested by
 * copying one UiState with another tab or keyword and reading its derived lists.
 */
package com.pritarel.photographer

import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.photographer.CBillsViewModel
import com.pritarel.app.ui.photographer.CHomeViewModel
import com.pritarel.app.ui.photographer.CMyOrdersViewModel
import com.pritarel.app.ui.photographer.StyleTags
import com.pritarel.app.util.Format
import com.pritarel.stubs.obj
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.GregorianCalendar
import java.util.Locale
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The display and filter rules the order, bill and profile screens rest on (plain JVM). */
class FormatRulesTest {
    /**
     * With the defaults this is a pending_shoot order with no time, phone or store, numbered PO
     * plus its id; for example, order(5) is PO5.
     */
    private fun order(id: Long, shootTime: String = "", status: String = "pending_shoot", no: String = "PO$id", phone: String = "", store: String = "") =
        OrderItem(id = id, orderNo = no, status = status, shootTime = shootTime, customerPhone = phone, storeBName = store)

    @Test
    fun format() {
        // The default locale is swapped only inside try and restored in finally, so later tests
        // keep the JVM's own locale.
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY) // a comma-decimal locale must not leak into money
            // Money always shows two decimals with a dot: 1299.0 gives ¥1299.00 even though German
            // formatting would write 1299,00.
            assertEquals("¥1299.00", Format.formatMoney(1299.0))
            assertEquals("¥180.50", Format.formatMoney(180.5))
        } finally { Locale.setDefault(saved) }
        // The T separator becomes a space and the seconds are dropped: 10:20:30 shows as 10:20.
        assertEquals("2024-06-01 10:20", Format.formatDateTime("2024-06-01T10:20:30"))
        assertEquals("2024-06-01", Format.billDateText("2024-06-01"))
        // A weekday goes between date and time: 2024-06-01 is a Saturday, so 周六.
        assertEquals("2024-06-01 周六 10:00", Format.shootTimeText("2024-06-01 10:00"))
        // A leading space and the T form are accepted and the seconds dropped; 2024-06-02 is a
        // Sunday.
        assertEquals("2024-06-02 周日 09:30", Format.shootTimeText(" 2024-06-02T09:30:00"))
        // A bare date gets the weekday and no time.
        assertEquals("2024-06-03 周一", Format.shootTimeText("2024-06-03"))
        // No weekday is added when the date cannot be parsed.
        assertEquals("2024-02-30 10:00", Format.shootTimeText("2024-02-30 10:00")) // not a date: as is
        assertEquals("待定", Format.shootTimeText("待定"))

        assertEquals("徐汇滨江", Format.locationText(obj("name" to "徐汇滨江", "address" to "龙腾大道")))
        // A blank name falls back to the address.
        assertEquals("龙腾大道", Format.locationText(obj("name" to " ", "address" to "龙腾大道")))
        // A bare string location is used as it is.
        assertEquals("外滩", Format.locationText(JsonPrimitive("外滩")))
        assertEquals("", Format.locationText(JsonNull))
        assertEquals("", Format.locationText(null))

        // A makeup start alone turns a pending_shoot order into 化妆中; once the makeup is done it
        // reads 待拍摄 again.
        val makeup = order(1).copy(makeupStartedAt = "2024-06-01 08:00")
        assertEquals("化妆中", Format.dreamerOrderStatusText(makeup))
        assertEquals("待拍摄", Format.dreamerOrderStatusText(makeup.copy(makeupDoneAt = "2024-06-01 09:00")))
        assertEquals("已完成", Format.dreamerOrderStatusText(order(2, status = "done")))
        // An unknown status is shown raw rather than blank.
        assertEquals("weird", Format.dreamerOrderStatusText(order(3, status = "weird")))
        assertEquals("已认领", Format.statusText("claimed"))
        // Bills' default range is built from fmt: a 0-based month or an unpadded day would shift it.
        assertEquals("2024-01-05", CBillsViewModel.fmt(GregorianCalendar(2024, 0, 5)))
    }

    @Test
    fun styleTags() {
        // Accepted separators are ASCII and full-width commas, 、, both semicolons, spaces and
        // newlines; a leading # or ＃ is stripped and empty pieces are dropped.
        assertEquals(listOf("古风", "写真", "日系", "港风", "胶片"), StyleTags.split("#古风，写真、 日系;；\n港风,＃胶片"))
        assertEquals(emptyList<String>(), StyleTags.split("  "))
        // A tag longer than ten characters keeps its first ten.
        assertEquals(listOf("一二三四五六七八九十"), StyleTags.split("一二三四五六七八九十十一"))
        assertEquals(listOf("古风", "古风"), StyleTags.split("古风,古风")) // split does not dedupe

        val ten = (1..10).map { "t$it" }
        // append ignores a tag that is already present once its # is stripped, adds nothing to a
        // list of ten, and adds nothing when only # and spaces were typed.
        assertEquals(listOf("古风"), StyleTags.append(listOf("古风"), "#古风"))
        assertEquals(ten, StyleTags.append(ten, "新"))
        assertEquals(emptyList<String>(), StyleTags.append(emptyList(), "# #"))

        // absorb moves the finished tags before the last separator into the list and returns the
        // unfinished tail as the new input.
        assertEquals(listOf("古风") to "写", StyleTags.absorb(emptyList(), "古风,写"))
        // Within absorb a repeated tag is kept once, and a trailing separator leaves an empty
        // tail.
        assertEquals(listOf("古风") to "", StyleTags.absorb(emptyList(), "古风 古风，"))
        // Without a separator, even a #-prefixed word stays in the input untouched.
        assertEquals(emptyList<String>() to "#古风", StyleTags.absorb(emptyList(), "#古风"))
        // An over-long tail is trimmed to ten characters.
        assertEquals(emptyList<String>() to "1234567890", StyleTags.absorb(emptyList(), "12345678901"))

        val tags = listOf("古风", "写真")
        assertEquals("古风,写真", StyleTags.toText(tags))
        // toText joins with an ASCII comma, which split reads back into the same list.
        assertEquals(tags, StyleTags.split(StyleTags.toText(tags)))
    }

    @Test
    fun homeFilters() {
        // All dates are relative to today: order 1 is the Sunday before this week, 4 the Monday
        // after it, and 6 the last day of last month.
        val today = LocalDate.now()
        val monday = today.with(DayOfWeek.MONDAY)
        val orders = listOf(
            order(1, "${monday.minusDays(1)} 10:00"), order(2, "$monday 10:00"), order(3, "${monday.plusDays(6)}T10:00"),
            order(4, "${monday.plusDays(7)} 10:00"), order(5, "$today 08:00", no = "PO-x", phone = "13600000005", store = "光影照相馆"),
            order(6, "${today.withDayOfMonth(1).minusDays(1)} 10:00"),
        )
        fun ids(s: CHomeViewModel.UiState) = s.visibleOrders.map { it.id }
        val s = CHomeViewModel.UiState(loading = false, allOrders = orders)
        // The week runs Monday to Sunday.
        assertEquals(listOf(2L, 3L), ids(s.copy(activeTab = "week")).filter { it <= 4 })
        // Order 5 is today, which always falls inside this Monday-to-Sunday week.
        assertTrue(5L in ids(s.copy(activeTab = "week")))
        // This is computed, not fixed, because order 2 or 3 is also today when today is a Monday
        // or a Sunday.
        assertEquals(orders.filter { it.shootTime.take(10) == "$today" }.map { it.id }, ids(s.copy(activeTab = "today")))
        // The month tab keeps today and excludes the day before the 1st.
        assertTrue(5L in ids(s.copy(activeTab = "month")) && 6L !in ids(s.copy(activeTab = "month")))
        // Keyword: trimmed, any case, order no. / phone / store; noMatch only for a non-blank keyword.
        assertEquals(listOf(5L), ids(s.copy(keyword = " po-X ")))
        assertEquals(listOf(5L), ids(s.copy(keyword = "0005")))
        assertEquals(listOf(5L), ids(s.copy(keyword = "照相")))
        assertTrue(s.copy(keyword = "nope").noMatch)
        // A blank keyword filters nothing and is not a no-match: all six orders remain.
        assertFalse(s.copy(keyword = "   ").noMatch)
        assertEquals(6, ids(s.copy(keyword = "   ")).size)
        assertFalse(CHomeViewModel.UiState(loading = false).noMatch)
        // A match the tab filters out is not "no match" (the hint is then 该时间段暂无订单).
        val out = s.copy(keyword = "PO6", activeTab = "today")
        // Order 6 matches PO6 but is not today, so the list is empty while noMatch stays false.
        assertTrue(out.visibleOrders.isEmpty() && !out.noMatch)

        val mine = CMyOrdersViewModel.UiState(loading = false, allOrders = listOf(
            order(1), order(2, status = "pending_select"), order(3, status = "done"), order(4, status = "completed"), order(5, status = "cancelled")))
        // The shot tab takes pending_select, done and completed; the default tab lists all five,
        // cancelled included.
        assertEquals(listOf(2L, 3L, 4L), mine.copy(activeTab = "shot").visible.map { it.id })
        assertEquals(listOf(1L), mine.copy(activeTab = "pending_shoot").visible.map { it.id })
        assertEquals(5, mine.visible.size)
        assertFalse(mine.copy(keyword = " ").noMatch)
        // My-orders follows the same keyword rule: blank filters nothing, and an unknown order
        // number is a no-match.
        assertTrue(mine.copy(keyword = "PO9").noMatch)
    }
}
