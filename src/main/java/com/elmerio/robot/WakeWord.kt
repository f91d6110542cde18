package com.elmerio.robot

import android.content.Context
import android.util.Log
import org.json.JSONObject
import org.vosk.Recognizer
import org.vosk.android.StorageService

/**
 * Wake-word không cần internet, dùng model Vosk của MiMi với grammar giới hạn ("mi mi" / "mimi").
 * Xét cả kết quả cuối lẫn partial để nhận tên ngay, không chờ hết câu.
 */
class WakeWord(context: Context, private val onWake: () -> Unit) {

    /**
     * Volatile because the unpack callback may assign this on a different thread from the one
     * calling feed.
     */
    @Volatile private var recognizer: Recognizer? = null
    private var lastWake = 0L

    init {
        // Giải nén mô hình Vosk rồi tạo recognizer với grammar giới hạn.
        StorageService.unpack(context, "model-vn", "model", { m ->
            recognizer = Recognizer(m, Mic.RATE.toFloat(), GRAMMAR)
            Log.i(TAG, "Wake word sẵn sàng")
        }, { e -> Log.e(TAG, "Không mở được mô hình Vosk (đã chạy tai-mo-hinh.sh chưa?)", e) })
    }

    val ready: Boolean get() = recognizer != null

    /** Nạp một khung PCM; nghe thấy tên (kết quả cuối hoặc partial) thì gọi onWake. */
    fun feed(pcm: ShortArray) {
        // Frames arriving before the model is unpacked are dropped.
        val r = recognizer ?: return
        val text =
            if (r.acceptWaveForm(pcm, pcm.size))
                JSONObject(r.getResult()).optString("text")
            else JSONObject(r.getPartialResult()).optString("partial")
        if (text.isNotEmpty() && WORDS.any { text.contains(it) }) {
            // The recognizer is cleared on every match, even when the 2-second gate below
            // suppresses onWake.
            r.reset()    // reset để partial sạch cho lần sau
            val now = System.currentTimeMillis()
            // lastWake starts at 0, so the first match always fires.
            if (now - lastWake > 2000) {  // chống bắn liên hoàn khi tên dính trong 1 lời nói
                lastWake = now
                Log.i(TAG, "Nghe thấy: $text")
                onWake()
            }
        }
    }

    /** Xoá trạng thái nhận dạng đang dở. */
    fun reset() { recognizer?.reset() }

    companion object {
        private const val TAG = "WakeWord"
        /**
         * "[unk]" lets other speech map to unknown instead of being forced onto the name.
         */
        private const val GRAMMAR = """["mi mi", "mimi", "[unk]"]"""
        private val WORDS = listOf("mi mi", "mimi")
    }
}
