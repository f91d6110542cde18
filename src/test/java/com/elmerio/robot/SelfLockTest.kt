/*
 * Drives SelfLockActivity and SelfLockService through wireless-debugging pairing and the
 * device-owner step. lock() starts the service from the activity's button and announces a pairing
 * service through the NsdManager shadow. It then answers the notification with a typed code,
 * announces the connect service and waits for the end state. Adb checks the code and answers shell
 * commands from the device's own accounts, users and admins, so each test only changes that state
 * beforehand. SelfLock and Adb keep static state, which is reset before each test.
 */
package com.elmerio.robot

import adb.Adb
import android.accounts.Account
import android.accounts.AccountManager
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.admin.DevicePolicyManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Bundle
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelfLockTest {
    private lateinit var screen: SelfLockActivity

    @Before fun up() { SelfLock.reset(); Adb.reset() }

    /** Máy mở hộp ghép nối với [shown]; bố mẹ bấm Bắt đầu rồi gõ [typed] vào thông báo. */
    private fun lock(typed: String, shown: String = "482913"): SelfLock.State {
        screen = T.open(SelfLockActivity::class.java)
        T.click(screen, "① Bắt đầu — mở Cài đặt gỡ lỗi")
        // The service is built from the intent the Start button launched; starting it moves the
        // state to Searching.
        val service = Robolectric.buildService(SelfLockService::class.java, shadowOf(T.app).nextStartedService)
            .create().startCommand(0, 1).get()
        assertEquals(SelfLock.State.Searching, SelfLock.state.value)
        // Adb.pair accepts only this code, so it must be set before the pairing service is
        // announced.
        Adb.shownCode = shown
        announce(SelfLockService.PAIRING, 37001)
        assertEquals(SelfLock.State.NeedCode, SelfLock.state.value)
        // The reply action of the latest notification is filled with the typed code through
        // RemoteInput and handed straight to onStartCommand, as the system would on a reply.
        val action = shadowOf(T.app.getSystemService(NotificationManager::class.java)).allNotifications.last().actions[0]
        val reply = shadowOf(action.actionIntent).savedIntent
        RemoteInput.addResultsToIntent(action.remoteInputs, reply, Bundle().apply { putCharSequence(action.remoteInputs[0].resultKey, typed) })
        service.onStartCommand(reply, 0, 2)
        val nsd = shadowOf(T.app.getSystemService(NsdManager::class.java))
        // A discovery listener for the connect service appears only after pairing succeeds, while
        // a wrong code ends in Failed; either one ends the wait.
        T.until { SelfLock.state.value is SelfLock.State.Failed || nsd.getDiscoveryListeners(SelfLockService.CONNECT)?.isEmpty() == false }
        if (SelfLock.state.value is SelfLock.State.Failed) return SelfLock.state.value
        announce(SelfLockService.CONNECT, 37002)
        // The remaining steps get up to 8 s to leave Working.
        T.until(8000) { SelfLock.state.value !is SelfLock.State.Working }
        return SelfLock.state.value
    }

    private fun announce(type: String, port: Int) {
        val nsd = shadowOf(T.app.getSystemService(NsdManager::class.java))
        val info = NsdServiceInfo().apply { serviceName = "adb-phone"; serviceType = type }
        // Listeners are copied before the calls, so callbacks that add or remove listeners don't
        // change the list being walked. The resolved service points at loopback and the given
        // port.
        nsd.getDiscoveryListeners(type)!!.toList().forEach { it.onServiceFound(info) }
        nsd.getResolveListeners(info)!!.toList().forEach {
            it.onServiceResolved(NsdServiceInfo().apply { serviceName = "adb-phone"; serviceType = type; host = InetAddress.getLoopbackAddress(); this.port = port })
        }
        T.idle()
    }

    @Test fun cleanPhoneBecomesOwner() {
        assertEquals(SelfLock.State.Success, lock("482913"))
        T.idle()
        assertTrue(T.texts(screen.window.decorView).contains("Xong! Petoo đã là chủ máy"))
        // The diagnostics log holds each shell command after a $, with its output on the lines
        // below.
        assertTrue(SelfLock.diagnostics().contains("$ dpm set-device-owner ${DpmErrors.ADMIN}\nSuccess"))
    }

    @Test fun googleAccountBlocksAndDetailsCopy() {
        shadowOf(AccountManager.get(T.app)).addAccount(Account("me@gmail.com", "com.google"))
        val st = lock("482913") as SelfLock.State.Blocked
        // A Google account on the device blocks the owner step with the single problem code
        // accounts.
        assertEquals(listOf("accounts"), st.problems.map { it.code })
        T.idle()
        assertTrue(T.texts(screen.window.decorView).contains("   – Google: me@gmail.com"))
        T.click(screen, "📋 Sao chép chi tiết để gửi")
        val clip = T.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("$ dumpsys account\nUser UserHandle{0}:\n  Accounts: 1"))
    }

    @Test fun wrongCodeFails() {
        assertTrue(lock("111111") is SelfLock.State.Failed)
        assertTrue(SelfLock.diagnostics().contains("sai mã"))
    }

    @Test fun adminBeingRemovedIsRetried() {
        val dpm = T.app.getSystemService(DevicePolicyManager::class.java)
        shadowOf(dpm).setActiveAdmin(ComponentName(T.app, AdminReceiver::class.java))
        assertEquals(SelfLock.State.Success, lock("482913"))
        // An admin still active from an earlier try makes the first set-device-owner report that
        // it is being removed. The service tries again and succeeds, so the command appears twice.
        assertEquals(2, Regex("dpm set-device-owner").findAll(SelfLock.diagnostics()).count())
    }
}
