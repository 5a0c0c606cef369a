/*
 * Checks the plain rules under Robolectric with no UI or server. It covers role detection in the
 * order detail state, store filtering and keyword search in the store management state, and
 * per-order photo staging in PendingPhotos. State values are built directly and varied with copy,
 * and each assertion reads a derived property. PendingPhotos keeps real files under filesDir, so
 * the last test damages one by writing into that directory directly.
 */
package com.pritarel.photographer

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pritarel.app.data.model.CatalogStore
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.data.model.PhotographerApplication
import com.pritarel.app.data.model.PhotographerStoreLink
import com.pritarel.app.ui.photographer.COrderDetailViewModel
import com.pritarel.app.ui.photographer.CStoreManageViewModel
import com.pritarel.app.util.PendingPhotos
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the order detail and store management rest on. */
@RunWith(RobolectricTestRunner::class)
class OrderRulesTest {
    @Test
    fun roleIsTheOrdersPhotographerOrMakeupArtistByProfileId() {
        // This is the base order: photographer 101, makeup artist 102, and service "both". Every
        // case below is a copy of it.
        val o = OrderItem(id = 1, photographerId = 101, makeupArtistId = 102, serviceType = "both")
        val s = COrderDetailViewModel.UiState(order = o)
        // myId 101 equals photographerId, so the state is the photographer's. Service type "both"
        // gives a makeup phase.
        with(s.copy(myId = 101)) { assertTrue(isPhotographer); assertFalse(isMakeupArtist); assertTrue(hasMakeupPhase) }
        with(s.copy(myId = 102)) { assertFalse(isPhotographer); assertTrue(isMakeupArtist) }
        // Profile 103 is neither of the order's two ids, so both roles are false.
        with(s.copy(myId = 103)) { assertFalse(isPhotographer); assertFalse(isMakeupArtist) }
        // no profile id (0) never matches, not even an order whose ids are 0 or missing
        with(s.copy(myId = 0, order = o.copy(photographerId = 0, makeupArtistId = 0))) { assertFalse(isPhotographer); assertFalse(isMakeupArtist) }
        // A null photographerId never matches 101. Service type "photo" has no makeup phase.
        with(s.copy(myId = 101, order = o.copy(photographerId = null, serviceType = "photo"))) { assertFalse(isPhotographer); assertFalse(hasMakeupPhase) }
        // With no order loaded there is no role.
        assertFalse(COrderDetailViewModel.UiState(myId = 101).isPhotographer)
    }

    @Test
    fun findListHidesJoinedAndBlockedStoresAndSearchesFiveFields() {
        // Three B stores, each with name, address, phone, contact name and contact phone: the five
        // fields the keyword searches.
        val b = listOf(
            CatalogStore(1, "光影照相馆", "徐汇区漕溪北路", "021-50000001", "王店长", "13700000001"),
            CatalogStore(2, "时光影像", "长宁区愚园路", "021-50000002", "赵店长", "13700000002"),
            CatalogStore(3, "拾光摄影", "普陀区长寿路", "021-50000003", "钱店长", "13700000003"),
        )
        // The A stores reuse ids 1 and 2, which shows that hiding is per store type and not per
        // id.
        val a = listOf(CatalogStore(1, "花样妆造", "静安区"), CatalogStore(2, "青禾妆造", "黄浦区"))
        // Store B-1 is joined through a store link, and store B-2 has a pending application, so
        // only B-3 should remain in the B list.
        val s = CStoreManageViewModel.UiState(
            catalog = b, catalogA = a, stores = listOf(PhotographerStoreLink("B", 1)),
            application = PhotographerApplication("pending", storeType = "B", storeBId = 2),
        )
        // Returns the ids of findListOf for the given type, with B as the default.
        fun ids(st: CStoreManageViewModel.UiState, type: String = "B") = st.findListOf(type).map { it.id }
        // the joined B-1 and the pending B-2 are hidden; A stores with the same ids are not
        assertEquals(listOf(3L), ids(s))
        // Neither the link nor the application is of type A, so both A stores stay.
        assertEquals(listOf(1L, 2L), ids(s, "A"))
        // findList with no type gives the same result as findListOf("B").
        assertEquals(listOf(3L), s.findList.map { it.id })
        // a rejected application hides its store only while cooling down; a cancelled one never
        assertEquals(listOf(3L), ids(s.copy(application = s.application!!.copy(status = "rejected", cooldownDays = 3))))
        // With cooldownDays 0 the rejected application no longer hides B-2, so the list is 2 and
        // 3. B-1 stays hidden as joined.
        assertEquals(listOf(2L, 3L), ids(s.copy(application = s.application!!.copy(status = "rejected", cooldownDays = 0))))
        assertEquals(listOf(2L, 3L), ids(s.copy(application = s.application!!.copy(status = "cancelled"))))
        // an A application hides storeAId (its storeBId is ignored)
        val appA = s.copy(application = PhotographerApplication("pending", storeType = "A", storeAId = 2, storeBId = 3))
        // The A application hides A-2, leaving only A-1.
        assertEquals(listOf(1L), ids(appA, "A"))
        // The A application's storeBId 3 does not hide B-3. Only the joined B-1 is hidden.
        assertEquals(listOf(2L, 3L), ids(appA))
        // keyword: trimmed, any of name / address / phone / contact name / contact phone, ignoring case
        val open = s.copy(stores = emptyList(), application = null)
        // A blank keyword trims to empty and matches every store.
        assertEquals(listOf(1L, 2L, 3L), ids(open.copy(keyword = "  ")))
        // Each pair hits one field on one store: name, padded address, phone, contact name,
        // contact phone.
        for ((kw, id) in listOf("拾光" to 3L, " 愚园路 " to 2L, "021-50000001" to 1L, "钱店长" to 3L, "13700000002" to 2L))
            // The keyword is used as the assertion message, so a failure names the case.
            assertEquals(kw, listOf(id), ids(open.copy(keyword = kw)))
        // Both A stores' names contain the keyword, so both match.
        assertEquals(listOf(1L, 2L), ids(open.copy(keyword = "妆造"), "A"))
        // findCountB counts the B stores that match. Only store 1's name contains 照相.
        assertEquals(1, open.copy(keyword = "照相").findCountB)
    }

    @Test
    fun pendingPhotosAreStoredPerOrder() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // add appends to the order's list, so order 1 ends up with a then b.
        PendingPhotos.add(ctx, 1, "a")
        PendingPhotos.add(ctx, 1, "b")
        PendingPhotos.add(ctx, 2, "c")
        assertEquals(listOf("a", "b"), PendingPhotos.read(ctx, 1))
        assertEquals(1, PendingPhotos.count(ctx, 2))
        // save replaces the whole list rather than appending.
        PendingPhotos.save(ctx, 1, listOf("x"))
        assertEquals(listOf("x"), PendingPhotos.read(ctx, 1))
        // clear empties order 1 only; order 2's entry is still read back below.
        PendingPhotos.clear(ctx, 1)
        assertEquals(emptyList<String>(), PendingPhotos.read(ctx, 1))
        assertEquals(listOf("c"), PendingPhotos.read(ctx, 2))
        // a damaged file reads as nothing staged
        File(ctx.filesDir, "pending_photos/3.json").writeText("{broken")
        // The damaged file reads as zero photos rather than throwing.
        assertEquals(0, PendingPhotos.count(ctx, 3))
    }
}
