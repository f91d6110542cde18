package com.elmerio.robot

import android.os.Build
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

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
    val supported = Build.VERSION.SDK_INT >= 30
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state
    fun reset() { _state.value = State.Idle }
    fun diagnostics(): String = ""
}
