package app.brabevik

import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import org.json.JSONArray
import org.json.JSONObject

/**
 * Asks Anthropic's messages API for an answer to one prompt. The result is a Setting read as
 * (answer, error, model, retryable), as from GeminiClient; nothing is thrown for HTTP or
 * connection failures. Unlike the other clients, analyze takes the key first and is a suspend
 * call that moves to the IO dispatcher itself.
 */
object ClaudeClient {
    /** Root of the API; the requests go to baseUrl + "/v1/messages". */
    @JvmField var baseUrl = "https://api.anthropic.com"

    /** ModelCatalog.ask runs the request (ClaudeChatRequest) on the IO dispatcher. */
    suspend fun analyze(key: String, model: String, prompt: String): Setting =
        suspendCoroutineUninterceptedOrReturn<Any?> { ModelCatalog.ask(key, model, prompt, it) } as Setting

    /** The blocking request behind analyze; model comes before key here. */
    @JvmStatic
    fun request(model: String, key: String, prompt: String): Setting {
        val name = model.trim()
        val body = JSONObject().put("model", name).put("max_tokens", 4096)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
        val (code, reply, error) = aiPost("$baseUrl/v1/messages",
            mapOf("x-api-key" to key, "anthropic-version" to "2023-06-01"), body.toString())
        if (code in 200..299) {
            // The answer is the text of the reply's text blocks, joined in order.
            val text = try {
                val content = JSONObject(reply).optJSONArray("content")
                val sb = StringBuilder()
                if (content != null) for (i in 0 until content.length()) {
                    val block = content.getJSONObject(i)
                    if (block.optString("type") == "text") sb.append(block.optString("text", ""))
                }
                sb.toString().ifBlank { null }
            } catch (_: Exception) { null }
            return if (text != null) Setting(text, null, name, false) else Setting(null, "empty answer", name, false)
        }
        return aiError(code, reply, error, name)
    }
}
