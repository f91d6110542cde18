/*
 * Keeps up to 20 named alarms as second-based times in a list mirrored to a JSON string in prefs.
 * The list is loaded once in the constructor, and each change rewrites the whole JSON through
 * save. All public methods are synchronized on the instance, so tick and the other calls do not
 * interleave. set returns its outcome as a JSON string, and listJson returns a JSON array.
 */
package com.elmerio.robot

import org.json.JSONArray
import org.json.JSONObject

/**
 * Alarm clock stored in prefs. Alarms are fired only from [tick]; daily alarms move on
 * to the next day after firing, one-off alarms are removed.
 */
class AlarmClock(private val prefs: Prefs, private val queue: SpeakQueue) {

    /**
     * time uses the same clock as nowSec and is a var so tick can move a daily alarm forward in
     * place.
     */
    data class Alarm(var time: Long, val name: String, val daily: Boolean)
    private val alarms = mutableListOf<Alarm>()

    init {
        /**
         * A missing key falls back to an empty array, and entries without "d" load as one-off
         * through optBoolean.
         */
        val a = JSONArray(prefs.sp.getString("alarms", "[]"))
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            alarms.add(Alarm(o.getLong("t"), o.getString("n"), o.optBoolean("d")))
        }
    }

    private fun save() {
        val a = JSONArray()
        alarms.forEach { a.put(JSONObject().put("t", it.time).put("n", it.name).put("d", it.daily)) }
        prefs.sp.edit().putString("alarms", a.toString()).apply()
    }

    @Synchronized
    fun set(secondsFromNow: Int, name: String, daily: Boolean): String {
        if (secondsFromNow <= 0) return "{\"success\": false, \"message\": \"seconds_from_now phải lớn hơn 0\"}"
        // The cap is checked before adding, so a full list is left unchanged and nothing is saved.
        if (alarms.size >= 20) return "{\"success\": false, \"message\": \"Đã đủ 20 báo thức, hãy xoá bớt\"}"
        alarms.add(Alarm(nowSec() + secondsFromNow, name, daily)); save()
        return "{\"success\": true}"
    }

    @Synchronized
    fun cancel(name: String): Boolean {
        // Removes every alarm with that name, duplicates included, and saves even when nothing
        // matched.
        val removed = alarms.removeAll { it.name == name }; save(); return removed
    }

    @Synchronized
    fun listJson(): String {
        val now = nowSec()
        val out = JSONArray()
        // The sorted copy leaves the stored order alone; an overdue alarm not yet ticked shows a
        // negative seconds_from_now.
        alarms.sortedBy { it.time }.forEach {
            out.put(
                JSONObject().put("name", it.name).put("at", hhmm(minuteOfDay(it.time)))
                    .put("seconds_from_now", it.time - now).put("daily", it.daily)
            )
        }
        return out.toString()
    }

    @Synchronized
    fun next(): Alarm? = alarms.minByOrNull { it.time }

    @Synchronized
    fun tick() {
        val now = nowSec()
        var changed = false
        // An explicit iterator lets one-off alarms be removed during the walk.
        val it = alarms.iterator()
        while (it.hasNext()) {
            val a = it.next()
            if (a.time <= now) {
                changed = true
                // Announce only if at most 15 minutes late.
                if (now - a.time <= 15 * 60) {
                    queue.push("[Báo thức] Đến giờ: ${a.name}", "Báo thức: ${a.name}")
                }
                if (a.daily) {
                    // Example: a daily alarm 2.5 days overdue gets 86400 added three times and
                    // lands half a day ahead.
                    while (a.time <= now) a.time += 86400   // advance past any missed days
                } else it.remove()
            }
        }
        if (changed) save()
    }
}
