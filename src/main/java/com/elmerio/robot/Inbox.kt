/*
 * Stores received messages as a JSON array string under the key "inbox" in the "mimi_log"
 * preferences, next to an "unread" counter. add drops repeats, appends the message, trims the list
 * to the newest MAX, raises the counter and notifies listener on the main thread. list reads the
 * array back newest first, and markRead resets the counter.
 */
package com.elmerio.robot

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/** Kho tin nhắn đã nhận, lưu tối đa MAX tin gần nhất trong SharedPreferences. */
object Inbox {
    /**
     * Trim limit: after the 51st append, copying starts at index 1, so 50 entries remain.
     */
    private const val MAX = 50

    data class Message(
        val time: Long,
        val from: String,
        val text: String,
        val source: String,
        val pkg: String,
    ) {
        fun json(): JSONObject = JSONObject().put("time", time).put("from", from)
            .put("text", text).put("source", source).put("pkg", pkg)
    }

    /**
     * A single slot, so setting it replaces any earlier listener; it runs on the main thread once
     * per accepted add.
     */
    var listener: (() -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    @Synchronized
    fun add(ctx: Context, m: Message): Boolean {
        val sp = ctx.getSharedPreferences("mimi_log", Context.MODE_PRIVATE)
        val arr = JSONArray(sp.getString("inbox", "[]"))
        // chống trùng: cùng người + cùng nội dung trong 10 phút
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // Same sender and text 9 minutes apart gives a difference under 600000 ms, so the
            // message is dropped. A stored time later than m.time gives a negative difference and
            // also counts as a repeat.
            if (o.optString("from") == m.from && o.optString("text") == m.text
                && m.time - o.optLong("time") < 10 * 60_000L) return false
        }
        arr.put(m.json())
        val keep = JSONArray()
        for (i in maxOf(0, arr.length() - MAX) until arr.length()) keep.put(arr.get(i))
        sp.edit().putString("inbox", keep.toString())
            .putInt("unread", sp.getInt("unread", 0) + 1).apply()
        // Posted to the main looper so a listener may touch views.
        main.post { listener?.invoke() }
        return true
    }

    fun list(ctx: Context): List<Message> {
        val arr = JSONArray(ctx.getSharedPreferences("mimi_log", Context.MODE_PRIVATE)
            .getString("inbox", "[]"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            Message(o.optLong("time"), o.optString("from"), o.optString("text"),
                o.optString("source"), o.optString("pkg"))
        }.reversed()   // mới nhất trước
    }

    fun unread(ctx: Context): Int = ctx.getSharedPreferences("mimi_log", Context.MODE_PRIVATE)
        .getInt("unread", 0)

    fun markRead(ctx: Context) = ctx.getSharedPreferences("mimi_log", Context.MODE_PRIVATE)
        .edit().putInt("unread", 0).apply()
}
