package app.brabevik

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks Google's Gemini API (generateContent) for an answer to one prompt. The result is a Setting
 * read as (answer, error, model, retryable): the answer is set on success, otherwise the error;
 * nothing is thrown for HTTP or connection failures.
 */
object GeminiClient {
    /** Root of the API; the requests go to baseUrl + "/v1beta/models/<model>:generateContent". */
    @JvmField var baseUrl = "https://generativelanguage.googleapis.com"

    /** Blocking: call it off the main thread. */
    fun analyze(model: String, key: String, prompt: String): Setting {
        // An empty model setting falls back to gemini-flash-latest, as in GeminiRequest.
        val name = model.trim().removePrefix("models/").ifEmpty { "gemini-flash-latest" }
        val body = JSONObject().put("contents", JSONArray().put(
            JSONObject().put("parts", JSONArray().put(JSONObject().put("text", prompt)))))
        val (code, reply, error) = aiPost("$baseUrl/v1beta/models/$name:generateContent",
            mapOf("x-goog-api-key" to key), body.toString())
        if (code in 200..299) {
            var text: String? = null
            var blockReason = ""
            try {
                val json = JSONObject(reply)
                // Only the first candidate is read; the text of its parts is joined in order.
                val parts = json.optJSONArray("candidates")?.optJSONObject(0)
                    ?.optJSONObject("content")?.optJSONArray("parts")
                if (parts != null) {
                    val sb = StringBuilder()
                    for (i in 0 until parts.length()) sb.append(parts.getJSONObject(i).optString("text", ""))
                    text = sb.toString().ifBlank { null }
                }
                blockReason = json.optJSONObject("promptFeedback")?.optString("blockReason") ?: ""
            } catch (_: Exception) {}
            if (text != null) return Setting(text, null, name, false)
            return Setting(null, if (blockReason.isNotEmpty()) "the request was blocked ($blockReason)" else "empty answer", name, false)
        }
        return aiError(code, reply, error, name)
    }
}

/**
 * POSTs a JSON body and returns (HTTP code, reply body, connection error). The code is -1 when no
 * reply came, with the exception's message as the error.
 */
internal fun aiPost(url: String, headers: Map<String, String>, body: String): Triple<Int, String, String?> {
    var conn: HttpURLConnection? = null
    return try {
        conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 20000; readTimeout = 120000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            for ((k, v) in headers) setRequestProperty(k, v)
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val code = conn.responseCode
        // Error replies come on the error stream, which may be missing.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        Triple(code, text, null)
    } catch (e: Exception) {
        Triple(-1, "", e.message ?: e.javaClass.simpleName)
    } finally {
        conn?.disconnect()
    }
}

/**
 * The failed-request result shared by the AI clients: "no connection (…)" for code -1, otherwise
 * "HTTP <code>" with the reply's error.message when there is one. Only -1, 429 and 5xx are
 * retryable.
 */
internal fun aiError(code: Int, reply: String, error: String?, model: String): Setting {
    val message = if (code == -1) "no connection ($error)" else {
        val text = try { JSONObject(reply).optJSONObject("error")?.optString("message") ?: "" } catch (_: Exception) { "" }
        if (text.isNotEmpty()) "HTTP $code: ${text.take(180)}" else "HTTP $code"
    }
    return Setting(null, message, model, code == -1 || code == 429 || code >= 500)
}
