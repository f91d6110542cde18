/*
 * Runs SearchActivity against FakeCloud's mock server. With a stored key, a typed question reaches
 * the model endpoint with the key header, the answer shows on screen and both turns are queued in
 * q_chat. A server error shows a fallback line, and without a key nothing is sent.
 */
package com.elmerio.robot

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var cloud: FakeCloud
    private val path = "POST /v1beta/models/gemini-2.5-flash:generateContent"

    @Before fun up() {
        cloud = FakeCloud(); Cloud.app = T.app
        // Set before any activity opens, so every request goes to the mock server.
        Prefs(T.app).sp.edit().putString("gemini_url", cloud.server.url("/").toString()).commit()
    }
    @After fun down() = cloud.server.shutdown()

    @Test fun asksWithTheKeyShowsAnswerAndQueuesBothTurns() {
        Rules(T.app).geminiKey = "k1"
        cloud.on(path, """{"candidates":[{"content":{"parts":[{"text":"Vì ánh sáng xanh tán xạ nhiều hơn."}]}}]}""")
        val a = T.open(SearchActivity::class.java)
        // A click with the box still empty sends nothing: exactly one request body is expected
        // later.
        T.click(a, "Hỏi")
        T.type(a, "Vì sao trời xanh?"); T.click(a, "Hỏi")
        T.until { T.find(a.window.decorView, "Vì ánh sáng xanh tán xạ nhiều hơn.") != null }
        assertEquals(1, cloud.bodies(path).size)
        assertTrue(cloud.bodies(path)[0].contains("Vì sao trời xanh?"))
        assertEquals("k1", cloud.server.takeRequest().getHeader("x-goog-api-key"))
        val chat = JSONArray(Cloud.sp(a).getString("q_chat", "[]"))
        assertEquals(listOf("bé" to "Vì sao trời xanh?", "Gemini" to "Vì ánh sáng xanh tán xạ nhiều hơn."),
            (0 until chat.length()).map { chat.getJSONObject(it).run { getString("ai") to getString("noi") } })

        // The next answer is a 500, so asking again must end in the fallback message.
        cloud.on(path, "{}", 500)
        T.click(a, "Hỏi")
        T.until { T.texts(a.window.decorView).any { it.startsWith("Chưa tìm được câu trả lời") } }
    }

    @Test fun withoutKeyLookupIsOff() {
        val a = T.open(SearchActivity::class.java)
        assertEquals(listOf("🔎 Tra cứu", "Bố mẹ chưa bật Tra cứu cho con."), T.texts(a.window.decorView))
        assertTrue(cloud.seen.isEmpty())
    }
}
