package com.pritarel.app.ui.photographer

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.pritarel.app.core.AppEvents
import com.pritarel.app.core.ServiceLocator
import com.pritarel.app.core.asDoubleOrZero
import com.pritarel.app.core.asStringOrEmpty
import com.pritarel.app.core.fieldOrNull
import com.pritarel.app.data.model.OrderItem
import com.pritarel.app.ui.nav.Route
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

private @Composable fun ContactRow(label: String, value: String, actionText: String = "拨打", onAction: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = rpx(14)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Pal.ink45, fontSize = rpxText(26), modifier = Modifier.width(rpx(140)))
        Text(value.ifBlank { "—" }, color = Pal.ink, fontSize = rpxText(26), modifier = Modifier.weight(1f))
        // The action button is only shown when there is a value to act on
        if (value.isNotBlank()) {
            Spacer(Modifier.width(rpx(12)))
            // Clip comes before background and clickable so the fill and touch area keep the
            // rounded corners; padding after clickable makes the padded area tappable too.
            Box(Modifier.clip(RoundedCornerShape(rpx(10))).background(Pal.ink).clickable { onAction() }.padding(horizontal = rpx(20), vertical = rpx(10))) {
                Text(actionText, color = Pal.paper, fontSize = rpxText(22))
            }
        }
    }
}

private fun navToLocation(context: Context, loc: JsonElement) {
    val obj = loc as? JsonObject
    val lat = obj.fieldOrNull("lat").asDoubleOrZero()
    val lng = obj.fieldOrNull("lng").asDoubleOrZero()
    // Both coordinates at 0.0 count as having no coordinates, so a point exactly at 0,0 is refused
    // with a toast.
    if (lat == 0.0 && lng == 0.0) { AppNote("该地点暂无坐标，无法导航"); return }
    ServiceLocator.navigator.push(Route.LocationPreview(obj.fieldOrNull("name").asStringOrEmpty().ifBlank { "拍摄地点" }, lat, lng))
}

private fun dial(context: Context, phone: String) {
    if (phone.isBlank()) return
    // Starting the dial activity can throw, for example when no app handles it, so the failure
    // becomes a toast.
    runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) }.onFailure { AppNote("无法打开拨号界面") }
}

private fun copyText(context: Context, text: String) {
    // If no ClipboardManager is returned, nothing is copied and no toast appears.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText("pritarel", text))
    AppNote("已复制")
}

private fun AppNote(msg: String) {
    AppEvents.toast(msg)
}

/**
 * Prefers the shootLocations array when it is a non-empty JsonArray; otherwise falls back to the
 * single shootLocation, giving an empty list when that is null.
 */
private fun OrderItem.locations(): List<JsonElement> =
    shootLocations.let { if (it is JsonArray && it.isNotEmpty()) it.toList() else listOfNotNull(shootLocation) }
