/*
 * Records 16 kHz mono 16-bit PCM on a background thread named "mic" and passes each full
 * FRAME-sample block to onFrame on that same thread. start and stop share the volatile running
 * flag. The recorder and noise suppressor are created, used and released inside the thread.
 */
package com.elmerio.robot

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.NoiseSuppressor
import android.util.Log

/**
 * Ghi mic từ nguồn VOICE_RECOGNITION; khử ồn bằng NoiseSuppressor phần cứng (nếu máy có).
 * Mỗi frame = FRAME mẫu int16 (≈ FRAME_MS mili-giây).
 */
class Mic(private val onFrame: (ShortArray) -> Unit) {
    companion object {
        const val RATE = 16000
        /**
         * 960 samples at 16000 Hz is 0.06 s, which matches FRAME_MS.
         */
        const val FRAME = 960          // 60ms @16k
        const val FRAME_MS = 60
        private const val TAG = "Mic"
    }

    /**
     * Volatile so the capture thread sees the change made by stop() from another thread.
     */
    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        if (running) return
        running = true
        thread = Thread({
            val minBuf = AudioRecord.getMinBufferSize(
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val rec = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, FRAME * 2 * 4))
            val ns = if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(rec.audioSessionId) else null
            ns?.setEnabled(true)
            rec.startRecording()
            val buf = ShortArray(FRAME)
            while (running) {
                var got = 0
                // read can return fewer samples than asked, so the frame is filled in pieces. A
                // zero or negative result leaves the inner loop, the partial frame is discarded,
                // and the outer loop tries again.
                while (got < FRAME && running) {
                    val n = rec.read(buf, got, FRAME - got)
                    if (n <= 0) break
                    got += n
                }
                // The frame is copied because buf is reused for the next read. Callback exceptions
                // are logged so capture keeps going.
                if (got == FRAME) try { onFrame(buf.copyOf()) } catch (e: Exception) { Log.e(TAG, "onFrame", e) }
            }
            rec.stop()
            rec.release()
            ns?.release()
        }, "mic").also { it.start() }
    }

    fun stop() {
        running = false
        // Waits at most 500 ms for the loop to finish its current read and release the recorder,
        // then returns either way.
        thread?.join(500)
    }
}
