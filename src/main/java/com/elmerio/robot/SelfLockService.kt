package com.elmerio.robot

import android.app.Service
import android.content.Context
import android.content.Intent

class SelfLockService : Service() {
    override fun onBind(intent: Intent?) = null
    companion object {
        fun start(c: Context) {}
        fun stop(c: Context) {}
    }
}
