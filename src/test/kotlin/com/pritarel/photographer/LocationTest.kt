package com.pritarel.photographer

import android.content.Intent
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.ui.nav.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows

/** The location preview, pushed from order 1001's 导航 as its photographer; hands off to a map app by a geo: intent. */
class LocationTest : AppTest() {
    @Test
    fun previewShowsThePlaceAndOpensAMapApp() {
        tap("陈女士")
        tap("导航") // the first shoot location of order 1001
        shows("徐汇滨江")
        shows("纬度 31.18，经度 121.46")
        assertEquals(Route.LocationPreview("徐汇滨江", 31.18, 121.46), ServiceLocator.navigator.stack.value.last().route)
        tap("打开地图导航")
        val intent = Shadows.shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("geo", intent.data!!.scheme)
        assertTrue(intent.data.toString(), intent.data.toString().startsWith("geo:31.18,121.46?q=31.18,121.46("))
    }
}
