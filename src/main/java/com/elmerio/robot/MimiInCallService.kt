/*
 * Screens each new call with Rules: in parent role every call passes, otherwise only known
 * contacts and emergency numbers do. Other calls are rejected if incoming or disconnected if
 * outgoing, and logged as "goi_la". Allowed calls are logged by name, added to the shared
 * CallState list and shown in CallActivity. Call state changes, audio changes and removals all go
 * through CallState.changed().
 */
package com.elmerio.robot

import android.content.Intent
import android.os.Build
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService

/** Nhận cuộc gọi + lọc: ai được gọi, ai được nhận. */
class MimiInCallService : InCallService() {

    private val callback = object : Call.Callback() {
        // Registered only on allowed calls, so only tracked calls trigger updates.
        override fun onStateChanged(call: Call, state: Int) = CallState.changed()
    }

    override fun onCreate() {
        super.onCreate()
        CallState.service = this
    }

    override fun onDestroy() {
        // Cleared only if still pointing at this instance, so a newer service instance is not
        // unset.
        if (CallState.service === this) CallState.service = null
        super.onDestroy()
    }

    override fun onCallAdded(call: Call) {
        // The number is the part after the scheme of the handle URI. It is null when the call has
        // no handle, which is logged as a hidden number.
        val number = call.details.handle?.schemeSpecificPart
        // Before Q, a call counts as incoming only if it is ringing when added; everything else is
        // treated as outgoing.
        val isIncoming = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            call.details.callDirection == Call.Details.DIRECTION_INCOMING
        else call.state == Call.STATE_RINGING
        val rules = Rules(this)
        val contact = rules.findByPhone(number)
        val allowed = rules.role == Rules.ROLE_PARENT || contact != null || Rules.isEmergency(number)

        if (!allowed) {
            // Số lạ GỌI ĐẾN → từ chối. Gọi ĐI số lạ → ngắt.
            if (isIncoming) {
                // false means no text reply is sent with the rejection.
                call.reject(false, null)
                Events.add(this, "goi_la", "Số lạ gọi đến: ${number ?: "số ẩn"}", "Đã từ chối")
            } else {
                call.disconnect()
                Events.add(this, "goi_la", "Bé định gọi số không có trong danh bạ: $number", "Đã ngắt")
            }
            return
        }
        // log kèm TÊN người gọi (nhật ký dễ đọc)
        val name = contact?.name ?: number ?: "?"
        Events.add(this, "cuoc_goi",
            if (isIncoming) "$name gọi cho bé" else "Bé gọi $name")
        call.registerCallback(callback)
        CallState.calls.add(call)
        CallState.changed()
        // NEW_TASK is needed to start an activity from a service context.
        startActivity(Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onCallRemoved(call: Call) {
        call.unregisterCallback(callback)
        CallState.calls.remove(call)
        CallState.changed()
        CallState.homeRefresh()
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState) = CallState.changed()
}
