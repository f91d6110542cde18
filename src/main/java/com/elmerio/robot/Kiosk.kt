package com.elmerio.robot

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.inputmethod.InputMethodManager

/**
 * Chế độ kiosk khi app là chủ máy (device owner): khoá màn, chặn cài đặt,
 * ẩn app không được duyệt, đặt FRP và Private DNS.
 */
class Kiosk(context: Context) {
    private val context = context.applicationContext
    private val dpm = context.getSystemService(DevicePolicyManager::class.java)
    private val admin = ComponentName(context, AdminReceiver::class.java)
    private val rules = Rules(context)

    /**
     * This is read on every access, so it reflects release() straight away.
     */
    val isOwner get() = dpm.isDeviceOwnerApp(this.context.packageName)

    private fun allowedPackages(): Array<String> {
        val packages = mutableSetOf(context.packageName)
        packages.addAll(rules.approvedApps)
        // Play and GMS may run in lock task only while the install window is open.
        if (rules.installing) packages.addAll(PLAY_PACKAGES)
        return packages.toTypedArray()
    }

    /** Gọi mỗi lần về màn chính: nhắc lại lệnh để thay đổi luôn có hiệu lực. */
    fun applyPolicy() {
        if (!isOwner) return
        try {
            dpm.setLockTaskPackages(admin, allowedPackages())
            applyFrp()
            applyPrivateDns()
            // When unlocked, only the lock-task allowlist, FRP and DNS are still applied.
            // Restrictions, the status bar and keyboard rules are left as unlock() set them.
            if (rules.unlocked) return

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Only HOME is enabled, so other lock-task features such as notifications and
                // overview stay off.
                dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_HOME)
            }
            for (r in restrictions) {
                dpm.addUserRestriction(admin, r)
            }
            // Đang mở cửa cài phần mềm hoặc chưa có vai trò: cho thêm tài khoản.
            if (rules.installing || rules.role == "") {
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_MODIFY_ACCOUNTS)
            }
            dpm.setStatusBarDisabled(admin, true)
            dpm.setKeyguardDisabled(admin, true)
            dpm.setUninstallBlocked(admin, context.packageName, true)
            // Luôn sáng khi cắm sạc.
            dpm.setGlobalSetting(
                admin, Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                (BatteryManager.BATTERY_PLUGGED_AC or BatteryManager.BATTERY_PLUGGED_USB
                        or BatteryManager.BATTERY_PLUGGED_WIRELESS).toString(),
            )

            // Kể cả nút Home cũng không thoát được.
            val home = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            // Clear first so this package keeps only one persistent home preference.
            dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
            dpm.addPersistentPreferredActivity(
                admin, home, ComponentName(context.packageName, SetupActivity.HOME_ALIAS),
            )

            // Cấp sẵn quyền để không phải hỏi.
            grantPermissions()

            restrictKeyboard(on = true)

            // Ẩn các trợ lý giọng nói chưa được duyệt.
            hide(ASSISTANTS - rules.approvedApps)
            // Gói đã ẩn mà nay được duyệt (trợ lý, bàn phím) thì nhả ra.
            val nowApproved = hiddenPackages() intersect rules.approvedApps
            nowApproved.forEach { runCatching { dpm.setApplicationHidden(admin, it, false) } }
            if (nowApproved.isNotEmpty()) rules.sp.edit().putStringSet(HIDDEN, hiddenPackages() - nowApproved).apply()

            // Đặt app này làm app gọi điện mặc định.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                runCatching { dpm.setDefaultDialerApplication(context.packageName) }
                    .onFailure { Log.w(TAG, "Không đặt được app gọi điện mặc định: ${it.message}") }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Không đặt được chính sách", e)
        }
    }

    /** Cấp sẵn các quyền app cần; lỗi từng quyền thì bỏ qua. */
    private fun grantPermissions() {
        val perms = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.CALL_PHONE)
            add(Manifest.permission.READ_PHONE_STATE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Each permission is tried on its own, so one failure doesn't stop the rest.
        perms.forEach { runCatching {
            dpm.setPermissionGrantState(admin, context.packageName, it, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
        } }
    }

    fun lock(activity: Activity) {
        // applyPolicy() runs first so this package is on the lock-task allowlist before
        // startLockTask().
        if (!isOwner || rules.unlocked) return
        applyPolicy()
        try {
            activity.startLockTask()
        } catch (e: Exception) {
            Log.e(TAG, "Không khoá được", e)
        }
    }

    /** Mở khoá hoàn toàn. */
    fun unlock(activity: Activity) {
        if (!isOwner) return
        try {
            activity.stopLockTask()
            for (r in restrictions) {
                dpm.clearUserRestriction(admin, r)
            }
            dpm.setStatusBarDisabled(admin, false)
            dpm.setKeyguardDisabled(admin, false)
            dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
            restrictKeyboard(on = false)
            unhideAll()
        } catch (e: Exception) {
            Log.e(TAG, "Không mở khoá được", e)
        }
    }

    /** Cửa cài phần mềm luôn đóng sau vài phút: quên tay thì cũng không hở. */
    fun openInstallWindow(activity: Activity, minutes: Int = 15) {
        // The window is opened before Play is looked up. If Play is missing, the window is closed
        // again and error() throws IllegalStateException to the caller.
        openParentWindow(minutes)
        val play = context.packageManager.getLaunchIntentForPackage(PLAY_STORE)
        if (play == null) {
            // Máy không có CH Play: đóng cửa lại ngay.
            rules.installUntil = 0
            applyPolicy()
            error("Máy không có CH Play")
        }
        activity.startActivity(play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Mở cửa tạm vài phút, hết giờ tự khoá lại. */
    fun openParentWindow(minutes: Int = 5) {
        // Use Long arithmetic so large minute counts don't overflow Int. For example, 15 minutes
        // is 900,000 ms. The alarm fires one second after the deadline so the window has already
        // passed when it runs.
        val until = System.currentTimeMillis() + minutes * 60_000L
        rules.installUntil = until
        applyPolicy()
        context.getSystemService(AlarmManager::class.java)
            .setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, until + 1000, closeIntent(),
            )
    }

    /**
     * The request code and intent are always the same, so each new window replaces the earlier
     * alarm, and cancel() in closeInstallWindow() matches it.
     */
    private fun closeIntent(): PendingIntent = PendingIntent.getBroadcast(
        context, 0, Intent(context, InstallTimeoutReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** Đóng cửa cài phần mềm ngay. */
    fun closeInstallWindow() {
        if (rules.installUntil == 0L) return
        rules.installUntil = 0
        context.getSystemService(AlarmManager::class.java).cancel(closeIntent())
        applyPolicy()
    }

    /** Mở một màn Cài đặt, tạm thoát chế độ khoá màn. */
    fun openSystemScreen(activity: Activity, intent: Intent) {
        // Settings is not in the lock-task allowlist, so lock task must stop first. Nothing here
        // locks again; lock() has to be called later.
        if (isOwner) runCatching { activity.stopLockTask() }
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Đặt một cài đặt hệ thống (cần chủ máy, Android 9+). True nếu đặt được. */
    fun setSystemSetting(name: String, value: Int): Boolean {
        if (!isOwner || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        // Returns false if the call throws, for example for a setting the system rejects.
        return runCatching { dpm.setSystemSetting(admin, name, value.toString()) }.isSuccess
    }

    /** App này đã là "Trang chủ" hệ thống chưa? */
    val isDefaultHome: Boolean
        get() {
            // Use RoleManager when the home role exists. Otherwise check which activity resolves
            // HOME; with no default chosen, that is not this package, so the result is false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val rm = context.getSystemService(RoleManager::class.java)
                if (rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
                    return rm.isRoleHeld(RoleManager.ROLE_HOME)
                }
            }
            val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val pm = context.packageManager
            return pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
                ?.activityInfo?.packageName == context.packageName
        }

    /** Xin làm "Trang chủ": dùng hộp thoại role nếu có, không thì mở màn
     *  chọn Trang chủ, cuối cùng là màn Cài đặt. */
    @Suppress("DEPRECATION")
    fun requestHome(activity: Activity) {
        val rm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            activity.getSystemService(RoleManager::class.java) else null
        if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_HOME)) {
            activity.startActivityForResult(
                rm.createRequestRoleIntent(RoleManager.ROLE_HOME), REQUEST_HOME,
            )
        } else {
            // If no activity handles home settings, startActivity throws, and the main Settings
            // screen opens instead.
            runCatching { activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS)) }
                .onFailure { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) }
        }
    }

    fun setUsbDebugBlocked(blocked: Boolean) {
        if (!isOwner) return
        if (blocked) {
            dpm.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
        } else {
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
        }
    }

    // --- Bàn phím (IME) ---

    /** bộ gõ đang đặt làm mặc định (gói trước dấu "/"), hoặc null nếu chưa có. */
    fun keyboardPackage(): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            ?.substringBefore('/')

    /** Chỉ cho dùng bàn phím đang đặt mặc định; ẩn các bàn phím khác. */
    private fun restrictKeyboard(on: Boolean) {
        // With no default keyboard set, on=true takes the else branch and the keyboard is left
        // unrestricted.
        val kb = keyboardPackage()
        if (on && kb != null) {
            dpm.setPermittedInputMethods(admin, listOf(kb))
            // Ẩn các bàn phím khác, trừ bàn phím đang dùng, app này, app đã
            // được duyệt và các gói phục vụ giọng nói.
            val others = context.getSystemService(InputMethodManager::class.java)
                .inputMethodList.map { it.packageName }
                .filter { it != kb && it != context.packageName && it !in rules.approvedApps } -
                speechPackages()
            hide(others)
        } else {
            dpm.setPermittedInputMethods(admin, null) // bỏ lệnh nhốt
        }
        // Cấu hình Gboard nếu có cài; khi nhả thì đặt bảng rỗng để về mặc định.
        if (isInstalled(GBOARD)) {
            dpm.setApplicationRestrictions(
                admin, GBOARD, if (on) gboardConfig() else Bundle(),
            )
        }
    }

    /** Cấu hình Gboard: tắt các tính năng phụ, chỉ để gõ. */
    private fun gboardConfig(): Bundle = Bundle().apply {
        putBundle("preferences", Bundle().apply {
            putBoolean("pref_key_enable_conv2query", false)
            putBoolean("block_offensive_words", true)       // chặn từ ngữ xấu
            putBoolean("enable_user_metrics", false)        // quyền riêng tư
            putBoolean("show_launcher_icon", false)         // ẩn biểu tượng app
        })
        putBoolean("config_expression", false)              // tắt emoji/GIF
    }

    /** Gói nhận dạng giọng nói và đọc văn bản: không được ẩn. */
    private fun speechPackages(): Set<String> {
        val out = mutableSetOf<ResolveInfo>()
        for (action in listOf("android.speech.RecognitionService", TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE)) {
            out += context.packageManager.queryIntentServices(Intent(action), 0)
        }
        return out.map { it.serviceInfo.packageName }.toSet()
    }

    /** Danh sách bàn phím được phép; null nếu không phải chủ máy hoặc lỗi. */
    fun permittedKeyboards(): List<String>? =
        if (!isOwner) null else runCatching { dpm.getPermittedInputMethods(admin) }.getOrNull()

    /** Ẩn các gói đã cài và nhớ danh sách đã ẩn để nhả lại sau. */
    private fun hide(pkgs: Collection<String>) {
        // Only packages whose hide call returned true are recorded. Uninstalled packages and
        // failed calls are skipped. The record is added to the earlier one so unhideAll() releases
        // everything.
        val hidden = pkgs.filter { isInstalled(it) }
            .filter { runCatching { dpm.setApplicationHidden(admin, it, true) }.getOrDefault(false) }
        if (hidden.isNotEmpty())
            rules.sp.edit().putStringSet(HIDDEN, hiddenPackages() + hidden).apply()
    }

    private fun unhideAll() {
        // Unhide failures are ignored, and the record is removed either way.
        hiddenPackages().forEach { runCatching { dpm.setApplicationHidden(admin, it, false) } }
        rules.sp.edit().remove(HIDDEN).apply()
    }

    /**
     * The set from getStringSet must not be modified, so a copy is returned.
     */
    fun hiddenPackages(): Set<String> =
        rules.sp.getStringSet(HIDDEN, emptySet())!!.toSet()

    /**
     * MATCH_UNINSTALLED_PACKAGES lets packages that are already hidden still count as installed.
     */
    private fun isInstalled(pkg: String) =
        runCatching { context.packageManager.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES) }.isSuccess

    /**
     * FRP: sau khi reset máy, chỉ tài khoản Google đã ghi danh mới kích hoạt
     * lại được máy.
     */
    private fun applyFrp() {
        // An empty account list leaves any existing FRP as it is; only release() removes it.
        val ids = rules.frpAccounts.keys.toList()
        if (ids.isNotEmpty()) setFrp(ids)
    }

    private fun setFrp(ids: List<String>) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Sets are compared so that a different account order doesn't rewrite the policy.
                val prev = dpm.getFactoryResetProtectionPolicy(admin)
                if (ids.isEmpty()) {
                    if (prev != null) dpm.setFactoryResetProtectionPolicy(admin, null)
                } else if (prev == null || !prev.isFactoryResetProtectionEnabled ||
                    prev.factoryResetProtectionAccounts.toSet() != ids.toSet()) {
                    dpm.setFactoryResetProtectionPolicy(
                        admin,
                        FactoryResetProtectionPolicy.Builder()
                            .setFactoryResetProtectionAccounts(ids)
                            .setFactoryResetProtectionEnabled(true)
                            .build(),
                    )
                }
            } else {
                // Android 10 trở về trước: báo tài khoản cho GMS qua cấu hình app.
                val b = Bundle()
                // With no ids the bundle stays empty, which clears the GMS restrictions.
                if (ids.isNotEmpty()) b.putStringArray("factoryResetProtectionAdmin", ids.toTypedArray())
                dpm.setApplicationRestrictions(admin, GMS, b)
                context.sendBroadcast(Intent("com.google.android.gms.auth.FRP_CONFIG_CHANGED").setPackage(GMS))
            }
        } catch (_: UnsupportedOperationException) {
            Log.w(TAG, "Máy không hỗ trợ FRP")
        } catch (e: Exception) {
            Log.e(TAG, "Không đặt được FRP", e)
        }
    }

    /** Ghi danh một tài khoản Google cho FRP từ idToken. */
    fun addFrpAccount(idToken: String, email: String) {
        // If no account id can be read from the token, nothing is recorded.
        val id = Rules.googleAccountId(idToken) ?: return
        addFrpAccounts(mapOf(id to email))
    }

    /** Ghi danh nhiều tài khoản một lần (map id→email). False = không có gì
     *  thay đổi. Gọi applyPolicy bên trong để đẩy FRP xuống. */
    fun addFrpAccounts(accounts: Map<String, String>): Boolean {
        val current = rules.frpAccounts
        val merged = Rules.mergeFrpAccounts(current, accounts)
        // If no account is new, return false without calling applyPolicy().
        if (merged == current) return false
        rules.frpAccounts = merged
        applyPolicy()
        return true
    }

    /** Lý do FRP chưa bật (null = đã ổn hoặc không kiểm được trên máy cũ). */
    fun frpProblem(): String? = when {
        !isOwner -> "cần khoá chặt (chủ máy)"
        rules.frpAccounts.isEmpty() -> "chưa có tài khoản Google của bố mẹ"
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> null
        else -> try {
            if (dpm.getFactoryResetProtectionPolicy(admin)?.isFactoryResetProtectionEnabled == true) null
            else "chưa đặt được"
        } catch (_: UnsupportedOperationException) {
            "máy này không hỗ trợ"
        } catch (_: Exception) {
            "chưa đặt được"
        }
    }

    /**
     * Private DNS theo luật: có host thì đặt host đó, rỗng thì về chế độ
     * Opportunistic. Lệnh chạy ở luồng riêng. Nếu lần trước đặt cùng host bị
     * lỗi chưa quá 10 phút thì bỏ qua, trừ khi [force].
     */
    fun applyPrivateDns(force: Boolean = false) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !isOwner) return
        val host = rules.dnsHost
        val sp = rules.sp
        // Back off for 10 minutes after a failed result for the same host. For example, a failure
        // recorded at minute t means the next try is at t+10 or later. A changed host, a stored 0
        // (success) or force skips the wait.
        if (!force && sp.getInt("dns_error", 0) != 0 &&
            sp.getString("dns_error_host", null) == host &&
            System.currentTimeMillis() - sp.getLong("dns_error_at", 0) < 10 * 60_000L) return
        // The DNS calls run on a separate thread because setting a specified host may take several
        // seconds. Callers get no result; the outcome is only recorded in prefs.
        Thread {
            try {
                val mode = dpm.getGlobalPrivateDnsMode(admin)
                val result = when {
                    host.isEmpty() ->
                        if (mode != DevicePolicyManager.PRIVATE_DNS_MODE_OPPORTUNISTIC)
                            dpm.setGlobalPrivateDnsModeOpportunistic(admin) else null
                    mode != DevicePolicyManager.PRIVATE_DNS_MODE_PROVIDER_HOSTNAME ||
                        dpm.getGlobalPrivateDnsHost(admin) != host ->
                        dpm.setGlobalPrivateDnsModeSpecifiedHost(admin, host)
                    else -> null // đã đúng chế độ và host, khỏi gọi lệnh
                }
                // Ghi lại kết quả của lần gọi (0 = thành công).
                if (result != null && result != DevicePolicyManager.PRIVATE_DNS_SET_NO_ERROR)
                    Log.w(TAG, "Không đặt được DNS $host: $result")
                // A null result means no call was made, so the last recorded result is kept.
                if (result != null) sp.edit()
                    .putInt("dns_error", result)
                    .putString("dns_error_host", host)
                    .putLong("dns_error_at", System.currentTimeMillis()).apply()
            } catch (e: Exception) {
                Log.e(TAG, "Không đặt được DNS", e)
            }
        }.start()
    }

    /** Host Private DNS đang áp dụng; null nếu không ở chế độ chỉ định host. */
    fun privateDnsHost(): String? =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !isOwner) null
        else runCatching {
            if (dpm.getGlobalPrivateDnsMode(admin) == DevicePolicyManager.PRIVATE_DNS_MODE_PROVIDER_HOSTNAME)
                dpm.getGlobalPrivateDnsHost(admin) else null
        }.getOrNull()

    /** Trả máy về bình thường và bỏ quyền chủ máy. */
    fun release(activity: Activity) {
        // unlock() and the other policy calls must come before clearDeviceOwnerApp, because
        // admin-only calls fail once ownership is gone.
        if (!isOwner) return
        unlock(activity)
        setUsbDebugBlocked(false)
        // An empty list removes the FRP policy on Android 11+. On older versions it sends GMS an
        // empty bundle.
        setFrp(emptyList()) // gỡ FRP
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { dpm.setGlobalPrivateDnsModeOpportunistic(admin) }
        }
        dpm.setUninstallBlocked(admin, context.packageName, false)
        dpm.clearDeviceOwnerApp(context.packageName)
    }

    /**
     * This list is built once, when the object is created, and is fixed after that. unlock()
     * clears exactly the restrictions that applyPolicy() adds, so anything added here is undone
     * there too.
     */
    private val restrictions = buildList {
        add(UserManager.DISALLOW_FACTORY_RESET)
        add(UserManager.DISALLOW_SAFE_BOOT)
        add(UserManager.DISALLOW_ADD_USER)
        add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
        // "...Globally" chỉ có từ Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            add(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY)
        add(UserManager.DISALLOW_UNINSTALL_APPS)
        add(UserManager.DISALLOW_MODIFY_ACCOUNTS)
        add(UserManager.DISALLOW_USB_FILE_TRANSFER)
        add(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA)
        add(UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS)
        add(UserManager.DISALLOW_CONFIG_DATE_TIME)
        add(UserManager.DISALLOW_APPS_CONTROL)
        // Không cho người dùng tự đổi Private DNS; applyPrivateDns() đặt thay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            add(UserManager.DISALLOW_CONFIG_PRIVATE_DNS)
    }

    companion object {
        private const val TAG = "Kiosk"
        const val PLAY_STORE = "com.android.vending"

        // Trang mở bằng mã QR.
        const val QR_PAGE = "https://shop.example/khoa-may"
        /**
         * requestHome() passes this request code to startActivityForResult; a result handler must
         * match it.
         */
        const val REQUEST_HOME = 43
        private const val GMS = "com.google.android.gms"
        private const val GBOARD = "com.google.android.inputmethod.latin"
        private const val HIDDEN = "kiosk_hidden"

        // Trợ lý giọng nói bị ẩn khi khoá, trừ khi đã được duyệt.
        val ASSISTANTS = setOf(
            "com.google.android.googlequicksearchbox", // Google app + Trợ lý
            "com.google.android.apps.bard",            // Gemini
            "com.google.android.apps.googleassistant", // Trợ lý Google dạng app
            "com.google.android.apps.searchlite",      // Google Go
            "com.samsung.android.bixby.agent",         // Bixby
            "com.samsung.android.bixby.wakeup",
            "com.samsung.android.bixbyvision.framework",
            "com.samsung.android.visionintelligence",  // Bixby Vision
            "com.samsung.android.app.spage",           // Bixby Home
        )


        /** Gói được phép chạy khi đang mở cửa cài phần mềm. */
        private val PLAY_PACKAGES = listOf(
            PLAY_STORE,
            GMS,
        )
    }
}
