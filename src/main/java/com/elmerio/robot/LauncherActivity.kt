package com.elmerio.robot

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * LauncherActivity = màn hình chính khi máy đã setup và ở chế độ bé.
 *
 *  - Là HOME launcher => nút Home trên máy quay về đây.
 *  - Lưới ô: Mimi, Gọi điện, Tra cứu, Cài đặt và các app phụ huynh đã cho phép.
 *  - Banner hiện tin nhắn mới từ bố mẹ.
 *  - Chạm 7 lần vào góc trên-trái để vào Phụ huynh (hỏi PIN) — không cần nút lộ ra ngoài.
 */
class LauncherActivity : Activity() {

    internal lateinit var kiosk: Kiosk
    internal lateinit var rules: Rules
    private lateinit var prefs: Prefs

    private lateinit var grid: LinearLayout
    private lateinit var clock: TextView
    private lateinit var date: TextView
    private lateinit var banner: TextView

    private val main = Handler(Looper.getMainLooper())
    private var corner = 0
    private var cornerFirst = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this); rules = Rules(this); kiosk = Kiosk(this)

        // Chưa setup thì không được vẽ launcher. Nếu là phụ huynh thì không ép vào kiosk.
        if (rules.role == "") {
            startActivity(Intent(this, SetupActivity::class.java)); finish(); return
        }
        if (rules.role == Rules.ROLE_PARENT) {
            startActivity(Intent(this, ParentHomeActivity::class.java)); finish(); return
        }
        buildUi()
        Cloud.startPeriodic(this)
        // Mốc ban đầu để phát hiện app MỚI cài (sau đó chỉ phụ huynh cho mới hiện)
        if (rules.knownApps.isEmpty()) rules.knownApps = launchablePackages()
        // Khởi động thẳng: nếu bé để Mimi làm màn hình chính thì mở luôn lên Mimi
        if (savedInstanceState == null && rules.homeFace && hasMimi()) openMimi()
    }

    private fun buildUi() {
        val root = FrameLayout(this).apply { background = Ui.background() }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 20), Ui.dp(context, 28), Ui.dp(context, 20), Ui.dp(context, 20))
        }
        clock = Ui.text(this, "", 56f, bold = true).apply { gravity = Gravity.CENTER }
        date = Ui.text(this, "", 18f, Ui.MUTED).apply { gravity = Gravity.CENTER }
        // Banner hiện bên ngoài cuộn, nằm dưới khối giờ — luôn nhìn thấy ngay khi mở máy
        banner = Ui.text(this, "", 17f).apply {
            background = Ui.rounded(0xFFFFFFFF.toInt(), Ui.dp(context, 18))
            setPadding(Ui.dp(context, 16), Ui.dp(context, 12), Ui.dp(context, 16), Ui.dp(context, 12))
            visibility = View.GONE
            maxLines = 2
            setOnClickListener { startActivity(Intent(context, MessagesActivity::class.java)) }
        }
        grid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        col.addView(clock); col.addView(date)
        col.addView(banner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = Ui.dp(this@LauncherActivity, 14) })
        val scroll = ScrollView(this).apply { addView(grid); isVerticalScrollBarEnabled = false }
        col.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = Ui.dp(this@LauncherActivity, 18)
        })
        root.addView(col)

        // Cửa bí mật: 7 lần chạm góc trên-trái trong 4 giây mới ra phần Phụ huynh.
        // Bịt mắt phần nào hay phần đó đối với trẻ; bảo mật thật vẫn là PIN.
        root.addView(View(this).apply {
            // Returning true consumes every touch in this 80dp corner. The view is added after the
            // column, so it lies on top and the views beneath it get no touches there.
            setOnTouchListener { _, e ->
                if (e.action == MotionEvent.ACTION_UP) {
                    val now = System.currentTimeMillis()
                    // The four-second window is measured from the first tap, not the last. For
                    // example, taps from 0 to 3.5 s all count, but a tap at 4.1 s restarts the
                    // count at 1.
                    if (now - cornerFirst > 4000) { cornerFirst = now; corner = 0 }
                    corner += 1
                    // The count resets before the PIN prompt, so cancelling the prompt needs seven
                    // new taps.
                    if (corner >= 7) { corner = 0; PinGate.ask(this@LauncherActivity) { openParent() } }
                }
                true
            }
        }, FrameLayout.LayoutParams(Ui.dp(this, 80), Ui.dp(this, 80)))

        setContentView(root)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Bé bấm nút Home khi không có cuộc gọi: mở LẠI Mimi, trừ khi intent mang EXTRA_STAY.
        if (rules.homeFace && hasMimi() && CallState.current == null &&
            intent.hasCategory(Intent.CATEGORY_HOME) &&
            !intent.getBooleanExtra(EXTRA_STAY, false)) openMimi()
    }

    override fun onResume() {
        super.onResume()
        // This is read before closeInstallWindow, so checkNewApps sees whether the window was open
        // on arrival.
        val installWindowOpen = rules.installUntil != 0L
        kiosk.closeInstallWindow()
        checkNewApps(installWindowOpen)
        // Lock runs after the new-app check, so a closing install window is handled first.
        kiosk.lock(this)             // đảm bảo luôn ở chế độ kiosk khi quay lại
        Inbox.listener = { refresh() }
        CallState.onEnded = { refresh() }
        Cloud.onChanged = { refresh() }
        Cloud.syncIfStale(this)
        Updater.onHomeShown(this)
        refresh(); tick()
    }

    override fun onPause() {
        super.onPause()
        Inbox.listener = null; CallState.onEnded = null; Cloud.onChanged = null
        // This also stops the tick chain. onResume starts a new one, so only one chain runs at a
        // time.
        main.removeCallbacksAndMessages(null)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        refresh()   // dựng lại lưới đúng số cột (3↔5) khi xoay màn
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { /* bo qua phim Back, tot voi launcher */ }

    private fun tick() {
        val now = Date()
        clock.text = SimpleDateFormat("HH:mm", Locale.US).format(now)
        val vi = SimpleDateFormat("EEEE, dd/MM", Locale("vi")).format(now)
        val name = rules.kidName.takeIf { it.isNotEmpty() }
        date.text = vi.replaceFirstChar { it.uppercase() } + (name?.let { "  •  Chào $it!" } ?: "")
        // A 15 s period means the clock shows a new minute at most 15 s late.
        main.postDelayed({ tick() }, 15000)
    }

    internal fun refresh() {
        grid.removeAllViews()

        // Màu ô xoay vòng theo Ui.TILE_COLORS
        var ci = 0
        // ci advances only when next() is called. The green call tile does not use a palette
        // colour, so the other tiles keep their order.
        val next = { Ui.TILE_COLORS[ci++ % Ui.TILE_COLORS.size] }

        val items = ArrayList<View>()
        // Đang có cuộc gọi: ô quay lại cuộc gọi nằm ở đầu lưới
        if (CallState.current != null) {
            items += Ui.tile(this, "Về cuộc gọi", 0xFF4CAF50.toInt(), "📞") {
                startActivity(Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        if (hasMimi()) {
            items += Ui.tile(this, "Mimi", next(), "🐶") { openMimi() }
        }

        items += Ui.tile(this, "Gọi điện", next(), "📞") {
            startActivity(Intent(this, PhoneActivity::class.java))
        }

        items += Ui.tile(this, "Tra cứu", next(), "🔎") {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        items += Ui.tile(this, "Cài đặt", next(), "⚙️") {
            startActivity(Intent(this, DeviceSettingsActivity::class.java))
        }

        // App phụ huynh đã cho phép, xếp theo tên
        val pm = packageManager
        // Apps are sorted by label, and an unreadable package falls back to its package name. Apps
        // without a launch intent are skipped.
        rules.approvedApps.sortedBy { appLabel(it) }.forEach { pkg ->
            val launch = pm.getLaunchIntentForPackage(pkg) ?: return@forEach
            val iconDrawable = runCatching { pm.getApplicationIcon(pkg) }.getOrNull()
            items += Ui.tile(this, appLabel(pkg), next(), icon = iconDrawable) {
                runCatching { startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { Ui.toast(this, "Không mở được app này") }
            }
        }

        val cols = if (resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE) 5 else 3
        val m = Ui.dp(this, 8)
        items.chunked(cols).forEach { slice ->
            grid.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Short rows are padded with empty views so every tile keeps the same width. For
                // example, 7 tiles in 3 columns give rows of 3, 3, and 1 plus 2 blanks.
                repeat(cols) { i ->
                    addView(slice.getOrElse(i) { View(this@LauncherActivity) },
                        LinearLayout.LayoutParams(0, Ui.dp(this@LauncherActivity, 120), 1f).apply { setMargins(m, m, m, m) })
                }
            })
        }

        // Banner: tin nhắn mới nhất chưa đọc
        val unread = Inbox.unread(this)
        val latest = Inbox.list(this).firstOrNull()
        if (unread > 0 && latest != null) {
            banner.text = "💬 ${latest.from}: ${latest.text}"
            banner.visibility = View.VISIBLE
        } else banner.visibility = View.GONE

        // Nếu chưa phải Device Owner: nhắc mẹ (không chặn bé dùng, nhưng yếu)
        if (!kiosk.isOwner && !rules.unlocked) {
            banner.visibility = View.VISIBLE
            banner.text = "⚠️ Máy chưa được khoá chặn. Bố mẹ xem hướng dẫn trong phần Phụ huynh."
            banner.setOnClickListener { PinGate.ask(this) { openParent() } }
        } else banner.setOnClickListener {
            startActivity(Intent(this, MessagesActivity::class.java))
        }
    }

    private fun appLabel(pkg: String): String = try {
        val ai = packageManager.getApplicationInfo(pkg, 0)
        packageManager.getApplicationLabel(ai).toString()
    } catch (e: Throwable) { pkg }

    private fun openMimi() {
        startActivity(Intent(this, MainActivity::class.java))
    }

    /** Extra của intent HOME: có thì không tự mở lại Mimi. */
    companion object { const val EXTRA_STAY = "o_lai" }

    internal fun openParent() {
        startActivity(Intent(this, ParentActivity::class.java))
    }

    private fun hasMimi(): Boolean = false

    /** Các app có icon trên máy. Loại chính launcher này. */
    private fun launchablePackages(): Set<String> {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // The result includes this launcher's own package, which is filtered out below so it never
        // counts as a new app.
        val list = packageManager.queryIntentActivities(main, PackageManager.MATCH_ALL)
        return list.map { it.activityInfo.packageName }
            .filter { it != packageName }.toSet()
    }

    /** Phát hiện app MỚI có icon và ghi Event cho phụ huynh; khi askApproval thì hiện hộp
     *  "cho dùng app vừa cài?" (phụ huynh xác nhận bằng PIN).
     *
     *  App vừa gỡ cũng rút khỏi approvedApps: nếu sau đó cài LẠI, app lại được coi là mới. */
    private fun checkNewApps(askApproval: Boolean) {
        val current = launchablePackages()
        val fresh = current - rules.knownApps
        // knownApps is updated before the dialog. Choosing "Để sau" or dismissing the dialog never
        // asks again for these apps; they stay unapproved until approved elsewhere.
        rules.knownApps = current                                // để dành mọi app thấy được
        // Uninstalled apps lose approval here. If one is reinstalled, it shows up in fresh again.
        rules.approvedApps = rules.approvedApps.intersect(current)  // gỡ đâu, quyền rút đó
        if (fresh.isEmpty()) return
        fresh.forEach { Events.add(this, "app_moi", "App mới cài: ${appLabel(it)}", it) }
        if (!askApproval) return   // đã ghi Event để phụ huynh duyệt sau
        val list = fresh.toList()
        // Every new app starts ticked, so confirming without changes approves them all.
        val checked = BooleanArray(list.size) { true }
        AlertDialog.Builder(this)
            .setTitle("Cho bé dùng app vừa cài?")
            .setMultiChoiceItems(list.map { appLabel(it) }.toTypedArray(), checked) { _, i, c -> checked[i] = c }
            .setPositiveButton("Cho phép") { _, _ ->
                PinGate.ask(this) {
                    // The choices are applied only after the PIN succeeds. A failed or cancelled
                    // PIN leaves approvedApps unchanged.
                    rules.approvedApps = rules.approvedApps + list.filterIndexed { i, _ -> checked[i] }
                    kiosk.applyPolicy(); refresh()
                }
            }
            .setNegativeButton("Để sau", null).show()
    }
}
