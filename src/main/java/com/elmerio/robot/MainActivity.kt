/*
 * Runs the robot's full-screen home screen: a face view that a one-second tick loop keeps updated
 * from the alarm clock, study timer, virtual pet, bedtime window and a shared speech queue. The
 * activity also receives Assistant.Ui callbacks and turns them into subtitles, emotions and timed
 * notices. It registers the device tools the assistant can call, and those tool bodies reach the
 * window through onMain or runOnUiThread. The helpers must be built in onCreate's order: prefs
 * come first, and the assistant must exist before the tools are registered or the face reads its
 * level. The tick loop, the touch handler and the tool bodies share brightness, noticeUntil and
 * wordUntil.
 */
package com.elmerio.robot

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.elmerio.robot.Tools.BoolProp
import com.elmerio.robot.Tools.IntProp
import com.elmerio.robot.Tools.StrProp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Acts as the assistant's UI sink and owns the helpers that produce spoken reminders and screen
 * state.
 */
class MainActivity : Activity(), Assistant.Ui {

    private lateinit var prefs: Prefs
    private lateinit var kiosk: Kiosk
    private lateinit var audio: AudioManager
    private lateinit var alarms: AlarmClock
    private lateinit var timer: StudyTimer
    private lateinit var bedtime: Bedtime
    private lateinit var pet: VirtualPet
    private lateinit var face: FaceView
    private lateinit var assistant: Assistant
    /**
     * Alarms and the timer push spoken items into this queue, and tick() drains it through the
     * assistant.
     */
    private val speakQueue = SpeakQueue()
    /**
     * Runs the tick loop and the blocks posted by onMain; onDestroy clears both.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Epoch ms at which the current notice is cleared; 0 means no timed notice is showing.
     */
    private var noticeUntil = 0L
    /**
     * Screen brightness in percent, persisted under the "brightness" key and clamped when applied.
     */
    private var brightness = 80
    /**
     * A tap counter and the start time of its 4-second window, used for the hidden-corner gesture.
     */
    private var cornerTaps = 0
    private var cornerFirstTap = 0L
    /**
     * Epoch ms at which the vocabulary card disappears; 0 means no card is shown.
     */
    private var wordUntil = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        Cloud.init(this)
        kiosk = Kiosk(this)
        audio = getSystemService(AudioManager::class.java)
        // Alarms and the timer share speakQueue, so their reminders are spoken in the order tick()
        // drains them.
        alarms = AlarmClock(prefs, speakQueue)
        timer = StudyTimer(speakQueue)
        bedtime = Bedtime(prefs)
        pet = VirtualPet(prefs)
        brightness = prefs.sp.getInt("brightness", 80)
        // Đọc lúc mở app: xoay dọc/ngang theo lựa chọn phụ huynh
        requestedOrientation = if (prefs.landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        // Keeps the screen awake and lets the face show over the lock screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

        face = FaceView(this)
        setContentView(face)
        hideSystemBars()

        assistant = Assistant(this)
        // The lambda reads the player level each time the face calls it, so it always reflects the
        // assistant's current audio output.
        face.levelSource = { assistant.player.level }
        // Must follow assistant creation, because every tool is added to assistant.tools.
        registerTools()

        // Returning true consumes every touch, so the face view gets no other touch handling.
        face.setOnTouchListener { _, ev -> onTouch(ev); true }

        // Chủ máy tự cấp quyền micro cho app
        if (kiosk.isOwner) {
            // As device owner the app grants itself the microphone permission, so the check below
            // passes without a system prompt.
            getSystemService(DevicePolicyManager::class.java).setPermissionGrantState(
                ComponentName(this, AdminReceiver::class.java), packageName,
                android.Manifest.permission.RECORD_AUDIO,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
        }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED) startAudio()
        else requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 1)

        // Starts the one-second loop; each tick schedules the next.
        tick()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only one permission request exists, so requestCode is not checked; an empty result from
        // a cancelled dialog also counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startAudio()
        else onError("Mimi cần quyền micro")
    }

    private var mic: Mic? = null

    private fun startAudio() {
        // Guards against starting a second Mic if both onCreate and the permission callback reach
        // this point.
        if (mic != null) return
        // The wake-word detector is only created here, so toggling the setting in the parent panel
        // needs a restart.
        if (prefs.wakeWordEnabled) assistant.wakeWord = WakeWord(this) { assistant.wake() }
        mic = Mic { assistant.onMicFrame(it) }.also { it.start() }
    }

    override fun onResume() {
        super.onResume()
        hideSystemBars()
        // Re-applies lock task and brightness each time the activity returns to the foreground.
        kiosk.lock(this)   // nhắc lại lock task
        applyBrightness()
    }

    override fun onDestroy() {
        mic?.stop(); mic = null
        assistant.endSession()
        // Stops the pending tick and any onMain block that has not run yet; onMain then sees
        // isDestroyed and fails.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Phím giữa / Space / Enter = gọi Mimi
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE ||
            keyCode == KeyEvent.KEYCODE_ENTER) { assistant.wake(); return true }
        return super.onKeyUp(keyCode, event)
    }

    // Back chỉ đóng màn hình khi khuôn mặt Mimi không phải màn hình chính.
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // When the face is the home screen, Back does nothing.
        if (!Rules(this).homeFace) finish()
    }

    private fun hideSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // Bars reappear only briefly on a swipe and then hide again.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
    }

    private fun onTouch(ev: MotionEvent) {
        // Acts only on finger release, so a long press counts as a single tap.
        if (ev.action != MotionEvent.ACTION_UP) return
        // 7 chạm góc ẩn trong 4 giây → PIN phụ huynh
        if (face.inSecretCorner(ev.x, ev.y)) {
            val now = System.currentTimeMillis()
            // Example: the first corner tap at 10000 ms opens a window, and the seventh tap by
            // 13999 ms opens the PIN gate; a tap at 14500 ms resets the count and starts over.
            if (now - cornerFirstTap > 4000) { cornerFirstTap = now; cornerTaps = 0 }
            // The counter is reset before asking, so a cancelled PIN needs seven fresh taps.
            if (++cornerTaps >= 7) { cornerTaps = 0; PinGate.ask(this) { showParentPanel() } }
            return
        }
        if (wordUntil > 0) { wordUntil = 0; face.wordCard = null; return } // chạm để tắt thẻ từ vựng
        assistant.wake()   // chạm vào mặt Mimi = gọi
    }

    // -------- vòng đập 1 giây --------
    private fun tick() {
        alarms.tick()
        timer.tick()
        pet.tick()
        // The notice is shown only when speakAsUser reports true; also returns that same boolean
        // to the queue.
        speakQueue.tick { n -> assistant.speakAsUser(n.text).also { if (it) showNotice(n.notice) } }

        // Giờ đi ngủ: màn hình tối + Mimi ngủ; trong lúc ngủ không nghe tiếng gọi "Mimi"
        val quiet = bedtime.isQuiet()
        // Brightness is re-applied only when the sleep state flips, not on every tick.
        if (quiet != face.sleeping) { face.sleeping = quiet; applyBrightness() }
        assistant.wakeWordAllowed = !quiet

        val now = Date()
        face.clock = SimpleDateFormat("HH:mm", Locale.US).format(now)
        // Weekday name in Vietnamese with its first letter capitalised.
        face.dateLine = SimpleDateFormat("EEEE, dd/MM", Locale("vi")).format(now)
            .replaceFirstChar { it.uppercase() }
        val petState = pet.snapshot()
        face.pet = petState
        // Accessory and emotion come from the pet only while the assistant is idle, so they never
        // override expressions during a conversation.
        if (assistant.state == Assistant.State.IDLE) face.accessory = petState?.dangDeo ?: ""

        if (assistant.state == Assistant.State.IDLE) face.emotion = petMood(petState)

        val parts = ArrayList<String>()
        val left = timer.remaining().takeIf { it > 0 }
        // Minutes are rounded up: 61 s left gives (61+59)/60 = 2, and 60 s gives 1.
        if (left != null) parts += "${timer.label} còn ${(left + 59) / 60} phút"
        alarms.next()?.let {
            // Alarm times are in epoch seconds; only alarms due within the next 12 hours (43200 s)
            // appear in the ticker, and overdue ones are skipped.
            val s = it.time - System.currentTimeMillis() / 1000
            if (s in 0..43200) parts += "${SimpleDateFormat("HH:mm", Locale.US).format(Date(it.time * 1000))} ${it.name}"
        }
        petState?.quaTuan?.takeIf { it.isNotEmpty() }?.let { parts += it }
        face.ticker = parts.joinToString("  •  ")

        val ms = System.currentTimeMillis()
        // Clears only when a deadline is set (non-zero) and has already passed.
        if (noticeUntil in 1..<ms) { noticeUntil = 0; face.notice = "" }
        if (wordUntil in 1..<ms) { wordUntil = 0; face.wordCard = null }

        // Rescheduled after the work is done, so the period is 1 s plus the tick's run time.
        main.postDelayed({ tick() }, 1000)
    }

    /**
     * The first matching case wins; for example energy 20 with hunger 10 gives "sleepy", and joy
     * 90 with hunger 50 gives "neutral".
     */
    private fun petMood(st: VirtualPet.State?): String = when {
        st == null -> "neutral"
        bedtime.isQuiet() -> "sleepy"                       // đang khung giờ đi ngủ
        st.nangLuong < 30 -> "sleepy"                     // mệt rũ
        st.no < 35 -> "delicious"                         // đói lả
        st.vui < 35 -> "sad"
        st.vui >= 80 && st.no >= 60 -> "happy"
        else -> "neutral"
    }

    private fun showNotice(text: String) {
        face.notice = text
        // Because tick() clears it, a notice stays up between 6 and about 7 seconds.
        noticeUntil = System.currentTimeMillis() + 6000
    }

    @Suppress("DEPRECATION")
    fun applyBrightness() {
        val lp = window.attributes
        // A brightness of 0 from the tool becomes 0.05 after the clamp; sleep mode overrides it
        // with 0.02.
        lp.screenBrightness = if (face.sleeping) 0.02f else (brightness.coerceIn(5, 100) / 100f)
        window.attributes = lp
    }

    // -------- Assistant.Ui --------
    override fun onState(state: Assistant.State) = runOnUiThread {
        // The assistant may call these from other threads, so every Ui callback hops to the UI
        // thread.
        face.state = state
        when (state) {
            // Going idle clears the subtitle and returns the face to the pet's mood.
            Assistant.State.IDLE -> { face.subtitle = ""; face.emotion = petMood(pet.snapshot()) }
            Assistant.State.LISTENING -> face.subtitle = ""
            else -> {}
        }
    }
    override fun onUserText(text: String) = runOnUiThread {
        face.subtitle = text
        // While the reply is awaited, the user's words stay shown with a thinking face.
        face.emotion = "thinking"
    }
    override fun onAssistantText(text: String) = runOnUiThread { face.subtitle = text }
    override fun onEmotion(emotion: String) = runOnUiThread { face.emotion = emotion }
    override fun onNotice(text: String) = runOnUiThread { showNotice(text) }
    override fun onError(text: String) = runOnUiThread { showNotice(text) }

    // -------- công cụ Mimi tự dùng --------
    private fun <T> onMain(block: () -> T): T {
        // On the main thread the block runs inline; any other thread posts it and blocks until it
        // finishes.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        // The Result wrapper carries an exception from the block back to the waiting thread, where
        // getOrThrow rethrows it.
        val lock = Object(); var out: Result<T>? = null
        main.post { val r = runCatching { block() }; synchronized(lock) { out = r; lock.notifyAll() } }
        // The wait is in 2 s slices and ends once a result is stored, or once the activity is
        // destroyed, since onDestroy drops the posted block.
        synchronized(lock) { while (out == null && !isDestroyed) lock.wait(2000) }
        // No stored result means the activity was destroyed before the block ran.
        return (out ?: Result.failure(IllegalStateException("Màn hình đã đóng"))).getOrThrow()
    }

    private fun registerTools() {
        // Each tool is added with a name, a description for the model and typed parameters with
        // defaults and ranges; each body's value is returned as the tool's result.
        val t = assistant.tools

        t.add("device_status", "Xem trạng thái máy: âm lượng loa, độ sáng màn hình, pin.") {
            // A null receiver only reads the last sticky battery broadcast; -1 stands for an
            // unknown level.
            val bat = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val charging = (bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
            JSONObject()
                .put("audio_speaker", JSONObject().put("volume", volumePercent()))
                .put("screen", JSONObject().put("brightness", brightness))
                .put("battery", JSONObject().put("level", level).put("charging", charging))
                .toString()
        }

        t.add("volume_set", "Đặt âm lượng loa (0-100).", listOf(IntProp("volume", min = 0, max = 100))) { a ->
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // Maps percent to stream steps with rounding: with 15 steps, 50% gives (750+50)/100 =
            // 8; flag 0 shows no volume UI.
            val v = a.int("volume"); audio.setStreamVolume(AudioManager.STREAM_MUSIC, (v * max + 50) / 100, 0)
            true
        }

        t.add("brightness_set", "Đặt độ sáng màn hình (0-100).", listOf(IntProp("brightness", min = 0, max = 100))) { a ->
            brightness = a.int("brightness"); prefs.sp.edit().putInt("brightness", brightness).apply()
            // Window attributes are changed through onMain so the tool can run on any thread.
            onMain { applyBrightness() }; true
        }

        t.add("alarm_set", "Đặt báo thức/nhắc việc. Khi đến giờ, Mimi tự gửi câu \"[Báo thức] Đến giờ: <alarm_name>\" và bạn phải chủ động nhắc bé việc đó. Tính seconds_from_now từ giờ hiện tại. daily=true để lặp lại mỗi ngày cùng giờ.",
            listOf(IntProp("seconds_from_now", min = 1, max = 7 * 86400), StrProp("alarm_name"), BoolProp("daily", def = false))) { a ->
            alarms.set(a.int("seconds_from_now"), a.str("alarm_name"), a.bool("daily"))
        }

        t.add("alarm_list", "Liệt kê các báo thức đang đặt (giờ địa phương, có lặp hằng ngày hay không).") { alarms.listJson() }

        t.add("alarm_cancel", "Huỷ báo thức theo tên (alarm_name đúng như khi đặt).", listOf(StrProp("alarm_name"))) { a ->
            alarms.cancel(a.str("alarm_name"))
        }

        t.add("timer_start", "Bắt đầu hẹn giờ học/làm việc (kiểu Pomodoro), màn hình đếm ngược. Khi hết giờ Mimi tự gửi \"[Hẹn giờ] Hết giờ <label> (<minutes> phút)\": hãy khen bé đã tập trung và gợi ý nghỉ ngơi. Chỉ chạy một hẹn giờ mỗi lúc, đặt mới sẽ thay cái cũ.",
            listOf(IntProp("minutes", def = 25, min = 1, max = 180), StrProp("label", def = "Học bài"))) { a ->
            timer.start(a.int("minutes"), a.str("label")); true
        }

        t.add("timer_stop", "Dừng hẹn giờ học đang chạy.") { timer.stop() }

        t.add("timer_status", "Xem hẹn giờ học còn bao nhiêu giây.") {
            val s = timer.remaining()
            // A remaining time of 0 is reported as not running.
            if (s == 0) "{\"running\": false}"
            else JSONObject().put("running", true).put("label", timer.label).put("seconds_left", s).toString()
        }

        t.add("bedtime_set", "Đặt giờ đi ngủ của bé (giờ địa phương, dạng HH:MM). Trong khung giờ này màn hình tối và Mimi không nghe tiếng gọi \"Mimi\" (bé vẫn chạm vào mặt để nói được). Chỉ đổi khi bố mẹ yêu cầu.",
            listOf(BoolProp("enabled", def = true), StrProp("start", def = "21:00"), StrProp("end", def = "06:30"))) { a ->
            val s = parseHourMinute(a.str("start")); val e = parseHourMinute(a.str("end"))
            // A negative parse result means the text was not a valid hour and minute, so nothing
            // is changed.
            if (s < 0 || e < 0) "{\"success\": false, \"message\": \"Giờ phải có dạng HH:MM\"}"
            else { bedtime.set(a.bool("enabled"), s, e); bedtime.json() }
        }

        t.add("bedtime_get", "Xem cài đặt giờ đi ngủ hiện tại.") { bedtime.json() }

        t.add("show_word", "Hiện thẻ từ vựng chữ to trên màn hình khi dạy bé từ mới (tiếng Anh hoặc tiếng Việt). word: từ cần học (ngắn), meaning: nghĩa hoặc cách đọc, seconds: thời gian hiện.",
            listOf(StrProp("word"), StrProp("meaning", def = ""), IntProp("seconds", def = 20, min = 5, max = 120))) { a ->
            val until = System.currentTimeMillis() + a.int("seconds") * 1000L
            runOnUiThread {
                face.wordCard = a.str("word") to a.str("meaning")
                wordUntil = until
            }
            true
        }
    }

    private fun volumePercent(): Int {
        // Coercing to 1 avoids division by zero; integer division gives 8 of 15 steps as 53%.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max
    }

    // -------- bảng phụ huynh --------
    private fun showParentPanel() {
        // Declared early because the button handlers dismiss it; clicks can only happen after
        // show().
        lateinit var dialog: AlertDialog
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 24)
        }
        box.addView(TextView(this).apply {
            text = "${getString(R.string.app_name)} ${BuildConfig.VERSION_NAME}\nChủ máy (kiosk): ${if (kiosk.isOwner) "có" else "chưa"}\nWake word: ${
                when {
                    assistant.wakeWord?.ready == true -> "sẵn sàng"
                    prefs.wakeWordEnabled -> "chưa có mô hình"
                    else -> "tắt"
                }
            }"
            setPadding(0, 0, 0, 16)
        })
        // Each button closes the panel before running its action.
        fun btn(label: String, action: () -> Unit) = box.addView(Button(this).apply {
            text = label; isAllCaps = false
            setOnClickListener { dialog.dismiss(); action() }
        })
        btn("Cài đặt phụ huynh: danh bạ, app, khoá máy…") {
            startActivity(Intent(this, ParentActivity::class.java))
        }
        btn("Màn hình app (Gọi điện, Tra cứu…)") {
            startActivity(Intent(this, LauncherActivity::class.java).putExtra(LauncherActivity.EXTRA_STAY, true))
        }
        btn("Màn hình: ${if (prefs.landscape) "ngang → đổi sang dọc" else "dọc → đổi sang ngang"}") {
            prefs.landscape = !prefs.landscape
            // recreate() re-runs onCreate, which reads the new orientation.
            recreate()   // tạo lại màn hình để xoay dọc/ngang
        }
        btn("Gọi \"Mimi\": ${if (prefs.wakeWordEnabled) "bật → tắt" else "tắt → bật"} (khởi động lại app)") {
            // Only the stored setting changes; startAudio reads it on the next launch.
            prefs.wakeWordEnabled = !prefs.wakeWordEnabled   // đọc khi khởi động
        }
        dialog = AlertDialog.Builder(this).setTitle("Phụ huynh")
            .setView(ScrollView(this).apply { addView(box) })
            .setNegativeButton("Đóng", null).create()
        dialog.show()
    }
}
