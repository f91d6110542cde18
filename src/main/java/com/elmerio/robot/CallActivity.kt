package com.elmerio.robot

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.VideoProfile
import android.view.Gravity
import android.widget.LinearLayout

/** Màn hình đang gọi: ai gọi, trạng thái, Nghe / Kết thúc / Loa ngoài. */
class CallActivity : Activity() {
    private val redraw = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Vẽ lại mỗi khi danh sách cuộc gọi, trạng thái hoặc đường âm thanh đổi.
        CallState.onChanged = redraw
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        render()
    }

    override fun onDestroy() {
        if (CallState.onChanged === redraw) CallState.onChanged = null
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun stateOf(call: Call) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) call.details.state else call.state

    private fun render() {
        // Hết cuộc gọi thì đóng màn hình.
        val call = CallState.current ?: run { finish(); return }
        val number = call.details.handle?.schemeSpecificPart
        val state = stateOf(call)
        val ringing = state == Call.STATE_RINGING
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Ui.dp(context, 20), Ui.dp(context, 48), Ui.dp(context, 20), Ui.dp(context, 20))
        }
        root.addView(Ui.text(this, "👤", 64f).apply { gravity = Gravity.CENTER })
        root.addView(Ui.text(this, Rules(this).findByPhone(number)?.name ?: number ?: "Số ẩn", 32f, bold = true)
            .apply { gravity = Gravity.CENTER })
        root.addView(Ui.text(this, when (state) {
            Call.STATE_RINGING -> "Đang gọi đến…"
            Call.STATE_DIALING, Call.STATE_CONNECTING -> "Đang gọi…"
            Call.STATE_ACTIVE -> "Đang nói chuyện"
            Call.STATE_HOLDING -> "Đang giữ máy"
            Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED -> "Đã kết thúc"
            else -> ""
        }, 20f, Ui.MUTED).apply { gravity = Gravity.CENTER; setPadding(0, Ui.dp(context, 8), 0, Ui.dp(context, 24)) })

        val big = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 84)).apply {
            topMargin = Ui.dp(this@CallActivity, 12)
        }
        if (ringing) root.addView(Ui.pill(this, "Nghe", 0xFF4CAF50.toInt(), "📞") {
            call.answer(VideoProfile.STATE_AUDIO_ONLY)
        }, big)
        root.addView(Ui.pill(this, "Kết thúc", 0xFFE53935.toInt(), "📵") {
            // Đang đổ chuông thì từ chối, đang gọi thì ngắt.
            if (ringing) call.reject(false, null) else call.disconnect()
        }, big)
        val speaker = CallState.service?.callAudioState?.route == CallAudioState.ROUTE_SPEAKER
        root.addView(Ui.pill(this, "Loa ngoài", if (speaker) 0xFF1E88E5.toInt() else 0xFF9E9E9E.toInt(),
            if (speaker) "🔊" else "🔈") {
            CallState.service?.setAudioRoute(
                if (speaker) CallAudioState.ROUTE_WIRED_OR_EARPIECE else CallAudioState.ROUTE_SPEAKER)
            render()
        }, big)
        setContentView(root.apply { background = Ui.background() })
    }
}
