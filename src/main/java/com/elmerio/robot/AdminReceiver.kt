/*
 * Empty device-admin receiver; every admin callback keeps the platform default.
 */
package com.elmerio.robot

import android.app.admin.DeviceAdminReceiver

class AdminReceiver : DeviceAdminReceiver()
