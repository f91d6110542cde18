package com.elmerio.robot

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Tra cứu: bé gõ câu hỏi, Gemini trả lời bằng khoá bố mẹ bật qua cloud (Rules.geminiKey). */
class SearchActivity : Activity() {

    companion object {
        /** Địa chỉ Gemini; cài đặt "gemini_url" trong Prefs trỏ sang máy khác. */
        const val GEMINI_URL = "https://generativelanguage.googleapis.com"
        private const val MODEL = "gemini-2.5-flash"
        private val http = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var input: EditText
    private lateinit var answer: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Cloud.init(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 20), Ui.dp(context, 28), Ui.dp(context, 20), Ui.dp(context, 20))
            addView(Ui.text(this@SearchActivity, "🔎 Tra cứu", 28f, bold = true))
        }
        setContentView(ScrollView(this).apply { background = Ui.background(); addView(col) })
        if (Rules(this).geminiKey.isEmpty()) {
            col.addView(Ui.text(this, "Bố mẹ chưa bật Tra cứu cho con.", 22f, Ui.MUTED)
                .apply { setPadding(0, Ui.dp(context, 24), 0, 0) })
            return
        }
        input = EditText(this).apply {
            hint = "Con muốn hỏi gì nào?"; textSize = 22f; setSingleLine(); setTextColor(Ui.TEXT)
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setOnEditorActionListener { _, _, _ -> ask(); true }
        }
        col.addView(input, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = Ui.dp(this@SearchActivity, 16) })
        col.addView(Ui.pill(this, "Hỏi", Ui.TILE_COLORS[1], "🔎") { ask() },
            LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 76)).apply { topMargin = Ui.dp(this@SearchActivity, 12) })
        answer = Ui.text(this, "", 22f).apply { setPadding(0, Ui.dp(context, 20), 0, 0) }
        col.addView(answer)
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun ask() {
        val q = input.text.toString().trim()
        if (q.isEmpty()) return
        val key = Rules(this).geminiKey
        val base = Prefs(this).sp.getString("gemini_url", GEMINI_URL)!!.trimEnd('/')
        answer.text = "Đang tìm câu trả lời…"
        scope.launch {
            answer.text = try {
                withContext(Dispatchers.IO) { generate(base, key, q) }.also {
                    // Lưu cả hai lượt cho bố mẹ xem lại.
                    Cloud.queueChat("bé", q)
                    Cloud.queueChat("Gemini", it)
                }
            } catch (e: Exception) {
                "Chưa tìm được câu trả lời, con thử lại sau nhé. (${e.message})"
            }
        }
    }

    /** Gọi generateContent của Gemini, trả về chữ của câu trả lời đầu tiên. */
    private fun generate(base: String, key: String, q: String): String {
        val part = JSONObject().put("text", q)
        val body = JSONObject().put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", JSONArray().put(part))))
        val req = Request.Builder().url("$base/v1beta/models/$MODEL:generateContent")
            .header("x-goog-api-key", key)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) error("lỗi ${r.code}")
            return JSONObject(r.body!!.string()).getJSONArray("candidates").getJSONObject(0)
                .getJSONObject("content").getJSONArray("parts").getJSONObject(0).getString("text")
        }
    }
}
