package com.elmerio.robot

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Trợ giúp chung của các test: mở màn hình, đọc chữ, bấm theo chữ. */
object T {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun <A : Activity> open(cls: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(cls, intent).setup().get()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Chờ việc chạy nền (IO rồi về main) cho tới khi [ok] đúng. */
    fun until(ms: Long = 5000, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            if (ok()) return
            check(System.currentTimeMillis() < end) { "Hết giờ chờ" }
            Thread.sleep(20)
        }
    }

    /** Gốc để đọc: hộp thoại đang mở nếu có, không thì màn hình. */
    fun root(a: Activity): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView ?: a.window.decorView

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun find(v: View, ok: (View) -> Boolean): View? = when {
        ok(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), ok) }
        else -> null
    }

    fun find(v: View, text: String): View? = find(v) { it is TextView && it.text.toString() == text }

    /** Gõ vào ô nhập đầu tiên (của hộp thoại đang mở). */
    fun type(a: Activity, text: String) = (find(root(a)) { it is EditText } as EditText).setText(text)

    /** Bấm vào phần tử bấm được gần nhất có đúng chữ [text]. */
    fun click(a: Activity, text: String) {
        var v: View? = find(root(a), text) ?: error("Không thấy \"$text\" trong ${texts(root(a))}")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        idle()
    }

    /** Gõ PIN trên bàn phím của PinGate rồi OK. */
    fun pin(a: Activity, pin: String) {
        pin.forEach { d -> click(a, d.toString()) }
        click(a, PinGate.OK)
    }

    /** Cài một app có biểu tượng (MAIN/LAUNCHER) lên máy giả. */
    fun installApp(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(android.content.pm.PackageInfo().apply {
            packageName = pkg
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val main = android.content.ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, android.content.IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity
}
