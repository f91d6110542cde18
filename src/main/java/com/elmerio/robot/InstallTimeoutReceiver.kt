package com.elmerio.robot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Báo thức hết giờ cửa cài phần mềm: đóng cửa lại. */
class InstallTimeoutReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Kiosk(context).closeInstallWindow()
}
