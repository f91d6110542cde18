package com.elmerio.robot

import adb.Adb
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Dịch vụ tự khoá máy: tìm dịch vụ ghép nối gỡ lỗi không dây, nhận mã 6 số qua thông báo,
 * ghép nối, kiểm tra máy rồi chạy `dpm set-device-owner`. Trạng thái báo qua [SelfLock].
 */
class SelfLockService : Service() {
    private lateinit var nsd: NsdManager
    private var discovery: NsdManager.DiscoveryListener? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pairHost = ""
    private var pairPort = 0

    companion object {
        const val PAIRING = "_adb-tls-pairing._tcp"
        const val CONNECT = "_adb-tls-connect._tcp"
        private const val ACTION_CODE = "ma_ghep_noi"
        private const val KEY_CODE = "ma"
        private const val CHANNEL = "tu_khoa"
        private const val NOTE_ID = 7

        fun start(c: Context) { c.startForegroundService(Intent(c, SelfLockService::class.java)) }
        fun stop(c: Context) { c.stopService(Intent(c, SelfLockService::class.java)) }
    }

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        nsd = getSystemService(NsdManager::class.java)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Khoá máy", NotificationManager.IMPORTANCE_HIGH))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_CODE) {
            val code = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_CODE)?.toString()?.trim()
            if (!code.isNullOrEmpty()) pairWith(code)
            return START_NOT_STICKY
        }
        val n = note("Đang chờ hộp \"Ghép nối bằng mã\"…")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else startForeground(NOTE_ID, n)
        SelfLock.set(SelfLock.State.Searching)
        discover(PAIRING) { host, port ->
            pairHost = host; pairPort = port
            SelfLock.set(SelfLock.State.NeedCode)
            show(note("Nhập mã ghép nối 6 số", askCode = true))
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopDiscovery()
        scope.cancel()
        super.onDestroy()
    }

    private fun note(text: String, askCode: Boolean = false): Notification {
        val b = Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(getString(R.string.app_name) + ": khoá máy").setContentText(text).setOngoing(true)
        if (askCode) {
            val reply = PendingIntent.getService(this, 1, Intent(this, SelfLockService::class.java).setAction(ACTION_CODE),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            b.setContentTitle(text).addAction(Notification.Action.Builder(
                Icon.createWithResource(this, R.drawable.ic_launcher_fg), "Nhập mã", reply)
                .addRemoteInput(RemoteInput.Builder(KEY_CODE).setLabel("Mã 6 số").build()).build())
        }
        return b.build()
    }

    private fun show(n: Notification) = getSystemService(NotificationManager::class.java).notify(NOTE_ID, n)

    private fun step(s: String) { SelfLock.set(SelfLock.State.Working(s)); show(note(s)) }

    /** Tìm dịch vụ [type] trên máy (mDNS), tìm thấy thì lấy địa chỉ và cổng. */
    private fun discover(type: String, found: (String, Int) -> Unit) {
        stopDiscovery()
        val l = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(r: NsdServiceInfo) {
                        stopDiscovery()
                        @Suppress("DEPRECATION") found(r.host.hostAddress ?: "127.0.0.1", r.port)
                    }
                    override fun onResolveFailed(r: NsdServiceInfo, error: Int) {}
                })
            }
            override fun onStartDiscoveryFailed(t: String, error: Int) = fail("Không tìm được dịch vụ $t (lỗi $error)")
            override fun onDiscoveryStarted(t: String) {}
            override fun onDiscoveryStopped(t: String) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onStopDiscoveryFailed(t: String, error: Int) {}
        }
        discovery = l
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, l)
    }

    private fun stopDiscovery() {
        discovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        discovery = null
    }

    private fun fail(why: String) {
        SelfLock.note("(lỗi)", why)
        SelfLock.set(SelfLock.State.Failed(null))
        stopSelf()
    }

    private fun pairWith(code: String) = scope.launch {
        step("Đang ghép nối…")
        try {
            Adb(this@SelfLockService).pair(pairHost, pairPort, code)
            SelfLock.note("pair $pairHost:$pairPort", "Đã ghép nối")
        } catch (e: Exception) {
            return@launch fail("Ghép nối $pairHost:$pairPort: ${e.message}")
        }
        step("Đang kết nối…")
        discover(CONNECT) { host, port -> scope.launch { lock(host, port) } }
    }

    /** Kiểm tra máy rồi đặt chủ máy; lỗi "đang gỡ admin cũ" thì thử lại vài lần. */
    private suspend fun lock(host: String, port: Int) {
        val adb = Adb(this)
        fun run(cmd: String) = adb.shell(host, port, cmd).also { SelfLock.note(cmd, it) }
        try {
            step("Đang kiểm tra máy…")
            val problems = DpmErrors.preflightProblems(DpmErrors.parseUsers(run("pm list users")),
                DpmErrors.parseAccounts(run("dumpsys account")), DpmErrors.parseDeviceOwner(run("dumpsys device_policy")))
            if (problems.isNotEmpty()) { SelfLock.set(SelfLock.State.Blocked(problems)); stopSelf(); return }
            step("Đang đặt ${getString(R.string.app_name)} làm chủ máy…")
            var out = run("dpm set-device-owner ${DpmErrors.ADMIN}")
            repeat(3) {
                if (!DpmErrors.dpmShouldRetry(out)) return@repeat
                delay(1000)
                out = run("dpm set-device-owner ${DpmErrors.ADMIN}")
            }
            val r = DpmErrors.explainDpm(out)
            SelfLock.set(if (r.ok) SelfLock.State.Success else SelfLock.State.Failed(r.problem))
            stopSelf()
        } catch (e: Exception) {
            fail("Kết nối $host:$port: ${e.message}")
        }
    }
}
