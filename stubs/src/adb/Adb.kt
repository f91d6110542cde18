/*
 * Stand-in for the wireless-debugging wire: a pairing client (Android 11 pairing is TLS + SPAKE2,
 * which no package served here does on the JVM) together with the phone's adb daemon, which does not
 * exist here. It has only the two calls SelfLockService makes: pair with host/port/code, and run a
 * shell command on host/port. The "phone" is this device: it accepts only the code its pairing
 * dialog shows ([shownCode]), and answers `pm list users`, `dumpsys account`, `dumpsys device_policy`
 * and `dpm set-device-owner` from the device's own Android state (UserManager, AccountManager,
 * DevicePolicyManager) the way Android's shell tools do. It makes nobody device owner: on a phone
 * the system does that; under Robolectric that is the host's part.
 */
package adb

import android.accounts.AccountManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.UserManager
import java.io.IOException

class Adb(context: Context) {
    private val c = context.applicationContext

    companion object {
        /** Mã 6 số hộp "Ghép nối bằng mã" của máy đang hiện; null khi hộp đóng. */
        @Volatile var shownCode: String? = null
        @Volatile private var paired = false

        fun reset() { shownCode = null; paired = false }
    }

    /** Ghép nối với dịch vụ ghép nối tại host/port bằng mã; sai mã thì IOException. */
    fun pair(host: String, port: Int, code: String) {
        val shown = shownCode ?: throw IOException("Không kết nối được $host:$port: hộp ghép nối đã đóng")
        if (code != shown) throw IOException("Ghép nối thất bại: sai mã")
        paired = true
    }

    /** Chạy một lệnh shell trên máy tại host/port (đã ghép nối), trả về đầu ra của lệnh. */
    fun shell(host: String, port: Int, command: String): String {
        if (!paired) throw IOException("$host:$port từ chối kết nối: chưa ghép nối")
        val args = command.trim().split(Regex("\\s+"))
        return when {
            command == "pm list users" -> "Users:\n" + c.getSystemService(UserManager::class.java).users
                .joinToString("") { "\tUserInfo{${it.id}:${it.name}:${Integer.toHexString(it.flags)}} running\n" }
            command == "dumpsys account" -> AccountManager.get(c).accounts.let { a ->
                "User UserHandle{0}:\n  Accounts: ${a.size}\n" + a.joinToString("") { "    Account {name=${it.name}, type=${it.type}}\n" }
            }
            command == "dumpsys device_policy" -> owner()?.let {
                "Device Owner: \n  admin=ComponentInfo{${it.flattenToString()}}\n  name=\n  package=${it.packageName}\n"
            } ?: "Device Policy Manager state:\n"
            args.size == 3 && args[0] == "dpm" && args[1] == "set-device-owner" -> setDeviceOwner(args[2])
            else -> "/system/bin/sh: ${args[0]}: inaccessible or not found"
        }
    }

    private fun dpm() = c.getSystemService(DevicePolicyManager::class.java)
    private fun owner(): ComponentName? = dpm().deviceOwnerComponentOnAnyUser

    /** Như lệnh dpm của Android: kiểm tra admin, chủ máy cũ, người dùng, tài khoản. */
    private fun setDeviceOwner(arg: String): String {
        val fail = "Exception occurred while executing 'set-device-owner':\n"
        val admin = ComponentName.unflattenFromString(arg)
        if (admin == null || runCatching { c.packageManager.getReceiverInfo(admin, 0) }.isFailure)
            return "${fail}java.lang.IllegalArgumentException: Unknown admin: ComponentInfo{$arg}"
        val dpm = dpm()
        owner()?.let {
            return "${fail}java.lang.IllegalStateException: Trying to set the device owner (ComponentInfo{$arg}), " +
                "but device owner (ComponentInfo{${it.flattenToString()}}) is already set."
        }
        // Admin của lần thử trước còn hoạt động: máy đang gỡ nó, lần sau mới được.
        if (dpm.isAdminActive(admin)) {
            dpm.removeActiveAdmin(admin)
            return "${fail}java.lang.IllegalArgumentException: Trying to set an admin which is being removed"
        }
        if (c.getSystemService(UserManager::class.java).userCount > 1)
            return "${fail}java.lang.IllegalStateException: Not allowed to set the device owner because there are already several users on the device."
        if (AccountManager.get(c).accounts.isNotEmpty())
            return "${fail}java.lang.IllegalStateException: Not allowed to set the device owner because there are already some accounts on the device."
        return "Success: Device owner set to package ComponentInfo{$arg}\nActive admin set to component {$arg}"
    }
}
