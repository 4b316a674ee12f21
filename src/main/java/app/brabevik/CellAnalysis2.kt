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
    fun rsrpColor(rsrp: Int): Int = if (rsrp == Int.MAX_VALUE) Color.GRAY else CellMonitor.rsrpColor(rsrp)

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
            GeminiClient.baseUrl + "/v1beta/models/" + Uri.encode(model) + ":generateContent",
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
                conn = URL(TransferTask.speedTestBaseUrl() + "/__down?bytes=0").openConnection() as HttpURLConnection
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
        // The start is read first: on the first run it is "now", and a clock read before it
        // could be a millisecond earlier, a negative elapsed time.
        val start = trialStart(context)
        val elapsed = System.currentTimeMillis() - start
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

    // ---------------------------------------------------------------- CSV

    /** Splits one CSV line on commas; a quote only toggles quoting (as the recorder's reader does). */
    @JvmStatic
    fun splitCsvLine(line: String): ArrayList<String> = CellMonitor.splitCsvLine(line, ',')

    /**
     * Splits CSV text into records of fields. A record may span lines inside quotes; blank records
     * are skipped and a leading BOM is dropped.
     */
    @JvmStatic
    fun parseCsvRecords(text: String): ArrayList<List<String>> = CellMonitor.parseCsvRows(text)

    private fun field(row: List<String>, index: Int): String =
        if (index < 0 || index >= row.size) "" else row[index].trim()

    private fun intField(row: List<String>, index: Int): Int =
        field(row, index).let { it.toIntOrNull() ?: it.toDoubleOrNull()?.let { d -> Math.round(d).toInt() } } ?: Int.MAX_VALUE

    private fun doubleField(row: List<String>, index: Int): Double =
        field(row, index).toDoubleOrNull() ?: Double.NaN

    private val ROW_TIME = ThreadLocal.withInitial { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US) }

    /** Row time: "yyyy-MM-dd HH:mm:ss" as the recorder writes it, or epoch milliseconds. */
    private fun parseTime(text: String): Long? {
        if (text.isEmpty()) return null
        text.toLongOrNull()?.let { return it }
        return try { ROW_TIME.get()!!.parse(text)?.time } catch (_: Exception) { null }
    }

    /** Band number of a band text: "3", "B3", "n78", "3/20" -> 3, 78, 3; 0 when there is none. */
    private fun bandNumber(text: String): Int =
        Regex("\\d+").find(text.substringBefore('/'))?.value?.toIntOrNull() ?: 0

    /** Neighbour list "pci:earfcn:rsrp" entries separated by ';', '|' or spaces. */
    private fun parseNeighbours(text: String): List<Triple<Int, Int, Int>> {
        if (text.isBlank()) return emptyList()
        val out = ArrayList<Triple<Int, Int, Int>>()
        for (entry in text.split(';', '|', ' ')) {
            val parts = entry.split(':', '/')
            if (parts.size != 3) continue
            val pci = parts[0].trim().toIntOrNull() ?: continue
            val earfcn = parts[1].trim().toIntOrNull() ?: continue
            val rsrp = parts[2].trim().toIntOrNull() ?: continue
            out.add(Triple(pci, earfcn, rsrp))
        }
        return out
    }

    /**
     * Reads a recording CSV (the columns the recorder writes and the monitor's importLog reads:
     * time, lat, lon, acc_m, network, tech, mcc, mnc, operator, pci, arfcn/earfcn, band, rsrp, rsrq, sinr, tx_dbm,
     * event, dl_mbps, ul_mbps, ping_ms, jitter_ms, rx_mbps, neighbors) into a DriveTestReport.
     * Rows with an event become the report's events (cell changes, ping-pongs, outages, speed tests,
     * network changes, LTE exits, calls); rows without one and with an RSRP become readings.
     * Null when the text is not such a recording or has no signal rows.
     */
    @JvmStatic
    fun parseLog(name: String, text: String): DriveTestReport? {
        val rows = parseCsvRecords(text)
        if (rows.size < 2) return null
        val header = rows[0].map { it.trim().lowercase(Locale.US) }
        fun col(vararg names: String): Int { for (n in names) { val i = header.indexOf(n); if (i >= 0) return i }; return -1 }
        val timeIdx = col("time")
        val latIdx = col("lat")
        val lonIdx = col("lon")
        val rsrpIdx = col("rsrp")
        val eventIdx = col("event")
        if (timeIdx < 0 || rsrpIdx < 0 || eventIdx < 0) return null
        val accIdx = col("acc_m")
        val netIdx = col("network")
        val techIdx = col("tech")
        val opIdx = col("operator")
        val pciIdx = col("pci")
        val arfcnIdx = col("arfcn", "earfcn")
        val bandIdx = col("band")
        val rsrqIdx = col("rsrq")
        val sinrIdx = col("sinr")
        val txIdx = col("tx_dbm")
        val mccIdx = col("mcc")
        val mncIdx = col("mnc")
        val dlIdx = col("dl_mbps")
        val ulIdx = col("ul_mbps")
        val pingIdx = col("ping_ms")
        val jitterIdx = col("jitter_ms")
        val rxIdx = col("rx_mbps")
        val neighIdx = col("neighbors")

        val readings = ArrayList<CellSnapshot2>()
        // Cell changes as (time, from PCI, from EARFCN, to PCI, to EARFCN, old level, new level) with
        // their position; the handover lines ("HO ...") of the same changes carry the level margin.
        // CellChange keeps no levels, so only the first five values and the position reach it.
        val changes = ArrayList<kotlin.Pair<LongArray, kotlin.Pair<Double?, Double?>>>()
        val handovers = ArrayList<kotlin.Pair<LongArray, kotlin.Pair<Double?, Double?>>>()
        val pingPongs = ArrayList<Measurement2>()
        val outages = ArrayList<Outage>()
        val speedTests = ArrayList<SpeedResult2>()
        val ratChanges = ArrayList<NetSample>()
        val fallbacks = ArrayList<FallbackEvent>()
        val calls = ArrayList<CallRecord>()
        val operators = HashMap<String, Int>()
        val nets = HashMap<String, Int>()
        val mccMncs = HashMap<String, Int>()
        val events = ArrayList<Record>()
        val changeRegex = Regex("pci=(\\d+) arfcn=(\\d+)")
        val hoPciRegex = Regex("PCI (\\d+)->(\\d+)")
        val hoFreqRegex = Regex("PCI (\\d+) f(\\d+)->f(\\d+)")
        val pingPongRegex = Regex("PCI (\\d+) <-> (\\d+)")
        var lostAt: Long? = null
        var lostLat: Double? = null
        var lostLon: Double? = null
        var leftLte: Long? = null
        var leftLat: Double? = null
        var leftLon: Double? = null
        var leftTarget = ""
        var before: CellSnapshot2? = null
        var leftBefore: CellSnapshot2? = null
        var legacyCell = ""

        for (i in 1 until rows.size) {
            val row = rows[i]
            val time = parseTime(field(row, timeIdx)) ?: continue
            val lat = field(row, latIdx).toDoubleOrNull()
            val lon = field(row, lonIdx).toDoubleOrNull()
            val event = field(row, eventIdx).replace("\\n", "\n")
            if (event.isEmpty()) {
                val rsrp = intField(row, rsrpIdx)
                if (rsrp == Int.MAX_VALUE) continue
                val acc = field(row, accIdx).toFloatOrNull()
                // Fixes worse than 30 m keep the reading but not its position.
                val located = acc == null || acc <= 30f
                val net = field(row, netIdx)
                val tech = field(row, techIdx).ifEmpty { net }
                if (tech == "NONE") continue
                val op = field(row, opIdx)
                if (op.isNotEmpty()) operators[op] = (operators[op] ?: 0) + 1
                if (net.isNotEmpty()) nets[net] = (nets[net] ?: 0) + 1
                val mccMnc = field(row, mccIdx) + "/" + field(row, mncIdx)
                if (mccMnc != "/") mccMncs[mccMnc] = (mccMncs[mccMnc] ?: 0) + 1
                val tx = intField(row, txIdx)
                val reading = CellSnapshot2(time, if (located) lat else null, if (located) lon else null, net, tech,
                    intField(row, pciIdx), intField(row, arfcnIdx), bandNumber(field(row, bandIdx)), rsrp,
                    intField(row, rsrqIdx), intField(row, sinrIdx), doubleField(row, rxIdx),
                    parseNeighbours(field(row, neighIdx)), if (tx == Int.MAX_VALUE) null else tx, null)
                readings.add(reading)
                before = reading
                continue
            }
            val last = before
            events.add(Record(time, lat, lon, event))
            when {
                event.startsWith("Ping-pong") -> {
                    val m = pingPongRegex.find(event)
                    if (m != null) pingPongs.add(Measurement2(m.groupValues[1].toInt(), m.groupValues[2].toInt(), lat, lon))
                }
                event.startsWith("Cell change:") && event.contains("pci=") -> {
                    val from = changeRegex.find(event.substringBefore("->"))
                    val to = changeRegex.find(event.substringAfter("->"))
                    if (from != null && to != null) changes.add(longArrayOf(time,
                        from.groupValues[1].toLong(), from.groupValues[2].toLong(),
                        to.groupValues[1].toLong(), to.groupValues[2].toLong(),
                        (last?.rsrp ?: Int.MAX_VALUE).toLong(), Int.MAX_VALUE.toLong()) to kotlin.Pair(lat, lon))
                }
                event.startsWith("HO ") -> {
                    // The handover line also gives the margin of the new cell over the old one.
                    val f = hoFreqRegex.find(event)
                    val p = hoPciRegex.find(event)
                    val margin = Regex("margin=(-?\\d+)").find(event)?.groupValues?.get(1)?.toIntOrNull()
                    val fromRsrp = (last?.rsrp ?: Int.MAX_VALUE).toLong()
                    val toRsrp = if (fromRsrp != Int.MAX_VALUE.toLong() && margin != null) fromRsrp + margin else Int.MAX_VALUE.toLong()
                    val earfcn = (last?.earfcn ?: Int.MAX_VALUE).toLong()
                    if (f != null) {
                        val pci = f.groupValues[1].toLong()
                        handovers.add(longArrayOf(time, pci, f.groupValues[2].toLong(), pci, f.groupValues[3].toLong(), fromRsrp, toRsrp) to kotlin.Pair(lat, lon))
                    } else if (p != null) {
                        handovers.add(longArrayOf(time, p.groupValues[1].toLong(), earfcn, p.groupValues[2].toLong(), earfcn, fromRsrp, toRsrp) to kotlin.Pair(lat, lon))
                    }
                }
                event == "Service lost" -> { lostAt = time; lostLat = lat; lostLon = lon }
                event.startsWith("Service restored after") -> {
                    val start = lostAt
                    val secs = Regex("(\\d+)").find(event.substringAfter("after"))?.value?.toIntOrNull()
                        ?: if (start != null) ((time - start) / 1000).toInt() else 0
                    outages.add(Outage(start ?: (time - secs * 1000L), secs, lostLat ?: lat, lostLon ?: lon))
                    lostAt = null
                }
                event.startsWith("Speed test") -> {
                    val dl = doubleField(row, dlIdx)
                    val ul = doubleField(row, ulIdx)
                    if (!dl.isNaN() || !ul.isNaN()) speedTests.add(SpeedResult2(dl, ul, doubleField(row, pingIdx), doubleField(row, jitterIdx)).also { it.timeMs = time })
                }
                event.startsWith("Network type:") -> ratChanges.add(NetSample(time, null, null, event.substringAfter("->").trim()))
                event.startsWith("Started on ") -> ratChanges.add(NetSample(time, null, null, event.substringAfter("Started on ").trim()))
                event.startsWith("Left LTE") || (event.startsWith("CSFB (") && event.contains("LTE ->")) -> {
                    leftLte = time; leftLat = lat; leftLon = lon
                    leftTarget = event.substringAfter("LTE ->").trim().substringBefore(' ')
                    leftBefore = last
                }
                event.contains("back on LTE") -> {
                    val start = leftLte ?: (time - ((Regex("([0-9.]+) s off").find(event)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0) * 1000).toLong())
                    val b = leftBefore
                    fallbacks.add(FallbackEvent(start, time, leftTarget.ifEmpty { event.substringAfter(" off ").substringBefore(' ') },
                        leftLat ?: lat, leftLon ?: lon, b?.pci ?: Int.MAX_VALUE, b?.rsrp ?: Int.MAX_VALUE,
                        b?.rsrq ?: Int.MAX_VALUE, legacyCell, last?.pci ?: Int.MAX_VALUE,
                        last?.rsrp ?: Int.MAX_VALUE))
                    leftLte = null; leftTarget = ""; leftBefore = null; legacyCell = ""

                }
                event.startsWith("Cell change ") && leftLte != null -> legacyCell = event.substringAfter(": ").trim()
                event.startsWith("Call ended") -> calls.add(CallRecord(time, lat, lon, event))
            }
        }
        if (readings.isEmpty()) return null
        // A recording without "Cell change:" lines still has its handover lines.
        val source = if (changes.isEmpty()) handovers else changes
        val cellChanges = ArrayList<CellChange>()
        for ((v, pos) in source) {
            cellChanges.add(CellChange(v[0], pos.first, pos.second, v[1].toInt(), v[2].toInt(), v[3].toInt(), v[4].toInt()))
        }
        val operator = operators.maxByOrNull { it.value }?.key ?: ""
        val networkType = nets.maxByOrNull { it.value }?.key ?: ""
        val sessionId = name.substringAfterLast('/').removeSuffix(".csv")
        return DriveTestReport(sessionId, readings, cellChanges, pingPongs, outages, speedTests, ratChanges,
            operator, networkType, fallbacks, events, calls, ArrayList<Any>())
            .also { it.mccMnc = mccMncs.maxByOrNull { e -> e.value }?.key ?: "" }
    }

    // ---------------------------------------------------------------- Google Drive (own Apps Script)

    /**
     * Sends one file to the user's Apps Script web app ("drive_url"): a JSON POST with the secret
     * token ("drive_token_enc", decrypted), the file name, the MIME type and the content in Base64.
     * The script answers {"ok": true} or {"ok": false, "error": text}.
     */
    private fun postToDrive(context: Context, uri: String, name: String): StatusMessage {
        val prefs = context.getSharedPreferences("brabevik", 0)
        val url = (prefs.getString("drive_url", "") ?: "").trim()
        if (url.isBlank()) return StatusMessage(false, "no web app URL set", 1)
        val token = prefs.getString("drive_token_enc", null)?.let { decryptSecret(it) } ?: ""
        val bytes = try {
            context.contentResolver.openInputStream(Uri.parse(uri))?.use { it.readBytes() }
        } catch (e: Exception) { null } ?: return StatusMessage(false, "cannot read the recording", 1)
        val body = JSONObject()
            .put("token", token)
            .put("name", name)
            .put("mimeType", "text/csv")
            .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
        val res = httpRequest("POST", url, null, body.toString())
        if (res.code == -1) return StatusMessage(false, "no connection (" + res.error + ")", 1)
        val json = try { JSONObject(res.body) } catch (_: Exception) { null }
        return when {
            res.code !in 200..299 -> StatusMessage(false, "HTTP " + res.code, 1)
            json == null -> StatusMessage(false, "unexpected answer from the script", 1)
            json.optBoolean("ok", false) -> StatusMessage(true, name, 1)
            else -> StatusMessage(false, json.optString("error", "refused by the script"), 1)
        }
    }

    /** Uploads a part of a running recording; a failed part is not retried. */
    @JvmStatic
    fun uploadPartToDrive(context: Context, uri: String, name: String): StatusMessage = postToDrive(context, uri, name)

    /** Uploads waiting in "drive_pending" as (uri, name) pairs. */
    @JvmStatic
    fun pendingUploads(context: Context): List<kotlin.Pair<String, String>> {
        val raw = context.getSharedPreferences("brabevik", 0).getString("drive_pending", null) ?: return emptyList()
        val out = ArrayList<kotlin.Pair<String, String>>()
        try {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(kotlin.Pair(o.optString("uri"), o.optString("name")))
            }
        } catch (_: Exception) {}
        return out
    }

    private fun savePending(context: Context, list: List<kotlin.Pair<String, String>>) {
        val arr = JSONArray()
        for ((uri, name) in list) arr.put(JSONObject().put("uri", uri).put("name", name))
        context.getSharedPreferences("brabevik", 0).edit().putString("drive_pending", arr.toString()).apply()
    }

    /**
     * Uploads a whole recording. On failure it waits in the pending list; after a success the
     * waiting ones are tried again. Returns the message for the notification.
     */
    @JvmStatic
    fun uploadRecordingToDrive(context: Context, uri: String, name: String): String {
        val r = postToDrive(context, uri, name)
        val pending = ArrayList(pendingUploads(context).filter { it.first != uri })
        if (!r.ok) {
            pending.add(kotlin.Pair(uri, name))
            savePending(context, pending)
            return "Drive upload failed: " + r.text + " (waiting uploads: " + pending.size + ")"
        }
        val still = ArrayList<kotlin.Pair<String, String>>()
        var sent = 0
        for (p in pending) {
            if (postToDrive(context, p.first, p.second).ok) sent++ else still.add(p)
        }
        savePending(context, still)
        return "Drive: " + name + " uploaded" + (if (sent > 0) " (+$sent waiting)" else "") +
            (if (still.isNotEmpty()) ", ${still.size} still waiting" else "")
    }

    // ---------------------------------------------------------------- review labels

    /** SharedPreferences file of the verdicts that ReviewStore saves. */
    const val UNUSUAL_PREFS = "brabevik_unusual"

    /** Verdicts ("real" / "not") the user gave to unusual places, by anomaly key (ReviewStore). */
    @JvmStatic
    fun loadUnusualLabels(context: Context): Map<String, String> {
        val out = HashMap<String, String>()
        for ((k, v) in context.getSharedPreferences(UNUSUAL_PREFS, 0).all) if (v is String) out[k] = v
        return out
    }

    // ---------------------------------------------------------------- KPI summary

    /** One scorecard row: name, result, target and PASS / FAIL / "-" (no verdict); a FAIL counts in failed. */
    @JvmStatic
    fun appendCheckRow(failed: kotlin.jvm.internal.Ref.IntRef, sb: StringBuilder, name: String, result: String,
                       target: String, pass: Boolean?) {
        val verdict = when (pass) { null -> "-"; true -> "PASS"; false -> "FAIL" }
        if (pass == false) failed.element++
        sb.append(String.format(Locale.US, "  %-24s %10s  %-10s %s", name, result, target, verdict)).append("\n")
    }

    private fun share(values: List<Int>, test: (Int) -> Boolean): Double =
        if (values.isEmpty()) Double.NaN else values.count(test) * 100.0 / values.size

    /** KPI figures of a recording against the targets (scorecard, PDF and Excel exports). */
    @JvmStatic
    fun summarize(d: DriveTestReport, th: KpiThresholds): KpiSummary {
        @Suppress("UNCHECKED_CAST") val rsrp = (d.rsrpValues as List<Int>).sorted()
        @Suppress("UNCHECKED_CAST") val sinr = d.sinrValues as List<Int>
        @Suppress("UNCHECKED_CAST") val rsrq = d.rsrqValues as List<Int>
        val durationMin = d.durationS / 60.0
        val handovers = d.cellChanges.size
        val pingPongs = d.pingPongs.size
        var outageSeconds = 0
        for (o in d.outages) outageSeconds += (o as Outage).durationS
        @Suppress("UNCHECKED_CAST") val tests = d.speedTests as List<SpeedResult2>
        val dl = tests.map { it.dlMbps }.filter { !it.isNaN() }
        val ul = tests.map { it.ulMbps }.filter { !it.isNaN() }
        val ping = tests.map { it.pingMs }.filter { !it.isNaN() }
        // Measured receive rate while data flowed: readings above 0.5 Mbps, as the report's throughput average.
        @Suppress("UNCHECKED_CAST") val rx = (d.readings as List<CellSnapshot2>).map { it.rxMbps }.filter { !it.isNaN() && it > 0.5 }
        // KpiSummary is a Java class: the arguments go in its constructor's order.
        return KpiSummary(
            d.readings.size /* samples */,
            durationMin /* durationMin */,
            d.getDistanceMeters() / 1000.0 /* distanceKm */,
            d.avgRsrp /* rsrpMean */,
            percentileIntValue(rsrp, 0.05) /* rsrpP5 */,
            share(rsrp) { it >= th.rsrpDbm }.let { if (it.isNaN()) 0.0 else it } /* rsrpPct */,
            share(rsrp) { it < -110 }.let { if (it.isNaN()) 0.0 else it } /* rsrpWeakPct */,
            share(rsrq) { it >= -15 }.let { if (it.isNaN()) 0.0 else it } /* rsrqOkPct */,
            sinr.size /* sinrSamples */,
            d.avgSinr /* sinrMean */,
            share(sinr) { it >= th.sinrDb }.let { if (it.isNaN()) 0.0 else it } /* sinrPct */,
            share(sinr) { it >= 0 }.let { if (it.isNaN()) 0.0 else it } /* sinrPosPct */,
            handovers /* handovers */,
            if (durationMin > 0.0) handovers / durationMin else 0.0 /* handoversPerMin */,
            pingPongs /* pingPongs */,
            if (handovers > 0) pingPongs * 100.0 / handovers else 0.0 /* pingPongShare */,
            d.outages.size /* outages */,
            outageSeconds /* outageSeconds */,
            tests.size /* speedTests */,
            if (dl.isEmpty()) Double.NaN else dl.average() /* dlMbps */,
            if (ul.isEmpty()) Double.NaN else ul.average() /* ulMbps */,
            if (ping.isEmpty()) Double.NaN else ping.average() /* pingAvgMs */,
            if (ping.isEmpty()) Double.NaN else ping.maxOrNull()!! /* pingMaxMs */,
            rx.let { if (it.isEmpty()) Double.NaN else it.average() } /* rxAvgMbps */)
    }

    // ---------------------------------------------------------------- handover audit

    /** Verdict names, indexed by BandInfo.index: 0 fine, 1 late, 2 too early, 3 wrong cell, 4 ping-pong. */
    @JvmField
    val HANDOVER_RESULTS: Array<String> = arrayOf("fine", "late", "too early", "wrong cell", "ping-pong")

    /** Level of (pci, earfcn) in a reading: the serving value or the neighbour entry; null when not measured. */
    private fun levelOf(r: CellSnapshot2, pci: Int, earfcn: Int): Int? {
        if (r.pci == pci && (earfcn == Int.MAX_VALUE || r.earfcn == earfcn) && r.rsrp != Int.MAX_VALUE) return r.rsrp
        for (n in r.neighbours) {
            val t = n as? Triple<*, *, *> ?: continue
            if ((t.first as? Number)?.toInt() == pci &&
                (earfcn == Int.MAX_VALUE || (t.second as? Number)?.toInt() == earfcn)) {
                val v = (t.third as? Number)?.toInt() ?: continue
                if (v != Int.MAX_VALUE) return v
            }
        }
        return null
    }

    /**
     * Judges every cell change of a recording from the readings around it (about 1 s apart):
     * late when the target was 3 dB stronger for 4 s or more before the change, or the old cell
     * was at -112 dBm or lower; ping-pong when the phone went back to the old cell within 10 s;
     * too early when the old cell was again 3 dB stronger than the new one within 5 s; wrong cell
     * when a third cell was 6 dB stronger than the new one for 3 s after it. Returns the judged
     * changes (BandInfo: change, verdict, between frequencies, target-minus-old level at the change,
     * seconds the target was stronger before it, the stronger third cell) and, when the recording
     * cannot be judged, the reason.
     */
    @JvmStatic
    fun analyzeHandovers(d: DriveTestReport): kotlin.Pair<List<BandInfo>, String?> {
        @Suppress("UNCHECKED_CAST") val readings = d.readings as List<CellSnapshot2>
        @Suppress("UNCHECKED_CAST") val changes = d.cellChanges as List<CellChange>
        if (changes.isEmpty()) return kotlin.Pair(emptyList(), null)
        if (readings.none { it.neighbours.isNotEmpty() })
            return kotlin.Pair(emptyList(), "This recording has no neighbour measurements, so the timing of its cell changes cannot be judged.")
        val out = ArrayList<BandInfo>()
        for ((i, c) in changes.withIndex()) {
            val t = c.timeMs
            val beforeR = readings.filter { it.timestamp in (t - 10000) until t }
            val afterR = readings.filter { it.timestamp > t && it.timestamp <= t + 10000 }
            val lastBefore = beforeR.lastOrNull()
            val oldAtChange = lastBefore?.let { levelOf(it, c.fromPci, c.fromEarfcn) }
            val newAtChange = lastBefore?.let { levelOf(it, c.toPci, c.toEarfcn) }
            val levelDiff = if (oldAtChange != null && newAtChange != null) newAtChange - oldAtChange else null
            // Seconds before the change in which the target was already 3 dB stronger, counted back without a gap.
            var strongerFrom = t
            for (r in beforeR.asReversed()) {
                val o = levelOf(r, c.fromPci, c.fromEarfcn)
                val n = levelOf(r, c.toPci, c.toEarfcn)
                if (o != null && n != null && n - o >= 3) strongerFrom = r.timestamp else break
            }
            val strongerSec = (t - strongerFrom) / 1000.0
            val back = changes.drop(i + 1).firstOrNull { it.timeMs - t <= 10000 && it.toPci == c.fromPci && it.toEarfcn == c.fromEarfcn }
            val early = afterR.filter { it.timestamp <= t + 5000 }.any { r ->
                val o = levelOf(r, c.fromPci, c.fromEarfcn); val n = levelOf(r, c.toPci, c.toEarfcn)
                o != null && n != null && o - n >= 3
            }
            // A third cell 6 dB above the new serving cell in every reading of the first 3 s.
            var stronger: String? = null
            val firstAfter = afterR.filter { it.timestamp <= t + 3000 }
            if (firstAfter.size >= 2) {
                val counts = HashMap<String, Int>()
                for (r in firstAfter) {
                    val n = levelOf(r, c.toPci, c.toEarfcn) ?: continue
                    for (e in r.neighbours) {
                        val tr = e as? Triple<*, *, *> ?: continue
                        val p = (tr.first as? Number)?.toInt() ?: continue
                        val f = (tr.second as? Number)?.toInt() ?: continue
                        val v = (tr.third as? Number)?.toInt() ?: continue
                        if ((p == c.toPci && f == c.toEarfcn) || (p == c.fromPci && f == c.fromEarfcn)) continue
                        if (v != Int.MAX_VALUE && v - n >= 6) { val k = "PCI $p/$f"; counts[k] = (counts[k] ?: 0) + 1 }
                    }
                }
                stronger = counts.entries.filter { it.value >= firstAfter.size }.maxByOrNull { it.value }?.key
            }
            val verdict = when {
                back != null -> 4
                strongerSec >= 4.0 || (oldAtChange != null && oldAtChange <= -112) -> 1
                early -> 2
                stronger != null -> 3
                else -> 0
            }
            out.add(BandInfo(c, verdict, c.fromEarfcn != c.toEarfcn, levelDiff, strongerSec, if (verdict == 3) stronger else null))
        }
        return kotlin.Pair(out, null)
    }

    private fun counts(list: List<BandInfo>): IntArray {
        val n = IntArray(HANDOVER_RESULTS.size)
        for (b in list) if (b.index in n.indices) n[b.index]++
        return n
    }

    /** One summary block of judged changes: how many of each verdict and the median target margin. */
    @JvmStatic
    fun appendSummary(sb: StringBuilder, title: String, list: List<BandInfo>) {
        sb.append(title).append(": ").append(list.size).append(" change(s)").append("\n")
        if (list.isEmpty()) { sb.append("\n"); return }
        val n = counts(list)
        for (k in HANDOVER_RESULTS.indices) {
            sb.append(String.format(Locale.US, "  %-11s %4d  %5.1f%%", HANDOVER_RESULTS[k], n[k], percent(n[k], list.size))).append("\n")
        }
        val diffs = list.mapNotNull { it.number }.sorted()
        if (diffs.isNotEmpty()) {
            sb.append("  median target - old cell at the change: ").append(percentileIntValue(diffs, 0.5)).append(" dB").append("\n")
        }
        sb.append("\n")
    }

    /** A3 advice for one group of judged changes, from the shares of late, early, ping-pong and wrong-cell changes. */
    @JvmStatic
    fun appendAdvice(sb: StringBuilder, title: String, list: List<BandInfo>) {
        if (list.isEmpty()) { sb.append("  ").append(title).append(": no changes.").append("\n"); return }
        val n = counts(list)
        val late = percent(n[1], list.size)
        val early = percent(n[2] + n[4], list.size)
        val wrong = percent(n[3], list.size)
        val advice = when {
            late >= 20.0 && late > early -> "changes come late (" + formatOneDecimal(late) + "%): try 1 dB less A3 offset or a shorter time-to-trigger (320 -> 256 ms)"
            early >= 20.0 -> "changes come too early or bounce back (" + formatOneDecimal(early) + "%): try 1 dB more hysteresis or a longer time-to-trigger (320 -> 480 ms)"
            wrong >= 10.0 -> "changes often go to a weaker cell (" + formatOneDecimal(wrong) + "%): check the neighbour relations toward the stronger cells"
            else -> "timing looks fine; no change suggested"
        }
        sb.append("  ").append(title).append(": ").append(advice).append("\n")
    }

    // ---------------------------------------------------------------- tower-file analyses

    /** Position key of a site: sectors of one tower share it (coordinates rounded to about 1 m). */
    @JvmStatic
    fun toPoint(site: Site): LocationKey {
        val lat = Math.round(site.lat * 1e5) / 1e5
        val lon = Math.round(site.lon * 1e5) / 1e5
        return LocationKey(String.format(Locale.US, "%.5f,%.5f", lat, lon), lat, lon)
    }

    /** Initial bearing in degrees (0..360) from one point to another. */
    private fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        val y = Math.sin(dl) * Math.cos(p2)
        val x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0
    }

    private fun angleDiff(a: Double, b: Double): Double {
        val d = Math.abs(((a - b) % 360.0 + 360.0) % 360.0)
        return if (d > 180.0) 360.0 - d else d
    }

    /** True when the bearing lies inside the sector's beam (half the beamwidth each side; 65° when unknown). */
    @JvmStatic
    fun isAngleInSector(site: Site, bearing: Double): Boolean {
        if (site.azimuth.isNaN()) return false
        val beam = if (site.beamwidth.isNaN() || site.beamwidth <= 0.0) 65.0 else site.beamwidth
        return angleDiff(site.azimuth, bearing) <= beam / 2.0
    }

    /** True when the first sector's beam points at the second sector's site. */
    @JvmStatic
    fun isSimilarHeading(from: Site, to: Site): Boolean =
        isAngleInSector(from, bearing(from.lat, from.lon, to.lat, to.lon))

    /** "NAME PCI n / EARFCN m" for the PCI lists. */
    @JvmStatic
    fun describePciCell(site: Site): String =
        site.name + " PCI " + (site.pci?.toString() ?: "-") + (site.earfcn?.let { " / $it" } ?: "")

    /** "NAME (az N°)" for the azimuth lists. */
    @JvmStatic
    fun describeCell2(site: Site): String =
        site.name + " (az " + (if (site.azimuth.isNaN()) "-" else Math.round(site.azimuth).toString()) + "\u00b0)"

    /**
     * The reference-signal groups two PCIs share: LTE "mod 3" (PSS / CRS shift), "mod 6" (CRS shift
     * of one antenna port) and "mod 30" (uplink DMRS group); NR "mod 3" (PSS / DMRS), "mod 4" (PBCH
     * DMRS) and "mod 30" (uplink DMRS / SRS group). Empty when they share none.
     */
    @JvmStatic
    fun modConflicts(pci1: Int, pci2: Int, technology: String): ArrayList<String> {
        val out = ArrayList<String>()
        val mods = if (technology == "NR") intArrayOf(3, 4, 30) else intArrayOf(3, 6, 30)
        for (m in mods) if (pci1 % m == pci2 % m) out.add("mod $m")
        return out
    }

    /**
     * Counts over a PCI plan and its neighbour graph (per sector: Triple(index, distance m,
     * facing-or-same-site)): sectors with the same PCI within 3 km, mod 3 clashes between facing
     * sectors within 1200 m, and mod 3 clashes on the same site (under 5 m).
     */
    @JvmStatic
    fun countPairs(size: Int, edges: Array<ArrayList<*>>, pcis: IntArray): Triple<Int, Int, Int> {
        var same = 0; var facing = 0; var sameSite = 0
        for (i in 0 until size) {
            for (e in edges[i]) {
                val t = e as Triple<*, *, *>
                val j = (t.first as Number).toInt()
                if (j <= i) continue
                val d = (t.second as Number).toDouble()
                val flag = t.third as Boolean
                if (pcis[i] == pcis[j]) same++
                else if (pcis[i] % 3 == pcis[j] % 3) {
                    if (d < 5.0) sameSite++ else if (flag && d <= 1200.0) facing++
                }
            }
        }
        return Triple(same, facing, sameSite)
    }

    /**
     * Cost of giving sector i the PCI candidate: a neighbour with the same PCI costs 100 plus up to
     * 100 more the closer it is (within 3 km); a mod 3 clash with a flagged neighbour within
     * 1200 m costs 20 plus up to 20 more the closer it is. Lower is better.
     */
    @JvmStatic
    fun scorePairs(edges: Array<ArrayList<*>>, pcis: IntArray, i: Int, candidate: Int): Double {
        var cost = 0.0
        for (e in edges[i]) {
            val t = e as Triple<*, *, *>
            val j = (t.first as Number).toInt()
            val d = (t.second as Number).toDouble()
            val flag = t.third as Boolean
            if (pcis[j] == candidate) cost += 100.0 + 100.0 * (1.0 - Math.min(d, 3000.0) / 3000.0)
            else if (flag && d <= 1200.0 && pcis[j] % 3 == candidate % 3) cost += 20.0 + 20.0 * (1.0 - d / 1200.0)
        }
        return cost
    }

    /** Key of the 50 m square holding a point (cos = cosine of the area's mean latitude). */
    @JvmStatic
    fun gridKey(cos: Double, lat: Double, lon: Double): Long {
        val row = Math.floor(lat * 111320.0 / 50.0).toLong()
        val col = Math.floor(lon * cos * 111320.0 / 50.0).toLong()
        return (row shl 32) or (col and 0xffffffffL)
    }

    /** Centre (lat, lon) of the 50 m square of gridKey. */
    @JvmStatic
    fun gridToLatLon(cos: Double, key: Long): kotlin.Pair<Double, Double> {
        val row = key shr 32
        val col = key.toInt().toLong()
        return kotlin.Pair((row + 0.5) * 50.0 / 111320.0, (col + 0.5) * 50.0 / (111320.0 * cos))
    }

    // ---------------------------------------------------------------- measurements against the tower model

    /**
     * The tower of the tower file that a measured cell is: among the towers with this PCI (and this
     * EARFCN when the tower has one), the nearest within 15 km of the measurement point.
     */
    private fun nearestTower(towersByPci: Map<Int, List<CellInfo2>>, pci: Int, earfcn: Int, lat: Double, lon: Double): CellInfo2? {
        val candidates = towersByPci[pci] ?: return null
        var best: CellInfo2? = null
        var bestDistance = 15000.0
        for (t in candidates) {
            val band = t.band
            if (band != null && earfcn != Int.MAX_VALUE && band != earfcn) continue
            val d = CoverageModel.distanceMeters(lat, lon, t.lat, t.lon)
            if (d <= bestDistance) { best = t; bestDistance = d }
        }
        return best
    }

    /** Adds a measurement (RSRP at lat/lon) of the tower it belongs to, when one matches. */
    @JvmStatic
    fun collectMatches(towersByPci: LinkedHashMap<Int, List<CellInfo2>>, matches: ArrayList<CellReading>,
                       pci: Int, earfcn: Int, rsrp: Int, lat: Double, lon: Double) {
        if (rsrp == Int.MAX_VALUE) return
        val tower = nearestTower(towersByPci, pci, earfcn, lat, lon) ?: return
        matches.add(CellReading(tower, lat, lon, rsrp))
    }

    /** As collectMatches, and also files the measurement under its sector (CellGroup by tower key). */
    @JvmStatic
    fun assignToNearestSite(towersByPci: LinkedHashMap<Int, List<CellInfo2>>, groups: HashMap<String, CellGroup>,
                            matches: ArrayList<CellReading>, pci: Int, earfcn: Int, rsrp: Int, lat: Double, lon: Double) {
        if (rsrp == Int.MAX_VALUE) return
        val tower = nearestTower(towersByPci, pci, earfcn, lat, lon) ?: return
        val reading = CellReading(tower, lat, lon, rsrp)
        matches.add(reading)
        val group = groups.getOrPut(tower.key) { CellGroup(tower) }
        @Suppress("UNCHECKED_CAST")
        (group.samples as ArrayList<CellReading>).add(reading)
    }

    /**
     * Spread (standard deviation, dB) of measured minus modelled RSRP for a sector over its
     * measurements: a lower value means the sector's azimuth and tilt explain the drive better.
     */
    @JvmStatic
    fun stdDev(sector: CellInfo2, samples: List<CellReading>): Double {
        if (samples.isEmpty()) return Double.NaN
        val residuals = samples.map { it.rsrp - CoverageModel.pathLossAt(sector, it.lat, it.lon) }
        val mean = residuals.average()
        return Math.sqrt(residuals.sumOf { (it - mean) * (it - mean) } / residuals.size)
    }

    /**
     * Area score over some grid cells of a predicted coverage (values = RSRP, enabled = overlap,
     * weights = SINR): (share covered at -105 dBm or better in %, share with pilot pollution in %,
     * mean SINR in dB).
     */
    @JvmStatic
    fun scoreArea(map: ChartData, cells: IntArray): Triple<Double, Double, Double> {
        if (cells.isEmpty()) return Triple(0.0, 0.0, 0.0)
        var covered = 0; var polluted = 0; var sinrSum = 0.0
        for (i in cells) {
            if (map.values[i] >= -105f) covered++
            if (map.enabled[i]) polluted++
            sinrSum += map.weights[i]
        }
        return Triple(covered * 100.0 / cells.size, polluted * 100.0 / cells.size, sinrSum / cells.size)
    }

    /** One number for an area score: coverage counts fully, pollution against it by half, each dB of mean SINR as a point. */
    @JvmStatic
    fun score(area: Triple<Double, Double, Double>): Double = area.first - 0.5 * area.second + area.third

    // ---------------------------------------------------------------- co-channel interferers

    /**
     * Every neighbour measured on the serving cell's own carrier, one sample per reading and
     * neighbour: serving PCI (pciA), neighbour PCI (pciB), carrier, neighbour minus serving level
     * in dB, serving SINR, and whether the pair is a mod-3 match that competes (within 6 dB)
     * at a known position (valid).
     */
    @JvmStatic
    fun collectNeighbours(readings: List<*>): List<CoChannelSample> {
        val out = ArrayList<CoChannelSample>()
        for (o in readings) {
            val r = o as CellSnapshot2
            if (r.rsrp == Int.MAX_VALUE || r.pci == Int.MAX_VALUE) continue
            for (n in r.neighbours) {
                val t = n as? Triple<*, *, *> ?: continue
                val pci = (t.first as? Number)?.toInt() ?: continue
                val earfcn = (t.second as? Number)?.toInt() ?: continue
                val rsrp = (t.third as? Number)?.toInt() ?: continue
                if (rsrp == Int.MAX_VALUE || earfcn != r.earfcn || pci == r.pci) continue
                val level = rsrp - r.rsrp
                val located = r.lat != null && r.lon != null
                out.add(CoChannelSample(r.timestamp, r.lat ?: 0.0, r.lon ?: 0.0,
                    located && pci % 3 == r.pci % 3 && level >= -6, r.pci, pci, earfcn, level, r.sinr, r.rsrp))
            }
        }
        return out
    }

    /** Same samples, under the name the mod-3 and PCI-audit reports use. */
    @JvmStatic
    fun toCellSamples(readings: List<*>): List<CoChannelSample> = collectNeighbours(readings)

    /** The strongest competing neighbour of each reading, strongest first, at most limit of them. */
    @JvmStatic
    fun selectBestCells(samples: List<CoChannelSample>, limit: Int): Iterable<CoChannelSample> {
        val best = LinkedHashMap<Long, CoChannelSample>()
        for (s in samples) {
            val cur = best[s.timestamp]
            if (cur == null || s.level > cur.level) best[s.timestamp] = s
        }
        return best.values.sortedByDescending { it.level }.take(limit)
    }

    /** Per neighbour cell (PCI, carrier), the figures of the interferer ranking, most harmful first. */
    private fun rankInterferers(samples: List<CoChannelSample>): List<CellInterferer> {
        val groups = LinkedHashMap<kotlin.Pair<Int, Int>, MutableList<CoChannelSample>>()
        for (s in samples) groups.getOrPut(kotlin.Pair(s.pciB, s.earfcn)) { ArrayList() }.add(s)
        val out = ArrayList<CellInterferer>()
        for ((key, list) in groups) {
            val close = list.filter { it.level >= -6 }
            if (close.isEmpty()) continue
            val deltas = list.map { it.level }.sorted()
            val sinrClose = close.map { it.sinr }.filter { it != Int.MAX_VALUE }.sorted()
            val servers = list.groupingBy { it.pciA }.eachCount().entries.sortedByDescending { it.value }.map { it.key }
            val main = servers.first()
            val mod3 = key.first % 3 == main % 3
            val mod6 = key.first % 6 == main % 6
            val closePercent = close.size * 100 / list.size
            // Close samples count, doubled for a mod-3 match, whose reference signals collide.
            val weight = close.size * (if (mod3) 2 else 1)
            // count is the close samples; a mod-3 match is critical and a mod-6 match major.
            out.add(CellInterferer(key.first, key.second, list.size, close.size, closePercent,
                percentileIntValue(deltas, 0.5), deltas.last(),
                if (sinrClose.isEmpty()) Int.MAX_VALUE else percentileIntValue(sinrClose, 0.5),
                mod3, mod6, servers, close.size, weight, mod3, mod6))
        }
        out.sortByDescending { it.weight }
        return out
    }

    private fun interferenceNote(samples: List<CoChannelSample>, ranked: List<CellInterferer>): String {
        if (samples.isEmpty()) return "No neighbour cell was measured on the serving carrier, so co-channel interference cannot be ranked."
        if (ranked.isEmpty()) return "Same-carrier neighbours were heard, but none came within 6 dB of the serving cell."
        val mod3 = ranked.count { it.mod3Clash }
        return ranked.size.toString() + " same-carrier cell(s) competed with the serving cell" +
            (if (mod3 > 0) ", $mod3 of them with the same PCI mod 3" else "") + "."
    }

    /** Ranking for the PCI audit: (samples with neighbours, note, interferers most harmful first). */
    @JvmStatic
    fun analyzeInterference(samples: List<CoChannelSample>): Annotation {
        val ranked = rankInterferers(samples)
        val readings = samples.map { it.timestamp }.distinct().size
        return Annotation(readings, interferenceNote(samples, ranked), ranked)
    }

    /** Ranking for the PDF report: the same Annotation (interferers, most harmful first, in payload). */
    @JvmStatic
    fun findCoChannelInterferers(samples: List<CoChannelSample>): Annotation = analyzeInterference(samples)

    // ---------------------------------------------------------------- PCI audit of a drive

    /** Marker kind of a PCI conflict on the report map (HandoverMarkers.COLORS / LABELS). */
    const val MARKER_PCI_CONFLICT = 4

    /**
     * PCI audit from a drive: a serving cell and a neighbour on the same carrier whose PCIs share a
     * reference-signal group (modConflicts) while the neighbour is within 6 dB, for at least 3 s
     * (any length when keepShort); the carriers of one serving PCI are merged. A conflict
     * (CellMeasure) is high (isStable) when it lasted at least 10 s and the serving SINR was below
     * 5 dB in 30% of its seconds or on average. For every serving cell (TechGroup) up to three PCIs
     * are suggested that share no group with any same-carrier neighbour it heard and that no site of
     * the tower file on its carriers uses. count is the seconds checked, limit the seconds skipped
     * (no neighbours or no level).
     */
    @JvmStatic
    fun auditPci(d: DriveTestReport, sites: List<*>, keepShort: Boolean): PciAuditResult {
        class Acc(val lat: Double?, val lon: Double?) {
            val seconds = HashSet<Long>(); val lowSinr = HashSet<Long>(); val sinr = ArrayList<Int>()
            val gaps = ArrayList<Int>(); val carriers = LinkedHashSet<Int>(); var rules: List<String> = emptyList()
            var samples = 0
        }
        val byPair = LinkedHashMap<kotlin.Pair<Int, Int>, Acc>()
        val heard = HashMap<Int, HashSet<Int>>()
        val carriersOf = HashMap<Int, LinkedHashSet<Int>>()
        val techOf = HashMap<Int, String>()
        val checked = HashSet<Long>()
        val skipped = HashSet<Long>()
        for (o in d.readings) {
            val r = o as CellSnapshot2
            val second = r.timestamp / 1000
            if (r.pci == Int.MAX_VALUE || r.earfcn == Int.MAX_VALUE || r.rsrp == Int.MAX_VALUE || r.neighbours.isEmpty()) {
                skipped.add(second)
                continue
            }
            checked.add(second)
            val tech = if (r.tech == "NR") "NR" else "LTE"
            techOf[r.pci] = tech
            carriersOf.getOrPut(r.pci) { LinkedHashSet() }.add(r.earfcn)
            for (n in r.neighbours) {
                val t = n as? Triple<*, *, *> ?: continue
                val pci = (t.first as? Number)?.toInt() ?: continue
                val earfcn = (t.second as? Number)?.toInt() ?: continue
                val rsrp = (t.third as? Number)?.toInt() ?: continue
                if (earfcn != r.earfcn || pci == r.pci) continue
                heard.getOrPut(r.pci) { HashSet() }.add(pci)
                if (rsrp == Int.MAX_VALUE || rsrp < r.rsrp - 6) continue
                val rules = modConflicts(r.pci, pci, tech)
                if (rules.isEmpty()) continue
                val acc = byPair.getOrPut(kotlin.Pair(r.pci, pci)) { Acc(r.lat, r.lon) }
                acc.rules = rules
                acc.samples++
                acc.seconds.add(second)
                acc.carriers.add(r.earfcn)
                acc.gaps.add(rsrp - r.rsrp)
                if (r.sinr != Int.MAX_VALUE) {
                    acc.sinr.add(r.sinr)
                    if (r.sinr < 5) acc.lowSinr.add(second)
                }
            }
        }
        skipped.removeAll(checked)
        val minSeconds = if (keepShort) 1 else 3
        val conflicts = ArrayList<CellMeasure>()
        val cells = ArrayList<TechGroup>()
        val markers = ArrayList<MapMarker>()
        val grouped = LinkedHashMap<Int, MutableList<CellMeasure>>()
        for ((key, acc) in byPair) {
            if (acc.seconds.size < minSeconds) continue
            // CellMeasure order: label (tech), items (carriers), total (samples), valid (neighbour PCI),
            // values (rules), count (seconds), lost (seconds with SINR below 5 dB), mean (level gap dB),
            // deviation (mean serving SINR dB, NaN when none).
            val c = CellMeasure(techOf[key.first] ?: "LTE", ArrayList(acc.carriers), acc.samples, key.second,
                ArrayList(acc.rules), acc.seconds.size, acc.lowSinr.size, acc.gaps.average(),
                if (acc.sinr.isEmpty()) Double.NaN else acc.sinr.average())
            conflicts.add(c)
            grouped.getOrPut(key.first) { ArrayList() }.add(c)
            if (acc.lat != null && acc.lon != null) markers.add(MapMarker(acc.lat, acc.lon, MARKER_PCI_CONFLICT))
        }
        for ((cell, list) in grouped) {
            val tech = techOf[cell] ?: "LTE"
            val maxPci = if (tech == "NR") 1007 else 503
            val neighbours = heard[cell] ?: HashSet()
            val carriers = carriersOf[cell] ?: LinkedHashSet()
            val used = HashSet<Int>()
            for (o in sites) {
                val site = o as? Site ?: continue
                val pci = site.pci ?: continue
                if (site.earfcn == null || site.earfcn in carriers) used.add(pci)
            }
            val suggested = ArrayList<Int>()
            for (p in 0..maxPci) {
                if (p == cell || p in used) continue
                if (neighbours.any { modConflicts(p, it, tech).isNotEmpty() || it == p }) continue
                suggested.add(p)
                if (suggested.size >= 3) break
            }
            list.sortByDescending { it.count }
            cells.add(TechGroup(tech, cell, ArrayList(carriers), list, suggested))
        }
        cells.sortByDescending { it.sampleCount() }
        return PciAuditResult(checked.size, skipped.size, conflicts, cells, markers)
    }

    // ---------------------------------------------------------------- two drives compared

    /**
     * Compares two recordings square by square (30 m): every square holding at least two located
     * RSRP readings of each drive gets the mean of the second minus the mean of the first. 3 dB or
     * more is "+" (green: improved, or B stronger for an operator comparison), -3 dB or less is "-"
     * (red), anything between is "=" (grey). The squares go to ComparisonResult.cells.
     */
    @JvmStatic
    @JvmOverloads
    fun compareDrives(first: DriveTestReport, second: DriveTestReport, th: KpiThresholds, operators: Boolean = false) {
        @Suppress("UNCHECKED_CAST") val a = (first.readings as List<CellSnapshot2>).filter { it.lat != null && it.lon != null && it.rsrp != Int.MAX_VALUE }
        @Suppress("UNCHECKED_CAST") val b = (second.readings as List<CellSnapshot2>).filter { it.lat != null && it.lon != null && it.rsrp != Int.MAX_VALUE }
        if (a.isEmpty() || b.isEmpty()) { ComparisonResult.cells = emptyList<Any>(); return }
        val midLat = (a + b).map { it.lat!! }.average()
        val cos = Math.cos(Math.toRadians(midLat))
        val latSize = 30.0 / 111320.0
        val lonSize = 30.0 / (111320.0 * cos)
        fun key(r: CellSnapshot2) = kotlin.Pair(Math.floor(r.lat!! / latSize).toLong(), Math.floor(r.lon!! / lonSize).toLong())
        val ga = a.groupBy { key(it) }
        val gb = b.groupBy { key(it) }
        val out = ArrayList<Metric2>()
        for ((k, la) in ga) {
            val lb = gb[k] ?: continue
            if (la.size < 2 || lb.size < 2) continue
            val ma = la.map { it.rsrp }.average()
            val mb = lb.map { it.rsrp }.average()
            val delta = mb - ma
            val sign = if (delta >= 3.0) "+" else if (delta <= -3.0) "-" else "="
            val colour = when (sign) {
                "+" -> Color.argb(170, 30, 190, 110)
                "-" -> Color.argb(170, 230, 60, 70)
                else -> Color.argb(120, 150, 150, 150)
            }
            val names = if (operators) kotlin.Pair("A", "B") else kotlin.Pair("before", "after")
            val info = String.format(Locale.US, "RSRP %s %.0f dBm, %s %.0f dBm (%+.1f dB)%s", names.first, ma, names.second, mb, delta,
                if (ma < th.rsrpDbm && mb >= th.rsrpDbm) ", now meets the target" else if (ma >= th.rsrpDbm && mb < th.rsrpDbm) ", now below the target" else "")
            out.add(Metric2((k.first + 0.5) * latSize, (k.second + 0.5) * lonSize, latSize, lonSize, colour, sign, info))
        }
        ComparisonResult.cells = out
    }

    /** Map tiles behind a PDF map (see MapTiles.drawBackground). */
    @JvmStatic
    fun drawMapTiles(canvas: android.graphics.Canvas, frame: android.graphics.RectF, west: Double, east: Double,
                     south: Double, north: Double, lonToX: (Double) -> Float, latToY: (Double) -> Float): Boolean =
        MapTiles.drawBackground(canvas, frame, west, east, south, north, lonToX, latToY)

    // ---------------------------------------------------------------- sector analysis

    /** One located measurement: serving cell and its same-carrier or other neighbours (pci, earfcn, rsrp). */
    private class Point(val lat: Double, val lon: Double, val pci: Int, val earfcn: Int, val rsrp: Int,
                        val neighbours: List<Triple<Int, Int, Int>>)

    /** The sector of the tower file serving a point: same PCI (and EARFCN when known), facing it first, then nearest, within 20 km. */
    private fun servingSector(sites: List<Site>, p: Point): Site? {
        var best: Site? = null
        var bestScore = Double.MAX_VALUE
        for (s in sites) {
            val pci = s.pci ?: continue
            if (pci != p.pci) continue
            val e = s.earfcn
            if (e != null && p.earfcn > 0 && p.earfcn != Int.MAX_VALUE && e != p.earfcn) continue
            val d = CoverageModel.distanceMeters(s.lat, s.lon, p.lat, p.lon)
            if (d > 20000.0) continue
            // A sector that faces the point wins over a closer one that does not.
            val facing = s.azimuth.isNaN() || isAngleInSector(s, bearing(s.lat, s.lon, p.lat, p.lon))
            val score = d + if (facing) 0.0 else 100000.0
            if (score < bestScore) { best = s; bestScore = score }
        }
        return best
    }

    /**
     * Per sector of the tower file (with an azimuth and a PCI), from the measurements it served:
     * reach (90th-percentile serving distance), mean RSRP and, when neighbour cells were recorded,
     * the measured C/I (serving minus the sum of same-carrier neighbours), overlap (a same-carrier
     * cell within 6 dB), pollution (three or more) and overshoot (served farther than 1.5 times the
     * distance to another site on the same carrier, beyond 1 km). Sectors with fewer than 5
     * measurements are left out.
     */
    private fun analyzeSectors(sites: List<Site>, points: List<Point>, located: Int): EventEntry {
        val usable = sites.filter { !it.azimuth.isNaN() && it.pci != null }
        val measured = points.any { it.neighbours.isNotEmpty() }
        val bySector = LinkedHashMap<Site, MutableList<Point>>()
        var matched = 0
        for (p in points) {
            val s = servingSector(usable, p) ?: continue
            matched++
            bySector.getOrPut(s) { ArrayList() }.add(p)
        }
        val rows = ArrayList<SectorPoint>()
        for ((s, list) in bySector) {
            if (list.size < 5) continue
            val dist = list.map { CoverageModel.distanceMeters(s.lat, s.lon, it.lat, it.lon) }.sorted()
            val reach = percentileValue(dist, 0.9)
            val typical = percentileValue(dist, 0.5)
            val avgRsrp = Math.round(list.map { it.rsrp }.average()).toInt()
            val weak = list.count { it.rsrp < -110 }
            val cis = ArrayList<Int>()
            var overlap = 0; var pollution = 0; var overshoot = 0; var outside = 0
            val partners = HashMap<Int, Int>()
            val heard = HashSet<Int>()
            for (p in list) {
                val same = p.neighbours.filter { it.second == p.earfcn && it.first != p.pci && it.third != Int.MAX_VALUE }
                for (n in same) heard.add(n.first)
                if (same.isNotEmpty()) {
                    val interference = same.sumOf { Math.pow(10.0, it.third / 10.0) }
                    cis.add(Math.round(p.rsrp - 10.0 * Math.log10(interference)).toInt())
                }
                val closeCells = same.filter { it.third >= p.rsrp - 6 }
                val close = closeCells.size
                for (n in closeCells) partners[n.first] = (partners[n.first] ?: 0) + 1
                if (close >= 1) overlap++
                if (close >= 3) pollution++
                val own = CoverageModel.distanceMeters(s.lat, s.lon, p.lat, p.lon)
                if (!isAngleInSector(s, bearing(s.lat, s.lon, p.lat, p.lon))) outside++
                if (own > 1000.0) {
                    val nearestOther = usable.filter { it.lat != s.lat || it.lon != s.lon }
                        .filter { it.earfcn == null || s.earfcn == null || it.earfcn == s.earfcn }
                        .minOfOrNull { CoverageModel.distanceMeters(it.lat, it.lon, p.lat, p.lon) }
                    if (nearestOther != null && own > 1.5 * nearestOther) overshoot++
                }
            }
            val overshootPct = overshoot * 100 / list.size
            // Another site on the same carrier within 1 km makes the sector's surroundings dense.
            val dense = usable.any {
                (it.lat != s.lat || it.lon != s.lon) && (it.earfcn == null || s.earfcn == null || it.earfcn == s.earfcn) &&
                    CoverageModel.distanceMeters(s.lat, s.lon, it.lat, it.lon) <= 1000.0
            }
            val partner = partners.maxByOrNull { it.value }?.key
            // SectorPoint order: name, pci, lat, lon, azimuth, samples, avgRsrp, radiusM, typicalReach,
            // weakPercent, measuredCi, ciMedian, overlapPercent, overlapPartner, pollutionPercent,
            // overshootPercent, overshootWarning, dense, cellCount (same-carrier cells heard),
            // spread (share served outside the beam), weight (samples).
            rows.add(SectorPoint(s.name, s.pci, s.lat, s.lon, s.azimuth, list.size, avgRsrp, Math.round(reach).toInt(),
                Math.round(typical).toInt(), weak * 100 / list.size, cis.isNotEmpty(),
                if (cis.isEmpty()) 999 else percentileIntValue(cis.sorted(), 0.5),
                overlap * 100 / list.size, partner?.let { "PCI $it" }, pollution * 100 / list.size, overshootPct,
                overshootPct >= 10, dense, heard.size, outside * 100 / list.size, list.size))
        }
        rows.sortByDescending { it.samples }
        val flagged = rows.filter { it.overshootWarning }
        val note = when {
            rows.isEmpty() -> "No sector of the tower file has 5 or more measurements in this recording (matched by PCI). Check the PCIs of the file, or drive closer to the towers."
            flagged.isEmpty() -> "No sector overshoots in this recording."
            else -> flagged.size.toString() + " sector(s) serve well past a closer site: " +
                flagged.sortedByDescending { it.overshootPercent }.take(3).joinToString(", ") { it.name + " (" + it.overshootPercent + "%)" } +
                ". Check their tilt."
        }
        return EventEntry(rows, matched, located, measured, note)
    }

    /** Sector analysis of a recording's readings against the tower file (PDF report). */
    @JvmStatic
    fun buildSiteList(sites: List<Site>, readings: List<*>): EventEntry {
        val points = ArrayList<Point>()
        for (o in readings) {
            val r = o as CellSnapshot2
            val lat = r.lat ?: continue
            val lon = r.lon ?: continue
            if (r.rsrp == Int.MAX_VALUE || r.pci == Int.MAX_VALUE) continue
            val n = r.neighbours.mapNotNull { e ->
                val t = e as? Triple<*, *, *> ?: return@mapNotNull null
                val a = (t.first as? Number)?.toInt() ?: return@mapNotNull null
                val b = (t.second as? Number)?.toInt() ?: return@mapNotNull null
                val c = (t.third as? Number)?.toInt() ?: return@mapNotNull null
                Triple(a, b, c)
            }
            points.add(Point(lat, lon, r.pci, r.earfcn, r.rsrp, n))
        }
        return analyzeSectors(sites, points, points.size)
    }

    /** Sector analysis of the live track (the map's sector layer). */
    @JvmStatic
    fun analyzeCells(sites: List<Site>, samples: List<CellScan>): EventEntry {
        val points = samples.filter { it.servingRsrp != Int.MAX_VALUE }
            .map { Point(it.lat, it.lon, it.servingPci, it.servingEarfcn, it.servingRsrp, it.neighbors) }
        return analyzeSectors(sites, points, samples.size)
    }

    // ---------------------------------------------------------------- modem capture files

    /** Unsigned 16-bit value, little-endian (the byte order of the raw capture records). */
    @JvmStatic
    fun readU16(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xff) or ((data[offset + 1].toInt() and 0xff) shl 8)

    /** The bits of the bytes, most significant bit of each byte first: 0xA0 gives "10100000". */
    @JvmStatic
    fun toBitString(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 8)
        for (b in bytes) {
            val v = b.toInt() and 0xff
            for (bit in 7 downTo 0) sb.append(if ((v shr bit) and 1 == 1) '1' else '0')
        }
        return sb.toString()
    }

    /** One GSMTAP packet of a capture: time (s), GSMTAP type and sub-type, uplink flag, ARFCN and payload. */
    private class TapPacket(val time: Double, val type: Int, val subType: Int, val uplink: Boolean,
                            val arfcn: Int, val payload: ByteArray)

    private const val GSMTAP_PORT = 4729
    private const val TAP_UM = 1
    private const val TAP_UMTS_RRC = 12
    private const val TAP_LTE_RRC = 13
    private const val TAP_LTE_NAS = 18

    /**
     * The GSMTAP packets (UDP port 4729) of a pcap capture, in file order. Classic pcap in either
     * byte order, micro- or nanosecond stamps; link types Ethernet, raw IP, Linux cooked (v1/v2)
     * and BSD loopback. Anything else, or a damaged record, ends the reading.
     */
    private fun readTapPackets(data: ByteArray): List<TapPacket> {
        val out = ArrayList<TapPacket>()
        if (data.size < 24) return out
        val magicLe = u32(data, 0, true)
        val little = magicLe == 0xa1b2c3d4L || magicLe == 0xa1b23c4dL
        val magic = u32(data, 0, little)
        if (magic != 0xa1b2c3d4L && magic != 0xa1b23c4dL) return out
        val fracScale = if (magic == 0xa1b23c4dL) 1e-9 else 1e-6
        val linkType = u32(data, 20, little).toInt()
        var off = 24
        while (off + 16 <= data.size) {
            val sec = u32(data, off, little)
            val frac = u32(data, off + 4, little)
            val len = u32(data, off + 8, little).toInt()
            val start = off + 16
            if (len < 0 || start + len > data.size) break
            off = start + len
            val time = sec + frac * fracScale
            val ip = when (linkType) {
                1 -> etherPayload(data, start, len)
                101, 228, 229 -> start
                113 -> if (len >= 16) start + 16 else -1
                276 -> if (len >= 20) start + 20 else -1
                0 -> if (len >= 4) start + 4 else -1
                else -> -1
            }
            val end = start + len
            if (ip < 0 || ip >= end) continue
            // IPv4 or IPv6 carrying UDP
            val version = (data[ip].toInt() and 0xff) shr 4
            val udp: Int
            if (version == 4) {
                val ihl = (data[ip].toInt() and 0x0f) * 4
                if (ip + ihl + 8 > end || (data[ip + 9].toInt() and 0xff) != 17) continue
                udp = ip + ihl
            } else if (version == 6) {
                if (ip + 48 > end || (data[ip + 6].toInt() and 0xff) != 17) continue
                udp = ip + 40
            } else continue
            val srcPort = u16be(data, udp)
            val dstPort = u16be(data, udp + 2)
            if (srcPort != GSMTAP_PORT && dstPort != GSMTAP_PORT) continue
            val tap = udp + 8
            if (tap + 16 > end) continue
            val hdrLen = (data[tap + 1].toInt() and 0xff) * 4
            if (hdrLen < 16 || tap + hdrLen > end) continue
            val arfcnField = u16be(data, tap + 4)
            out.add(TapPacket(time, data[tap + 2].toInt() and 0xff, data[tap + 12].toInt() and 0xff,
                arfcnField and 0x4000 != 0, arfcnField and 0x3fff, data.copyOfRange(tap + hdrLen, end)))
        }
        return out
    }

    /** Start of the IP header in an Ethernet frame (VLAN tags skipped), or -1 when it holds no IP. */
    private fun etherPayload(data: ByteArray, start: Int, len: Int): Int {
        var typeAt = start + 12
        while (typeAt + 2 <= start + len) {
            val type = u16be(data, typeAt)
            if (type == 0x8100 || type == 0x88a8) { typeAt += 4; continue }
            return if (type == 0x0800 || type == 0x86dd) typeAt + 2 else -1
        }
        return -1
    }

    private fun u32(data: ByteArray, at: Int, little: Boolean): Long {
        var v = 0L
        for (i in 0 until 4) {
            val b = (data[at + (if (little) 3 - i else i)].toLong() and 0xff)
            v = (v shl 8) or b
        }
        return v
    }

    private fun u16be(data: ByteArray, at: Int): Int =
        ((data[at].toInt() and 0xff) shl 8) or (data[at + 1].toInt() and 0xff)

    /**
     * The packets of a pcap modem capture (GSMTAP): time in seconds, GSMTAP type as protocol (1 GSM,
     * 12 UMTS RRC, 13 LTE RRC, 18 LTE NAS), direction 1 for uplink and 0 for downlink, payload.
     */
    @JvmStatic
    fun parsePackets(data: ByteArray): ArrayList<ModemStream> {
        val out = ArrayList<ModemStream>()
        for (p in readTapPackets(data)) out.add(ModemStream(p.time, p.type, if (p.uplink) 1 else 0, p.payload))
        return out
    }

    /**
     * The cells of a UMTS RRC measurement report (uplink RRC message, UL-DCCH): per cell of the
     * intra-frequency results its PSC, CPICH RSCP (dBm), Ec/No (dB) and path loss (dB, 0 when not
     * reported), the first cell of the report marked. Null when the message is no measurement
     * report or cannot be decoded (the UMTS RRC schema must be loaded).
     */
    @JvmStatic
    fun parseRrcReports(time: Double, payload: ByteArray): ArrayList<MeasurementReport>? {
        val decoded = RrcSchemaDecoder.decodeUrrcChannel("UL-DCCH", hexOf(payload)) ?: return null
        val report = RrcSchemaDecoder.findByKey(decoded, "measurementReport") ?: return null
        val cells = RrcSchemaDecoder.findByKey(report, "intraFreqMeasuredResultsList") as? List<*> ?: return null
        val out = ArrayList<MeasurementReport>()
        for (cell in cells) {
            val psc = (RrcSchemaDecoder.findByKey(cell, "primaryScramblingCode") as? Number)?.toInt() ?: continue
            val ecnoLevel = (RrcSchemaDecoder.findByKey(cell, "cpich-Ec-N0") as? Number)?.toInt() ?: continue
            val rscpLevel = (RrcSchemaDecoder.findByKey(cell, "cpich-RSCP") as? Number)?.toInt() ?: continue
            val pathloss = (RrcSchemaDecoder.findByKey(cell, "pathloss") as? Number)?.toInt() ?: 0
            // Reported levels (TS 25.133): RSCP level n is -116 + n dBm, Ec/No level n is -24.5 + n/2 dB.
            out.add(MeasurementReport(time, psc, rscpLevel - 116, -24.5 + ecnoLevel / 2.0, pathloss, out.isEmpty()))
        }
        return if (out.isEmpty()) null else out
    }

    /**
     * One cell of a UMTS measurement report read from the PER bits of a raw capture record (TS
     * 25.331 CellMeasuredResults, FDD) starting at bit pos: cell identity and synchronisation
     * info skipped when present, then the primary scrambling code, CPICH Ec/No and RSCP, which must
     * both be present and in range. Gives RawSample(Ec/No dB, RSCP dBm, PSC), or null.
     */
    @JvmStatic
    fun decodeUmtsCell(pos: Int, body: String): RawSample? {
        var p = pos
        fun bits(n: Int): Int? {
            if (p + n > body.length) return null
            val v = body.substring(p, p + n).toInt(2)
            p += n
            return v
        }
        val hasIdentity = bits(1) ?: return null
        val hasSync = bits(1) ?: return null
        if (hasIdentity == 1) bits(28) ?: return null
        if (hasSync == 1) {
            // CellSynchronisationInfo, FDD: optional COUNT-C-SFN difference (4 + 8 bits), then Tm (16 bits)
            if (bits(1) != 0) return null
            val hasCount = bits(1) ?: return null
            if (hasCount == 1) bits(12) ?: return null
            bits(16) ?: return null
        }
        if (bits(1) != 0) return null // modeSpecificInfo: fdd
        val hasEcno = bits(1) ?: return null
        val hasRscp = bits(1) ?: return null
        val hasPathloss = bits(1) ?: return null
        val psc = bits(9) ?: return null
        if (hasEcno != 1 || hasRscp != 1) return null
        val ecno = bits(6) ?: return null
        val rscp = bits(7) ?: return null
        if (hasPathloss == 1) bits(7) ?: return null
        if (ecno > 49 || rscp > 91) return null
        return RawSample(-24.5 + ecno / 2.0, rscp - 116, psc)
    }

    /**
     * Offset of the body of a GSM RR message (protocol discriminator 6) of type msgType in a
     * captured GSM frame, or -1: the two header layouts the BA-list reading of ReadRecordingTask
     * accepts (discriminator at byte 3 or 2), then the GSMTAP ones (byte 1 after the L2 pseudo
     * length on BCCH, byte 5 after the L1 and LAPDm headers on SACCH).
     */
    private fun rrStart(pl: ByteArray, msgType: Int): Int {
        for (pd in intArrayOf(3, 2, 1, 5)) {
            if (pl.size > pd + 1 && (pl[pd].toInt() and 0xff) == 6 && (pl[pd + 1].toInt() and 0xff) == msgType) return pd + 2
        }
        return -1
    }

    /**
     * The serving cell of a GSM System Information 3 (TS 44.018 9.1.35): CellId(LAC, MCC, MNC,
     * cell id), or null when the frame is no SI3.
     */
    @JvmStatic
    fun parseCellHeader(pl: ByteArray): CellId? {
        val at = rrStart(pl, 0x1b)
        if (at < 0 || pl.size < at + 7) return null
        val cid = ((pl[at].toInt() and 0xff) shl 8) or (pl[at + 1].toInt() and 0xff)
        val o1 = pl[at + 2].toInt() and 0xff
        val o2 = pl[at + 3].toInt() and 0xff
        val o3 = pl[at + 4].toInt() and 0xff
        val mcc = "" + (o1 and 0x0f) + (o1 shr 4) + (o2 and 0x0f)
        val mnc3 = o2 shr 4
        val mnc = "" + (o3 and 0x0f) + (o3 shr 4) + (if (mnc3 == 0x0f) "" else mnc3.toString())
        val lac = ((pl[at + 5].toInt() and 0xff) shl 8) or (pl[at + 6].toInt() and 0xff)
        return CellId(lac, mcc, mnc, cid)
    }

    /**
     * A GSM Measurement Report (TS 44.018 9.1.21, Measurement Results 10.5.2.20):
     * ScanResult(time, serving RxLev full in dBm, RxQual full, neighbours as Triple(BA index,
     * BSIC, RxLev dBm)). Null when the frame is no measurement report or its results are not valid.
     */
    @JvmStatic
    fun parseMeasurement(time: Double, pl: ByteArray): ScanResult? {
        val at = rrStart(pl, 0x15)
        if (at < 0 || pl.size < at + 3) return null
        val bits = toBitString(pl.copyOfRange(at, pl.size))
        fun field(from: Int, n: Int): Int? = if (from + n <= bits.length) bits.substring(from, from + n).toInt(2) else null
        if (field(9, 1) != 0) return null // MEAS-VALID: 0 means valid
        val rxlev = field(2, 6) ?: return null
        val rxqual = field(17, 3) ?: return null
        val count = field(23, 3) ?: return null
        val cells = ArrayList<Triple<Int, Int, Int>>()
        // 7 means no neighbour information
        if (count in 1..6) {
            for (i in 0 until count) {
                val base = 26 + i * 17
                val nLev = field(base, 6) ?: break
                val index = field(base + 6, 5) ?: break
                val bsic = field(base + 11, 6) ?: break
                cells.add(Triple(index, bsic, nLev - 110))
            }
        }
        return ScanResult(time, rxlev - 110, rxqual, cells)
    }

    private fun hexOf(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) sb.append(String.format(Locale.US, "%02X", b.toInt() and 0xff))
        return sb.toString()
    }

    private val LTE_RRC_CHANNELS = arrayOf("DL-CCCH", "DL-DCCH", "UL-CCCH", "UL-DCCH", "BCCH-BCH", "BCCH-DL-SCH", "PCCH", "MCCH")
    private val UMTS_RRC_CHANNELS = arrayOf("DL-DCCH", "UL-DCCH", "DL-CCCH", "UL-CCCH", "PCCH", "DL-SHCCH", "UL-SHCCH",
        "BCCH-FACH", "BCCH-BCH", "MCCH", "MSCH")

    /**
     * The RRC and NAS messages of a pcap capture (GSMTAP) as signalling events, in file order:
     * LTE RRC and UMTS RRC decoded with the RRC schemas (loaded from the assets here) and
     * described as in the live capture, LTE NAS decoded by NasDecoder. The position of each message
     * (PCI) is unknown in such a file (-1); the channel number is the ARFCN of the packet.
     */
    @JvmStatic
    fun parseLogRecords(context: Context, bytes: ByteArray): ArrayList<SignalSample2> {
        try {
            RrcSchemaDecoder.loadRrcSchema(context)
            RrcSchemaDecoder.loadNrrcSchema(context)
            RrcSchemaDecoder.loadUrrcSchema(context)
        } catch (_: Exception) {
        }
        val out = ArrayList<SignalSample2>()
        for (p in readTapPackets(bytes)) {
            val ms = Math.round(p.time * 1000.0)
            val hex = hexOf(p.payload)
            when (p.type) {
                TAP_LTE_RRC -> {
                    val chan = LTE_RRC_CHANNELS.getOrNull(p.subType) ?: continue
                    val decoded = RrcSchemaDecoder.decodeChannelMessage(chan, hex)
                    if (decoded != null) RrcSchemaDecoder.decodeNestedHexFields(0, decoded)
                    val sample = SignalSample2(ms, chan.startsWith("UL"), chan, SignallingCapture.messageName(decoded) ?: chan, -1,
                        p.arfcn.toLong(), hex, "LTE")
                    sample.cache = decoded
                    if (decoded != null) SignallingCapture.describeLte(sample, decoded)
                    out.add(sample)
                }
                TAP_UMTS_RRC -> {
                    val chan = UMTS_RRC_CHANNELS.getOrNull(p.subType) ?: continue
                    val decoded = RrcSchemaDecoder.decodeUrrcChannel(chan, hex)
                    val sample = SignalSample2(ms, chan.startsWith("UL"), chan, SignallingCapture.messageName(decoded) ?: chan, -1,
                        p.arfcn.toLong(), hex, "WCDMA")
                    sample.cache = decoded
                    out.add(sample)
                }
                TAP_LTE_NAS -> {
                    val sample = SignalSample2(ms, p.uplink, "NAS", NasDecoder.summarize(hex), -1, p.arfcn.toLong(), hex, "NAS")
                    sample.setText(NasDecoder.decodeNas(hex))
                    out.add(sample)
                }
            }
        }
        return out
    }

    /**
     * Text review of a pcap RRC capture: the packets per kind, the messages per name, then every
     * RRC/NAS message in time order (time, direction, channel, name).
     */
    @JvmStatic
    fun analyzeRrc(context: Context, name: String, bytes: ByteArray): String {
        val packets = readTapPackets(bytes)
        if (packets.isEmpty()) return "No GSMTAP packets found in $name (a pcap capture of GSMTAP, UDP port 4729, is expected)."
        val messages = parseLogRecords(context, bytes)
        val sb = StringBuilder()
        sb.append("RRC CAPTURE  ").append(name).append("\n")
        sb.append(packets.size).append(" packets: ")
            .append(packets.count { it.type == TAP_LTE_RRC }).append(" LTE RRC, ")
            .append(packets.count { it.type == TAP_UMTS_RRC }).append(" UMTS RRC, ")
            .append(packets.count { it.type == TAP_LTE_NAS }).append(" LTE NAS, ")
            .append(packets.count { it.type == TAP_UM }).append(" GSM\n\n")
        if (messages.isEmpty()) return sb.append("No RRC or NAS message in the capture.\n").toString()
        sb.append("MESSAGES\n")
        val byName = LinkedHashMap<String, Int>()
        for (m in messages) byName[m.meta + " " + m.label] = (byName[m.meta + " " + m.label] ?: 0) + 1
        for ((k, v) in byName.entries.sortedByDescending { it.value }) sb.append("  ").append(k).append(": ").append(v).append("\n")
        sb.append("\nTIMELINE\n")
        val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
        for (m in messages) {
            sb.append(timeFormat.format(java.util.Date(m.time))).append("  ").append(if (m.active) "UL" else "DL")
                .append("  ").append(m.meta).append(" ").append(m.channel).append("  ").append(m.label).append("\n")
        }
        return sb.toString()
    }
}
