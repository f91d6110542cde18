package com.elmerio.robot

import android.util.Log

/**
 * Voice assistant stub: the voice pipeline is not ready ([READY] = false). The API is kept
 * so callers compile; no session is ever started.
 */
class Assistant(
    /** UI sink. */
    private val ui: Ui,
) {
    enum class State { IDLE, CONNECTING, LISTENING, SPEAKING }

    interface Ui {
        fun onState(state: State)
        fun onUserText(text: String)
        fun onAssistantText(text: String)
        fun onEmotion(emotion: String)
        fun onError(text: String)
        fun onNotice(text: String)
    }

    companion object {
        private const val TAG = "Assistant"

        /** Voice pipeline disabled. */
        const val READY = false

    }

    val player = Player()
    val tools: Tools = Tools()

    @Volatile
    var state: State = State.IDLE
        private set
    /** Wake-word detector fed with mic frames while idle. */
    var wakeWord: WakeWord? = null
    @Volatile
    var wakeWordAllowed = true

    fun onMicFrame(pcm: ShortArray) {
        // Frames are dropped unless idle and allowed, so the detector never hears audio during a
        // session.
        if (state == State.IDLE && wakeWordAllowed) wakeWord?.feed(pcm)
    }

    fun wake() {
        // Voice is not available yet: only show a notice.
        ui.onNotice("Mimi đang học nói, sắp trò chuyện được với con rồi!")
    }

    /**
     * setState is only ever called with IDLE, so this is always true and the text is unused.
     */
    fun speakAsUser(text: String): Boolean = state == State.IDLE

    fun endSession() { player.clear(); setState(State.IDLE) }

    private fun setState(s: State) {
        // Repeated states are ignored, so endSession while idle neither resets the wake word nor
        // notifies the UI.
        if (state == s) return
        state = s
        Log.i(TAG, "Trạng thái: $s")
        if (s == State.IDLE) wakeWord?.reset()   // re-arm for the next wake
        ui.onState(s)
    }
}
