package app.brabevik

import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks OpenAI's chat completions API for an answer to one prompt. The result is a Setting read as
 * (answer, error, model, retryable), as from GeminiClient; nothing is thrown for HTTP or
 * connection failures.
 */
object OpenAiClient {
    /** Root of the API; the requests go to baseUrl + "/v1/chat/completions". */
    @JvmField var baseUrl = "https://api.openai.com"

    /** Blocking: call it off the main thread. */
    fun analyze(model: String, key: String, prompt: String): Setting {
        val name = model.trim()
        val body = JSONObject().put("model", name)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
        val (code, reply, error) = aiPost("$baseUrl/v1/chat/completions",
            mapOf("Authorization" to "Bearer $key"), body.toString())
        if (code in 200..299) {
            // The answer is the first choice's message content.
            val text = try {
                JSONObject(reply).optJSONArray("choices")?.optJSONObject(0)
                    ?.optJSONObject("message")?.optString("content", "")?.ifBlank { null }
            } catch (_: Exception) { null }
            return if (text != null) Setting(text, null, name, false) else Setting(null, "empty answer", name, false)
        }
        return aiError(code, reply, error, name)
    }
}
