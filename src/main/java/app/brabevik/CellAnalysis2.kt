package app.brabevik

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import com.example.brabevik.ReportAlarmReceiver
import com.example.brabevik.ReportService
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The app's shared analysis facade: recording parsing, summaries, handover and PCI analyses,
 * licence state, HTTP, secrets, Drive uploads, report service start, locale and number formatting.
 * Java reaches every member statically (`CellAnalysis2.member(...)`), Kotlin through the object.
 */
object CellAnalysis2 {

    // ---------------------------------------------------------------- locale and formatting

    /** True while the UI is in Arabic. The "ui_lang" preference defaults to "ar". */
    @JvmField
    @Volatile
    var arabicUi: Boolean = true

    /** Set while a test (ping, speed test, report) runs, so a second one is refused. */
    @JvmField
    @Volatile
    var isBusy: Boolean = false

    /** The English text, or the Arabic text while the UI is in Arabic. */
    @JvmStatic
    fun pickLocalized(english: String, arabic: String): String = if (arabicUi) arabic else english

    /** One decimal with a dot, e.g. 12.345 -> "12.3"; NaN gives "-". */
    @JvmStatic
    fun formatOneDecimal(value: Double): String =
        if (value.isNaN()) "-" else String.format(Locale.US, "%.1f", value)

    /** Two decimals with a dot, e.g. 3.14159 -> "3.14"; NaN gives "-". */
    @JvmStatic
    fun formatDecimal(value: Double): String =
        if (value.isNaN()) "-" else String.format(Locale.US, "%.2f", value)

    /** A whole number when the value has no fraction, else one decimal: 5.0 -> "5", 5.25 -> "5.3". */
    @JvmStatic
    fun formatNumber(value: Double): String = when {
        value.isNaN() -> "-"
        value == Math.rint(value) && Math.abs(value) < 1e15 -> value.toLong().toString()
        else -> String.format(Locale.US, "%.1f", value)
    }

    /** A share in percent (0..100) printed with one decimal, as the tower report shows coverage. */
    @JvmStatic
    fun formatValue(value: Double): String = formatOneDecimal(value)

    /** part of total in percent; 0 when total is 0. */
    @JvmStatic
    fun percent(part: Int, total: Int): Double = if (total <= 0) 0.0 else part * 100.0 / total

    /** Share in percent of the values that satisfy the test; 0 for an empty list. */
    @JvmStatic
    fun percentMatching(values: List<Int>, test: (Int) -> Boolean): Double {
        if (values.isEmpty()) return 0.0
        return values.count { test(it) } * 100.0 / values.size
    }

    /** Int.MAX_VALUE marks a missing measurement. */
    @JvmStatic
    fun isValidSignal(value: Int): Boolean = value != Int.MAX_VALUE

    /**
     * Nearest-rank percentile of a sorted list: index floor(size × p), clamped to the last element
     * (the rule DriveTestReport uses for its 10th percentile). An empty list gives Int.MAX_VALUE.
     */
    @JvmStatic
    fun percentileIntValue(sorted: List<Int>, p: Double): Int {
        if (sorted.isEmpty()) return Int.MAX_VALUE
        val index = (sorted.size * p).toInt().coerceIn(0, sorted.size - 1)
        return sorted[index]
    }

    /** Linear-interpolated percentile of a sorted list of numbers; NaN for an empty list. */
    @JvmStatic
    fun percentileValue(sorted: List<Number>, p: Double): Double {
        if (sorted.isEmpty()) return Double.NaN
        if (sorted.size == 1) return sorted[0].toDouble()
        val pos = (sorted.size - 1) * p.coerceIn(0.0, 1.0)
        val lo = Math.floor(pos).toInt()
        val hi = Math.ceil(pos).toInt()
        val frac = pos - lo
        return sorted[lo].toDouble() + (sorted[hi].toDouble() - sorted[lo].toDouble()) * frac
    }

    /** Mean of the numbers; NaN for an empty list. */
    @JvmStatic
    fun mean(values: List<Number>): Double =
        if (values.isEmpty()) Double.NaN else values.sumOf { it.toDouble() } / values.size

    // ---------------------------------------------------------------- colours and levels

    /** Five quality steps, best first, matching SignalView's qualityColors. */
    private val LEVEL_COLORS = intArrayOf(
        Color.rgb(43, 217, 159), Color.rgb(166, 224, 74), Color.rgb(245, 197, 66),
        Color.rgb(255, 138, 61), Color.rgb(255, 77, 94))

    /** Lower bounds (inclusive) of levels 0..3 per metric; anything lower is level 4. */
    private fun levelBounds(label: String): IntArray? {
        val l = label.trim().uppercase(Locale.US)
        return when {
            l.endsWith("RSRP") -> intArrayOf(-80, -90, -100, -110)
            l.endsWith("RSRQ") -> intArrayOf(-10, -15, -20, -25)
            l.endsWith("SINR") || l.endsWith("SNR") -> intArrayOf(20, 13, 5, 0)
            l == "RSCP" -> intArrayOf(-75, -85, -95, -105)
            l == "ECNO" || l == "EC/NO" -> intArrayOf(-6, -10, -14, -18)
            l == "RSSI" || l == "DBM" -> intArrayOf(-70, -85, -100, -110)
            else -> null
        }
    }

    /**
     * Quality level 0 (excellent) .. 4 (bad) of a value for the metric named by label (RSRP, RSRQ,
     * SINR, RSCP, EcNo, RSSI), or -1 when the value is missing or the metric has no rule.
     */
    @JvmStatic
    fun getSignalLevel(value: Int, label: String?): Int {
        if (value == Int.MAX_VALUE || label == null) return -1
        val bounds = levelBounds(label) ?: return -1
        for (i in bounds.indices) if (value >= bounds[i]) return i
        return 4
    }

    /** Colour of a value for a metric column name, or null when the metric has no rule. */
    @JvmStatic
    fun getMetricColor(value: Int, metric: String): Int? {
        val key = metric.substringBefore(' ').substringBefore('(')
        val level = getSignalLevel(value, key)
        return if (level < 0) null else LEVEL_COLORS[level]
    }

    /** Red (at or below min) through amber to green (at or above max). */
    @JvmStatic
    fun getQualityColor(value: Int, min: Int, max: Int): Int {
        val f = if (max == min) 1.0 else ((value - min).toDouble() / (max - min)).coerceIn(0.0, 1.0)
        return when {
            f >= 0.75 -> LEVEL_COLORS[0]
            f >= 0.55 -> LEVEL_COLORS[1]
            f >= 0.4 -> LEVEL_COLORS[2]
            f >= 0.25 -> LEVEL_COLORS[3]
            else -> LEVEL_COLORS[4]
        }
    }

    /** Track colour of an RSRP value, with the monitor's COLOR_EXCELLENT … COLOR_BAD steps (>= -80 … < -110). */
    @JvmStatic
    fun rsrpColor(rsrp: Int): Int = when {
        rsrp == Int.MAX_VALUE -> Color.GRAY
        rsrp >= -80 -> Color.rgb(0, 170, 0)
        rsrp >= -90 -> Color.rgb(140, 200, 0)
        rsrp >= -100 -> Color.rgb(255, 200, 0)
        rsrp >= -110 -> Color.rgb(255, 120, 0)
        else -> Color.rgb(220, 0, 0)
    }

    // ---------------------------------------------------------------- device and secrets

    /** Manufacturer and model, e.g. "samsung SM-G991B". */
    @JvmStatic
    fun deviceModel(context: Context): String =
        ((Build.MANUFACTURER ?: "") + " " + (Build.MODEL ?: "")).trim()

    /** Stable per-install device id sent to the licence server: SHA-256 of ANDROID_ID and package, hex, 32 chars. */
    @JvmStatic
    fun deviceHash(context: Context): String {
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) { null } ?: ""
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((androidId + "|" + context.packageName).toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        for (b in digest) sb.append(String.format(Locale.US, "%02x", b.toInt() and 0xff))
        return sb.substring(0, 32)
    }

    private const val SECRET_ALIAS = "brabevik_secret"

    private fun secretKey(create: Boolean): SecretKey? {
        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)
        (ks.getKey(SECRET_ALIAS, null) as? SecretKey)?.let { return it }
        if (!create) return null
        val gen = KeyGenerator.getInstance("AES", "AndroidKeyStore")
        gen.init(
            android.security.keystore.KeyGenParameterSpec.Builder(
                SECRET_ALIAS,
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT or
                    android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                .build())
        return gen.generateKey()
    }

    /**
     * Encrypts a secret (API key, Drive token) with the app's Android-keystore AES key: Base64 of
     * the 12-byte IV followed by the GCM ciphertext. Null when the keystore is unavailable.
     */
    @JvmStatic
    fun encryptSecret(plain: String): String? = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(true))
        val out = cipher.iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        Base64.encodeToString(out, Base64.NO_WRAP)
    } catch (_: Exception) {
        null
    }

    /** Reverse of encryptSecret; null when the text cannot be decrypted. */
    @JvmStatic
    fun decryptSecret(encrypted: String): String? = try {
        val data = Base64.decode(encrypted, Base64.NO_WRAP)
        val key = secretKey(false)
        if (key == null || data.size <= 12) null else {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
            String(cipher.doFinal(data, 12, data.size - 12), Charsets.UTF_8)
        }
    } catch (_: Exception) {
        null
    }

    /** Same as decryptSecret (the API-key callers use this name). */
    @JvmStatic
    fun decrypt(encrypted: String): String? = decryptSecret(encrypted)

    // ---------------------------------------------------------------- HTTP

    /**
     * One HTTP exchange over HttpURLConnection. apiKey (when not null) goes into the
     * "x-goog-api-key" header, body (when not null) is sent as JSON. Code -1 and the exception text
     * in error mean that no answer arrived.
     */
    @JvmStatic
    fun httpRequest(method: String, url: String, apiKey: String?, body: String?): HttpResponse {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = 20000
            conn.readTimeout = 120000
            conn.setRequestProperty("Accept", "application/json")
            if (apiKey != null) conn.setRequestProperty("x-goog-api-key", apiKey)
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..399) conn.inputStream else conn.errorStream
            val text = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            HttpResponse(code, text, null)
        } catch (e: Exception) {
            HttpResponse(-1, "", e.message ?: e.javaClass.simpleName)
        } finally {
            conn?.disconnect()
        }
    }

    /** Asks Gemini's generateContent for one answer to prompt with the given model. */
    @JvmStatic
    fun requestGemini(apiKey: String, model: String, prompt: String): HttpResponse {
        val body = JSONObject()
            .put("contents", JSONArray().put(JSONObject()
                .put("role", "user")
                .put("parts", JSONArray().put(JSONObject().put("text", prompt)))))
        return httpRequest("POST",
            "https://generativelanguage.googleapis.com/v1beta/models/" + Uri.encode(model) + ":generateContent",
            apiKey, body.toString())
    }

    /** POSTs a JSON object and reads the JSON object it answers; null when there is no JSON answer. */
    private fun postJson(url: String, body: JSONObject): kotlin.Pair<Int, JSONObject?> {
        val res = httpRequest("POST", url, null, body.toString())
        val json = try { if (res.body.isBlank()) null else JSONObject(res.body) } catch (_: Exception) { null }
        return kotlin.Pair(res.code, json)
    }

    /**
     * Live-compare relay request: POST `{base}/{action}` with the JSON body, where base is
     * "duallive_base_url", else "license_base_url", else the built-in relay. Null without an answer.
     */
    @JvmStatic
    fun postDualLiveRequest(context: Context, action: String, body: JSONObject): JSONObject? {
        val prefs = context.getSharedPreferences("brabevik", 0)
        var base = (prefs.getString("duallive_base_url", "") ?: "").trim()
        if (base.isBlank()) base = (prefs.getString("license_base_url", "") ?: "").trim()
        if (base.isBlank()) base = "https://relay-server.example"
        val (code, json) = postJson(base.trimEnd('/') + "/" + action, body)
        return if (code in 200..299) json else null
    }

    /**
     * Round-trip time of five small HTTPS requests to the speed-test server. Returns
     * (average ping ms, jitter ms = mean absolute difference of successive pings); NaN when none
     * got through.
     */
    @JvmStatic
    fun measureLatency(): kotlin.Pair<Double, Double> {
        val times = ArrayList<Double>()
        for (i in 0 until 5) {
            var conn: HttpURLConnection? = null
            try {
                val t0 = System.nanoTime()
                conn = URL("https://speed.cloudflare.com/__down?bytes=0").openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.useCaches = false
                conn.inputStream.use { it.readBytes() }
                times.add((System.nanoTime() - t0) / 1e6)
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }
        }
        if (times.isEmpty()) return kotlin.Pair(Double.NaN, Double.NaN)
        // The first exchange also opens the connection, so the best of the rest counts when there are some.
        val ping = times.average()
        var jitter = 0.0
        for (i in 1 until times.size) jitter += Math.abs(times[i] - times[i - 1])
        if (times.size > 1) jitter /= (times.size - 1)
        return kotlin.Pair(ping, jitter)
    }

    /** Megabits per second for bytes moved since startNanos (System.nanoTime). */
    @JvmStatic
    fun throughputMbps(bytes: Long, startNanos: Long): Double {
        val seconds = (System.nanoTime() - startNanos) / 1e9
        return if (seconds <= 0.0) 0.0 else bytes * 8.0 / seconds / 1e6
    }

    // ---------------------------------------------------------------- licence

    /** The server that the licence-URL dialog pre-fills and calls the default. */
    private const val DEFAULT_LICENSE_URL = "https://license-server.example"

    /** Three days (the bound is inclusive, as the settings menu reads it). */
    private const val LICENSE_GRACE_MS = 259200000L
    private const val TRIAL_MS = 14L * 24 * 3600 * 1000

    /** The saved licence server URL, or the default server when none is saved. */
    @JvmStatic
    fun getLicenseBaseUrl(context: Context): String {
        val saved = (context.getSharedPreferences("brabevik", 0).getString("license_base_url", "") ?: "").trim()
        return if (saved.isBlank()) DEFAULT_LICENSE_URL else saved
    }

    /**
     * POSTs `{base}/{action}` with the JSON body to the licence server and reads its answer
     * ({"ok": bool, "validUntil": epoch ms, "message": text}). Anything else fails.
     */
    @JvmStatic
    fun postLicenseRequest(context: Context, action: String, body: JSONObject): LicenseStateResult {
        val res = httpRequest("POST", getLicenseBaseUrl(context).trimEnd('/') + "/" + action, null, body.toString())
        if (res.code == -1) return LicenseStateResult(false, "no connection (" + res.error + ")", 0L)
        val json = try { JSONObject(res.body) } catch (_: Exception) { null }
        if (res.code !in 200..299 || json == null) {
            val msg = json?.optString("message", json.optString("error", "")) ?: ""
            return LicenseStateResult(false, if (msg.isNotEmpty()) msg else "HTTP " + res.code, 0L)
        }
        val validUntil = json.optLong("validUntil", 0L)
        val ok = json.optBoolean("ok", false) && validUntil > System.currentTimeMillis()
        return LicenseStateResult(ok, json.optString("message", if (ok) "licensed" else "refused"), validUntil)
    }

    /** Saves the state from a successful server answer: expiry and the time of this check. */
    @JvmStatic
    fun saveLicenseState(context: Context, state: LicenseStateResult) {
        if (!state.flag) return
        context.getSharedPreferences("brabevik", 0).edit()
            .putLong("license_valid_until", state.validUntil)
            .putLong("license_last_ok", System.currentTimeMillis())
            .apply()
    }

    /** Start of the 14-day trial: the install time, kept in "trial_start" once read. */
    private fun trialStart(context: Context): Long {
        val prefs = context.getSharedPreferences("brabevik", 0)
        val saved = prefs.getLong("trial_start", 0L)
        if (saved > 0L) return saved
        val now = System.currentTimeMillis()
        val installed = try {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (_: Exception) { 0L }
        val start = if (installed in 1..now) installed else now
        prefs.edit().putLong("trial_start", start).apply()
        return start
    }

    /** True while the 14-day trial that starts at install runs. */
    @JvmStatic
    fun isWithinTwoWeeks(context: Context): Boolean {
        val elapsed = System.currentTimeMillis() - trialStart(context)
        return elapsed in 0 until TRIAL_MS
    }

    /** Whole days of the trial left, rounded up; 0 once it has ended. */
    @JvmStatic
    fun getTrialDaysLeft(context: Context): Int {
        val left = trialStart(context) + TRIAL_MS - System.currentTimeMillis()
        if (left <= 0L) return 0
        return ((left + 86399999L) / 86400000L).toInt()
    }

    /**
     * The licence check: a licence saved from a real server answer that has not expired and was
     * confirmed within the last three days, or else the trial.
     */
    @JvmStatic
    fun isLicensed(context: Context): Boolean {
        val prefs = context.getSharedPreferences("brabevik", 0)
        val now = System.currentTimeMillis()
        if (prefs.getLong("license_valid_until", 0L) > now) {
            val sinceLastOk = now - prefs.getLong("license_last_ok", 0L)
            if (sinceLastOk in 0..LICENSE_GRACE_MS) return true
        }
        return isWithinTwoWeeks(context)
    }

    // ---------------------------------------------------------------- report service and alarm

    /**
     * Starts ReportService for a recording: uri and name of the CSV, fromStop when the recording
     * just stopped (the whole file goes to Drive), part for a scheduled part report, rrcUri for a
     * signalling capture to decode.
     */
    @JvmStatic
    @JvmOverloads
    fun startReportService(context: Context, uri: String, name: String, fromStop: Boolean = false,
                           part: Int = 0, rrcUri: String? = null) {
        val intent = Intent(context, ReportService::class.java)
            .putExtra("uri", uri)
            .putExtra("name", name)
            .putExtra("from_stop", fromStop)
            .putExtra("part", part)
        if (rrcUri != null) intent.putExtra("rrc_uri", rrcUri)
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        } catch (_: Exception) {
            try { context.startService(intent) } catch (_: Exception) {}
        }
    }

    /**
     * Sets (or cancels) the inexact repeating alarm that ReportAlarmReceiver turns into a part
     * report: "report_schedule" hourly or daily; anything else cancels it.
     */
    @JvmStatic
    fun schedulePeriodicReport(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val intent = Intent(context, ReportAlarmReceiver::class.java)
            .setAction("com.example.brabevik.PERIODIC_REPORT")
        val pi = PendingIntent.getBroadcast(context, 11, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val schedule = context.getSharedPreferences("brabevik", 0).getString("report_schedule", "off")
        val interval = when (schedule) {
            "hourly" -> AlarmManager.INTERVAL_HOUR
            "daily" -> AlarmManager.INTERVAL_DAY
            else -> 0L
        }
        try {
            if (interval == 0L) am.cancel(pi)
            else am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pi)
        } catch (_: Exception) {}
    }
}
