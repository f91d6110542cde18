package com.elmerio.robot

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** After boot or app update, bring the launcher back to the front. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // App was updated: run the post-update handling.
        if (intent.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // Runs before the role check, so parent devices get it too.
            Updater.afterReplaced(context)
        }
        // Parent devices get no kiosk and no launcher start.
        if (Rules(context).role == Rules.ROLE_PARENT) return
        Kiosk(context).closeInstallWindow()
        // Wait (up to 8s) while lock task mode is still active, then start the launcher.
        // goAsync keeps the broadcast alive while waiting.
        val pending = goAsync()
        val am = context.getSystemService(ActivityManager::class.java)
        val main = Handler(Looper.getMainLooper())
        val t0 = SystemClock.uptimeMillis()
        // The first check runs on the main looper after onReceive has returned.
        main.post(object : Runnable {
            override fun run() {
                val locked = am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
                // After 8s the launcher is started even if lock task mode is still active.
                if (locked && SystemClock.uptimeMillis() - t0 < 8000) { // poll ≤8s
                    main.postDelayed(this, 200); return
                }
                context.startActivity(
                    Intent(context, LauncherActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                // Reached once on either path, releasing the broadcast held by goAsync.
                pending.finish()
            }
        })
    }
}
