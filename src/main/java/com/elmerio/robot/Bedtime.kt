/*
 * Stores a quiet-hours window as start and end minutes of the day in prefs, enabled with 21:00 to
 * 06:30 by default, and checks the current minute against it.
 */
package com.elmerio.robot

/** Quiet hours in minutes of the day; the range may wrap past midnight. */
class Bedtime(private val prefs: Prefs) {
    var enabled = prefs.sp.getBoolean("bed_en", true); private set
    var start = prefs.sp.getInt("bed_start", 21 * 60); private set
    var end = prefs.sp.getInt("bed_end", 6 * 60 + 30); private set

    fun set(en: Boolean, s: Int, e: Int) {
        enabled = en; start = s; end = e
        prefs.sp.edit().putBoolean("bed_en", en).putInt("bed_start", s).putInt("bed_end", e).apply()
    }

    fun json(): String = """{"enabled": $enabled, "start": "${hhmm(start)}", "end": "${hhmm(end)}"}"""

    fun isQuiet(): Boolean {
        if (!enabled) return false
        val m = minuteOfDay(nowSec())
        // Example: start 1260 and end 390 wrap, so 1380 and 300 are quiet; equal start and end are
        // never quiet.
        return if (start <= end) m in start until end else m >= start || m < end
    }
}
