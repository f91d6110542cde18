package com.elmerio.robot

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.UserManager
import android.provider.Settings
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val RED = 0xFFB00020.toInt()
private const val GREEN = 0xFF1B7F3B.toInt()

/**
 * Cài đặt phụ huynh trên máy của bé: danh bạ, app, khoá máy… (mở sau khi nhập PIN).
 * Mỗi thay đổi lưu vào Rules/Prefs/Bedtime rồi gửi lên cloud bằng Cloud.pushRules.
 */
class ParentActivity : Activity() {
    private lateinit var rules: Rules
    private lateinit var prefs: Prefs
    private lateinit var kiosk: Kiosk
    private lateinit var box: LinearLayout
    private var updateLine = ""   // kết quả lần bấm "Kiểm tra cập nhật"

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        rules = Rules(this); prefs = Prefs(this); kiosk = Kiosk(this)
        box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(28))
        }
        box.addView(Ui.text(this, "⚙️ Phụ huynh", 28f, bold = true))
        account(); contacts(); messages(); apps(); calls(); homeScreen(); lock(); dns(); bedtime(); pin(); update()
        setContentView(ScrollView(this).apply { background = Ui.background(); addView(box) })
    }

    // ── khung chung ──
    private fun head(s: String) = box.addView(Ui.text(this, s, 20f, bold = true).apply { setPadding(0, dp(22), 0, dp(6)) })
    private fun line(s: String, color: Int = Ui.MUTED) = box.addView(Ui.text(this, s, 15f, color))
    private fun button(s: String, onClick: () -> Unit) = box.addView(Ui.button(this, s, onClick))
    private fun check(s: String, on: Boolean, onChange: (Boolean) -> Unit) = box.addView(CheckBox(this).apply {
        text = s; textSize = 16f; setTextColor(Ui.TEXT); isChecked = on
        setOnCheckedChangeListener { _, c -> onChange(c) }
    })

    /** Đã đổi luật: gửi lên cloud rồi vẽ lại. */
    private fun changed() { Cloud.pushRules(this); render() }

    private fun account() {
        head("Tài khoản")
        line("Bé: ${Cloud.childName(this).ifEmpty { rules.kidName }.ifEmpty { "chưa chọn" }}")
        line("Bố mẹ: ${Cloud.email(this).ifEmpty { "chưa đăng nhập" }}")
        val last = Cloud.lastSync(this)
        line("Đồng bộ lần cuối: ${if (last == 0L) "chưa" else SimpleDateFormat("HH:mm dd/MM", Locale.US).format(Date(last))}")
        if (Cloud.revoked(this) || !Cloud.linked(this)) {
            line("Máy chưa liên kết với tài khoản bố mẹ.", RED)
            button("Đăng nhập lại cho máy của bé") {
                startActivity(Intent(this, SetupActivity::class.java).putExtra(SetupActivity.EXTRA_KID_ONLY, true))
            }
        }
    }

    private fun contacts() {
        head("Danh bạ")
        val list = rules.contacts
        if (list.isEmpty()) line("Chưa có ai. Bé chỉ gọi được số khẩn cấp.")
        list.forEachIndexed { i, c ->
            box.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(Ui.text(context, "👤 ${c.name} · ${c.phone}" + (if (c.zalo.isNotBlank()) " · Zalo: ${c.zalo}" else ""), 16f),
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(Ui.button(context, "Xoá") {
                    Ui.confirm(this@ParentActivity, "Xoá ${c.name} khỏi danh bạ?", "Xoá") {
                        rules.contacts = list.filterIndexed { j, _ -> j != i }; changed()
                    }
                })
            })
        }
        button("➕ Thêm người") {
            Ui.ask(this, "Tên") { name ->
                if (name.isEmpty()) return@ask Ui.toast(this, "Cần có tên")
                Ui.ask(this, "Số điện thoại của $name", number = true) { phone ->
                    if (phone.isEmpty()) return@ask Ui.toast(this, "Cần có số điện thoại")
                    Ui.ask(this, "Tên Zalo của $name (có thể bỏ trống)") { zalo ->
                        rules.contacts = rules.contacts + Rules.Contact(name, phone, zalo); changed()
                    }
                }
            }
        }
    }

    /** Bước cho phép đọc thông báo tin nhắn, chỉ có ở bản được đọc thông báo. */
    private fun messages() {
        if (!BuildConfig.DOC_THONG_BAO) return
        head("Tin nhắn")
        line("Cho phép đọc thông báo để tin nhắn của người trong danh bạ hiện trên màn hình chính.")
        button("Cho phép đọc thông báo") {
            runCatching { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        }
    }

    private fun apps() {
        head("Ứng dụng")
        val pm = packageManager
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val pkgs = pm.queryIntentActivities(main, PackageManager.MATCH_ALL).map { it.activityInfo.packageName }
            .distinct().filter { it != packageName }
            .map { it to runCatching { pm.getApplicationLabel(pm.getApplicationInfo(it, 0)).toString() }.getOrDefault(it) }
            .sortedBy { it.second }
        if (pkgs.isEmpty()) line("Chưa có app nào khác trên máy.")
        pkgs.forEach { (pkg, label) ->
            check(label, pkg in rules.approvedApps) { on ->
                rules.approvedApps = if (on) rules.approvedApps + pkg else rules.approvedApps - pkg
                kiosk.applyPolicy(); Cloud.pushRules(this)
            }
        }
        button("Cài app từ CH Play") {
            try { kiosk.openInstallWindow(this) } catch (e: IllegalStateException) { Ui.toast(this, e.message ?: "Không mở được CH Play") }
        }
    }

    private fun calls() {
        head("Gọi điện")
        if (Phone.isDefaultDialer(this)) line("Đang là app gọi điện mặc định: số lạ bị chặn.", GREEN)
        else {
            line("Chưa là app gọi điện mặc định nên chưa chặn được số lạ.", RED)
            button("Đặt làm app gọi điện mặc định") { Phone.requestDialerRole(this) }
        }
    }

    private fun homeScreen() {
        head("Màn hình chính")
        if (kiosk.isDefaultHome) line("Đang là màn hình chính.", GREEN)
        else button("Đặt làm màn hình chính") { kiosk.requestHome(this) }
        check("Mở khuôn mặt ${rules.petName} khi về màn hình chính", rules.homeFace) { rules.homeFace = it; Cloud.pushRules(this) }
        button("Tên thú cưng: ${rules.petName}") {
            Ui.ask(this, "Tên thú cưng", rules.petName) { rules.petName = it; changed() }
        }
    }

    private fun lock() {
        head("Khoá máy")
        if (!kiosk.isOwner) {
            line("Chưa khoá chặt: bé vẫn thoát ra hoặc gỡ được app.", RED)
            button("Khoá máy ngay trên máy này") { startActivity(Intent(this, SelfLockActivity::class.java)) }
            button("Khoá bằng mã QR (hướng dẫn)") {
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Kiosk.QR_PAGE))) }
            }
            return
        }
        line("Đã khoá chặt (chủ máy).", GREEN)
        line("Chống xoá máy (FRP): ${kiosk.frpProblem() ?: "đã bật"}")
        val usbBlocked = getSystemService(UserManager::class.java).hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES)
        check("Chặn gỡ lỗi USB", usbBlocked) { kiosk.setUsbDebugBlocked(it) }
        line("Bàn phím được dùng: ${kiosk.permittedKeyboards()?.joinToString() ?: "mọi bàn phím"}")
        if (rules.unlocked) button("Khoá lại") { rules.unlocked = false; kiosk.lock(this); render() }
        else button("Mở khoá tạm thời") { kiosk.unlock(this); rules.unlocked = true; render() }
        button("Trả máy về bình thường") {
            Ui.confirm(this, "Bỏ mọi khoá và bỏ quyền chủ máy? Bé sẽ dùng máy tự do.", "Trả máy") {
                kiosk.release(this); render()
            }
        }
    }

    private fun dns() {
        head("Lọc web (DNS)")
        line("Đang áp dụng: ${kiosk.privateDnsHost() ?: "chưa đặt"}")
        Rules.DNS_CHOICES.forEach { (label, host) ->
            button((if (host == rules.dnsHost) "✓ " else "") + label) {
                rules.dnsHost = host; kiosk.applyPrivateDns(force = true); render()
            }
        }
    }

    private fun bedtime() {
        head("Giờ đi ngủ")
        val bed = Bedtime(prefs)
        check("Bật giờ đi ngủ", bed.enabled) { bed.set(it, bed.start, bed.end); changed() }
        button("Đi ngủ lúc ${hhmm(bed.start)}") { askTime("Giờ đi ngủ (HH:MM)", bed.start) { bed.set(bed.enabled, it, bed.end) } }
        button("Thức dậy lúc ${hhmm(bed.end)}") { askTime("Giờ thức dậy (HH:MM)", bed.end) { bed.set(bed.enabled, bed.start, it) } }
    }

    private fun askTime(title: String, cur: Int, set: (Int) -> Unit) = Ui.ask(this, title, hhmm(cur)) { t ->
        val m = parseHourMinute(t)
        if (m < 0) Ui.toast(this, "Giờ phải có dạng HH:MM, ví dụ 21:30") else { set(m); changed() }
    }

    private fun pin() {
        head("PIN bố mẹ")
        button("Đổi PIN") {
            Ui.ask(this, "PIN mới (4–8 số)", secret = true) { pin ->
                if (pin.length !in 4..8 || !pin.all { it.isDigit() }) return@ask Ui.toast(this, "PIN phải có 4–8 chữ số")
                prefs.pin = pin; Ui.toast(this, "Đã đổi PIN"); changed()
            }
        }
    }

    private fun update() {
        head("Cập nhật")
        line("Bản ${BuildConfig.VERSION_NAME}: ${Updater.status(this)}")
        if (updateLine.isNotEmpty()) line(updateLine, Ui.TEXT)
        button("Kiểm tra cập nhật") {
            updateLine = "Đang kiểm tra…"; render()
            Updater.tick(this, manual = true) { r -> runOnUiThread { updateLine = r; render() } }
        }
        if (Updater.needsPermission(this)) button("Cho phép cài bản cập nhật") {
            runCatching { startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }
        }
    }

    private fun dp(v: Int) = Ui.dp(this, v)
}
