package com.elmerio.robot

import android.app.Activity

class DeviceSettingsActivity : Activity()
