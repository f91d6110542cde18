/*
 * Tests Updater's manual check and install flow against FakeCloud, plus the installer-result and
 * boot receivers. serve() publishes an info document and the APK bytes, and check() runs one
 * manual tick and returns the message its callback reports. A candidate APK is refused for a wrong
 * hash, a wrong package or a signer that differs from the installed app. Once all three match, an
 * install session appears. onHomeShown can open another session, held back by the asked_at time
 * and by ongoing calls.
 */
package com.elmerio.robot

import android.app.ApplicationPackageManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.pm.PackageInstaller
import android.telecom.Call
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadow.api.Shadow

/** Robolectric không đọc được chữ ký APK: máy giả đưa chữ ký cố định (gói và versionCode vẫn đọc từ APK). */
@Implements(ApplicationPackageManager::class, isInAndroidSdk = false)
class ArchiveSigners : ShadowApplicationPackageManager() {
    companion object {
        val signers = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
    }

    @Implementation
    override fun getPackageArchiveInfo(path: String, flags: Int): PackageInfo? =
        super.getPackageArchiveInfo(path, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())?.apply { signingInfo = signers }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ArchiveSigners::class])
class UpdateTest {
    private lateinit var cloud: FakeCloud
    /**
     * Read each time a test instance is made, so the file must exist before the tests run.
     */
    private val apk = File("target/update-7.apk").readBytes()
    private val sp get() = T.app.getSharedPreferences("mimi_update", 0)
    /**
     * Lowercase hex SHA-256, two digits per byte, the same form serve() puts in the info document.
     */
    private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    /**
     * Counts every PackageInstaller session; an install being started shows up as one more.
     */
    private fun sessions() = T.app.packageManager.packageInstaller.allSessions.size

    @Before fun up() {
        cloud = FakeCloud()
        shadowOf(T.app.packageManager).setCanRequestPackageInstalls(true)
    }
    @After fun down() = cloud.server.shutdown()

    /**
     * The hash defaults to the body's real digest; passing another one forces a mismatch.
     */
    private fun serve(vc: Int, body: ByteArray, hash: String = sha(body)) {
        cloud.on("GET /tai-ve/thong-tin", """{"versionCode":$vc,"versionName":"0.$vc.0","sha256":"$hash","url":"/apk"}""")
        cloud.answers["GET /apk"] = MockResponse().setBody(Buffer().write(body))
    }

    private fun check(): String {
        var r: String? = null
        Updater.tick(T.app, manual = true) { r = it }
        T.until { r != null }
        return r!!
    }

    @Test fun manualCheckVerifiesInstallsAndAsksOnHome() {
        Bedtime(Prefs(T.app)).set(false, 0, 0)
        serve(6, apk)
        // versionCode 6 is reported as already the latest.
        assertEquals("Đang là bản mới nhất (0.6.0)", check())
        serve(7, apk, sha("khác".toByteArray()))
        assertEquals("Lỗi: APK tải về sai SHA-256", check())
        // The rejected download is deleted, and the stored status repeats the error in lowercase.
        assertTrue(File(T.app.noBackupFilesDir, "cap-nhat").listFiles()!!.isEmpty())
        assertEquals("lỗi: APK tải về sai SHA-256", Updater.status(T.app))
        serve(7, File("target/other-7.apk").readBytes())
        assertEquals("Lỗi: APK là gói khác (com.other)", check())
        serve(7, apk)
        // The installed package has no matching signers yet, so the APK is still refused and no
        // session is created.
        assertEquals("Lỗi: APK ký bằng khoá khác", check())
        assertEquals(0, sessions())

        // Máy đưa chữ ký của bản đang cài: trùng với APK thì cài được.
        shadowOf(T.app.packageManager).getInternalMutablePackageInfo(T.app.packageName).signingInfo = ArchiveSigners.signers
        assertEquals("Bấm Cập nhật để cài bản 0.7.0", check())
        assertEquals(1, sessions())
        Updater.onHomeShown(T.app)
        T.until { sessions() == 2 }
        // Asking again right away adds no session. Clearing asked_at removes that wait, but an
        // active call still holds the prompt back, so after the pause the count stays at 2.
        Updater.onHomeShown(T.app)
        T.app.getSharedPreferences("mimi_update", 0).edit().putLong("asked_at", 0).commit()
        CallState.calls.add(Shadow.newInstanceOf(Call::class.java))
        Updater.onHomeShown(T.app)
        CallState.calls.clear()
        Thread.sleep(200); T.idle()
        assertEquals(2, sessions())
    }

    @Test fun installerResultAndBoot() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        fun result(status: Int) = UpdateResultReceiver().onReceive(T.app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm))
        // Pending user action starts the confirm intent the installer put in EXTRA_INTENT; an
        // abort stores a status that promises to ask again.
        result(PackageInstaller.STATUS_PENDING_USER_ACTION)
        assertEquals(confirm.action, shadowOf(T.app).nextStartedActivity.action)
        result(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("lỗi: đã bấm Huỷ, sẽ hỏi lại sau", Updater.status(T.app))

        Rules(T.app).role = "kid"
        // On a kid device, a package replace clears the ready version mark, queues a cap_nhat
        // event and starts the launcher.
        sp.edit().putLong("ready_vc", 6).commit()
        T.app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setClass(T.app, BootReceiver::class.java))
        T.idle()
        assertEquals(0L, sp.getLong("ready_vc", 0))
        assertEquals("cap_nhat", JSONArray(Cloud.sp(T.app).getString("q_events", "[]")).getJSONObject(0).getString("type"))
        assertEquals(LauncherActivity::class.java.name, shadowOf(T.app).nextStartedActivity.component?.className)

        // On a parent device, boot completes without starting any activity.
        Rules(T.app).role = "parent"
        T.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(T.app, BootReceiver::class.java))
        T.idle()
        assertEquals(null, shadowOf(T.app).nextStartedActivity)
    }
}
