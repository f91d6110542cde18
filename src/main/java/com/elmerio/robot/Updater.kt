/*
 * Downloads a newer APK listed in a JSON manifest on the server, checks its SHA-256, package name,
 * versionCode and signing certificates against the installed app, then hands it to a
 * PackageInstaller session. `tick` runs `step` on a single background thread. `step` fetches the
 * manifest at most every six hours unless run manually, downloads into no-backup storage, and
 * records the verified file under the `ready_*` keys of the "mimi_update" preferences. The device
 * owner installs without asking once the device is idle, or after 24 hours; other users are
 * prompted from `onHomeShown` or a manual tick. `onResult` handles the session outcome, and
 * `afterReplaced` clears the pending state once the running versionCode has caught up.
 */
package com.elmerio.robot

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Tải APK mới theo manifest trên máy chủ, kiểm tra SHA-256, tên gói, versionCode và chữ ký,
 * rồi nhờ PackageInstaller cài.
 */
object Updater {
    private const val TAG = "Updater"
    /**
     * 6 × 3,600,000 ms = 21,600,000 ms between manifest checks.
     */
    private const val CHECK_EVERY_MS = 6 * 3600_000L
    /**
     * Three days, counted from `seen_at`, the moment this versionCode was first seen.
     */
    private const val METERED_WAIT_MS = 3 * 24 * 3600_000L
    /**
     * 24 hours, counted from `ready_at`, after which the owner installs even if the device is in
     * use.
     */
    private const val WAIT_IDLE_MAX_MS = 24 * 3600_000L
    private const val ASK_EVERY_MS = CHECK_EVERY_MS
    /**
     * `fails` counts attempts rather than confirmed failures, since `install` bumps it before the
     * session result is known; `afterReplaced` clears it after a successful update.
     */
    private const val MAX_FAILS = 3
    private const val CUR_VC = BuildConfig.VERSION_CODE.toLong()
    private const val CUR_VERSION = BuildConfig.VERSION_NAME
    /** Manifest nằm trên cùng máy chủ với Cloud (BuildConfig.UPDATE_URL = CLOUD_URL + đường dẫn). */
    private fun updateUrl(c: Context) = Cloud.baseUrl(c) + BuildConfig.UPDATE_URL.removePrefix(BuildConfig.CLOUD_URL)

    /**
     * The read timeout limits each wait for data, not the whole APK download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * `step` and the install started by `onHomeShown` share this one thread, so they run one at a
     * time.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * On API 28+ this flag fills `signingInfo`, otherwise it fills `signatures`; `signers` reads
     * whichever field matches.
     */
    private val certFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    fun enabled(c: Context): Boolean = updateUrl(c).isNotEmpty()

    private fun owner(c: Context) = Kiosk(c).isOwner

    /** The device owner installs without asking; otherwise the user must allow installing packages. */
    fun needsPermission(c: Context): Boolean = enabled(c) &&
        !owner(c) && !c.packageManager.canRequestPackageInstalls()

    private fun sp(c: Context) = c.applicationContext.getSharedPreferences("mimi_update", Context.MODE_PRIVATE)
    /**
     * Downloads are named after their SHA-256, so a partial file of the same build can be
     * recognised and resumed.
     */
    private fun dir(c: Context) = File(c.noBackupFilesDir, "cap-nhat")

    /** Trạng thái cập nhật hiện tại để hiện cho người dùng. */
    fun status(c: Context): String {
        val s = sp(c)
        val ready = s.getLong("ready_vc", 0)
        // Branches are checked in order, so a missing install permission hides a ready download,
        // and a ready download hides a stored error.
        return when {
            needsPermission(c) -> "cần cho phép Petoo cài bản cập nhật"
            ready > CUR_VC && !owner(c) -> "đã tải bản ${s.getString("ready_name", "")}, chờ bấm Cập nhật"
            ready > CUR_VC -> "đã tải bản ${s.getString("ready_name", "")}, chờ lúc máy rảnh để cài"
            else -> s.getString("error", "").orEmpty().takeIf { it.isNotEmpty() }
                ?.let { "lỗi: $it" }
                ?: if (s.getLong("last_check", 0) == 0L) "chưa kiểm tra" else "đang là bản mới nhất"
        }
    }

    /** `done` nhận dòng kết quả sau khi bước này kết thúc. */
    fun tick(c: Context, manual: Boolean = false, done: ((String) -> Unit)? = null) {
        // The application context is kept because the work finishes on the background thread after
        // the caller may be gone.
        val a = c.applicationContext
        if (!enabled(a)) {
            done?.invoke("Bản này cập nhật qua CH Play")
            return
        }
        io.execute {
            // Any exception becomes the result text, and `done` is invoked on the io thread, not
            // the main thread.
            val ok = runCatching { step(a, manual) }
            ok.exceptionOrNull()?.let {
                Log.w(TAG, "Cập nhật lỗi", it)
                sp(a).edit().putString("error", it.message ?: it.javaClass.simpleName).apply()
            }
            done?.invoke(ok.getOrElse { "Lỗi: ${it.message}" })
        }
    }

    private fun step(c: Context, manual: Boolean): String {
        val s = sp(c)
        val owner = owner(c)
        val cur = CUR_VC

        val ready = s.getLong("ready_vc", 0)
        // A stored build no newer than the running one is stale; for example, with cur 42 and
        // ready 40 it is cleared, while ready 0 is left alone.
        if (ready in 1..cur) clearReady(c)

        val now = System.currentTimeMillis()
        // With `last_check` unset (0), the elapsed time is huge, so the first tick always checks.
        if (manual || now - s.getLong("last_check", 0) > CHECK_EVERY_MS) {
            val m = fetchManifest(c)
            // `last_check` is written only after a successful fetch, so a failed fetch is retried
            // on the next tick.
            s.edit().putLong("last_check", now).remove("error").apply()
            if (m.versionCode <= cur) return "Đang là bản mới nhất ($CUR_VERSION)"
            // `seen_at` resets only for a different versionCode, so the metered wait is not
            // restarted on every check.
            if (m.versionCode != s.getLong("seen_vc", 0)) {
                s.edit().putLong("seen_vc", m.versionCode).putLong("seen_at", now).apply()
            }
            // A changed hash also counts as missing, so a rebuild republished under the same
            // versionCode is downloaded again.
            val readyMissing = s.getLong("ready_vc", 0) != m.versionCode ||
                s.getString("ready_sha", "") != m.sha256
            if (readyMissing) {
                if (s.getLong("fail_vc", 0) == m.versionCode && s.getInt("fails", 0) >= MAX_FAILS && !manual) {
                    return "Bản ${m.versionName} cài lỗi $MAX_FAILS lần, chờ bản sau"
                }
                // Trên mạng tính phí, chờ wifi tối đa 3 ngày kể từ lúc thấy bản mới rồi mới tải APK.
                if (!manual && metered(c) && now - s.getLong("seen_at", now) < METERED_WAIT_MS) {
                    return "Chờ wifi để tải bản ${m.versionName}"
                }
                download(c, m)
            }
        }

        // Read again because `download` may just have stored a new build; `apply` updates the
        // in-memory values at once.
        val pendingVc = s.getLong("ready_vc", 0)
        if (pendingVc <= cur) return "Đang là bản mới nhất ($CUR_VERSION)"
        val pendingFile = File(s.getString("ready_file", "")!!)
        // If the file is gone, clearing the state lets the next check download it again.
        if (!pendingFile.exists()) {
            clearReady(c)
            return "File cập nhật bị mất, sẽ tải lại"
        }

        // For non-owners an automatic tick never installs; the prompt is left to `onHomeShown`.
        if (!owner) {
            if (needsPermission(c)) {
                return "Đã tải bản ${s.getString("ready_name", "")}: cần cho phép Petoo cài bản cập nhật"
            }
            if (!manual) {
                return "Đã tải bản ${s.getString("ready_name", "")}, sẽ hỏi cập nhật khi màn hình chính hiện"
            }
            if (CallState.current != null) return "Đang có cuộc gọi, cài sau"
            // For a non-owner the session normally ends in STATUS_PENDING_USER_ACTION, and
            // `onResult` then opens the confirmation screen.
            install(c, pendingFile, pendingVc)
            return "Bấm Cập nhật để cài bản ${s.getString("ready_name", "")}"
        }

        // Chủ máy chỉ tự cài lúc máy rảnh, hoặc khi đã chờ quá 24 giờ kể từ lúc tải xong.
        if (!manual && !idle(c) && now - s.getLong("ready_at", now) < WAIT_IDLE_MAX_MS) {
            return "Chờ lúc máy rảnh để cài bản ${s.getString("ready_name", "")}"
        }
        if (CallState.current != null) return "Đang có cuộc gọi, cài sau"
        if (!manual && s.getLong("fail_vc", 0) == pendingVc && s.getInt("fails", 0) >= MAX_FAILS) {
            return "Bản ${s.getString("ready_name", "")} cài lỗi $MAX_FAILS lần, chờ bản sau"
        }
        install(c, pendingFile, pendingVc)
        return "Đang cài bản ${s.getString("ready_name", "")}…"
    }

    /**
     * Khi màn hình chính hiện, hỏi người dùng cài bản đã tải; mỗi 6 giờ hỏi nhiều nhất một lần,
     * không hỏi lúc có cuộc gọi hoặc giờ ngủ.
     */
    fun onHomeShown(c: Context) {
        val a = c.applicationContext
        // Only non-owners who already hold the install permission are prompted here.
        if (!enabled(a) || owner(a) || needsPermission(a)) return
        val s = sp(a)
        val pendingVc = s.getLong("ready_vc", 0)
        val now = System.currentTimeMillis()
        if (pendingVc <= CUR_VC ||
            now - s.getLong("asked_at", 0) < ASK_EVERY_MS ||
            CallState.current != null
        ) return
        if (Bedtime(Prefs(a)).isQuiet()) return
        val file = File(s.getString("ready_file", "")!!)
        if (!file.exists()) return
        // `asked_at` is stored before installing, so a failed attempt still waits six hours before
        // asking again.
        s.edit().putLong("asked_at", now).apply()
        io.execute {
            runCatching { install(a, file, pendingVc) }
                .onFailure { Log.w(TAG, "Không mở được cập nhật", it) }
        }
    }

    class Manifest(
        val versionCode: Long, val versionName: String, val sha256: String, val url: String
    )

    private fun fetchManifest(c: Context): Manifest {
        /**
         * `no-cache` keeps an intermediate cache from serving an older manifest.
         */
        val req = Request.Builder().url(updateUrl(c)).header("Cache-Control", "no-cache").build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) error("máy chủ trả ${r.code}")
            val j = JSONObject(r.body!!.string())
            // A relative "url" is resolved against the final manifest URL, after redirects, so
            // "app.apk" becomes a sibling of the manifest; an unparseable value yields null.
            val url = r.request.url.resolve(j.optString("url"))?.toString()
            // A missing "available" field counts as true.
            if (!j.optBoolean("available", true) || url == null) error("chưa có bản APK")
            // Lowercased so it compares equal to the output of `hex()`.
            val hash = j.optString("sha256").lowercase(Locale.ROOT)
            if (!hash.matches(Regex("[0-9a-f]{64}"))) error("thiếu SHA-256 của APK")
            // A missing versionCode parses as 0, which `step` treats as "already latest".
            return Manifest(j.optLong("versionCode"), j.optString("versionName"), hash, url)
        }
    }

    private fun download(c: Context, m: Manifest) {
        val d = dir(c).apply { mkdirs() }
        // Keeps only files for this hash, so an earlier partial download of the same build can be
        // resumed.
        d.listFiles()?.filterNot { it.name.startsWith(m.sha256) }?.forEach { it.delete() }
        val part = File(d, "${m.sha256}.part")
        val req = Request.Builder().url(m.url).apply {
            // Asks the server to continue from the bytes already on disk.
            if (part.length() > 0) header("Range", "bytes=${part.length()}-")
        }.build()
        Log.i(TAG, "Tải bản ${m.versionName} (${m.versionCode}) từ ${m.url}, đã có ${part.length()} byte")
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) error("tải APK lỗi ${r.code}")
            // If the server ignores Range and answers 200, the file is overwritten instead of
            // appended to.
            val resume = r.code == 206
            FileOutputStream(part, resume).use { r.body!!.byteStream().copyTo(it, 64 * 1024) }
        }
        // A bad part is deleted so the next attempt starts from zero instead of resuming corrupt
        // data.
        if (sha256(part) != m.sha256) {
            part.delete()
            error("APK tải về sai SHA-256")
        }
        val apk = File(d, "${m.sha256}.apk")
        if (!part.renameTo(apk)) error("không lưu được APK")
        try {
            verify(c, apk, m.versionCode)
        } catch (e: Exception) {
            apk.delete()
            throw e
        }
        // The `ready_*` keys are written only after hash and signature checks pass, so `step`
        // never installs an unverified file.
        sp(c).edit().putLong("ready_vc", m.versionCode).putString("ready_name", m.versionName)
            .putString("ready_sha", m.sha256).putString("ready_file", apk.path)
            .putLong("ready_at", System.currentTimeMillis()).apply()
        Log.i(TAG, "Đã tải và kiểm tra bản ${m.versionName}")
    }

    private fun verify(c: Context, apk: File, expectedVc: Long) {
        val pm = c.packageManager
        val info = pm.getPackageArchiveInfo(apk.path, certFlag) ?: error("APK hỏng")
        if (info.packageName != c.packageName) error("APK là gói khác (${info.packageName})")
        // Also rejects an archive that is not newer than the running build.
        if (versionOf(info) != expectedVc || expectedVc <= CUR_VC) error("versionCode APK không khớp")

        val installed = pm.getPackageInfo(c.packageName, certFlag)
        val installedSigners = signers(installed)
        val archiveSigners = signers(info)
        // Both sides are sets of SHA-256 certificate digests and must be equal; an empty installed
        // set is refused.
        if (installedSigners.isEmpty() || installedSigners != archiveSigners) error("APK ký bằng khoá khác")
    }

    private fun signers(info: PackageInfo): Set<String> {
        val certs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners
        else @Suppress("DEPRECATION") info.signatures
        return (certs ?: emptyArray()).map { cert ->
            MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).hex()
        }.toSet()
    }

    private fun versionOf(info: PackageInfo) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

    private fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                d.update(buf, 0, n)
            }
        }
        return d.digest().hex()
    }

    /**
     * Java formats a Byte with `%x` as unsigned, so -1 becomes "ff".
     */
    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
    private fun metered(c: Context) =
        c.getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered

    /**
     * Idle means the screen is off, or the bedtime quiet period is active.
     */
    private fun idle(c: Context): Boolean =
        !c.getSystemService(PowerManager::class.java).isInteractive || Bedtime(Prefs(c)).isQuiet()

    private fun install(c: Context, apk: File, vc: Long) {
        val s = sp(c)
        val userConfirmed = !owner(c)
        if (!userConfirmed) {
            val previousFails = if (s.getLong("fail_vc", 0) == vc) s.getInt("fails", 0) else 0
            // `commit` writes synchronously, so the count is saved before replacing the package
            // can end this process.
            s.edit().putLong("fail_vc", vc).putInt("fails", previousFails + 1).commit()
        }
        val installer = c.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(c.packageName)
            setSize(apk.length())
            setInstallReason(
                if (userConfirmed) PackageManager.INSTALL_REASON_USER
                else PackageManager.INSTALL_REASON_POLICY
            )
            // On Android 12+ asks the system to skip the confirmation prompt where it permits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        val sid = installer.createSession(params)
        try { installer.openSession(sid).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("petoo.apk", 0, apk.length()).use { out ->
                    input.copyTo(out, 64 * 1024)
                    session.fsync(out)
                }
            }
            // FLAG_MUTABLE lets the installer add status extras to the broadcast intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using the session id as request code gives each session its own PendingIntent.
            val pi = PendingIntent.getBroadcast(c, sid, Intent(c, UpdateResultReceiver::class.java), flags)
            Log.i(TAG, "Cài bản $vc (phiên $sid)")
            // The outcome arrives later as a broadcast to UpdateResultReceiver.
            session.commit(pi.intentSender)
        } } catch (e: Exception) {
            // A session that failed to open, write or commit is abandoned so none is left behind.
            runCatching { installer.abandonSession(sid) }
            throw e
        }
    }

    internal fun onResult(c: Context, status: Int, msg: String?, confirm: Intent?) {
        // On success there is nothing to do here; the new build's `afterReplaced` cleans up.
        if (status == PackageInstaller.STATUS_SUCCESS) return

        if (!owner(c)) {
            // NEW_TASK is needed because the context here is not an activity.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION && confirm != null) {
                runCatching { c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    .onFailure { sp(c).edit().putString("error", "không mở được hộp thoại cập nhật").apply() }
                return
            }
            sp(c).edit()
                .putString("error", if (status == PackageInstaller.STATUS_FAILURE_ABORTED) "đã bấm Huỷ, sẽ hỏi lại sau"
                    else msg ?: "mã $status")
                .apply()
            return
        }

        // For the owner, a request for user action means the silent install was not allowed.
        val detail = if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            "Android đòi bấm xác nhận (chưa là chủ máy?)"
        } else msg ?: "mã $status"
        Log.w(TAG, "Cài không được: $detail")
        sp(c).edit().putString("error", detail).apply()
    }

    /** Khi bản mới đã chạy, dọn file tạm và trạng thái lỗi rồi ghi sự kiện. */
    fun afterReplaced(c: Context) {
        val s = sp(c)
        val vc = s.getLong("ready_vc", 0)
        // Skips when nothing is pending (0) or the pending build is not yet running; for example,
        // with ready 43 and running 43 the state is cleared and logged.
        if (vc == 0L || vc > CUR_VC) return
        clearReady(c)
        s.edit().remove("fail_vc").remove("fails").remove("error").apply()
        Events.add(c, "cap_nhat", "Petoo tự cập nhật lên bản $CUR_VERSION")
    }

    private fun clearReady(c: Context) {
        // Deletes every file in the folder, including partial downloads.
        dir(c).listFiles()?.forEach { it.delete() }
        sp(c).edit().remove("ready_vc").remove("ready_name").remove("ready_sha")
            .remove("ready_file").remove("ready_at").apply()
    }
}
