/*
 * Callers push mono 16-bit PCM chunks onto a queue that a daemon thread, started in init, drains
 * in order, setting level from each chunk's loudness before writing it to the AudioTrack that
 * configure builds. clear drops queued and already written audio, and waitDrained watches the
 * queue and the busy flag the thread sets.
 */
package com.elmerio.robot

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.delay

/**
 * 流式 PCM 播放器，附带当前片段的音量电平。
 */
class Player {
    @Volatile var level = 0f
        private set

    private var track: AudioTrack? = null
    private var rate = 0
    private val q = LinkedBlockingQueue<ShortArray>()
    @Volatile private var busy = false

    init {
        Thread(::loop, "player").apply { isDaemon = true }.start()
    }

    @Synchronized
    fun configure(sampleRate: Int) {
        // Repeating the current rate keeps the existing track and its buffered audio; a new rate
        // releases the old track and builds a fresh one that is already playing.
        if (sampleRate == this.rate) return
        this.rate = sampleRate
        track?.release()
        val min = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // 至少 200ms 的缓冲
        val bufBytes = max(min, sampleRate / 5 * 2)   // rate * 0.2s * 2bytes，单声道
        track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(bufBytes)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .also { it.play() }
    }

    fun push(pcm: ShortArray) { q.offer(pcm) }

    fun clear() {
        q.clear()
        // 用 pause+flush+play 清空音频硬件缓冲区（flush 在 STREAM 模式下会丢弃已 write 但未播放的数据）
        track?.let { t ->
            t.pause()
            t.flush()
            t.play()
        }
    }

    /** 挂起直到 Player 的队列为空且没有在写入（或 timeoutMs 后超时），再多等 150ms */
    suspend fun waitDrained(timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Checks every 20 ms. busy only drops after a 200 ms empty poll that follows the last
        // write, and the extra 150 ms is waited even when the deadline is hit.
        while ((q.isNotEmpty() || busy) && System.currentTimeMillis() < deadline) delay(20)
        delay(150)
    }

    private fun loop() {
        while (true) {
            val seg = q.poll(200, TimeUnit.MILLISECONDS)
            if (seg == null) {
                busy = false; level = 0f; continue
            }
            busy = true
            try {
                // Without a configured track the chunk is discarded, and busy stays true until the
                // next empty poll.
                val t = synchronized(this) { track } ?: continue
                var e = 0.0
                for (s in seg) e += (s.toDouble() * s)
                val rms = sqrt(e / max(seg.size, 1))
                // Example: an RMS of 3000 gives a level of 0.5, and an RMS of 6000 or more is
                // capped at 1.
                level = (rms / 6000.0).coerceIn(0.0, 1.0).toFloat()
                t.write(seg, 0, seg.size)   // STREAM 模式下阻塞写入
            } catch (e: Exception) {
                Log.w("Player", "write", e)
            }
        }
    }
}
