/*
 * Builds the app's views in code: a gradient background, rounded coloured tiles and pills, text,
 * buttons, toasts, full-screen mode, and input and confirmation dialogs. Sizes given in dp go
 * through dp() to become pixels for the screen density, and colours are ARGB ints. Dialog helpers
 * report the user's answer through callbacks rather than return values. ask() chains into
 * submitOnEnter() so that the keyboard's action key saves.
 */
package com.elmerio.robot

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/** Helper tạo View bằng code. */
object Ui {
    /**
     * A palette of seven opaque ARGB colours that callers index into.
     */
    val TILE_COLORS = intArrayOf(0xFFFF8FA3.toInt(), 0xFF7CC6FE.toInt(), 0xFF9BE08F.toInt(), 0xFFFFC75F.toInt(), 0xFFC3A6FF.toInt(), 0xFF5ED6C8.toInt(), 0xFFFFA36C.toInt())

    /**
     * Multiplies by the display density and truncates. At density 1.5, dp(c, 3) gives 4.5, which
     * becomes 4 pixels.
     */
    fun dp(c: Context, v: Number): Int = (v.toFloat() * c.resources.displayMetrics.density).toInt()

    const val BG_TOP = 0xFFFFF3D6.toInt()
    const val BG_BOTTOM = 0xFFFFDCE8.toInt()
    const val TEXT = 0xFF3A2E39.toInt()
    const val MUTED = 0xFF8A7A88.toInt()

    /**
     * Vertical gradient running from BG_TOP at the top to BG_BOTTOM at the bottom.
     */
    fun background() = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(BG_TOP, BG_BOTTOM))

    /**
     * radius is in pixels, so callers convert it with dp() first, as tile() and pill() do.
     */
    fun rounded(color: Int, radius: Number) = GradientDrawable().apply {
        setColor(color); cornerRadius = radius.toFloat()
    }

    fun text(c: Context, s: CharSequence, sp: Float, color: Int = TEXT, bold: Boolean = false) =
        TextView(c).apply {
            text = s; textSize = sp; setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * Vertical clickable card. An icon, if given, is drawn at 56 dp and takes precedence over
     * emoji; with neither, a star emoji is shown.
     */
    fun tile(c: Context, label: String, color: Int, emoji: String? = null, icon: Drawable? = null, onClick: () -> Unit): View {
        val box = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = rounded(color, dp(c, 24).toFloat())
            setPadding(dp(c, 8), dp(c, 14), dp(c, 8), dp(c, 12))
            elevation = dp(c, 3).toFloat()
            isClickable = true
            setOnClickListener { onClick() }
        }
        if (icon != null) box.addView(ImageView(c).apply { setImageDrawable(icon) },
            LinearLayout.LayoutParams(dp(c, 56), dp(c, 56)))
        else box.addView(text(c, emoji ?: "⭐", 40f).apply { gravity = Gravity.CENTER })
        // White bold label, wrapped to at most two lines, with a semi-transparent black shadow
        // behind the text.
        box.addView(text(c, label, 16f, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER; maxLines = 2; setPadding(0, dp(c, 6), 0, 0)
            setShadowLayer(4f, 0f, 1f, 0x55000000.toInt())
        })
        return box
    }

    /**
     * Horizontal counterpart of tile(), with the emoji on the left and a single-line label on the
     * right. It takes only an emoji, never an icon.
     */
    fun pill(c: Context, label: String, color: Int, emoji: String, onClick: () -> Unit): View =
        LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = rounded(color, dp(c, 24).toFloat())
            setPadding(dp(c, 20), dp(c, 8), dp(c, 20), dp(c, 8))
            elevation = dp(c, 3).toFloat()
            isClickable = true
            setOnClickListener { onClick() }
            addView(text(c, emoji, 32f))
            addView(text(c, label, 22f, 0xFFFFFFFF.toInt(), bold = true).apply {
                setPadding(dp(c, 16), 0, 0, 0); maxLines = 1
                setShadowLayer(4f, 0f, 1f, 0x55000000.toInt())
            })
        }

    /**
     * isAllCaps = false keeps the label's own capitalisation instead of the theme's upper-casing.
     */
    fun button(c: Context, label: String, onClick: () -> Unit) =
        Button(c).apply { text = label; isAllCaps = false; setOnClickListener { onClick() } }

    fun toast(c: Context, s: String) = Toast.makeText(c, s, Toast.LENGTH_LONG).show()

    fun hideSystemBars(a: Activity) {
        // WindowInsetsController exists only from API 30. If the window has none, nothing is
        // hidden on this path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) a.window.insetsController?.run {
            hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            // Swiping from an edge shows the bars for a short time, after which they hide again.
            systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            // Older devices use the deprecated flags instead. Immersive sticky gives the same
            // swipe-to-peek behaviour, and layout stable keeps the layout from shifting when the
            // bars change.
            @Suppress("DEPRECATION") a.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    /** Hộp thoại đa năng: hiển thị câu hỏi [title], trả về chuỗi người dùng nhập (đã trim). */
    fun ask(a: Activity, title: String, value: String = "", hint: String = "",
            number: Boolean = false, secret: Boolean = false, onOk: (String) -> Unit) {
        val edit = EditText(a).apply {
            setText(value); setHint(hint); setSingleLine()
            // Each flag replaces inputType, so if both number and secret are true, the secret
            // setting takes effect.
            if (number) inputType = android.text.InputType.TYPE_CLASS_PHONE
            if (secret) inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }
        // The negative button passes a null listener, so Huỷ only closes the dialog and onOk is
        // not called.
        val dlg = AlertDialog.Builder(a).setTitle(title).setView(edit)
            .setPositiveButton("Lưu") { _, _ -> onOk(edit.text.toString().trim()) }
            .setNegativeButton("Huỷ", null).show()
        // This is wired after show() because getButton returns the positive button only once the
        // dialog has been created.
        submitOnEnter(edit, dlg)
    }

    /** Nhấn Enter trên bàn phím = bấm Lưu. */
    fun submitOnEnter(input: EditText, d: AlertDialog) {
        // Any editor action, not only Enter, triggers the positive button, and returning true
        // marks the action as handled.
        input.setOnEditorActionListener { _, _, _ -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); true }
    }

    /**
     * onYes runs only when the positive button is pressed; cancelling or dismissing calls nothing.
     */
    fun confirm(a: Activity, message: String, yes: String = "Đồng ý", onYes: () -> Unit) {
        AlertDialog.Builder(a).setMessage(message)
            .setPositiveButton(yes) { _, _ -> onYes() }.setNegativeButton("Huỷ", null).show()
    }
}
