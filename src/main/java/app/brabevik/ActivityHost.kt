package app.brabevik

import android.content.Context
import android.content.SharedPreferences

/**
 * The AI and report settings in the "brabevik" preferences: the AI provider, its model and its
 * API key (kept encrypted, see CellAnalysis2.encryptSecret), AI on/off, the answer language and a
 * report waiting to be retried.
 */
class ActivityHost(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("brabevik", Context.MODE_PRIVATE)

    /** "gemini" (default), "openai" or "claude". */
    fun provider(): String = prefs.getString("ai_provider", "gemini") ?: "gemini"

    private fun keyName(provider: String) = "key_enc_$provider"

    /** The decrypted API key of a provider; Gemini also reads the older unsuffixed entry. Null when none. */
    fun apiKey(provider: String): String? {
        var enc = prefs.getString(keyName(provider), null)
        if (enc == null && provider == "gemini") enc = prefs.getString("key_enc", null)
        return enc?.let { CellAnalysis2.decryptSecret(it) }
    }

    /** Stores a provider's key encrypted; an empty key removes it. Throws when it cannot be encrypted. */
    fun saveApiKey(key: String, provider: String) {
        val edit = prefs.edit()
        if (key.isEmpty()) {
            edit.remove(keyName(provider))
            if (provider == "gemini") edit.remove("key_enc")
        } else {
            val enc = CellAnalysis2.encryptSecret(key) ?: throw IllegalStateException("the key store is not available")
            edit.putString(keyName(provider), enc)
        }
        edit.apply()
    }

    /** The model saved for a provider; "" lets the client use its default. */
    fun model(provider: String): String = prefs.getString("ai_model_$provider", "") ?: ""

    /** The model of the selected provider. */
    fun model(): String = model(provider())

    /** Saves the model of the selected provider. */
    fun saveModel(model: String) {
        prefs.edit().putString("ai_model_" + provider(), model).apply()
    }

    /** The typed model name (providers other than Claude, whose models come from a list). */
    fun customModel(): String = if (provider() == "claude") "" else model()

    /** Language of the AI text: "ar" (default) or "en". */
    fun language(): String = prefs.getString("ai_lang", "ar") ?: "ar"

    /** Turns AI analysis after each recording on or off. */
    fun setAiEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("ai_on", enabled).apply()
    }

    /** A report whose AI step failed and may be retried ("uri\nfileName"); null when none. */
    val pendingRetry: String?
        get() = prefs.getString("ai_pending_retry", null)

    /** A report whose AI step failed and may be retried ("uri\nfileName"), or null to clear it. */
    fun setPendingRetry(value: String?) {
        val edit = prefs.edit()
        if (value == null) edit.remove("ai_pending_retry") else edit.putString("ai_pending_retry", value)
        edit.apply()
    }
}
