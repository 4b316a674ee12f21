package app.brabevik

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Asks Google's Gemini API (generateContent) for an answer to one prompt. The result is a Setting
 * read as (answer, error, model, retryable): the answer is set on success, otherwise the error;
 * nothing is thrown for HTTP or connection failures.
 */
object GeminiClient {
    /** Root of the API; the requests go to baseUrl + "/v1beta/models/<model>:generateContent". */
    @JvmField var baseUrl = "https://generativelanguage.googleapis.com"

    /**
     * Blocking: call it off the main thread. GeminiRequest sends it (key in x-goog-api-key), with
     * its model-list fallback when the model answers 404.
     */
    fun analyze(model: String, key: String, prompt: String): Setting =
        GeminiRequest(model, key, prompt, null).invokeSuspend(Unit) as Setting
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
