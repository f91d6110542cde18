package com.elmerio.robot

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowServiceManager

/**
 * Chạy app dưới Robolectric như Android mở màn hình chính (README: lệnh khởi động):
 * in chữ trên màn hình và lưu ảnh chụp vào target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        // Phần của máy chủ: không có dịch vụ credential của Android, androidx dùng Play services (stand-in).
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // Cài đặt trỏ app tới máy chủ thay thế trên máy này (start.sh truyền -Dcloud=…)
        System.getProperty("cloud")?.let {
            Cloud.sp(T.app).edit().putString("url", it).commit()
            Prefs(T.app).sp.edit().putString("gemini_url", it).commit()
        }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val info = T.app.packageManager.resolveActivity(home, 0)!!.activityInfo
        val a = show(home.setClassName(info.packageName, info.targetActivity ?: info.name))
        println("== ${a.javaClass.simpleName}")
        T.texts(T.root(a)).filter { it.isNotBlank() }.forEach { println(it) }
        val v = a.window.decorView
        val shot = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== target/start.png")
    }

    /** Mở màn hình của [i]; nếu nó chuyển ngay sang màn khác thì theo sang đó. */
    @Suppress("UNCHECKED_CAST")
    private fun show(i: Intent): Activity {
        val c = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).create()
        if (c.get().isFinishing) return show(T.next(c.get())!!)
        c.start().postCreate(null).resume().visible()
        repeat(40) { T.idle(); Thread.sleep(25) } // chờ các lời gọi mạng lúc mở màn
        return c.get()
    }
}
