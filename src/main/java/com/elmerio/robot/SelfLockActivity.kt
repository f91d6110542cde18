/*
 * Shows a self-lock setup screen that redraws itself from scratch each time SelfLock.state emits a
 * value. All content lives in one vertical LinearLayout inside a ScrollView, and render picks what
 * to show for each state subtype. The buttons call start, stop or finishLock, which drive
 * SelfLockService, SelfLock and Kiosk. A main-thread coroutine scope collects the state from
 * onCreate until onDestroy cancels it. Settings, browser and clipboard calls are wrapped in
 * runCatching, so a screen or service that is missing fails silently.
 */
package com.elmerio.robot

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

private const val BG = 0xFFFFFBF5.toInt()
private const val INK = Ui.TEXT
private const val MUTED = Ui.MUTED
private const val RED = 0xFFB00020.toInt()
private const val GREEN = 0xFF1B7F3B.toInt()

/**
 * Khoá máy trên chính máy này (Android 11+), qua ghép nối gỡ lỗi không dây.
 *
 * Mọi trạng thái và lỗi hiện ngay trên màn hình, kèm chẩn đoán kỹ thuật.
 */
class SelfLockActivity : Activity() {

    // Main.immediate runs render on the UI thread, and runs it without re-dispatching when already
    // there; onDestroy cancels this scope.
    private val scope = CoroutineScope(Dispatchers.Main.immediate)
    // Assigned in onCreate before collection starts; render empties and refills it on every state.
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val p = this
        box = LinearLayout(p).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(p, 20), Ui.dp(p, 24), Ui.dp(p, 20), Ui.dp(p, 24))
        }
        setContentView(ScrollView(p).apply {
            setBackgroundColor(BG); addView(box)
        })

        // Android 13 trở lên cần xin quyền gửi thông báo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 1. The grant is not read from a result here; notificationsOn rechecks
            // it each time the start screen renders.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // collect suspends until the scope is cancelled, and each emitted state triggers a full
        // redraw.
        scope.launch { SelfLock.state.collect { render(it) } }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        // isFinishing is false when the activity is only being recreated, such as on rotation, so
        // progress survives that; SelfLock is reset only when the activity is leaving for good.
        if (isFinishing) SelfLock.reset()
    }

    // ── dựng trang ────────────────────────────

    private fun header(s: String) {
        box.addView(Ui.text(this, s, 20f, bold = true)
            .apply { setPadding(0, Ui.dp(this@SelfLockActivity, 12), 0, Ui.dp(this@SelfLockActivity, 6)) })
    }

    private fun note(s: String, color: Int = MUTED) {
        box.addView(Ui.text(this, s, 14f, color)
            .apply { setPadding(0, Ui.dp(this@SelfLockActivity, 4), 0, Ui.dp(this@SelfLockActivity, 4)) })
    }

    private fun button(s: String, cb: () -> Unit) {
        box.addView(Ui.button(this, s, cb))
    }

    fun render(state: SelfLock.State) {
        // Views are never updated in place; each call rebuilds the whole page from the given
        // state.
        box.removeAllViews()

        // Checked before the state branch, so on unsupported devices the state is ignored and only
        // the web link is offered.
        if (!SelfLock.supported) {
            header("Chưa dùng được trên máy này")
            note("Cách tự khoá này cần Android 11 trở lên (Gỡ lỗi qua Wi-Fi). Máy này " +
                "dùng cách khác: mở kidlock.example/khoa-may.")
            button("Mở kidlock.example/khoa-may") { openUrl("https://kidlock.example/khoa-may") }
            return
        }

        header("Khoá máy cho con — ngay trên máy này")
        note("Không cần máy tính hay máy thứ hai. Làm theo các bước, giữ máy nối Wi-Fi.")

        when (state) {
            is SelfLock.State.Idle -> renderStart()
            is SelfLock.State.Searching -> {
                header("Giờ mở hộp \"Ghép nối bằng mã\"")
                note("Petoo đang chờ. Ở màn hình Cài đặt: bật \"Gỡ lỗi qua Wi-Fi\" (hoặc " +
                    "\"Gỡ lỗi không dây\") → bấm \"Ghép nối thiết bị bằng mã\".", INK)
                note("Khi hiện mã 6 số, VUỐT TỪ ĐỈNH MÀN HÌNH XUỐNG rồi gõ mã vào thông báo " +
                    "Petoo. Không cần quay lại màn hình này.")
                stepOpenWireless()
                cancelButton()
            }
            is SelfLock.State.NeedCode -> {
                header("Nhập mã 6 số vào thông báo Petoo")
                note("VUỐT TỪ ĐỈNH MÀN HÌNH XUỐNG để mở thanh thông báo, tìm thông báo của " +
                    "Petoo ghi \"Nhập mã ghép nối 6 số\", bấm vào đó và gõ mã đang hiện trong " +
                    "Cài đặt rồi Gửi.", INK)
                note("(Thông báo Petoo hiện ngay trên màn hình Cài đặt — không cần quay lại " +
                    "màn hình này.)")
                cancelButton()
            }
            is SelfLock.State.Working -> {
                // Working shows the step text without any button, so the flow cannot be cancelled
                // from this screen.
                note(state.step, INK)
                note("Đang làm, xin chờ…")
            }
            is SelfLock.State.Blocked -> {
                header("Cần làm vài việc trước")
                // Each problem prints a red bullet title, then its items indented with a dash,
                // then its steps indented.
                state.problems.forEach { p ->
                    note("• ${p.title}", RED)
                    p.items.forEach { note("   – $it") }
                    p.steps.forEach { note("   $it") }
                }
                diagBlock()
                button("Kiểm tra lại") { start() }
                button("Huỷ") { stop() }
            }
            is SelfLock.State.Success -> {
                header("Xong! Petoo đã là chủ máy")
                note("Giờ bố mẹ đăng nhập Google trong Petoo để bật chống xoá máy, " +
                    "rồi giao máy cho bé.", INK)
                button("Khoá và mở Petoo cho bé") { finishLock() }
            }
            is SelfLock.State.Failed -> {
                // A null problem falls back to a generic title and shows no steps.
                header(state.problem?.title ?: "Chưa khoá được")
                state.problem?.steps?.forEach { note(it, INK) }
                diagBlock()
                button("Thử lại") { start() }
                button("Huỷ") { stop() }
            }
        }
    }

    private fun renderStart() {
        // If the app already owns the device, the pairing instructions are skipped and finishLock
        // is offered directly.
        if (Kiosk(this).isOwner) {
            note("Máy này Petoo đã là chủ máy rồi.", GREEN)
            button("Khoá và mở Petoo cho bé") { finishLock() }
            return
        }

        // Cảnh báo thông báo bị tắt — mã 6 số được nhập qua thông báo.
        if (!notificationsOn()) {
            note("⚠ Hãy BẬT THÔNG BÁO cho Petoo trước — mã 6 số " +
                "sẽ nhập qua thông báo của Petoo.", RED)
            button("Bật thông báo cho Petoo") { openNotificationSettings() }
        }

        // "Gỡ lỗi qua Wi-Fi" chỉ bật được khi có Wi-Fi.
        if (!wifiConnected()) {
            note("⚠ Máy chưa nối Wi-Fi. \"Gỡ lỗi qua Wi-Fi\" chỉ bật " +
                "được khi có Wi-Fi.", RED)
        }

        note("Làm 1 lần, khoảng 5 phút, chỉ trên máy này. Bấm nút dưới rồi làm theo thứ tự.", INK)
        // start runs before the settings screen opens, so the service is already waiting when the
        // user reaches the pairing code.
        button("① Bắt đầu — mở Cài đặt gỡ lỗi") { start(); openWirelessDebugging() }

        note("Sau khi bấm nút trên, ở màn hình Cài đặt vừa mở:", INK)
        note("② Bật \"Gỡ lỗi qua Wi-Fi\" (một số máy ghi \"Gỡ lỗi không dây\").\n" +
            "    Chưa thấy \"Tuỳ chọn nhà phát triển\"? Vào Cài đặt → Giới thiệu điện thoại " +
            "→ Thông tin phần mềm, chạm 7 lần vào \"Số hiệu bản tạo\".")
        note("③ Bấm \"Ghép nối thiết bị bằng mã\" — màn hình hiện một mã 6 số.")
        note("④ ĐANG khi thấy mã đó, VUỐT TỪ ĐỈNH MÀN HÌNH XUỐNG. Sẽ có thông báo của " +
            "Petoo ghi \"Nhập mã ghép nối 6 số\". Bấm vào thông báo đó, gõ mã 6 số " +
            "rồi Gửi. Xong — Petoo tự khoá máy.", INK)
    }

    private fun stepOpenWireless() {
        button("Mở Cài đặt gỡ lỗi") { openWirelessDebugging() }
    }

    private fun notificationsOn(): Boolean =
        getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() ?: true

    private fun openNotificationSettings() {
        runCatching {
            // A device without this settings screen throws, runCatching swallows it, and the tap
            // then does nothing.
            startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                .putExtra("android.provider.extra.APP_PACKAGE", packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun cancelButton() {
        button("Huỷ") { stop() }
    }

    /** Chi tiết kỹ thuật kèm nút sao chép để gửi hỗ trợ. */
    private fun diagBlock() {
        val diag = SelfLock.diagnostics()
        // Blank diagnostics hide the whole technical section, including the copy button.
        if (diag.isBlank()) return
        note("Chi tiết kỹ thuật — gửi phần này cho Petoo để được sửa:", INK)
        // Only the first 4000 characters are displayed, but the copy button copies the full text.
        note(diag.take(4000))
        button("📋 Sao chép chi tiết để gửi") { copyDiag(diag) }
    }

    private fun copyDiag(text: String) {
        // If the clipboard service is null the toast still shows; if setPrimaryClip throws, the
        // toast is skipped.
        runCatching {
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("Petoo chẩn đoán", text))
            Ui.toast(this, "Đã sao chép. Dán vào Zalo/email gửi cho Petoo.")
        }
    }

    // ── thao tác ──────────────────────────────

    /** Bắt đầu lại tiến trình tự khoá. */
    private fun start() {
        // Resetting first clears any Failed or Blocked state before the service starts a new run.
        SelfLock.reset()
        SelfLockService.start(this)
        Ui.toast(this, "Đã bắt đầu. Trong Cài đặt, bật \"Gỡ lỗi qua Wi-Fi\".")
    }

    private fun stop() {
        SelfLockService.stop(this)
        SelfLock.reset()
        // Renders Idle directly instead of waiting for the state flow to emit after the reset.
        render(SelfLock.State.Idle)
    }

    /** Áp chính sách khoá rồi mở Petoo cho bé. */
    private fun finishLock() {
        val kiosk = Kiosk(this)
        // Ownership is checked again at tap time, so a non-owner device gets a toast and stays on
        // this screen.
        if (!kiosk.isOwner) {
            Ui.toast(this, "Máy chưa là chủ máy"); return
        }
        kiosk.applyPolicy()
        Events.add(this, "khoa_may", "Tự khoá máy trên máy (ghép nối không dây)")
        startActivity(Intent(this, LauncherActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Finishing makes isFinishing true, so onDestroy also resets SelfLock.
        finish()
    }

    private fun wifiConnected(): Boolean {
        // A missing ConnectivityManager counts as connected so no warning shows; no active network
        // or no capabilities counts as not connected.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return true
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // Ethernet also passes, so a wired connection clears the Wi-Fi warning.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun openWirelessDebugging() {
        // Thử trang Gỡ lỗi không dây trước; không mở được thì lùi về
        // Tuỳ chọn nhà phát triển, rồi tới Cài đặt.
        listOf(
            Intent("android.settings.ADB_WIRELESS_SETTINGS"),
            Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"),
            Intent("android.settings.SETTINGS"),
        ).any {
            // any stops at the first intent whose startActivity does not throw. For example, if
            // the wireless page throws, developer options are tried next, then the main settings
            // page. If all three throw, nothing opens.
            runCatching { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true }
                .getOrDefault(false)
        }
    }

    private fun openUrl(url: String) {
        // With no app able to view the URL the exception is swallowed and nothing happens.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
