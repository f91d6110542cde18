package com.elmerio.robot

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout

/** Cài đặt cho bé: mở Wi-Fi, chỉnh độ sáng màn hình (cần chủ máy). */
class DeviceSettingsActivity : Activity() {
    private var level = 0   // độ sáng 0–255

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        level = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 20), Ui.dp(context, 28), Ui.dp(context, 20), Ui.dp(context, 20))
        }
        col.addView(Ui.text(this, "⚙️ Cài đặt", 28f, bold = true))
        col.addView(Ui.pill(this, "Wi-Fi", Ui.TILE_COLORS[1], "📶") {
            Kiosk(this).openSystemScreen(this, Intent(Settings.ACTION_WIFI_SETTINGS))
        }, LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 84)).apply { topMargin = Ui.dp(this@DeviceSettingsActivity, 16) })
        col.addView(Ui.text(this, "Độ sáng màn hình", 18f, Ui.MUTED).apply { setPadding(0, Ui.dp(context, 24), 0, 0) })
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            listOf(Triple("Tối hơn", "🔅", -STEP), Triple("Sáng hơn", "🔆", STEP)).forEachIndexed { i, (label, emoji, d) ->
                addView(Ui.tile(this@DeviceSettingsActivity, label, Ui.TILE_COLORS[3 + i], emoji) { brighten(d) },
                    LinearLayout.LayoutParams(0, Ui.dp(this@DeviceSettingsActivity, 110), 1f).apply {
                        setMargins(Ui.dp(context, 4), Ui.dp(context, 8), Ui.dp(context, 4), 0)
                    })
            }
        })
        setContentView(col.apply { background = Ui.background() })
    }

    private fun brighten(d: Int) {
        val v = (level + d).coerceIn(10, 255)
        if (Kiosk(this).setSystemSetting(Settings.System.SCREEN_BRIGHTNESS, v)) level = v
        else Ui.toast(this, "Chưa đổi được độ sáng: bố mẹ cần khoá chặt máy trước.")
    }

    companion object { private const val STEP = 40 }
}
