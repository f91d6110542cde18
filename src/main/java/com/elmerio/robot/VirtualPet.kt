package com.elmerio.robot

import kotlin.math.max

/**
 * Trạng thái sống của thú ảo MiMi, lưu trong SharedPreferences.
 *
 * Các chỉ số luôn bị giữ trong [10,100], không bao giờ về 0. Chỉ số trôi theo giờ thật
 * (xem [tick]); khi ngủ và khi thức có mức trôi khác nhau.
 */
class VirtualPet(private val prefs: Prefs) {

    data class State(
        var no: Float = 80f,         // độ no
        var vui: Float = 80f,        // độ vui
        var nangLuong: Float = 80f,  // năng lượng
        var cap: Int = 1,            // cấp của thú
        var sao: Int = 0,            // số sao
        var choDuyet: Int = 0,       // số mục đang chờ duyệt
        var dangDeo: String = "",    // món đang đeo
        var quaTuan: String = "",    // quà của tuần
    )

    private var valid: Boolean = prefs.sp.getBoolean("pet_ok", false)
    private var updated: Long = prefs.sp.getLong("pet_t", 0L)
    val state = prefs.sp.let { sp ->
        State(
            sp.getFloat("pet_no", 80f),
            sp.getFloat("pet_vui", 80f),
            sp.getFloat("pet_nl", 80f),
            sp.getInt("pet_cap", 1),
            sp.getInt("pet_sao", 0),
            sp.getInt("pet_duyet", 0),
            sp.getString("pet_deo", "")!!,
            sp.getString("pet_qua", "")!!,
        )
    }

    private fun save() = prefs.sp.edit()
        .putBoolean("pet_ok", valid).putLong("pet_t", updated)
        .putFloat("pet_no", state.no).putFloat("pet_vui", state.vui).putFloat("pet_nl", state.nangLuong)
        .putInt("pet_cap", state.cap).putInt("pet_sao", state.sao)
        .putInt("pet_duyet", state.choDuyet)
        .putString("pet_deo", state.dangDeo).putString("pet_qua", state.quaTuan).apply()

    /** Ghi đè toàn bộ trạng thái, đánh dấu hợp lệ và lưu lại. */
    @Synchronized
    fun set(s: State) {
        state.no = s.no; state.vui = s.vui; state.nangLuong = s.nangLuong
        state.cap = s.cap; state.sao = s.sao; state.choDuyet = s.choDuyet
        state.dangDeo = s.dangDeo; state.quaTuan = s.quaTuan
        // Drift restarts from the moment of set, not from the old timestamp.
        valid = true; updated = nowSec(); save()
    }

    /** Bản sao trạng thái (trả null nếu chưa hợp lệ). */
    @Synchronized
    fun snapshot(): State? = if (valid) state.copy() else null

    /**
     * Trôi chỉ số theo giờ thật, từng block 15 phút; chỉ tính tối đa 3 ngày gần nhất.
     * cấp/sao/chờ duyệt không đổi ở đây.
     */
    @Synchronized
    fun tick() {
        if (!valid) return
        val now = nowSec()
        // A missing or future timestamp only resets the baseline and applies no drift.
        if (updated == 0L || updated > now) { updated = now; save(); return }   // lần đầu / đồng hồ lệch
        if (now - updated < STEP) return                                        // chưa đủ 1 block 15' → chờ
        // Drift starts no earlier than 3 days back, so at most 259200 / 900 = 288 blocks run,
        // however long the app was closed.
        var t = max(updated, now - 3 * 24 * 3600)                                // cap 3 NGÀY (không lùi xa)
        while (t + STEP <= now) {
            // Sleep is judged at each block's start, so one catch-up can mix asleep and awake
            // blocks.
            val sleeping = minuteOfDay(t).let { it >= 21 * 60 || it < 6 * 60 + 30 }  // 21:00→06:30 ngủ
            val r = if (sleeping) SLEEP else AWAKE
            // Awake, a block changes no by -5 / 4 = -1.25.
            state.no = clamp(state.no + r[0] / 4f)
            state.vui = clamp(state.vui + r[1] / 4f)
            state.nangLuong = clamp(state.nangLuong + r[2] / 4f)
            t += STEP
        }
        // Advancing to t rather than now keeps any leftover under 15 minutes for the next tick.
        // After 40 minutes, two blocks run and 10 minutes carry over.
        updated = t; save()
    }

    /** Giữ chỉ số trong [10,100] — không bao giờ về 0. */
    private fun clamp(x: Float) = x.coerceIn(10f, 100f)

    companion object {
        private const val STEP = 900                    // block trôi = 15 PHÚT
        // Mức trôi mỗi giờ (no, vui, nangLuong); mỗi block 15' áp 1/4 mức này.
        private val AWAKE = floatArrayOf(-5f, -3f, -4f)
        private val SLEEP = floatArrayOf(-2f, 0f, 10f)
    }

}
