package com.elmerio.robot

import android.os.Handler
import android.os.Looper
import android.telecom.Call
import java.util.concurrent.CopyOnWriteArrayList

/** Các cuộc gọi đang có, chung cho MimiInCallService, CallActivity và màn hình chính. */
object CallState {
    private val main = Handler(Looper.getMainLooper())

    var service: MimiInCallService? = null
    val calls = CopyOnWriteArrayList<Call>()
    /** Cuộc gọi đang hiện trên màn hình gọi; null khi không có. */
    val current: Call? get() = calls.lastOrNull()

    /** Màn hình gọi vẽ lại. */
    var onChanged: (() -> Unit)? = null
    /** Màn hình chính làm mới khi một cuộc gọi kết thúc. */
    var onEnded: (() -> Unit)? = null

    fun changed() { main.post { onChanged?.invoke() } }

    fun homeRefresh() { main.post { onEnded?.invoke() } }
}
