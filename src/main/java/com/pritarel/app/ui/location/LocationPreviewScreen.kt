/*
 * Shows a place's name and coordinates and hands navigation to whichever installed app handles a
 * geo URI.
 */
package com.pritarel.app.ui.location

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight

import com.pritarel.app.core.AppEvents
import com.pritarel.app.ui.components.CardBox
import com.pritarel.app.ui.components.PageScaffold
import com.pritarel.app.ui.components.PrimaryButton
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

/** 地点预览：名称与坐标，「打开地图导航」交给设备上的地图应用。 */
@Composable
fun LocationPreviewScreen(name: String, lat: Double, lng: Double) {
    val ctx = LocalContext.current
    PageScaffold(title = "地点预览") {
        CardBox(Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
            Text(name, color = Pal.ink, fontSize = rpxText(32), fontWeight = FontWeight.SemiBold)
            Text("纬度 $lat，经度 $lng", color = Pal.ink45, fontSize = rpxText(24), modifier = Modifier.padding(top = rpx(12)))
        }
        PrimaryButton("打开地图导航", Modifier.padding(horizontal = rpx(24), vertical = rpx(20))) {
            // The coordinates are repeated in q so the map can drop a pin labelled with the name.
            // Uri.encode escapes the name; for example, "A B" at 31.2, 121.5 gives
            // geo:31.2,121.5?q=31.2,121.5(A%20B).
            val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(name)})")
            // startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for a
            // geo URI; catching it shows a toast instead of crashing.
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                AppEvents.toast("未找到可用的地图应用")
            }
        }
    }
}
