/*
 * Keeps one countdown and disarms itself (end == 0 means idle) once tick() sees the deadline has
 * passed, after pushing one reminder to the queue. Every method is synchronized, so starting,
 * stopping and ticking from different threads all see the same state.
 */
package com.elmerio.robot

import kotlin.math.max

/** Hẹn giờ học bài: đến giờ thì thêm lời nhắc vào queue. */
class StudyTimer(private val queue: SpeakQueue) {
    private var end = 0L
    private var minutes = 0
    var label = ""
        private set

    @Synchronized
    fun start(min: Int, lbl: String) {
        // Restarting replaces any running countdown. For example, min = 25 sets end to 1500 after
        // nowSec().
        end = nowSec() + min * 60
        minutes = min
        label = lbl.ifEmpty { "Học bài" }
    }

    @Synchronized
    fun stop(): Boolean {
        val was = end != 0L
        end = 0L
        return was
    }

    @Synchronized
    fun remaining(): Int = if (end != 0L) max(0, (end - nowSec()).toInt()) else 0

    @Synchronized
    fun tick() {
        if (end != 0L && nowSec() >= end) {
            end = 0L
            queue.push("[Hẹn giờ] Hết giờ $label ($minutes phút)", "Hết giờ: $label")
        }
    }
}
