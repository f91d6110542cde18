package com.elmerio.robot

import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Tiến trình tự khoá máy (đặt app làm chủ máy qua gỡ lỗi không dây), chung cho màn hình và dịch vụ. */
object SelfLock {
    sealed class State {
        object Idle : State()
        object Searching : State()
        object NeedCode : State()
        data class Working(val step: String) : State()
        data class Blocked(val problems: List<DpmErrors.Problem>) : State()
        object Success : State()
        data class Failed(val problem: DpmErrors.Problem?) : State()
    }

    /** Gỡ lỗi qua Wi-Fi có từ Android 11. */
    val supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()
    private val log = StringBuffer()

    fun reset() { log.setLength(0); _state.value = State.Idle }

    /** Từng lệnh đã gửi kèm câu trả lời thô của máy, để bố mẹ sao chép gửi hỗ trợ. */
    fun diagnostics(): String = log.toString()

    internal fun set(s: State) { _state.value = s }

    internal fun note(command: String, answer: String) { log.append("$ ").append(command).append('\n').append(answer.trim()).append("\n\n") }
}
