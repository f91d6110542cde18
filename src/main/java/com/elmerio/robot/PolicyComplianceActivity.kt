/*
 * Runs Kiosk.applyPolicy synchronously inside onCreate, so the caller gets RESULT_OK only after
 * that call returns.
 */
package com.elmerio.robot

import android.app.Activity
import android.os.Bundle

/**
 * 应用 Kiosk 策略后立即以 RESULT_OK 结束。
 */
class PolicyComplianceActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Kiosk(this).applyPolicy()
        setResult(Activity.RESULT_OK)
        finish()
    }
}
