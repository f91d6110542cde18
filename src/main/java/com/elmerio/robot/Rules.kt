package com.elmerio.robot

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

/** Kho quy tắc & danh sách — lưu SharedPreferences. */
class Rules(context: Context) {

    data class Contact(val name: String, val phone: String, val zalo: String = "") {
        val zaloName: String get() = zalo.ifBlank { name }
        fun json(): JSONObject = JSONObject().put("name", name).put("phone", phone).put("zalo", zalo)
    }

    val sp: SharedPreferences = context.applicationContext.getSharedPreferences("mimi", Context.MODE_PRIVATE)

    // ── Danh bạ
    var contacts: List<Contact>
        get() = JSONArray(sp.getString("contacts", "[]")).let { a ->
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                // Missing fields read as empty strings, and an empty zalo falls back to the name.
                Contact(o.optString("name"), o.optString("phone"), o.optString("zalo"))
            }
        }
        set(v) { sp.edit().putString("contacts", JSONArray(v.map { it.json() }).toString()).apply() }

    fun findByPhone(number: String?): Contact? {
        val n = normalize(number ?: return null)
        if (n.isEmpty()) return null
        return contacts.firstOrNull { samePhone(normalize(it.phone), n) }
    }

    /**
     * Nhận diện người gửi (số máy hoặc tên Zalo / chat SMS).
     * Số: chỉ nhận khi có ít nhất 6 chữ số; nếu không thì so theo tên hoặc tên Zalo.
     */
    fun findBySender(sender: String?): Contact? {
        val raw = sender?.trim() ?: return null
        val name = raw.lowercase()
        if (name.isEmpty()) return null
        // A phone match counts only if the sender has at least 6 digits. Shorter digit strings are
        // compared by name instead, so a sender such as "Bo 1" cannot match by a one-digit number.
        findByPhone(name)?.let { c ->
            if (normalize(name).length >= 6) return c
        }
        return contacts.firstOrNull { c ->
            c.name.trim().lowercase() == name ||
                c.zaloName.trim().lowercase() == name
        }
    }

    // ── Ứng dụng
    var approvedApps: Set<String>             // app mẹ đã cho xài
        get() = sp.getStringSet("approved_apps", emptySet())!!.toSet()
        set(v) { sp.edit().putStringSet("approved_apps", v).apply() }

    /**
     * The stored set is copied because the set SharedPreferences returns must not be modified.
     */
    var knownApps: Set<String>                // app đã biết từ trước
        get() = sp.getStringSet("known_apps", emptySet())!!.toSet()
        set(v) { sp.edit().putStringSet("known_apps", v).apply() }

    // ── Cửa sổ "đang cài đặt" + trạng thái khoá
    var installUntil: Long                    // epoch ms; 0 = hết hạn
        get() = sp.getLong("install_until", 0L)
        set(v) { sp.edit().putLong("install_until", v).apply() }
    /**
     * The default of 0 is always in the past, so no stored deadline means not installing.
     */
    val installing get() = installUntil > System.currentTimeMillis()
    var unlocked: Boolean                     // trạng thái mở khoá
        get() = sp.getBoolean("unlocked", false)
        set(v) { sp.edit().putBoolean("unlocked", v).apply() }

    // ── Vai trò của máy
    var role: String                          // "parent" | "kid" | ""
        get() = sp.getString("role", "")!!
        set(v) { sp.edit().putString("role", v).apply() }

    /** Tên bé. */
    var kidName: String
        get() = sp.getString("kid_name", "")!!
        set(v) { sp.edit().putString("kid_name", v.trim()).apply() }

    /** Bật/tắt tính năng khuôn mặt ở Home. */
    var homeFace: Boolean
        get() = sp.getBoolean("home_face", false)
        set(v) { sp.edit().putBoolean("home_face", v).apply() }

    // ── Tên thú cưng (mặc định Mimi)
    var petName: String
        get() = sp.getString("pet_name", "Mimi")!!
        set(v) { sp.edit().putString("pet_name", v.trim().ifEmpty { "Mimi" }).apply() }

    // ── Khoá API Gemini
    var geminiKey: String
        get() = sp.getString("gemini_key", "")!!
        set(v) { sp.edit().putString("gemini_key", v.trim()).apply() }

    // ── Tài khoản FRP: id → nhãn
    var frpAccounts: Map<String, String>
        get() = JSONObject(sp.getString("frp_accounts", "{}")!!).let { o ->
            o.keys().asSequence().associateWith { o.optString(it) }
        }
        set(v) { sp.edit().putString("frp_accounts", JSONObject(v).toString()).apply() }

    // ── Máy chủ DNS lọc (mặc định Cloudflare gia đình)
    var dnsHost: String
        get() = sp.getString("dns_host", DNS_FAMILY)!!
        set(v) { sp.edit().putString("dns_host", v.trim()).apply() }

    // ── Số lần nhập sai PIN + thời điểm hết khoá
    var pinFails: Int
        get() = sp.getInt("pin_fails", 0)
        set(v) { sp.edit().putInt("pin_fails", v).apply() }
    var pinLockedUntil: Long
        get() = sp.getLong("pin_locked_until", 0L)
        set(v) { sp.edit().putLong("pin_locked_until", v).apply() }

    companion object {
        const val DNS_FAMILY = "family.cloudflare-dns.com"
        /** Các DNS có bộ lọc gia đình: nhãn → host. */
        val DNS_CHOICES = linkedMapOf(
            "Cloudflare gia đình (chặn web người lớn, mã độc)" to "family.cloudflare-dns.com",
            "AdGuard gia đình (thêm chặn quảng cáo, ép SafeSearch)" to "family.adguard-dns.com",
            "CleanBrowsing gia đình (chặt nhất, ép SafeSearch)" to "family-filter-dns.cleanbrowsing.org",
        )
        const val ROLE_PARENT = "parent"
        const val ROLE_KID = "kid"

        /**
         * The payload is the second dot-separated part of the token. Any malformed token, missing
         * part or bad Base64 gives null instead of throwing, and only a numeric "sub" is returned.
         */
        fun googleAccountId(idToken: String): String? = runCatching {
            val part = idToken.split(".")[1]
            val payload = Base64.getUrlDecoder().decode(part.trimEnd('=')).toString(Charsets.UTF_8)
            Regex("\"sub\"\\s*:\\s*\"(\\d+)\"").find(payload)?.groupValues?.get(1)
        }.getOrNull()

        /** Gộp id→nhãn: chỉ thêm id số (≥5 chữ số) chưa có; nhãn rỗng thì dùng id. */
        fun mergeFrpAccounts(cur: Map<String, String>, add: Map<String, String>): Map<String, String> {
            // Ids already in cur keep their label and are never overwritten. For example, cur
            // {12345: "A"} plus add {12345: "B", 67890: "", 12: "C"} gives {12345: "A", 67890:
            // "67890"}.
            val newIds = add.filterKeys { it.matches(Regex("\\d{5,}")) && it !in cur }
            return cur + newIds.mapValues { it.value.ifEmpty { it.key } }
        }

        fun normalize(phone: String): String {
            var s = phone.filter { it.isDigit() }
            // Only numbers of 11 or more digits lose the country code, so 84912345678 becomes
            // 0912345678 while a short code such as 8421 stays as it is.
            if (s.startsWith("84") && s.length >= 11) s = "0" + s.substring(2)
            return s
        }
        /**
         * A leading 0 is dropped only from numbers of at least 10 digits, so 0912345678 and
         * 912345678 give the same key.
         */
        private fun samePhoneKey(s: String): String =
            if (s.length >= 10 && s.startsWith("0")) s.substring(1) else s

        fun samePhone(a: String, b: String): Boolean {
            // An empty number never matches anything, not even another empty one.
            if (a.isEmpty() || b.isEmpty()) return false
            return samePhoneKey(a) == samePhoneKey(b)
        }

        private val EMERGENCY = setOf("112", "113", "114", "115", "111", "911")
        /**
         * Null means not an emergency. Non-digits are stripped first, so "1-1-3" also counts.
         */
        fun isEmergency(number: String?) = normalize(number ?: "") in EMERGENCY
    }
}
