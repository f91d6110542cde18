package com.elmerio.robot

import android.content.Context
import android.util.Log
import org.json.JSONObject

/** Sự kiện an toàn cho bố mẹ (số lạ, app mới, khoá máy…), gửi lên cloud qua hàng đợi. */
object Events {
    data class Event(val time: Long, val type: String, val title: String, val detail: String) {
        fun json(): JSONObject = JSONObject().put("time", time).put("type", type)
            .put("title", title).put("detail", detail)
    }

    fun add(ctx: Context, type: String, title: String, detail: String = "") {
        Log.i("Events", "$type: $title $detail")
        Cloud.queueEvent(ctx, Event(System.currentTimeMillis(), type, title, detail))
    }
}
