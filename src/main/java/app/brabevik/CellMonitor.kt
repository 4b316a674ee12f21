package app.brabevik

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import app.map.tower.Overlay
import java.io.BufferedWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref
import work.BackgroundJob
import work.JobHandler

class CellMonitor(val context: Context) {
    val listeners = ArrayList<Any>()
    val telephonyManager = context.getSystemService(
        Context.TELEPHONY_SERVICE
    ) as TelephonyManager
    var activeTelephony: TelephonyManager = telephonyManager
    val locationManager = context.getSystemService(
        Context.LOCATION_SERVICE
    ) as LocationManager
    val powerManager = context.getSystemService(
        Context.POWER_SERVICE
    ) as PowerManager
    val prefs: SharedPreferences = context.getSharedPreferences("brabevik", Context.MODE_PRIVATE)
    val handler = Handler(Looper.getMainLooper())
    val mainExecutor: Executor = context.mainExecutor
    /**
     * These formatters are shared fields, and SimpleDateFormat is not thread-safe, so each must be
     * used from one thread at a time. Locale.US keeps the digits ASCII.
     */
    val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    val fileStampFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    var overlay: Overlay? = null
    var statusText = "Waiting for first reading..."
    /**
     * This is written and read from different threads, so it is volatile.
     */
    @Volatile var snapshot: CellSnapshot? = null
    val events = ArrayList<String>()
    val history = ArrayList<Any>()
    var recording = false
    var tickCount = 0
    var servingText: String? = null
    val track = ArrayList<Any>()
    val sessionEntries = ArrayList<SessionEntry>()
    var metric = Metric.RSRP

    // settings (persisted)
    var alertsEnabled = prefs.getBoolean("alerts", true)
    var pollMs = prefs.getLong("poll_ms", 1500L)
    var weakDbm = prefs.getInt("weak_dbm", -110)
    var pingWindowMs = prefs.getLong("ping_win_ms", 30000L)
    var watchPci = prefs.getInt("watch_pci", -1)
    var minDistance = prefs.getFloat("min_dist", 2.0f)

    var filterText = ""
    var operatorName: String? = null
    var networkType: String? = null
    var cellKey = ""
    var exportUri: Uri? = null
    var importUri: Uri? = null
    var sessionEventCount = 0
    var sessionPairCount = 0
    var sites: List<CellSite> = emptyList()
    var linkStatus: LinkStatus? = null
    var neighborText = ""
    var paused = false
    var detailText = ""
    var neighbors: List<Any> = emptyList()
    var servingCells: List<Any> = emptyList()
    var lastPci = 0
    var lastCellId: String? = null
    var screenOn = false
    var gpsEnabled = false
    var logging = false
    var mapVisible = false
    var chartVisible = false
    var selectedBand = 0
    @Volatile var bands = IntArray(0)
    var bandsText = ""
    @Volatile var registeredCells: List<Any> = emptyList()
    var registeredText = ""
    val cellStats = HashMap<Any, Any>()
    var handoverCount = 0
    var totalDistance = 0.0
    var sampleCount = 0
    var rsrpSum = 0.0
    var rsrpCount = 0
    var hasFix = false
    var lastLocation: Location? = null
    var lastFixTime = 0L
    var gpsSatellites = 0
    var testRunning = false
    val pingResults = ArrayList<Any>()
    var pingRunning = false
    var voiceEnabled = prefs.getBoolean("voice", false)
    var tts: TextToSpeech? = null
    var ttsReady = false
    var lastSpokenAt = 0L
    var autoTestMinutes = prefs.getInt("auto_test_min", 0)
    var autoPingSeconds = prefs.getInt("auto_ping_sec", 0)
    @Volatile var stopRequested = false
    val rsrpByPci = LinkedHashMap<Any, Any>()
    val rsrqByPci = LinkedHashMap<Any, Any>()
    val snrByPci = LinkedHashMap<Any, Any>()
    var summaryText = ""
    var lastEarfcn = 0
    var lastBand = 0
    var startLocation: Location? = null
    var bandwidthText = "-"
    var logFileName: String? = null
    var logFilePath: String? = null
    var logActive = false
    var logWriter: BufferedWriter? = null
    var wakeLock: PowerManager.WakeLock? = null
    var toneGenerator: ToneGenerator? = null
    val cellFirstSeen = LinkedHashMap<Any, Any>()
    val cellLastSeen = LinkedHashMap<Any, Any>()
    var lastChangeAt = -1L
    var lastPingAt = 0L
    var lastPingMs = Double.NaN
    var pingText = ""
    var lastAlertAt = 0L
    var weakAlerted = false
    var weakSince = 0L
    var lastEntry: SessionEntry? = null
    var lastEntryAt = 0L
    var lastAccuracy = 0f
    var lastTrackLocation: Location? = null
    var lastTrackAt = 0L
    var trackCount = 0
    /**
     * The minimum and maximum start at the opposite extremes, so the first sample sets both.
     */
    var minRsrp = Int.MAX_VALUE
    var maxRsrp = Int.MIN_VALUE
    val qualityBuckets = IntArray(5)
    var rsrpLevel = 0
    var rsrqLevel = 0
    var snrLevel = 0
    var lastSpeedTestAt = 0L
    var speedTestMode = 0
    var downloadMbps = 0.0
    var uploadMbps = 0.0
    var speedTestStartedAt = 0L
    var speedTestProgress = 0
    val bandColors = HashMap<Any, Any>()
    val pciColors = HashMap<Any, Any>()
    val earfcnColors = HashMap<Any, Any>()
    var recorder: Recorder? = null
    var recordingName: String? = null
    var recordingPath: String? = null
    val errorHandler = JobHandler(MonitorTask(0, this))
    val pinger = Pinger()
    val telephonyListener = TelephonyListener(this)
    val locationListener = LocationTracker(this)

    init {
        CellCatalog.listeners.add(MonitorAction(this, 4))
        try {
            val file = File(context.filesDir, "sites.csv")
            if (file.exists()) {
                sites = parseSites(file.readText())
            }
        } catch (e: Exception) {
            // An unreadable sites file is treated as having no sites.
            sites = emptyList()
        }
        try {
            // Restore the session only if it was written within the last 12 hours.
            val file = File(context.filesDir, "session.txt")
            // The 12-hour limit is 12 * 3600 * 1000 = 43,200,000 ms, compared against the file's
            // last-modified time.
            if (file.exists() && System.currentTimeMillis() - file.lastModified() <= 12 * 3600 * 1000L) {
                file.forEachLine(Charsets.UTF_8, MonitorAction(this, 1))
                // Entries of kinds 0, 1 and 6 count as events.
                sessionEventCount = sessionEntries.count { it.kind == 0 || it.kind == 1 || it.kind == 6 }
                // Kind 1 entries are counted in twos, and an odd leftover is dropped. For example,
                // 5 entries give 2 pairs.
                sessionPairCount = sessionEntries.count { it.kind == 1 } / 2
            }
        } catch (e: Exception) {
            // A read that fails part-way leaves no half-restored track or entry list.
            track.clear()
            sessionEntries.clear()
        }
        try {
            val file = File(context.filesDir, "events.log")
            if (file.exists()) {
                // Only the last 100 lines are kept. They are reversed, so the final line of the
                // file comes first in events.
                events.addAll(file.readLines().takeLast(100).reversed())
            }
        } catch (e: Exception) {}
    }

    var lastUpdateAt = 0L
    var updating = false
    var lastRedrawAt = 0L
    var lastRedrawKey: String? = null
    var lastNeighborAt = 0L
    var lastServiceAt = 0L
    var lastAnnouncement = ""
    var lastAnnouncedRsrp = Int.MAX_VALUE
    var lastAnnouncedPci = -1
    var pollJob: BackgroundJob? = null
    var lastAutoTestAt = 0L
    var autoTestRunning = false
    var lastAutoPingAt = 0L
    var lastLocationAt = 0L
    var lastWatchedPci = -1
    val pollRunnable = MonitorRunnable(this, 2)
    var pollCount = 0
    val autoTestRunnable = MonitorRunnable(this, 1)
    val autoPingRunnable = MonitorRunnable(this, 0)
    val tddBands: Set<Int> = setOf(34, 38, 39, 40, 41, 46, 48, 50, 51, 53, 77, 78, 79, 90, 96, 101, 102, 104)
    val rsrpSeries = SampleBuffer()
    val rsrqSeries = SampleBuffer()
    val snrSeries = SampleBuffer()
    @Volatile var signalStrength: SignalStrength? = null

    // column headers of the cell tables
    val lteHeader = String.format(Locale.US, "    %4s %6s %-4s %5s %4s", "PCI", "EARFCN", "Band", "RSRP", "RSRQ")
    /**
     * All headers use fixed column widths so the table rows line up beneath them.
     */
    val nrHeader = String.format(Locale.US, "    %4s %6s %-4s %5s %4s", "PCI", "ARFCN", "Band", "RSRP", "RSRQ")
    val umtsHeader = String.format(Locale.US, "    %4s %6s %5s %5s", "PSC", "UARFCN", "RSCP", "EcNo")
    val gsmHeader = String.format(Locale.US, "    %6s %5s %4s %5s", "CID", "ARFCN", "BSIC", "RSSI")

    var neighborsExpanded = false
    var lastCellInfoAt = 0L
    var lastSignalAt = 0L
    var cellInfoPending = false
    var signalPending = false
    var lastRefreshAt = 0L
    var refreshCount = 0
    var lastSeenResetAt = 0L
    val seenCells = LinkedHashSet<Any>()
    val seenPcis = HashSet<Any>()
    var minSeenRsrp = Int.MAX_VALUE
    var minSeenRsrq = Int.MAX_VALUE
    @Volatile var refreshJob: BackgroundJob? = null
    @Volatile var lastCallbackAt = 0L
    val callbackTimeoutMs = 3000L
    @Volatile var callbacksRegistered = false
    var pendingCells: List<Any>? = null
    var carrierAggregation: List<Any> = emptyList()
    var lastPlmn: String? = null
    var lastOperatorName: String? = null
    val operatorNames = HashMap<Any, Any>()
    var simSlots: List<Any> = emptyList()
    var dualSim = false
    @Volatile var serviceInfo: ServiceInfo? = null
    var roaming = false
    @Volatile var nrCells: List<Any> = emptyList()
    @Volatile var lteCells: List<Any> = emptyList()
    var forcePlmn = false
    var simSubscription = prefs.getInt("sim_sub", -1)
    var plmn: String = prefs.getString("plmn", "") ?: ""
    var plmnList: List<Any> = emptyList()
    var selectedPlmn = -1
    var plmnNames: Map<Any, Any> = emptyMap()
    var plmnStatus = ""
    var scanResults: List<Any> = emptyList()

    companion object {
        @Volatile @JvmField var instance: CellMonitor? = null

        @JvmField val SERIES_COLORS = intArrayOf(
            Color.rgb(96, 165, 214),
            Color.rgb(232, 150, 72),
            Color.rgb(120, 190, 110),
            Color.rgb(160, 140, 230),
            Color.rgb(232, 110, 160),
            Color.rgb(70, 190, 190)
        )
        @JvmField val COLOR_EXCELLENT = Color.rgb(0, 170, 0)
        @JvmField val COLOR_GOOD = Color.rgb(140, 200, 0)
        @JvmField val COLOR_FAIR = Color.rgb(255, 200, 0)
        @JvmField val COLOR_POOR = Color.rgb(255, 120, 0)
        @JvmField val COLOR_BAD = Color.rgb(220, 0, 0)
        @JvmField val COLOR_PURPLE = Color.rgb(156, 39, 176)
        @JvmField val COLOR_BLUE = Color.rgb(33, 150, 243)
        @JvmField val PALETTE = intArrayOf(
            Color.rgb(230, 25, 75), Color.rgb(60, 180, 75), Color.rgb(0, 130, 200), Color.rgb(245, 130, 48),
            Color.rgb(145, 30, 180), Color.rgb(70, 240, 240), Color.rgb(240, 50, 230), Color.rgb(128, 128, 0)
        )

        @JvmStatic
        fun duplexOf(band: Int?): String {
            // Bands 33 to 53 count as TDD, every other band number as FDD, and null as "-".
            return if (band == null) "-" else if (band in 33..53) "TDD" else "FDD"
        }

        @JvmStatic
        fun formatQuality(value: Int): String {
            // Only -40..-1 is printed. 0, positive values, values below -40 and the Int.MAX_VALUE
            // marker all show "-".
            return if (value != Int.MAX_VALUE && value < 0 && value >= -40) value.toString() else "-"
        }

        // KML coordinate "lon,lat,alt"; when extruded the altitude follows the selected metric.
        @JvmStatic
        fun kmlCoordinate(extruded: Boolean, monitor: CellMonitor, point: TrackPoint): String {
            val lat = point.lat
            val lon = point.lon
            return if (extruded) {
                var height = 0.0
                // Ordinals 0, 1 and 2 scale the point's rsrp, rsrq and snr. Int.MAX_VALUE marks a
                // missing value and leaves the height at 0. Any other metric draws a flat 60 m
                // wall.
                when (monitor.metric.ordinal) {
                    0 -> {
                        val rsrp = point.rsrp
                        if (rsrp != Int.MAX_VALUE) {
                            // Height is (rsrp + 140) clamped to 0..100 and doubled, so 0 to 200 m.
                            // For example, -95 dBm gives 45 * 2 = 90 m, and anything at or below
                            // -140 gives 0.
                            height = 2.0 * (rsrp + 140).coerceIn(0, 100)
                        }
                    }
                    1 -> {
                        val rsrq = point.rsrq
                        if (rsrq != Int.MAX_VALUE) {
                            // Height is (rsrq + 20) clamped to 0..17 times 10, so 0 to 170 m. For
                            // example, -10 gives 100 m.
                            height = 10.0 * (rsrq + 20).coerceIn(0, 17)
                        }
                    }
                    2 -> {
                        val snr = point.snr
                        if (snr != Int.MAX_VALUE) {
                            // Height is (snr + 5) clamped to 0..35 times 5, so 0 to 175 m. For
                            // example, 10 gives 75 m.
                            height = 5.0 * (snr + 5).coerceIn(0, 35)
                        }
                    }
                    else -> height = 60.0
                }
                // KML expects longitude first, then latitude, then altitude.
                lon.toString() + "," + lat + "," + height
            } else {
                lon.toString() + "," + lat + ",0"
            }
        }

        // Writes the collected coordinates as one LineString placemark (if it has at least two points) and resets them.
        @JvmStatic
        fun flushKmlLine(
            pointCount: Ref.IntRef,
            kml: StringBuilder,
            color: Ref.IntRef,
            extruded: Boolean,
            coordinates: StringBuilder,
            styles: LinkedHashMap<Int, String>
        ) {
            // A run with fewer than two points cannot form a LineString. Its coordinates are still
            // cleared below, so a lone point is dropped.
            if (pointCount.element >= 2) {
                // Each distinct colour gets a style id on first use. styles.size is read before
                // the insert, so the ids run "s0", "s1", and so on in first-seen order.
                val style = styles.getOrPut(color.element) { "s" + styles.size }
                kml.append("<Placemark><styleUrl>#")
                kml.append(style)
                kml.append("</styleUrl><LineString>")
                if (extruded) {
                    kml.append("<extrude>1</extrude><altitudeMode>relativeToGround</altitudeMode>")
                } else {
                    kml.append("<tessellate>1</tessellate>")
                }
                kml.append("<coordinates>")
                kml.append(coordinates)
                kml.append("</coordinates></LineString></Placemark>\n")
            }
            coordinates.setLength(0)
            pointCount.element = 0
        }

        @JvmStatic
        fun formatDecimal(value: Double, digits: Int): String {
            return if (value.isNaN()) {
                "-"
            } else {
                // Locale.US keeps a dot as the decimal separator whatever the device locale. NaN
                // prints "-".
                String.format(Locale.US, "%." + digits + "f", value)
            }
        }

        @JvmStatic
        fun withFallback(key: Int, value: Int): Int {
            var result = value
            if (result == Int.MAX_VALUE) {
                // Int.MAX_VALUE means "no value". The catalog is asked only then, and the result
                // stays Int.MAX_VALUE when the catalog has nothing for the key.
                result = CellCatalog.lookup(key) ?: Int.MAX_VALUE
            }
            return result
        }

        @JvmStatic
        fun formatOneDecimal(value: Double): String {
            return if (value.isNaN()) "-" else String.format(Locale.US, "%.1f", value)
        }

        // Network generation from a label such as "4G LTE".
        @JvmStatic
        fun generationOf(label: String): Int {
            // A label with no 2G to 5G prefix gives 0.
            var generation = 0
            if (label.startsWith("5G")) {
                generation = 5
            } else if (label.startsWith("4G")) {
                generation = 4
            } else if (label.startsWith("3G")) {
                generation = 3
            } else if (label.startsWith("2G")) {
                generation = 2
            }
            return generation
        }

        // First stand-alone number of 4 to 6 digits in the text.
        @JvmStatic
        fun findNumber(text: String): Int? {
            // The lookarounds reject digit runs that touch other digits. "band 3 earfcn 1300"
            // gives 1300, while "1234567" gives null. At most 6 digits always fit in an Int.
            val match = Regex("(?<![0-9])(\\d{4,6})(?![0-9])").find(text)
            if (match != null) {
                return match.groupValues[1].toIntOrNull()
            }
            return null
        }

        @JvmStatic
        fun sitesToCsv(list: List<CellSite>): String {
            // Column order here must match the field order appended for each site below.
            val builder = StringBuilder("name,lat,lon,azimuth,beamwidth,pci,earfcn,ci,enb,cell,radius,height\n")
            for (site in list) {
                // Fields are written unquoted, so commas and newlines in the name are turned into
                // spaces to keep one site per line.
                builder.append(site.name.replace(",", " ").replace("\n", " "))
                builder.append(',')
                builder.append(String.format(Locale.US, "%.6f", site.lat))
                builder.append(',')
                builder.append(String.format(Locale.US, "%.6f", site.lon))
                builder.append(',')
                val azimuth = site.azimuth
                // A NaN azimuth leaves the field empty. Other values are truncated toward zero, so
                // 45.9 is written as 45.
                builder.append(if (azimuth.isNaN()) "" else azimuth.toInt().toString())
                builder.append(',')
                builder.append(site.beamwidth.toInt())
                builder.append(',')
                // A null value becomes an empty field.
                builder.append(textOrEmpty(site.pci))
                builder.append(',')
                builder.append(textOrEmpty(site.earfcn))
                builder.append(',')
                builder.append(textOrEmpty(site.ci))
                builder.append(',')
                builder.append(textOrEmpty(site.enb))
                builder.append(',')
                builder.append(textOrEmpty(site.cell))
                builder.append(',')
                builder.append(site.radius.toInt())
                builder.append(',')
                val height = site.height
                var heightText = ""
                if (height != null) {
                    val value = height.toDouble()
                    val whole = value.toLong()
                    // whole heights are written without a decimal part
                    heightText = if (value == whole.toDouble()) whole.toString() else value.toString()
                }
                builder.append(heightText)
                builder.append('\n')
            }
            return builder.toString()
        }

        @JvmStatic
        fun textOrEmpty(value: Any?): String {
            return value?.toString() ?: ""
        }

        // Splits one CSV line on the separator, ignoring separators inside double quotes; quotes are dropped.
        @JvmStatic
        fun splitCsvLine(line: String, separator: Char): ArrayList<String> {
            // Each quote character only toggles quoting. A doubled quote therefore yields no quote
            // in the field. An empty line gives one empty field, and a trailing separator gives a
            // trailing empty field.
            val fields = ArrayList<String>()
            val current = StringBuilder()
            var inQuotes = false
            for (ch in line) {
                if (ch == '"') {
                    inQuotes = !inQuotes
                } else if (ch == separator && !inQuotes) {
                    fields.add(current.toString().trim())
                    current.setLength(0)
                } else {
                    current.append(ch)
                }
            }
            fields.add(current.toString().trim())
            return fields
        }

        @JvmStatic
        fun jsonQuote(text: String): String {
            // Backslashes are escaped first so the backslashes added for quotes and newlines are
            // not doubled again. Carriage returns are removed.
            return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\""
        }

        // KML colour string in aabbggrr order.
        @JvmStatic
        fun kmlColor(color: Int, alpha: Int): String {
            // For example, rgb(230, 25, 75) with alpha 255 gives "ff4b19e6". Alpha is expected in
            // 0..255 to stay two hex digits.
            return String.format(
                Locale.US, "%02x%02x%02x%02x",
                alpha, Color.blue(color), Color.green(color), Color.red(color)
            )
        }
    }
}
