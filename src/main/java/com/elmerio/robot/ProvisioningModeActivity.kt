/*
 * Answers the system's provisioning-mode request by returning RESULT_OK with the fully managed
 * device mode, then finishes at once with no UI.
 */
package com.elmerio.robot

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle

/**
 * 向系统返回所选的配置模式后立即结束。
 *
 * PROVISIONING_MODE_FULLY_MANAGED_DEVICE = 1
 */
class ProvisioningModeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mode extra rides on a fresh Intent; no incoming extras are read.
        setResult(
            RESULT_OK,
            Intent().putExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
            ),
        )
        finish()
    }
}
