/*
 * Typed properties over the private "mimi" SharedPreferences file, each reading its key with a
 * default on every access.
 */
package com.elmerio.robot

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    val sp: SharedPreferences = context.getSharedPreferences("mimi", Context.MODE_PRIVATE)

    var pin: String
        get() = sp.getString("pin", DEFAULT_PIN)!!
        set(v) = sp.edit().putString("pin", v).apply()

    var landscape: Boolean
        get() = sp.getBoolean("landscape", true)
        set(v) = sp.edit().putBoolean("landscape", v).apply()

    var wakeWordEnabled: Boolean
        get() = sp.getBoolean("wake_word", true)
        set(v) = sp.edit().putBoolean("wake_word", v).apply()

    companion object {
        const val DEFAULT_PIN = "2468"
    }
}
