/*
 * Shows the parent's home screen: each resume first checks that the device is still linked, draws
 * the page at once with placeholders, then fetches the children and recent events on a main-thread
 * coroutine and redraws with them. All views live in one vertical box inside a scroll view, and
 * render clears and rebuilds that box every time, so repeated calls never stack up content. A
 * failed load goes to signedOut when the link is gone and otherwise only shows a toast. Signing
 * out clears the role, resets the home alias and returns to SetupActivity.
 */
package com.elmerio.robot

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Giao diện người lớn — dùng chính app này trên máy của bố mẹ.
 */
class ParentHomeActivity : Activity() {

    /**
     * SupervisorJob keeps one failed load from cancelling later launches, and onDestroy cancels
     * the scope so pending loads stop touching views of a finished activity.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var box: LinearLayout

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(28))
        }
        setContentView(ScrollView(this).apply { background = Ui.background(); addView(box) })
    }

    override fun onResume() {
        super.onResume()
        if (!Cloud.linked(this)) { signedOut(); return }
        // Drawing with nulls first hides the children section and shows the loading text for
        // events, so the screen is never blank while the network calls run.
        render(null, null)
        scope.launch {
            try {
                // The two loads run one after the other; if the first throws, events are not
                // fetched and the placeholder screen stays until the next resume.
                val kids = Cloud.familyChildren(this@ParentHomeActivity)
                val events = Cloud.recentEvents(this@ParentHomeActivity)
                render(kids, events)
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets scope.cancel() end the coroutine instead of the
                // generic handler below showing an error toast.
                throw e
            } catch (e: Exception) {
                // Rechecking the link tells a lost session, which goes back to setup, apart from
                // an ordinary load failure, which only shows a toast.
                if (!Cloud.linked(this@ParentHomeActivity)) signedOut()
                else Ui.toast(this@ParentHomeActivity, "Không tải được: ${e.message}")
            }
        }
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    /** Đã đăng xuất: xoá vai trò và quay về màn hình cài đặt. */
    internal fun signedOut() {
        Rules(this).role = ""
        // Trả alias về trạng thái mặc định trong manifest
        packageManager.setComponentEnabledSetting(
            ComponentName(packageName, SetupActivity.HOME_ALIAS),
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP,
        )
        // finish() removes this screen so Back from setup does not return to a signed-out home.
        startActivity(Intent(this, SetupActivity::class.java))
        finish()
    }

    private fun render(kids: JSONArray?, events: JSONArray?) {
        // Without clearing, every resume and every completed load would append another copy of the
        // whole page.
        box.removeAllViews()
        val c = this
        // ── Tiêu đề + email ────────────────────────────────────────────────
        box.addView(Ui.text(c, "👨‍👩‍👧 ${getString(R.string.app_name)}", 26f, bold = true))
        box.addView(Ui.text(c, Cloud.email(c), 14f, color = Ui.MUTED))

        // ── Mở trang quản lý ───────────────────────────────────────────────
        box.addView(Ui.pill(c, "Mở trang quản lý các con", 0xFFFF6F8E.toInt(), "🌐") {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Cloud.baseUrl(this))))
        }.also { it.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(72)).apply { topMargin = dp(16) } })
        box.addView(Ui.text(c,
            "Trên trang quản lý, bấm \"Bật thông báo\" để nhận báo ngay khi có số lạ gọi hay tin lạ nhắn cho con.",
            14f, color = Ui.MUTED).also { it.setPadding(0, dp(8), 0, 0) })

        // ── Các con: tên + lần hoạt động gần nhất ──────────────────────────
        if (kids != null) {
            box.addView(Ui.text(c, "Các con", 20f, bold = true).also { it.setPadding(0, dp(22), 0, dp(4)) })
            if (kids.length() == 0) box.addView(Ui.text(c, "Chưa có bé nào. Đăng nhập app trên máy của bé để thêm.", 15f, color = Ui.MUTED))
            for (i in 0 until kids.length()) {
                val k = kids.getJSONObject(i)
                val devs = k.optJSONArray("devices")
                // A child's last activity is the largest last_seen across its devices, e.g.
                // devices at 1000 and 5000 give 5000; no devices array, an empty one, or missing
                // values give 0, shown as not connected.
                val last = (0 until (devs?.length() ?: 0)).maxOfOrNull { devs!!.getJSONObject(it).optLong("last_seen") } ?: 0L
                val st = if (last == 0L) "chưa kết nối máy" else "hoạt động ${ago(last)}"
                box.addView(Ui.text(c, "🧒 ${k.optString("name")}  ·  $st", 17f)
                    .also { it.setPadding(0, dp(6), 0, 0) })
            }
        }

        // ── Tin gần đây (cuộn được) ────────────────────────────────────────
        box.addView(Ui.text(c, "Mới nhất", 20f, bold = true).also { it.setPadding(0, dp(22), 0, dp(4)) })
        if (events == null) box.addView(Ui.text(c, "Đang tải…", 15f, color = Ui.MUTED))
        else if (events.length() == 0) box.addView(Ui.text(c, "Chưa có tin nào.", 15f, color = Ui.MUTED))
        else for (i in 0 until events.length()) {
            val e = events.getJSONObject(i)
            // Only the types goi_la and tin_la get the pink background; every other type is drawn
            // on white.
            val isDanger = e.optString("type").let { it == "goi_la" || it == "tin_la" }
            val title = e.optString("title")
            // An empty detail adds nothing, so no blank line appears between title and time.
            val detail = e.optString("detail").let { if (it.isNotEmpty()) "\n$it" else "" }
            box.addView(Ui.text(c, "$title$detail\n${ago(e.optLong("time"))}", 15f).apply {
                background = Ui.rounded(if (isDanger) 0xFFFFE4E4.toInt() else Color.WHITE, dp(14))
                setPadding(dp(14), dp(10), dp(14), dp(10))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        }

        // ── Đăng xuất ──────────────────────────────────────────────────────
        box.addView(Ui.button(c, "Đăng xuất") {
            // Logout and signedOut run only after the user confirms; cancelling the dialog leaves
            // everything as it is.
            Ui.confirm(this, "Đăng xuất khỏi máy này?") { Cloud.logout(this); signedOut() }
        }.apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(24) } })
    }

    /**
     * Integer division rounds down, e.g. 150 s ago gives 2 minutes and 7200 s gives 2 hours; from
     * one day on it shows the absolute time, and a time in the future gives a negative s that
     * lands in the first branch.
     */
    private fun ago(ms: Long): String {
        val s = (System.currentTimeMillis() - ms) / 1000
        return when {
            s < 60 -> "vừa xong"; s < 3600 -> "${s / 60} phút trước"
            s < 86400 -> "${s / 3600} giờ trước"
            else -> SimpleDateFormat("HH:mm dd/MM", Locale.US).format(Date(ms))
        }
    }

    private fun dp(v: Int) = Ui.dp(this, v)
}
