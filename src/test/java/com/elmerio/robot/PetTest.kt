/*
 * Opens MainActivity under Robolectric and checks, through its FaceView and the assistant's Tools,
 * several behaviours: reminders and timers fire on the looper tick, bedtime puts the face to
 * sleep, the face draws its waves and subtitle, tools reject bad arguments, and VirtualPet stats
 * drift with stored time. Time is steered two ways: at() swaps the default time zone so the local
 * clock reads a chosen minute, and tick() runs one second of main-looper work. Each test that
 * opens the activity ends by destroying it through the shared controller.
 */
package com.elmerio.robot

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import java.time.Duration
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PetTest {
    private val zone = TimeZone.getDefault()
    /**
     * at() changes the process-wide default zone, so the original one is put back after every
     * test.
     */
    @After fun down() = TimeZone.setDefault(zone)

    /** Đặt múi giờ để bây giờ là [localMin] phút trong ngày. */
    private fun at(localMin: Int) {
        // Takes the UTC minute of the day and folds the gap to the wanted local minute into
        // 0..1439, then into -720..720. Example: UTC 10:00 (600) and localMin 720 give off 120, a
        // zone of +2 h. UTC 01:00 (60) and localMin 1380 give 1320, which becomes -120, a zone of
        // -2 h.
        val utc = ((System.currentTimeMillis() / 60_000) % 1440).toInt()
        val off = ((localMin - utc) % 1440 + 1440) % 1440
        TimeZone.setDefault(SimpleTimeZone((if (off > 720) off - 1440 else off) * 60_000, "T"))
    }

    /**
     * Advances the main looper's clock by one second and runs whatever was scheduled up to then.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun call(tools: Tools, name: String, args: String = "{}") = tools.call(name, JSONObject(args))
    private fun tap(face: FaceView, x: Float, y: Float) = face.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))

    /**
     * One controller per test instance, so open() and the final pause/stop/destroy act on the same
     * activity.
     */
    private val c = Robolectric.buildActivity(MainActivity::class.java)
    private fun open(): Triple<MainActivity, FaceView, Tools> {
        val a = c.setup().get()
        // The FaceView is expected as the first child of the content view; any other layout makes
        // this cast throw.
        val face = a.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as FaceView
        // Tools are reached through the private assistant field by name, so renaming that field
        // breaks every test here.
        return Triple(a, face, ReflectionHelpers.getField<Assistant>(a, "assistant").tools)
    }

    @Test fun tickFiresRemindersSleepsAndTouches() {
        at(12 * 60)
        shadowOf(T.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (a, face, tools) = open()
        // Sets two alarms due in one second, only the first of them daily, plus a one-minute study
        // timer whose label shows up in the ticker on the next tick.
        call(tools, "alarm_set", """{"seconds_from_now":1,"alarm_name":"Uống nước","daily":true}""")
        call(tools, "alarm_set", """{"seconds_from_now":1,"alarm_name":"Tưới cây"}""")
        call(tools, "timer_start", """{"minutes":1,"label":"Toán"}""")
        tick()
        assertTrue(face.ticker, face.ticker.contains("Toán còn 1 phút"))
        // Alarms are due by wall-clock time, so the test really waits past the second before
        // ticking. Each tick then shows one alarm notice, in the order the alarms were set.
        Thread.sleep(1100); tick()
        assertEquals("Báo thức: Uống nước", face.notice)
        tick()
        assertEquals("Báo thức: Tưới cây", face.notice)
        val left = JSONArray(call(tools, "alarm_list").getOrThrow() as String)
        assertEquals(1, left.length())
        // Only the daily alarm is left, moved a day ahead: 86 400 s, less the few seconds the test
        // has used.
        assertTrue(left.getJSONObject(0).getLong("seconds_from_now") in 86_390..86_400)

        // Setting the timer's end to now makes it expire on the next tick instead of after the
        // full minute.
        ReflectionHelpers.setField(ReflectionHelpers.getField<StudyTimer>(a, "timer"), "end", nowSec())
        tick()
        assertEquals("Hết giờ: Toán", face.notice)

        tap(face, face.width / 2f, face.height / 2f)
        assertEquals("Mimi đang học nói, sắp trò chuyện được với con rồi!", face.notice)
        // With a word card on screen, the same centre tap only closes the card and leaves the
        // cleared notice empty.
        call(tools, "show_word", """{"word":"cat","meaning":"con mèo"}"""); T.idle()
        face.notice = ""
        tap(face, face.width / 2f, face.height / 2f)
        assertNull(face.wordCard); assertEquals("", face.notice)

        // 23:00 local lies inside the default 21:00–06:30 bedtime, so the next tick puts the face
        // to sleep and dims the window.
        at(23 * 60); tick()
        assertTrue(face.sleeping)
        assertEquals(0.02f, a.window.attributes.screenBrightness)

        // Seven taps in the top-left corner bring up the PIN gate; the default PIN then opens
        // settings.
        repeat(7) { tap(face, 1f, 1f) }
        T.pin(a, Prefs.DEFAULT_PIN)
        assertTrue(T.texts(T.root(a)).any { it.contains("Wake word: chưa có mô hình") })
        c.pause().stop().destroy()
    }

    /** Canvas ghi lại các vòng sóng và chữ được vẽ. */
    private class Rec(b: Bitmap) : Canvas(b) {
        /**
         * arcs holds the width of each arc's oval, so distinct widths count the rings; text
         * collects every drawn string.
         */
        val arcs = mutableListOf<Float>(); val text = StringBuilder()
        override fun drawArc(o: RectF, a: Float, sw: Float, c: Boolean, p: Paint) { arcs += o.width(); super.drawArc(o, a, sw, c, p) }
        override fun drawText(t: CharSequence, s: Int, e: Int, x: Float, y: Float, p: Paint) { text.append(t, s, e); super.drawText(t, s, e, x, y, p) }
        /**
         * Text can reach the canvas through either drawText or drawTextRun, so both are recorded.
         */
        override fun drawTextRun(t: CharSequence, s: Int, e: Int, cs: Int, ce: Int, x: Float, y: Float, rtl: Boolean, p: Paint) { text.append(t, s, e); super.drawTextRun(t, s, e, cs, ce, x, y, rtl, p) }
    }

    /**
     * Native graphics make the view measure and really draw, which Rec needs in order to see arcs
     * and text.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun faceDrawsMovingWavesAndLatestSubtitle() {
        val (_, face, _) = open()
        fun draw() = Rec(Bitmap.createBitmap(face.width, face.height, Bitmap.Config.ARGB_8888)).also { face.draw(it) }
        face.state = Assistant.State.LISTENING
        assertEquals(3, draw().arcs.distinct().size)
        face.state = Assistant.State.SPEAKING
        // A 61-word subtitle: the drawn text must end with the last word and must not contain the
        // 40th, so only the latest part is shown.
        face.subtitle = (1..60).joinToString(" ") { "chữ$it" } + " cuối"
        val shown = draw().text.toString()
        assertTrue(shown, shown.endsWith("cuối") && !shown.contains("chữ40 "))
        c.pause().stop().destroy()
    }

    @Test fun toolsCheckTheirArguments() {
        val (_, _, tools) = open()
        // The order of the required names in the schema is checked, not just the names.
        val alarm = (0 until tools.definitions().length()).map { tools.definitions().getJSONObject(it) }.first { it.getString("name") == "alarm_set" }
        assertEquals("""["seconds_from_now","alarm_name"]""", alarm.getJSONObject("input_schema").getJSONArray("required").toString())
        assertTrue(call(tools, "alarm_set", """{"alarm_name":"x"}""").isFailure)
        assertTrue(call(tools, "volume_set", """{"volume":101}""").isFailure)
        assertTrue(call(tools, "khong_co").isFailure)
        // Without arguments the timer takes defaults: label Học bài and 1500 s, checked with 10 s
        // of slack.
        assertTrue(call(tools, "timer_start").isSuccess)
        val st = JSONObject(call(tools, "timer_status").getOrThrow() as String)
        assertEquals("Học bài", st.getString("label")); assertTrue(st.getInt("seconds_left") in 1490..1500)
        // An impossible hour is answered with a result containing false, and the stored bedtime
        // stays at 21:00–06:30. Both sides go through JSONObject, so only content is compared.
        assertTrue((call(tools, "bedtime_set", """{"start":"25:00"}""").getOrThrow() as String).contains("false"))
        assertEquals(JSONObject("""{"enabled":true,"start":"21:00","end":"06:30"}""").toString(),
            JSONObject(call(tools, "bedtime_get").getOrThrow() as String).toString())
        assertTrue(call(tools, "volume_set", """{"volume":50}""").isSuccess)
        c.pause().stop().destroy()
    }

    @Test fun petDriftsInBlocksWithCapAndClamp() {
        at(12 * 60)
        val prefs = Prefs(T.app)
        // Moves the pet's stored timestamp back by sec seconds without touching its stats.
        fun backdate(sec: Long) = prefs.sp.edit().putLong("pet_t", nowSec() - sec).commit()
        VirtualPet(prefs).set(VirtualPet.State())
        backdate(40 * 60)
        val t0 = prefs.sp.getLong("pet_t", 0)
        // After 40 minutes the stats change and pet_t advances by exactly 1800 s. Only whole
        // 30-minute blocks are applied; the 10 minutes left over still count toward the next tick.
        VirtualPet(prefs).tick()
        assertEquals(VirtualPet.State(no = 77.5f, vui = 78.5f, nangLuong = 78f), VirtualPet(prefs).snapshot())
        assertEquals(t0 + 1800, prefs.sp.getLong("pet_t", 0))

        VirtualPet(prefs).set(VirtualPet.State(no = 11f))
        // Five days and 100 s later, no falls from 11 but stops at 10, and pet_t is set to about
        // now instead of advancing by whole blocks.
        backdate(5 * 86400 + 100)
        VirtualPet(prefs).tick()
        assertEquals(10f, VirtualPet(prefs).snapshot()!!.no)
        assertTrue(prefs.sp.getLong("pet_t", 0) >= nowSec() - 1)
    }
}
