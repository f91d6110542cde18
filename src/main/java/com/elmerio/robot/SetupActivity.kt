/*
 * Runs a first-run setup wizard inside a single vertical column that is cleared and rebuilt for
 * each step: consent and Google sign-in, then device role, then which child uses the device, then
 * a parent PIN. Network calls run as coroutines on the main thread, so results can update views
 * directly, and most failures return the user to the login step. The fields idToken, consent and
 * devEmail are filled during login and read later by chooseRole, so login must come before any
 * role choice. When the kid-only extra is set, the role question is skipped and the device is set
 * up as a child's.
 */
package com.elmerio.robot

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Trình thiết lập lần đầu: bố mẹ đăng nhập Google → chọn máy của con hay của bố mẹ →
 * (máy con) chọn bé → đặt PIN bố mẹ.
 */
class SetupActivity : Activity() {

    companion object {
        const val EXTRA_KID_ONLY = "chi_may_con"
        const val HOME_ALIAS = "com.elmerio.robot.HomeAlias"
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope, and the Main
     * dispatcher lets coroutine code touch views; onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var col: LinearLayout

    /**
     * Read from the launching intent on each access; a missing extra counts as false.
     */
    private val kidOnly get() = intent.getBooleanExtra(EXTRA_KID_ONLY, false)

    /**
     * Stays null on the dev login path, where devEmail identifies the user instead.
     */
    private var idToken: String? = null
    /**
     * Kept outside the checkbox so that redrawing stepLogin after an error shows the user's
     * earlier choice again.
     */
    private var consent = false              // bố mẹ đồng ý lưu dữ liệu của bé
    private var devLogin = false             // đăng nhập dev bằng email thử
    private var devEmail: String? = null     // email thử khi đăng nhập dev

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(28), dp(40), dp(28), dp(28))
        }
        setContentView(ScrollView(this).apply {
            background = Ui.background()
            isFillViewport = true
            addView(col)
        })
        // The first draw happens before the config is known, so devLogin is still false and the
        // dev email field is not shown yet.
        stepLogin()
        // Máy chủ cho đăng nhập thử thì hiện thêm ô email thử (khi chưa đăng nhập).
        scope.launch {
            // Any failure while reading the config leaves devLogin false.
            devLogin = runCatching { Cloud.config(this@SetupActivity).optBoolean("devLogin") }.getOrDefault(false)
            // Redraws only while neither login path has been used, so a late config reply cannot
            // pull the user back from a later step.
            if (devLogin && idToken == null && devEmail == null) stepLogin()
        }
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    // --- khung chung ---
    private fun header(title: String, sub: String) {
        // Each step begins here, so the new step's views replace the previous step's views instead
        // of being added below them.
        col.removeAllViews()
        col.addView(Ui.text(this, "🐶", 64f).apply { gravity = Gravity.CENTER })
        col.addView(Ui.text(this, title, 26f, bold = true).apply { gravity = Gravity.CENTER })
        col.addView(Ui.text(this, sub, 17f, Ui.MUTED).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(6), 0, dp(20))
        })
    }

    /**
     * Shows only a status line with no buttons, so nothing can be pressed again while a request is
     * running.
     */
    private fun busy(msg: String) = header(getString(R.string.app_name), msg)

    // --- 1. đăng nhập Google ---
    private fun stepLogin() {
        header(getString(R.string.app_name), "Người bạn thú ảo AI của con")
        val consentBox = CheckBox(this).apply {
            text = "Tôi là bố/mẹ hoặc người giám hộ, đồng ý để ${getString(R.string.app_name)} lưu nhật ký, danh bạ và lịch sử trò chuyện của con vào tài khoản Google của tôi cho tới khi tôi xoá."
            textSize = 15f; setTextColor(Ui.TEXT); isChecked = consent
            buttonTintList = ColorStateList.valueOf(0xFFFF6F8E.toInt())
            setOnCheckedChangeListener { _, c -> consent = c }
        }
        col.addView(consentBox)
        Ui.pill(this, "Đăng nhập bằng Google", 0xFF4285F4.toInt(), "🔑") { scope.launch {
            try {
                idToken = Cloud.googleIdToken(this@SetupActivity)
                afterLogin()
            } catch (e: Cloud.NoGoogleAccount) {
                Ui.toast(this@SetupActivity, "Thêm tài khoản Google của bố mẹ vào máy, xong quay lại bấm Đăng nhập.")
                // Opens the system screen for adding an account; if that screen cannot be started,
                // the error is ignored and only the toast remains.
                try { startActivity(Intent("android.settings.ADD_ACCOUNT_SETTINGS")
                    .putExtra("account_types", arrayOf("com.google"))) } catch (_: Throwable) {}
            } catch (e: CancellationException) {
                // Rethrown so that scope cancellation in onDestroy is not caught by the general
                // Exception handler below.
                throw e
            } catch (e: Exception) { Ui.toast(this@SetupActivity, "Không đăng nhập được: ${e.message}") }
        }}.let { col.addView(it, big()) }

        if (devLogin) {
            val mail = EditText(this).apply {
                hint = "email thử"; setText("demo@mail.example"); setSingleLine()
                setTextColor(Ui.TEXT)
            }
            col.addView(Ui.text(this, "Đăng nhập thử (máy chủ phát triển)", 14f, Ui.MUTED).apply {
                setPadding(0, dp(24), 0, 0)
            })
            col.addView(mail, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            col.addView(Ui.button(this, "Đăng nhập thử") {
                // The trimmed text is passed on even when it is empty.
                devEmail = mail.text.toString().trim(); afterLogin()
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }

        col.addView(Ui.text(this, "Chỉ đăng nhập bằng tài khoản Google của bố mẹ.",
            14f, Ui.MUTED).apply { gravity = Gravity.CENTER; setPadding(0, dp(16), 0, 0) })
    }

    private fun afterLogin() {
        if (kidOnly) chooseRole(Rules.ROLE_KID) else stepRole()
    }

    // --- 2. máy con hay máy bố mẹ ---
    private fun stepRole() {
        header("Máy này dùng cho ai?", "Có thể đổi lại bằng cách đăng xuất")
        var tile = Ui.tile(this, "Máy của con", Ui.TILE_COLORS[0], "🧒") { chooseRole(Rules.ROLE_KID) }
        col.addView(tile, LinearLayout.LayoutParams(MATCH_PARENT, dp(130)).apply { topMargin = dp(12) })
        tile = Ui.tile(this, "Máy của bố mẹ (quản lý các con)", Ui.TILE_COLORS[1], "👨‍👩‍👧") {
            chooseRole(Rules.ROLE_PARENT) }
        col.addView(tile, LinearLayout.LayoutParams(MATCH_PARENT, dp(130)).apply { topMargin = dp(12) })
    }

    private fun chooseRole(role: String) {
        busy("Đang đăng nhập…")
        scope.launch {
            try {
                // The returned array lists the account's children for stepChild, and the current
                // consent value goes to the server with the login.
                val children = Cloud.login(this@SetupActivity, role, consent, idToken, devEmail)
                // Chỉ máy con, sau khi đã đăng nhập được: tài khoản FRP = tài khoản Google bố mẹ vừa đăng nhập.
                if (role == Rules.ROLE_KID) idToken?.let { Kiosk(this@SetupActivity)
                    .addFrpAccount(it, Cloud.email(this@SetupActivity)) }
                // The parent device disables the home alias, opens ParentHomeActivity and
                // finishes, so it never reaches the child or PIN steps.
                if (role == Rules.ROLE_PARENT) {
                    // Máy bố mẹ: tắt lối vào màn hình chính của app.
                    packageManager.setComponentEnabledSetting(
                        ComponentName(packageName, HOME_ALIAS),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
                    startActivity(Intent(this@SetupActivity, ParentHomeActivity::class.java))
                    finish(); return@launch
                }
                stepChild(children)
            } catch (e: Cloud.CloudError) {
                // The server requires consent on the first use, so this case asks the user to tick
                // the checkbox and log in again.
                if (e.code == "consent_required")
                    Ui.toast(this@SetupActivity, "Lần đầu dùng: hãy đánh dấu đồng ý rồi đăng nhập lại.")
                else Ui.toast(this@SetupActivity, "Không đăng nhập được (${e.code})")
                stepLogin() // lùi về bước đăng nhập để làm lại từ đầu
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Ui.toast(this@SetupActivity, "Không kết nối được máy chủ: ${e.message}"); stepLogin()
            }
        }
    }

    // --- 3. máy con: bé nào dùng máy này ---
    private fun stepChild(kids: JSONArray) {
        header("Bé nào dùng máy này?", "Mỗi bé một máy. Bố mẹ quản lý trên trang web hoặc máy của bố mẹ.")
        for (i in 0 until kids.length()) {
            val c = kids.getJSONObject(i)
            val name = c.optString("name")
            // Colors cycle through TILE_COLORS; with four colors, the fifth child (i = 4) would
            // get color 0 again.
            col.addView(Ui.pill(this, name, Ui.TILE_COLORS[i % Ui.TILE_COLORS.size], "🧒") {
                // An existing child is bound by id only, so name and birth year are null.
                bind(c.optString("id"), null, null)
            }, big())
        }
        col.addView(Ui.pill(this, "Thêm bé mới", 0xFF9E9E9E.toInt(), "➕") {
            Ui.ask(this, "Tên của bé", "") { name ->
                if (name.isEmpty()) return@ask
                // A year that is not a number or lies outside 2005..2100 becomes null; for example
                // "2018" gives 2018, while "1999" and "" give null. An empty name cancels the new
                // child silently.
                Ui.ask(this, "Năm sinh (có thể bỏ trống)", "", number = true) { y ->
                    bind(null, name, y.toIntOrNull()?.takeIf { it in 2005..2100 })
                }
            }
        }, big())
    }

    private fun bind(childId: String?, name: String?, birthYear: Int?) {
        busy("Đang tải cài đặt của bé…")
        scope.launch {
            try {
                Cloud.bindChild(this@SetupActivity, childId, name, birthYear)
                stepPin()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed bind sends the user back to login rather than to the child list.
                Ui.toast(this@SetupActivity, "Không chọn được bé: ${e.message}"); stepLogin()
            }
        }
    }

    // --- 4. mã an toàn bố mẹ (để mở phần cài đặt trên máy này) ---
    private fun stepPin() {
        val prefs = Prefs(this)
        if (prefs.pin != Prefs.DEFAULT_PIN) { done(); return } // đã đặt mã riêng từ trước
        // The entry must be 4 to 8 characters and all digits; "123" fails the length check and
        // "12a4" fails the digit check.
        Ui.ask(this, "Đặt PIN bố mẹ (4–8 số) để mở phần cài đặt trên máy này", "",
            secret = true) { pin ->
            if (pin.length !in 4..8 || !pin.all { it.isDigit() }) {
                // Calling stepPin again reopens the prompt until a valid PIN is entered.
                Ui.toast(this, "PIN phải có 4–8 chữ số"); stepPin(); return@ask
            }
            // The PIN is stored locally before pushRules sends the rules to the cloud.
            prefs.pin = pin
            Cloud.pushRules(this)
            done()
        }
    }

    private fun done() {
        // Starts periodic sync, then opens the launcher as a new task with CLEAR_TOP; only a
        // non-kid-only setup also opens ParentActivity on top of it.
        Cloud.startPeriodic(this)
        startActivity(Intent(this, LauncherActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        if (!kidOnly) startActivity(Intent(this, ParentActivity::class.java))
        finish()
    }

    /**
     * Shared layout for large pill buttons: full width, 76 dp tall, with a 12 dp top margin.
     */
    private fun big() = LinearLayout.LayoutParams(MATCH_PARENT, dp(76)).apply { topMargin = dp(12) }
    private fun dp(v: Int) = Ui.dp(this, v)
}
