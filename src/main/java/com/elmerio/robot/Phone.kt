/*
 * Helpers for phone mode: checking whether this app is the default dialer, asking the user to make
 * it so, and placing calls through the telecom service. Calling needs CALL_PHONE; without it no
 * call is made and only the permission is requested, so the caller must call again after it is
 * granted.
 */
package com.elmerio.robot

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telecom.TelecomManager

/** Chế độ điện thoại: xin làm default dialer + gọi điện. */
object Phone {
    fun isDefaultDialer(c: Context): Boolean =
        c.getSystemService(TelecomManager::class.java).defaultDialerPackage == c.packageName

    @Suppress("DEPRECATION")
    fun requestDialerRole(a: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q and later the role request result returns to the activity's onActivityResult
            // with code 41; older versions use the change-default-dialer intent carrying this
            // package name.
            a.startActivityForResult(a.getSystemService(RoleManager::class.java).createRequestRoleIntent(RoleManager.ROLE_DIALER), 41)
        } else {
            a.startActivity(Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, a.packageName))
        }
    }

    fun call(a: Activity, number: String) {
        if (a.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in the activity's onRequestPermissionsResult with code 42.
            a.requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 42)
            return
        }
        try {
            // Exceptions from placing the call become a toast instead of crashing the activity.
            a.getSystemService(TelecomManager::class.java).placeCall(Uri.fromParts("tel", number, null), Bundle())
        } catch (e: Exception) { Ui.toast(a, "Không gọi được: ${e.message}") }
    }
}
