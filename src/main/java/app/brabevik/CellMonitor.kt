/*
 * Turns the phone's cell lists and location fixes into a live view, a recorded drive track and
 * event logs. Each cell list goes through updateCells, which builds the report text and the live
 * card, checks PCI conflicts and matches sites. It then feeds the primary records to the handover,
 * 2G/3G cell-change, network-type and service-state handlers, which raise events, tones, speech
 * and map marks. While a recording is open (countConflicts), the same records also become track
 * points, CSV rows and window statistics; snapshot and describe summarise those statistics and
 * resetWindow clears them. Every change reaches the UI only through notifyChanged, which posts the
 * registered listeners to the main thread.
 */
package app.brabevik

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ToneGenerator
import android.net.TrafficStats
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthNr
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import app.brabevik.SignallingCapture
import com.example.brabevik.ReportAlarmReceiver
import com.example.brabevik.ReportService
import java.io.BufferedWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * getInstance builds the monitor from the application context and stores it in the companion's
 * instance field, so callers that go through getInstance share one monitor and one set of state.
 * Construction runs the property initialisers in order, then the init block near the end of the
 * class. That block loads the saved sites, the recent session and the event log, so those lists
 * are already filled when the first cell update arrives.
 */
class CellMonitor(@JvmField val context: Context) {

    /**
     * Change listeners. notifyChanged posts each Runnable or no-argument function to the main
     * thread and silently skips entries of any other type, so adding an object of another type
     * here compiles but is never called.
     */
    @JvmField val listeners = ArrayList<Any>()
    @JvmField val defaultTelephony = context.getSystemService(
        Context.TELEPHONY_SERVICE
    ) as TelephonyManager
    /**
     * The manager that all reads, requestCellInfoUpdate and the telephony callback use. It starts
     * as the default manager. stopUpdates, startUpdates and stopMonitoring act on whatever manager
     * this field holds when they run, so the callback has to be unregistered before the field is
     * swapped and registered again afterwards.
     */
    @JvmField var telephonyManager: TelephonyManager = defaultTelephony
    @JvmField val locationManager = context.getSystemService(
        Context.LOCATION_SERVICE
    ) as LocationManager
    @JvmField val powerManager = context.getSystemService(
        Context.POWER_SERVICE
    ) as PowerManager
    /**
     * Persisted settings file. The setting fields below read their start values from it once, at
     * construction; later edits to the file do not reach those fields. stopRecording opens the
     * same file by name to read the report switches.
     */
    @JvmField val prefs: SharedPreferences = context.getSharedPreferences("brabevik", Context.MODE_PRIVATE)
    /**
     * Main-looper handler. notifyChanged and postMessage post through it, and the poll callbacks
     * are scheduled on it and removed from it, so all of that work runs on the UI thread.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val mainExecutor: Executor = context.mainExecutor
    /**
     * Clock-only format for map-mark details and the in-memory event log; RECORD_TS is this same
     * instance.
     */
    @JvmField val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    /**
     * Full timestamp for CSV rows, the events.log file (NICE_TS is this same instance) and the KML
     * title. importLog also parses the time column back with it, so a change here makes recordings
     * written in the old format import with time 0.
     */
    @JvmField val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * File-name stamp of KML exports, giving names such as brabevik_<stamp>_3d.kml.
     */
    @JvmField val dateFormat2 = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    @JvmField var overlay: org.osmdroid.views.overlay.Overlay? = null
    @JvmField var statusText = "Waiting for first reading..."
    @Volatile @JvmField var cellSnapshot: CellSnapshot? = null
    /**
     * Event lines, newest first. recordEvent inserts at index 0 and drops the last entry beyond
     * 100. The init block refills the list with the last 100 lines of events.log, reversed so that
     * they follow the same order.
     */
    @JvmField val eventLog = ArrayList<String>()
    @JvmField val history = ArrayList<Any>()
    /**
     * Recording flag. While it is true, recordEvent copies flagged events into the CSV, and
     * updateCells stores samples, rows and window statistics. The handover, outage and conflict
     * handlers also count into the window, and site logging (siteLoggingEnabled) runs.
     * stopRecording clears it.
     */
    @JvmField var countConflicts = false
    @JvmField var tickCount = 0
    @JvmField var servingText: String? = null
    /**
     * Metric used for display and export. buildKml takes line colours from levelOf with it,
     * kmlCoordinate uses its ordinal for the extrusion height, and getSignalLabel names it.
     * Outside import mode, updateCells switches it back to RSRP whenever isAcceptable rejects it
     * for the current network generation.
     */
    @JvmField var listener = Metric.RSRP

    // settings (persisted)
    @JvmField var enabled3 = prefs.getBoolean("alerts", true)
    @JvmField var lastTime = prefs.getLong("poll_ms", 1500L)
    /**
     * Weak-signal threshold in dBm. onNetworkInfoUpdate raises the alert below it and clears it
     * only more than 5 dB above it, so a signal hovering at the threshold does not toggle the
     * alert on every update.
     */
    @JvmField var weakDbm = prefs.getInt("weak_dbm", -110)
    /**
     * Ping-pong window in milliseconds. In onNeighboringCellsUpdate, a handover back to the cell
     * just left within this time counts as a ping-pong instead of an ordinary handover.
     */
    @JvmField var lastUpdateMillis = prefs.getLong("ping_win_ms", 30000L)
    /**
     * PCI the phone is expected to be served by. -1 switches the check off; detectPciConflict only
     * acts on values from 0 to 1007.
     */
    @JvmField var watchPci = prefs.getInt("watch_pci", -1)
    /**
     * Minimum spacing in metres between stored track points. recordSample uses half the fix
     * accuracy instead when that is larger.
     */
    @JvmField var scale = prefs.getFloat("min_dist", 2.0f)

    @JvmField var filterText = ""
    @JvmField var operatorName: String? = null
    @JvmField var networkType: String? = null
    @JvmField var cellKey = ""
    @JvmField var alertUri: Uri? = null
    @JvmField var importUri: Uri? = null
    @JvmField var sessionEventCount = 0
    @JvmField var sessionPairCount = 0
    @JvmField var linkStatus: LinkStatus? = null
    @JvmField var neighborText = ""
    @JvmField var paused = false
    @JvmField var detailText = ""
    @JvmField var neighbors: List<VisibleCell> = emptyList()
    @JvmField var lastPci = 0
    @JvmField var lastCellId: String? = null
    @JvmField var screenOn = false
    @JvmField var gpsEnabled = false
    @JvmField var logging = false
    @JvmField var mapVisible = false
    @JvmField var chartVisible = false
    @JvmField var selectedBand = 0
    /**
     * Read by inThousands as the fallback when a cell reports no bandwidth. The first positive
     * entry is used, so an empty or all-zero array yields NaN.
     */
    @Volatile @JvmField var bandCounts = IntArray(0)
    @JvmField var bandsText = ""
    @Volatile @JvmField var registeredCells: List<Any> = emptyList()
    @JvmField var registeredText = ""
    // Kalman smoothing state of the location fixes (KalmanLocationListener); the session reset
    // (MenuClickListener action 11) starts it over.
    @JvmField val cellStats = TrackingState()
    @JvmField var handoverCount = 0
    @JvmField var totalDistance = 0.0
    @JvmField var sampleCount = 0
    @JvmField var rsrpSum = 0.0
    @JvmField var rsrpCount = 0
    @JvmField var hasFix = false
    @JvmField var lastLocation: Location? = null
    /**
     * Holds the window's RSRP sum, not a time. accumulateSample adds every recorded signal value
     * here, and snapshot, describe and computeQuality divide it by sampleCount2 to get the
     * average. resetWindow zeroes it.
     */
    @JvmField var lastFixTime = 0L
    @JvmField var gpsSatellites = 0
    @JvmField var testRunning = false
    @JvmField val pingResults = ArrayList<Any>()
    @JvmField var active4 = false
    /**
     * Voice switch (pref voice). recordEvent only maps an event to a phrase and speaks it while
     * this is true.
     */
    @JvmField var cellsReady = prefs.getBoolean("voice", false)
    /**
     * Speech engine, created by the first speak call. Until ttsReady is true, every later speak
     * call returns without speaking. lastChange holds the time of the last phrase sent to the
     * engine.
     */
    @JvmField var tts: TextToSpeech? = null
    @JvmField var ttsReady = false
    @JvmField var lastChange = 0L
    @JvmField var autoTestMin = prefs.getInt("auto_test_min", 0)
    @JvmField var autoPingSec = prefs.getInt("auto_ping_sec", 0)
    @Volatile @JvmField var stopRequested = false
    @JvmField val rsrpByPci = LinkedHashMap<Any, Any>()
    @JvmField val rsrqByPci = LinkedHashMap<Any, Any>()
    @JvmField val snrByPci = LinkedHashMap<Any, Any>()
    @JvmField var summaryText = ""
    @JvmField var lastEarfcn = 0
    @JvmField var lastBand = 0
    @JvmField var startLocation: Location? = null
    @JvmField var bandwidthText = "-"
    @JvmField var logFileName: String? = null
    @JvmField var logFilePath: String? = null
    @JvmField var logActive = false
    @JvmField var logWriter: BufferedWriter? = null
    @JvmField var wakeLock: PowerManager.WakeLock? = null
    @JvmField var toneGenerator: ToneGenerator? = null
    @JvmField val cellFirstSeen = LinkedHashMap<Any, Any>()
    @JvmField val cellLastSeen = LinkedHashMap<Any, Any>()
    @JvmField var lastChangeAt = -1L
    @JvmField var lastPingAt = 0L
    @JvmField var lastPingMs = Double.NaN
    @JvmField var pingText = ""
    @JvmField var lastAlertAt = 0L
    @JvmField var weakAlerted = false
    @JvmField var weakSince = 0L
    @JvmField var lastEntry: MapMark? = null
    @JvmField var lastEntryAt = 0L
    @JvmField var lastAccuracy = 0f
    @JvmField var lastTrackLocation: Location? = null
    @JvmField var lastTrackAt = 0L
    @JvmField var trackCount = 0
    /**
     * Window minimum and maximum RSRP. They start at the opposite extremes so that the first
     * sample sets both; snapshot reports 0 for each while the window has no samples.
     */
    @JvmField var minRsrp = Int.MAX_VALUE
    @JvmField var maxRsrp = Int.MIN_VALUE
    @JvmField val qualityBuckets = IntArray(5)
    @JvmField var rsrpLevel = 0
    @JvmField var rsrqLevel = 0
    @JvmField var snrLevel = 0
    @JvmField var lastSpeedTestAt = 0L
    @JvmField var speedTestMode = 0
    @JvmField var downloadMbps = 0.0
    @JvmField var uploadMbps = 0.0
    @JvmField var speedTestStartedAt = 0L
    @JvmField var speedTestProgress = 0
    @JvmField val bandColors = HashMap<Any, Any>()
    @JvmField val pciColors = HashMap<Any, Any>()
    @JvmField val earfcnColors = HashMap<Any, Any>()
    @JvmField var recorder: Recorder? = null
    @JvmField var recordingName: String? = null
    @JvmField var recordingPath: String? = null
    @JvmField val errorHandler = CoroutineExceptionHandler(MonitorTask(0, this))
    @JvmField val pinger = Pinger()
    /**
     * Telephony callback. startUpdates registers it on the current manager, and stopUpdates or
     * stopMonitoring unregisters it; active2 tracks whether it is registered, so neither side acts
     * twice.
     */
    @JvmField val telephonyListener = CellStateCallback(this)
    /**
     * Location listener for both providers. restartLocationUpdates registers it again, and
     * stopMonitoring removes it.
     */
    @JvmField val locationListener = KalmanLocationListener(this)

    @JvmField var lastUpdateAt = 0L
    @JvmField var updating = false
    @JvmField var lastRedrawAt = 0L
    @JvmField var lastRedrawKey: String? = null
    @JvmField var lastNeighborAt = 0L
    @JvmField var lastServiceAt = 0L
    @JvmField var lastAnnouncement = ""
    @JvmField var lastAnnouncedRsrp = Int.MAX_VALUE
    @JvmField var lastAnnouncedPci = -1
    @JvmField var pollJob: Job? = null
    @JvmField var lastAutoTestAt = 0L
    @JvmField var autoTestRunning = false
    @JvmField var lastAutoPingAt = 0L
    @JvmField var lastLocationAt = 0L
    @JvmField var lastWatchedPci = -1
    /**
     * Handler-posted tasks. pingCallback is the poll loop that startUpdates restarts and that
     * stopUpdates and stopMonitoring remove. stopRecording removes scanCallback and gpsCallback.
     */
    @JvmField val pingCallback = SignalPollTask(this, 2)
    @JvmField var pollCount = 0
    @JvmField val scanCallback = SignalPollTask(this, 1)
    @JvmField val gpsCallback = SignalPollTask(this, 0)
    /** NR/LTE band numbers operated as TDD. */
    @JvmField val tddBands: Set<Int> = TDD_BANDS
    @JvmField val rsrpSeries = SampleBuffer()
    @JvmField val rsrqSeries = SampleBuffer()
    @JvmField val snrSeries = SampleBuffer()
    // Latest reported signal strength; @Volatile as it is updated off the main thread.
    @Volatile @JvmField var signalStrength: SignalStrength? = null

    // column headers of the cell tables
    @JvmField val lteHeader = String.format(Locale.US, "    %4s %6s %-4s %5s %4s", "PCI", "EARFCN", "Band", "RSRP", "RSRQ")
    /**
     * updateCells prefixes every neighbour row with the matching header and a newline, so each
     * entry of its neighbour list carries its own column titles.
     */
    @JvmField val nrHeader = String.format(Locale.US, "    %4s %6s %-4s %5s %4s", "PCI", "ARFCN", "Band", "RSRP", "RSRQ")
    @JvmField val umtsHeader = String.format(Locale.US, "    %4s %6s %5s %5s", "PSC", "UARFCN", "RSCP", "EcNo")
    @JvmField val gsmHeader = String.format(Locale.US, "    %6s %5s %4s %5s", "CID", "ARFCN", "BSIC", "RSSI")

    @JvmField var neighborsExpanded = false
    @JvmField var lastCellInfoAt = 0L
    @JvmField var lastSignalAt = 0L
    @JvmField var cellInfoPending = false
    @JvmField var signalPending = false
    @JvmField var lastRefreshAt = 0L
    @JvmField var refreshCount = 0
    @JvmField var lastSeenResetAt = 0L
    @JvmField val seenCells = LinkedHashSet<Any>()
    @JvmField val seenCells2 = HashSet<Any>()
    @JvmField var minRsrp2 = Int.MAX_VALUE
    @JvmField var maxSeen = Int.MAX_VALUE
    @Volatile @JvmField var refreshJob: Job? = null
    @Volatile @JvmField var lastCallbackAt = 0L
    @JvmField val callbackTimeoutMs = 3000L
    @Volatile @JvmField var callbacksRegistered = false
    @JvmField var pendingCells: List<Any>? = null
    @JvmField var carrierAggregation: List<Any> = emptyList()
    @JvmField var lastPlmn: String? = null
    @JvmField var lastOperatorName: String? = null
    @JvmField val operatorNames = HashMap<Any, Any>()
    @JvmField var simSlots: List<Any> = emptyList()
    @JvmField var dualSim = false
    @Volatile @JvmField var serviceInfo: ServiceInfo? = null
    @JvmField var roaming = false
    @Volatile @JvmField var nrCells: List<Any> = emptyList()
    @Volatile @JvmField var lteCells: List<Any> = emptyList()
    @JvmField var forcePlmn = false
    @JvmField var simSubId = prefs.getInt("sim_sub", -1)
    /** "MCC/MNC" the cell list is restricted to; empty keeps every cell. */
    @JvmField var operatorFilter: String = prefs.getString("plmn", "") ?: ""
    @JvmField var plmnList: List<Any> = emptyList()
    @JvmField var selectedPlmn = -1
    @JvmField var plmnNames: Map<Any, Any> = emptyMap()
    @JvmField var plmnStatus = ""
    @JvmField var scanResults: List<Any> = emptyList()



    @Volatile @JvmField var running = false
    @JvmField var enabled2 = false
    @JvmField var active = false
    @JvmField var active3 = false
    /**
     * Holds the window's RSRQ sum, not a cell id. accumulateSample adds each available RSRQ here
     * and counts it in sampleCount3; snapshot divides the two for the average.
     */
    @JvmField var lastCellId2 = 0L
    /**
     * Start of the statistics window in elapsed-realtime milliseconds, set by resetWindow.
     * snapshot and describe measure the duration from it, so the duration is wrong until
     * resetWindow has run once.
     */
    @JvmField var lastCellTime = 0L
    @JvmField var intervalMs = 0L
    /**
     * Live card data from calculateStats. updateCells stores null when that call throws or when
     * nothing is registered.
     */
    @Volatile @JvmField var liveSnapshot2: LiveSnap? = null
    /**
     * Speed-test guard. startSpeedTest sets it and returns at once while it is already true.
     */
    @JvmField var isDirty = false
    @JvmField var eventEventCount = 0
    @JvmField var cellCount2 = 0
    @JvmField var averageDistance = 0.0
    @JvmField var carrierName2 = "off"
    /**
     * Location that getRecentLocation returns, whatever its age, while autoStart is set.
     */
    @JvmField var cachedLocation: Location? = null
    /**
     * Holds the distance travelled during the window in metres, not an accuracy. accumulateSample
     * sums the steps between fixes, and snapshot and describe divide by 1000 to show kilometres.
     */
    @JvmField var accuracy = 0f
    @Volatile @JvmField var cachedCell: Triple<String, String, String>? = null
    /**
     * Whether the current stay off LTE began while collecting was true. onNetworkInfoUpdate then
     * reports the stay as a CSFB with call timings rather than as a plain excursion.
     */
    @JvmField var cellLocked = false
    @JvmField var lastCellKey: String? = null
    @JvmField var bufferSize = 0
    @JvmField var lastAlertTime = 0L
    @JvmField var hangCount = 0

    /**
     * Single worker thread, so coverage computations from loadCoverage run one after another and
     * never overlap.
     */
    @JvmField val executor: Executor = Executors.newSingleThreadExecutor()
    @JvmField val counters = IntArray(5)


    @JvmField var cellCountCache = 0
    @JvmField var lastRatType = 0
    @JvmField var exportName: String? = null
    @JvmField var currentSite: SiteMatch? = null
    /**
     * Import mode. importLog sets it; getCells, getPlacemarks and currentCellId then serve the
     * imported samples and marks instead of live data, and updateCells stops switching the metric.
     */
    @JvmField var enabled = false
    @JvmField var lastSampleTime = 0L
    @JvmField var selectedIndex = 0
    @JvmField var lastUpdateTime = 0L
    // Агрегированные метрики сессии.
    @JvmField var caSamples = 0
    /**
     * Holds the number of ping-pongs counted while recording, not a hash. snapshot reports it as
     * the ping-pong figure, describe prints it next to the handover count, and resetWindow zeroes
     * it.
     */
    @JvmField var cellKeyHash = 0
    @JvmField var startTime = 0L
    @JvmField var updateCount = 0
    @JvmField var lastLevel = 0
    @JvmField var previousLocation: Location? = null
    @JvmField var lastSaveTime = 0L
    @JvmField var lastScan: CellScan? = null
    @JvmField var lastLabel: String? = null
    /**
     * Readings waiting for a usable location fix, oldest first and capped at 3000. recordSample
     * fills it; addInterpolatedSamples places the readings on the track and clears it once a fix
     * returns.
     */
    @JvmField val gpsBuffer = ArrayList<PendingPing>()
    @JvmField val diagStampFormat = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    @JvmField val pendingEvents = ArrayList<Any?>()
    @JvmField var networkState: NetworkState? = null
    @JvmField var lastLocationTime = 0L
    @JvmField var displayMode = 0
    @JvmField var sites: List<Site> = emptyList()
    @JvmField var loaded = false
    @JvmField val cellCache = LinkedHashMap<String, ArrayList<Site>>()
    @JvmField val cellsByEarfcn = LinkedHashMap<Int, CellStats2>()
    @JvmField var lastTech: String? = null
    /**
     * Network label of the last update, such as 4G LTE or 5G NSA. currentCellId turns it into a
     * generation number.
     */
    @JvmField var activeTech: String = ""
    /**
     * Window counts keyed by labels such as PCI 42, 3G PSC 7 CID 1234 or 2G CID 99 f60. snapshot
     * turns them into the top five shares.
     */
    @JvmField val cellCounts = HashMap<String, Int>()
    lateinit var signalHistory: SignalHistory
    /**
     * Size of cellRecords when the centroid index was last built. The starting value -1 can never
     * equal a list size, so the first findCentroid call always builds the index.
     */
    @JvmField var cachedSize = -1
    /**
     * Holds the centroid index of findCentroid, not band names. The key is the PCI plus the cell
     * id shifted right by 8; the value is the median latitude and longitude of that cell's best
     * records.
     */
    @JvmField var bandNames: Map<Pair<Int, Int>, Pair<Double, Double>> = emptyMap()

    /**
     * Appends a timestamped line to diag.log in the app's files directory. Any I/O failure is
     * swallowed, so diagnostics never interrupt the caller.
     */
    fun appendDiagLog(msg: String) {
        try {
            File(context.filesDir, "diag.log").appendText(diagStampFormat.format(Date()) + "  " + msg + "\n")
        } catch (e: Exception) {
        }
    }

    fun flushPending(async: Boolean) {
        if (enabled && cellRecords.isEmpty() && events.isEmpty()) return
        // The copies are taken on the calling thread, so the task works on fixed lists even when
        // it runs on a new thread while cellRecords and events keep changing on the main thread.
        val records = cellRecords.toList()
        val points = events.toList()
        val task = UiDispatch(this, records, points, 8)
        if (async) {
            Thread(task).start()
        } else {
            task.run()
        }
    }

    /**
     * Generation of the data on screen. While an import is shown, this is the gen field of the
     * selected imported sample, with the index clamped into range; otherwise it is the live label
     * passed through generationOf. For example, 4G LTE gives 4 and an empty label gives 0.
     */
    fun currentCellId(): Int {
        if (enabled) {
            val list = cellSamples
            if (list.isNotEmpty()) return list[selectedIndex.coerceIn(0, list.size - 1)].gen
        }
        return generationOf(activeTech)
    }

    /**
     * Replaces the site list and drops the current match, which could point to a removed site. The
     * list is then written as CSV so that the init block reloads it on the next start.
     */
    fun saveSites(list: List<Site>) {
        sites = list
        currentSite = null
        try {
            File(context.filesDir, "sites.csv").writeText(toCsv(list))
        } catch (e: Exception) {
            // сохранение не удалось — список остаётся только в памяти
        }
        notifyChanged()
    }

    /**
     * Saves text as a new file under Downloads/BrabeVik through MediaStore and returns the display
     * name. It returns null when the entry cannot be created or writing fails.
     */
    fun buildExport(name: String, mime: String, content: String): String? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BrabeVik")
        }
        return try {
            val resolver = context.contentResolver
            // A null insert result means no file was created, so there is nothing to clean up.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            // When no output stream comes back, the call chain writes nothing and the name is
            // still returned. When writing throws, the new entry is deleted before the exception
            // reaches the outer catch, so no empty file is left in Downloads.
            try { resolver.openOutputStream(uri)?.bufferedWriter()?.use {
                it.write(content)
            } } catch (e: Exception) { resolver.delete(uri, null, null); throw e }
            name
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Speaks a phrase. The first call only creates the engine and hands this phrase to
     * SpeechInitListener; later calls are dropped while ttsReady is false. Errors are ignored, so
     * speech can never break event logging.
     */
    fun speak(message: String) {
        try {
            val engine = tts
            if (engine == null) {
                tts = TextToSpeech(context, SpeechInitListener(this, message))
                return
            }
            if (!ttsReady) return
            val now = SystemClock.elapsedRealtime()
            // A phrase within 2.5 s of the previous one flushes the queue instead of being queued
            // behind it, so in a burst of events only the latest is heard. Events at 0 s and 1 s
            // speak only the second; an event at 4 s is queued behind whatever is still being
            // spoken.
            val mode = if (now - lastChange < 2500) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            lastChange = now
            engine.speak(message, mode, null, "nm")
        } catch (e: Exception) {
            // ошибки синтеза речи молча пропускаем
        }
    }

    // Медианный центр сот по ключу (pci, ci >> 8); индекс пересобирается при изменении числа записей.
    fun findCentroid(ci: Int, band: Int?): Pair<Double, Double>? {
        // The index is rebuilt only when the record count differs from the count at the last
        // build, so repeated lookups between track updates reuse it.
        if (cellRecords.size != cachedSize) {
            cachedSize = cellRecords.size
            // Records without a PCI are skipped. A cell id that is not a number groups under -1 as
            // the second key part, and groups with fewer than three records are dropped as too
            // thin.
            bandNames = cellRecords
                .filter { it.pci != Int.MAX_VALUE }
                .groupBy { it.pci to (it.ci.toLongOrNull()?.let { v -> (v shr 8).toInt() } ?: -1) }
                .mapNotNull { (key, list) ->
                    if (list.size < 3) return@mapNotNull null
                    // Keeps at least 3 records, or the first fifth in RecordComparator(23) order
                    // when there are more. For example, 20 records keep 4.
                    val top = list.sortedWith(RecordComparator(23))
                        .take(maxOf(3, list.size / 5))
                    // Latitude and longitude take their medians separately, at index size / 2.
                    // With 4 kept records, the third-smallest value of each is used, so a single
                    // outlying record cannot pull the centre away.
                    key to (top.map { it.lat }.sorted()[top.size / 2] to
                        top.map { it.lon }.sorted()[top.size / 2])
                }
                .toMap(HashMap())
        }
        // The band argument is matched against the second key part, which is the shifted cell id.
        // Without an exact hit, the first entry with the same PCI is returned, in the HashMap's
        // iteration order; with several such entries, which one comes back is not defined.
        band?.let { bandNames[ci to it]?.let { c -> return c } }
        return bandNames.entries.firstOrNull { it.key.first == ci }?.value
    }

    // Соты, где один вариант набрал не меньше 60% из минимум 5 замеров;
    // в пределах сайта — по одной на пару (pci, earfcn).
    fun collectTopCells(): ArrayList<SiteSample> {
        // Pairs of the best sample and its reading count for every sector that passes the share
        // threshold.
        val pcis = ArrayList<Pair<SiteSample, Int>>()
        for (stats in cellsByKey.values) {
            val total = stats.samples.values.sum()
            // Each sector's samples map counts readings per PCI (updateSiteMatches fills it), and
            // the most frequent PCI is the candidate. With 10 readings, 6 for one PCI passes,
            // because 60 is not below 60; 5 of 10 fails.
            val feliz = stats.samples.maxByOrNull { it.value } ?: continue
            if (total < 5 || feliz.value * 10 < total * 6) continue
            // bands holds the strongest sample per PCI. A sector without a stored sample for its
            // winning PCI is skipped.
            val best = stats.bands[feliz.key] ?: continue
            pcis.add(best to feliz.value)
        }
        val result = ArrayList<SiteSample>()
        // Sites are grouped by exact name and coordinate equality.
        pcis.groupBy { Triple(it.first.site.name, it.first.site.lat, it.first.site.lon) }
            .forEach { (_, list) ->
                val seen = HashSet<Pair<Int, Int>>()
                // Only the first sample in RecordComparator(24) order is kept for each (pci,
                // earfcn).
                list.sortedWith(RecordComparator(24)).forEach {
                    // The set keeps one entry per (PCI, EARFCN) within each site group, the first
                    // in sort order. Entries of different sites are never compared, so the same
                    // pair can appear once for each site.
                    if (seen.add(it.first.pci to it.first.earfcn)) result.add(it.first)
                }
            }
        return result
    }


    @JvmField var logCount = 0
    @JvmField var logUri: Uri? = null
    @JvmField var selection: SiteMatch? = null
    @JvmField var plainText = false
    @JvmField var hasReadPhoneState = false
    @JvmField var monitoring = false
    @JvmField var lastEvent: MapMark? = null
    @JvmField var lastPingTime = 0L
    @JvmField var healed: Boolean = false
    @JvmField var hasCoarseLocation = false
    @JvmField var avgSinr = 0.0
    @JvmField var autoStart = false
    @Volatile
    @JvmField var pendingTask: Triple<*, *, *>? = null
    @JvmField var bestRsrp = 0
    @JvmField var autoPing = false
    @JvmField var started = false
    @Volatile
    @JvmField var coverage: ChartData? = null
    @JvmField var showCoverage = false
    @JvmField var intervalMs2 = 0L
    @JvmField var deviceModel: String? = null
    @JvmField var simSlot = 0
    @JvmField var operatorCode: String? = null
    lateinit var filteredCells: List<TrackPoint>
    lateinit var selectedPlacemarks: List<MapMark>
    @JvmField var lastTac: String? = null
    lateinit var servingCells: LinkedHashMap<String, CellRecord>
    lateinit var cellIndex2: HashMap<String, Int>
    @JvmField var selectedTab = 0
    @JvmField var createdAt = 0L
    @JvmField var neighbours: List<Any>? = null
    @Volatile
    @JvmField var cachedSites: List<CellSpec>? = null
    @Volatile
    @JvmField var cachedCells: List<Sample>? = null

    /**
     * Builds the KML document and saves it to Downloads, returning the file name or null. The
     * track becomes coloured line strings, then the map marks and up to 3000 sites become point
     * placemarks. The line styles are written into the header only at the end, because the set of
     * colours is known only once the body is finished.
     */
    fun buildKml(threeD: Boolean): String? {
        if (getCells().isEmpty() && getPlacemarks().isEmpty() && sites.isEmpty()) {
            return null
        }
        val styles = LinkedHashMap<Int, String>()
        val body = StringBuilder()
        // IntRef holders let flushKmlLine reset the point count and read the current colour held
        // in this method's state.
        val level = Ref.IntRef()
        val coords = StringBuilder()
        val points = Ref.IntRef()
        var previous: TrackPoint? = null
        // One line string per run of samples with the same level
        for (sample in getCells()) {
            val value = Metrics.levelOf(listener, sample)
            // A sample flagged as a new segment flushes the current line without joining it to the
            // previous point, so gaps and jumps in the track are not bridged in the export.
            if (previous != null && !sample.newSegment) {
                // A new line starts with the previous point, so adjacent lines share a vertex and
                // the track shows no gap between colours. With values A, A, B, the second sample
                // starts [p0, p1] with its own value A; the third, with value B, flushes that line
                // and starts [p1, p2].
                if (points.element == 0 || value != level.element) {
                    flushKmlLine(points, body, level, threeD, coords, styles)
                    level.element = value
                    coords.append(kmlCoordinate(threeD, this, previous))
                    points.element = 1
                }
                coords.append(' ')
                coords.append(kmlCoordinate(threeD, this, sample))
                points.element++
            } else {
                flushKmlLine(points, body, level, threeD, coords, styles)
            }
            previous = sample
        }
        // Flushes the last run; a run that holds a single point writes nothing.
        flushKmlLine(points, body, level, threeD, coords, styles)
        for (mark in getPlacemarks()) {
            // Icons by mark type as this class assigns them: 0 cell change, 1 ping-pong, 2 outage,
            // 3 note, 5 PCI conflict, 6 frequency change, 7 network change. Any other type, such
            // as importLog's speed-test type 4, gets the default icon.
            val icon = when (mark.type) {
                0 -> "\u270b"
                1 -> "\u26a0"
                2 -> "\u274c"
                3 -> "\ud83d\udccc"
                5 -> "\u26a0 PCI"
                6 -> "\u2194"
                7 -> "\ud83d\udd00"
                else -> "\u26a1"
            }
            // stripMarkup removes &, < and > rather than escaping them, which keeps labels from
            // breaking the XML at the cost of those characters.
            body.append("<Placemark><name>" + stripMarkup(icon + " " + mark.label) + "</name>")
            body.append("<description>" + stripMarkup(mark.title + "\n" + mark.detail) + "</description>")
            body.append("<Point><coordinates>" + mark.lon + "," + mark.lat + ",0</coordinates></Point></Placemark>\n")
        }
        // At most the first 3000 sites are exported, in list order; the rest are left out
        // silently.
        for (site in sites.take(3000)) {
            var azimuthText = ""
            if (!site.azimuth.isNaN()) {
                azimuthText = "azimuth " + site.azimuth.toInt() + ", beamwidth " + site.beamwidth.toInt()
            }
            body.append("<Placemark><name>" + stripMarkup("\ud83d\uddfc " + site.name) + "</name>")
            body.append("<description>" + stripMarkup(azimuthText) + "</description>")
            body.append("<Point><coordinates>" + site.lon + "," + site.lat + ",0</coordinates></Point></Placemark>\n")
        }
        // The document header goes in front of the finished body, so the styles collected while
        // flushing lines come before the placemarks that refer to them.
        val kml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n")
        kml.append("<name>BrabeVik " + listener.label + (if (threeD) " 3D" else "") + " " + dateFormat.format(Date()) + "</name>\n")
        kml.append("<description>" + stripMarkup("BrabeVik by Sample Author - \u00a9 2026 Sample Author. All rights reserved.")
                + "</description>\n")
        // One style per distinct line colour, with the ids that flushKmlLine gave out in first-use
        // order. 3D output also adds a polygon style at alpha 153 of 255 for the extruded walls
        // and uses thinner lines.
        for ((color, id) in styles) {
            val lineColor = kmlColor(color, 255)
            val width = if (threeD) 3 else 5
            kml.append("<Style id=\"" + id + "\"><LineStyle><color>" + lineColor + "</color><width>").append(width)
                .append("</width></LineStyle>")
            if (threeD) {
                kml.append("<PolyStyle><color>" + kmlColor(color, 153) + "</color></PolyStyle>")
            }
            kml.append("</Style>\n")
        }
        kml.append(body).append("</Document></kml>\n")
        val fileName = "brabevik_" + dateFormat2.format(Date()) + (if (threeD) "_3d" else "") + ".kml"
        return buildExport(fileName, "application/vnd.google-earth.kml+xml", kml.toString())
    }

    /**
     * Sectors of the site without duplicates. sameCell treats azimuths less than 0.5° apart as one
     * sector, and because findSameSites sorts by azimuth, the first sector of each such group is
     * the one kept.
     */
    fun uniqueCells(site: Site): ArrayList<Site> {
        val list = ArrayList<Site>()
        for (candidate in findSameSites(site)) {
            if (list.none { sameCell(it, candidate) }) {
                list.add(candidate)
            }
        }
        return list
    }

    // eNodeB id taken from the LTE cell id
    fun getLteEnbId(): Int? {
        // cellsByRat holds the latest record per technology from onNeighboringCellsUpdate;
        // onServiceStateInferred clears it when service returns after an outage.
        val cell = cellsByRat["LTE"] ?: return null
        val cellId = cell.cellId ?: return null
        val number = cellId.toLongOrNull() ?: return null
        // The shift drops the low 8 sector bits: cell id 12345678 gives eNB 48225.
        return (number shr 8).toInt()
    }

    /**
     * Returns the PCI of the latest LTE record, not a signal value, or null when the PCI is
     * unknown.
     */
    fun getLteSignal(): Int? {
        val cell = cellsByRat["LTE"] ?: return null
        if (cell.pci != Int.MAX_VALUE) {
            return cell.pci
        }
        return null
    }

    /**
     * The caches are computed only when switching on, from the track as it is at that moment.
     * Switching off only clears the flag and keeps the old caches.
     */
    fun setFiltering(z: Boolean) {
        if (z) {
            val valid = TrackFilter.clean(cellRecords)
            cachedCells = TrackFilter.limit(valid, 400)
            cachedSites = TrackFilter.sitesNear(sites, valid)
        }
        autoPing = z
        notifyChanged()
    }

    /**
     * While autoStart is set, the cached location is returned at any age. Otherwise lastLocation
     * counts only when it is younger than 10 s on the elapsed-realtime clock, so a fix 12 s old
     * gives null.
     */
    fun getRecentLocation(): Location? {
        val loc = if (autoStart) cachedLocation else lastLocation
        if (loc == null) return null
        if (autoStart) return loc
        if (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos < 10_000_000_000L) return loc
        return null
    }

    /**
     * loadCoverage runs on the executor, so coverage may still be null when this method notifies;
     * the load notifies again when it finishes. A coverage that is already loaded is not
     * recomputed when the site list changes.
     */
    fun setCoverageVisible(visible: Boolean) {
        if (visible && coverage == null) {
            loadCoverage()
        }
        showCoverage = visible
        notifyChanged()
    }

    /**
     * Posts the message to the main thread as UiDispatch type 10; uri may be null, as it is from
     * showMessage.
     */
    fun postMessage(msg: String, uri: Uri?) {
        handler.post(UiDispatch(this, msg, uri, 10))
    }

    fun getPlacemarks(): List<MapMark> =
        if (enabled) importedEvents else events

    /**
     * Holds a partial wake lock while monitoring. The lock is created once and acquired only when
     * not already held, because wake locks count acquisitions by default and a second acquire
     * would need a second release. The 12-hour timeout frees the lock even if monitoring is never
     * switched off.
     */
    fun setMonitoring(z: Boolean) {
        monitoring = z
        if (z) {
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "brabevik:monitor"
                )
            }
            if (wakeLock?.isHeld != true) wakeLock?.acquire(12 * 60 * 60 * 1000L)
        } else if (wakeLock?.isHeld == true) wakeLock?.release()
        refreshState()
    }

    fun getCells(): List<TrackPoint> = if (enabled) cellSamples else cellRecords

    /**
     * Clamps the index into the imported sample range; with no imported samples it is 0.
     */
    fun setSelectedIndex(index: Int) {
        selectedIndex = if (cellSamples.isNotEmpty()) index.coerceIn(0, cellSamples.size - 1) else 0
        notifyChanged()
    }

    // Colour of the selected sector, by its place among the distinct sectors of its site
    fun getBandIndex(): Int? {
        val site = selection?.site ?: return null
        if (site.azimuth.isNaN()) {
            return null
        }
        // Position of the selected sector among its site's distinct sectors. A sector that cannot
        // be found there gets no colour.
        val index = uniqueCells(site).indexOfFirst { sameCell(it, site) }
        if (index < 0) {
            return null
        }
        // BANDS is a mutable companion field that starts as PALETTE's 8 colours.
        val colors = BANDS
        // Indices wrap, e.g. index 5 with 4 colours gives colour 1.
        return colors[(index % colors.size + colors.size) % colors.size]
    }

    /**
     * Three-state GPS label: no fresh fix gives NONE, a reported accuracy worse than 20 m gives
     * WEAK, and anything else gives OK. updateCells writes every change of this label to diag.log.
     */
    fun gpsState(): String {
        val location = getRecentLocation()
        return if (location == null) "NONE"
        else if (location.hasAccuracy() && location.accuracy > 20.0f) "WEAK"
        else "OK"
    }

    /**
     * Same thresholds as gpsState, with the accuracy shown in whole metres.
     */
    fun gpsStatusText(): String {
        val location = getRecentLocation()
        return if (location == null) "GPS: NONE (indoor?)"
        else if (location.hasAccuracy() && location.accuracy > 20.0f)
            "GPS: WEAK +-" + String.format(Locale.US, "%.0f", location.accuracy) + " m (indoor?)"
        else
            "GPS: OK +-" + String.format(Locale.US, "%.0f", location.accuracy) + " m"
    }

    /**
     * The fine-location permission is checked first. If the device location switch cannot be read,
     * location counts as off.
     */
    fun isLocationAvailable(): Boolean {
        if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        val enabled = try {
            locationManager.isLocationEnabled
        } catch (e: Exception) {
            false
        }
        return enabled
    }

    /**
     * Speed of the last fix: m/s times 3.6 gives km/h, so 12.5 m/s prints 45 km/h. Without a fix
     * or a speed value the text is a dash.
     */
    fun getSpeedText(): String {
        val location = lastLocation ?: return "-"
        return if (location.hasSpeed())
            String.format(Locale.US, "%.0f km/h", location.speed * 3.6f)
        else "-"
    }

    // Imports sites from KML, GeoJSON or CSV text and returns how many were read
    fun importSites(text: String): Int {
        // Sectors found in the text, collected before the coordinate range check.
        val found = ArrayList<Site>()
        // Format detection: any KML tag anywhere in the text (case-insensitive) selects KML;
        // otherwise text that starts with { is read as GeoJSON. Anything else falls through to the
        // CSV parser below.
        if (text.contains("<kml", true) || text.contains("<Placemark", true)) {
            // Each placemark runs up to its first closing tag. One without a Point element, or
            // with coordinates that are not numbers, is skipped.
            for (match in Regex("<Placemark[\\s\\S]*?</Placemark>").findAll(text)) {
                val placemark = match.value
                val point = Regex("<Point[\\s\\S]*?</Point>", RegexOption.IGNORE_CASE).find(placemark) ?: continue
                // KML coordinates list longitude first, then latitude and an optional altitude.
                val parts = xmlTagText(point.value, "coordinates").split(',').map { it.trim() }
                val lon = parts.getOrNull(0)?.toDoubleOrNull() ?: continue
                val lat = parts.getOrNull(1)?.toDoubleOrNull() ?: continue
                addSitesFromText(found, xmlTagText(placemark, "name"), xmlTagText(placemark, "description"), lat, lon)
            }
        } else if (text.trim().startsWith("{")) {
            // A parse error stops reading the remaining features, but sites found before it stay
            // in the list and are imported.
            try {
                // Only Point features are used. GeoJSON positions are [longitude, latitude], which
                // is why index 1 becomes the latitude.
                val features = JSONObject(text).optJSONArray("features")
                if (features != null) {
                    for (i in 0 until features.length()) {
                        val feature = features.getJSONObject(i)
                        val geometry = feature.optJSONObject("geometry")
                        if (geometry != null && geometry.optString("type") == "Point") {
                            val coordinates = geometry.getJSONArray("coordinates")
                            val properties = feature.optJSONObject("properties")
                            // The name comes from name, then Title, then location.name; the first
                            // two are skipped when empty.
                            val name = properties?.optString("name")?.takeIf { it.isNotEmpty() }
                                ?: properties?.optString("Title")?.takeIf { it.isNotEmpty() }
                                ?: properties?.optJSONObject("location")?.optString("name")
                                ?: ""
                            val description = properties?.optString("description") ?: ""
                            addSitesFromText(found, name, description, coordinates.getDouble(1), coordinates.getDouble(0))
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
        // Sites outside the valid latitude and longitude ranges are dropped here.
        val list = found.filter { it.lat in -90.0..90.0 && it.lon in -180.0..180.0 }
        if (list.isNotEmpty()) {
            // An existing site is replaced by an imported one with the same name and position
            val imported = list.map {
                // Identity key with coordinates rounded to 5 decimals, about a metre. An existing
                // site with the same name and rounded position is replaced by the imported one
                // instead of being duplicated.
                it.name + "|" + String.format(Locale.US, "%.5f", it.lat) + "|" + String.format(Locale.US, "%.5f", it.lon)
            }.toSet()
            val kept = sites.filter {
                !imported.contains(
                    it.name + "|" + String.format(Locale.US, "%.5f", it.lat) + "|" + String.format(Locale.US, "%.5f", it.lon)
                )
            }
            // Kept sites come first and imported ones follow. saveSites then writes the merged
            // list to sites.csv and clears the current match.
            saveSites(kept + list)
            // The count is of distinct (name, latitude) pairs, so a site with three sectors counts
            // once.
            return list.map { Pair(it.name, it.lat) }.distinct().size
        }
        // When KML or GeoJSON gave nothing usable, the text is parsed as a CSV site table. That
        // table replaces the whole list instead of merging, and the raw text itself is saved as
        // sites.csv.
        val parsed = CellMonitor.parseSites(text)
        if (parsed.isEmpty()) {
            return 0
        }
        try {
            File(context.filesDir, "sites.csv").writeText(text)
        } catch (e: Exception) {
        }
        sites = parsed
        selection = null
        notifyChanged()
        return parsed.size
    }

    // Places the samples buffered while waiting for a fix between two known positions
    fun addInterpolatedSamples(
        fromLat: Double,
        fromLon: Double,
        fromTime: Long,
        toLat: Double,
        toLon: Double,
        toTime: Long,
        newSegment: Boolean
    ) {
        // Only the first inserted point carries the segment flag passed in.
        var segmentStart = newSegment
        val elapsed = toTime - fromTime
        // The span is at least 1 ms, so two fixes with the same timestamp do not divide by zero.
        val span = (if (elapsed < 1L) 1L else elapsed).toDouble()
        for (pending in gpsBuffer) {
            // Readings are placed linearly by time. With fixes at 0 ms and 10000 ms, a reading at
            // 2500 ms gets t = 0.25 and lands a quarter of the way along the line; readings
            // outside the span are pinned to its ends.
            val t = ((pending.timeMillis - fromTime) / span).coerceIn(0.0, 1.0)
            val lat = (toLat - fromLat) * t + fromLat
            val lon = (toLon - fromLon) * t + fromLon
            cellRecords.add(
                TrackPoint(
                    lat, lon, Double.NaN, pending.timeMillis,
                    pending.pci, pending.earfcn, pending.tac, pending.sinr, pending.generation, pending.band,
                    segmentStart, pending.channel, pending.neighbors, pending.rank, pending.cellId
                )
            )
            segmentStart = false
        }
        gpsBuffer.clear()
        // Beyond 20000 points, the oldest 2000 are removed in one step, leaving 18000, rather than
        // one point per insert.
        if (cellRecords.size > 20000) {
            cellRecords.subList(0, 2000).clear()
        }
    }

    /**
     * WCDMA EcNo. The SignalStrength value is preferred when it lies from -40 to -1 dB; otherwise
     * the cell's own value is returned unchecked, and calculateStats checks the range again.
     */
    fun getEcNo2(cs: CellSignalStrengthWcdma): Int {
        val r = try {
            getWcdmaSignal()?.ecNo
        } catch (_: Throwable) {
            null
        }
        if (r != null && r != CellInfo.UNAVAILABLE && r < 0 && r >= -40) return r
        return cs.ecNo
    }

    /**
     * Under the RSRP metric, a 3G network shows RSCP and a 2G network RSSI; other metrics and
     * generations keep the metric's own label.
     */
    fun getSignalLabel(metric: Metric): String {
        if (metric == Metric.RSRP) {
            val generation = currentCellId()
            if (generation == 3) {
                return "RSCP"
            }
            if (generation == 2) {
                return "RSSI"
            }
        }
        return metric.label
    }

    /**
     * RSCP. The SignalStrength value counts only from -121 to -25 dBm; otherwise the cell's own
     * value counts when it is below -24 dBm. A reading of -10 therefore gives UNAVAILABLE.
     */
    fun getDbm2(cs: CellSignalStrengthWcdma): Int {
        val r = try {
            getWcdmaSignal()?.dbm
        } catch (_: Throwable) {
            null
        }
        if (r != null && r != CellInfo.UNAVAILABLE && r < -24 && r >= -121) return r
        val d = cs.dbm
        return if (d != CellInfo.UNAVAILABLE && d < -24) d else CellInfo.UNAVAILABLE
    }

    @JvmField var carrierName: String? = null
    @JvmField var uri: Uri? = null
    @JvmField var measStartMs = 0L
    @JvmField var active2 = false
    @JvmField var speed = 0f
    @JvmField var eventCount = 0
    @JvmField var posTime = 0L
    @JvmField var best = 0
    @JvmField var lastGpsMs = 0L
    @JvmField var dirty2 = false
    @JvmField var prevRsrp = 0
    @JvmField var lastAlarmRsrp = 0
    @JvmField var driveHoCount = 0
    @JvmField var share3 = false
    @JvmField var cellFilter: CellSnapshot3? = null
    @JvmField var reportUrl: String? = null
    @JvmField var rowCount = 0
    @JvmField var eventText: String? = null
    @JvmField var parsedLabel: String? = null
    @JvmField var carrier: String? = null
    @Volatile @JvmField var scanning = false
    @JvmField var showAll = false
    @JvmField val RECORD_TS: SimpleDateFormat = timeFormat
    @JvmField val NICE_TS: SimpleDateFormat = dateFormat
    @JvmField var bandLabel: String? = null
    // Event log
    @JvmField val events = ArrayList<MapMark>() // geo-tagged map marks
    @JvmField var lastAlarmAt = 0L
    @JvmField var strongestLabel: String? = null
    @JvmField val bandCountHist = HashMap<Int, Int>()
    @JvmField val cellsByRat = LinkedHashMap<String, CellRecord>()
    @JvmField val histogram = IntArray(5)
    @JvmField val cellPeakRsrp = HashMap<String, Int>()
    @JvmField val cellLevels = HashMap<String, Int>()
    @JvmField val cellStyles2 = HashMap<String, Int>()
    @JvmField var mode = 0
    // Metric label and empty-state text for the RAT with the largest value in cellStyles.
    fun strongestMetric(): Pair<String, String> {
        // cellStyles2 counts recorded samples per technology (see accumulateSample). On a tie the
        // first entry met wins; NR or LTE on top, or no data at all, gives the RSRP texts.
        val top = cellStyles2.maxByOrNull { it.value }?.key
        return when (top) {
            "2G" -> "RSSI (2G)" to "No 2G cell recorded"
            "3G" -> "RSCP (3G)" to "No 3G cell recorded"
            else -> "RSRP" to "No LTE / NR cell recorded"
        }
    }

    /**
     * First WCDMA strength of the latest SignalStrength; null when none is stored or the call
     * throws.
     */
    fun getWcdmaSignal(): CellSignalStrengthWcdma? =
            try {
                signalStrength?.getCellSignalStrengths(CellSignalStrengthWcdma::class.java)
                        ?.firstOrNull()
            } catch (_: Throwable) {
                null
            }

    // Value divided by 1000; an unset value falls back to the first positive entry of bandBins.
    fun inThousands(value: Int): Double {
        // Bandwidth in kHz becomes MHz: 20000 gives 20.0. Unset or non-positive input falls back
        // to the first positive bandCounts entry, and to NaN when there is none.
        val raw =
                if (value == Int.MAX_VALUE || value <= 0) bandCounts.firstOrNull { it > 0 } ?: return Double.NaN
                else value
        return raw / 1000.0
    }

    /**
     * Starts one speed test on a new thread. The location falls back to the last fix of any age.
     * The first per-technology record and the current network label are captured now, so the test
     * reports where it started and on what network.
     */
    fun startSpeedTest() {
        if (isDirty) return
        isDirty = true
        val loc = getRecentLocation() ?: lastLocation
        val cell = cellsByRat.values.firstOrNull()
        val here = activeTech
        statusText = "Speed test running (about 20 s)..."
        notifyChanged()
        Thread(BackgroundTask(this, loc, here, cell)).start()
    }

    // Timing advance, CQI and RSSNR; missing values are taken from the latest SignalStrength,
    // then parsed from its text, and out-of-range values are dropped.
    fun buildLteMetrics(lte: CellSignalStrengthLte): Triple<Int, Int, Int> {
        // Values start from the cell info; Int.MAX_VALUE marks each one as missing.
        var ta = lte.timingAdvance
        var cqi = lte.cqi
        var rssnr = lte.rssnr
        val ss = signalStrength
        val U = Int.MAX_VALUE
        // The latest SignalStrength is consulted only when at least one value is missing, and it
        // only fills the missing ones.
        if (ss != null && (ta == U || cqi == U || rssnr == U)) {
            val lteFresh =
                    try {
                        ss.getCellSignalStrengths(CellSignalStrengthLte::class.java).firstOrNull()
                    } catch (_: Exception) {
                        null
                    }
            if (lteFresh != null) {
                if (ta == U) ta = lteFresh.timingAdvance
                if (cqi == U) cqi = lteFresh.cqi
                if (rssnr == U) rssnr = lteFresh.rssnr
            }
            if (ta == U || cqi == U || rssnr == U) {
                val txt =
                        try {
                            ss.toString()
                        } catch (_: Exception) {
                            ""
                        }
                if (rssnr == U) rssnr = extractInt(txt, "rssnr")
                if (cqi == U) cqi = extractInt(txt, "cqi")
                if (ta == U) {
                    ta = extractInt(txt, "ta")
                    if (ta == U) ta = extractInt(txt, "timingAdvance")
                }
            }
        }
        // RSSNR beyond ±50 is taken as tenths of a dB, so 135 becomes 13.
        if (rssnr != U && (rssnr > 50 || rssnr < -50)) rssnr /= 10
        // A timing advance outside 0 to 1282 is discarded.
        if (ta != U && (ta < 0 || ta > 1282)) ta = U
        // A TA of 0 is also discarded when RSRP is unknown or below -95 dBm; for example, TA 0
        // with RSRP -100 becomes unknown.
        if (ta == 0 && (lte.rsrp == U || lte.rsrp < -95)) ta = U
        // After scaling, CQI keeps only 0 to 15, and RSSNR (next line) only -23 to 40 dB.
        if (cqi != U && (cqi < 0 || cqi > 15)) cqi = U
        if (rssnr != U && rssnr !in -23..40) rssnr = U
        // Each value then goes through its own FreshValue: pciTracker for TA, earfcnTracker for
        // CQI and bandTracker for RSSNR. onNetworkInfoUpdate resets the value and time of all
        // three on a cell change.
        return Triple(pciTracker.update(ta), earfcnTracker.update(cqi), bandTracker.update(rssnr))
    }

    /**
     * Stops live monitoring: the poll callback, the telephony callback if registered, location
     * updates and the tone generator. A missing location permission is ignored here.
     */
    fun stopMonitoring() {
        active = false
        handler.removeCallbacks(pingCallback)
        if (active2) {
            telephonyManager.unregisterTelephonyCallback(telephonyListener)
            active2 = false
        }
        try {
            locationManager.removeUpdates(locationListener)
        } catch (_: SecurityException) {}
        toneGenerator?.release()
        toneGenerator = null
    }

    /**
     * Logs an event in up to four places: a spoken phrase, a newest-first line in memory, a line
     * appended to events.log, and a CSV row while recording when write is true.
     */
    fun recordEvent(text: String, write: Boolean) {
        if (cellsReady) {
            val msg =
                    when {
                        text.startsWith("HO ") -> {
                            // An intra-frequency text such as HO LTE PCI 12->34 margin=… speaks
                            // Handover to P C I 34. For PCI 12 f100->f200 the PCI pattern cannot
                            // match, so the carrier form speaks Handover, carrier 200.
                            val target = Regex("PCI \\S+->(\\d+)").find(text)?.groupValues?.get(1)
                            val carrierFreq =
                                    Regex("f(\\d+)->f(\\d+)")
                                            .find(text)
                                            ?.groupValues
                                            ?.get(2)
                            if (target != null) "Handover to P C I $target"
                            else if (carrierFreq != null) "Handover, carrier $carrierFreq"
                            else "Handover"
                        }
                        text.startsWith("Ping-pong") -> "Ping pong"
                        // The first negative number is spoken, so Weak signal: RSRP -112 dBm
                        // becomes Weak signal -112.
                        text.startsWith("Weak signal") -> "Weak signal " + (Regex("""(-\d+)""").find(text)?.value ?: "")
                        text.startsWith("Signal recovered") -> "Signal recovered"
                        text.startsWith("Service lost") -> "No service"
                        text.startsWith("Service restored") -> "Service restored"
                        // Network type: 4G LTE -> 5G NSA speaks Network 5G N S A; any other label
                        // is cut at its first space, so 4G LTE speaks Network 4G.
                        text.startsWith("Network type") ->
                                "Network " +
                                        text
                                                .substringAfter("->")
                                                .trim()
                                                .let {
                                                    when {
                                                        it.contains("5G NSA") -> "5G N S A"
                                                        it.contains("5G SA") -> "5G S A"
                                                        else -> it.substringBefore(" ")
                                                    }
                                                }
                        text.startsWith("PCI conflict") ->
                                "P C I conflict " +
                                        text.substringAfter("PCI conflict ")
                                                .substringBefore(":")
                                                .replace("mod", "mod ")
                        text.startsWith("Speed test") -> "Speed test done"
                        else -> null
                    }
            if (msg != null) speak(msg)
        }
        eventLog.add(0, "${RECORD_TS.format(Date())}  $text")
        val line = "${NICE_TS.format(Date())}  $text\n"
        try {
            File(context.filesDir, "events.log").appendText(line)
        } catch (_: Exception) {}
        if (eventLog.size > 100) eventLog.removeAt(eventLog.size - 1)
        // important events also go into the recording
        if (countConflicts && write) writeRow(null, text)
    }

    /**
     * Ends a recording and does nothing when none is open. The steps run in this order: a final
     * event row, stopping the capture, cancelling the periodic report alarm, removing the
     * recording timers, saving the summary, writing the SUMMARY row, closing the file and, if
     * enabled, starting the report service.
     */
    fun stopRecording(reason: String) {
        if (!countConflicts) return
        recordEvent("Recording stopped", true)
        if (share3) {
            SignallingCapture.stopCapture()
            share3 = false
        }
        // cancel the periodic report alarm
        run {
            val ctx = context
            try {
                val alarmManager = ctx.getSystemService(AlarmManager::class.java)
                if (alarmManager != null) {
                    val i =
                            Intent(
                                            ctx,
                                            ReportAlarmReceiver::class.java
                                    )
                                    .setAction("com.example.brabevik.PERIODIC_REPORT")
                    // For cancel to find the alarm, the PendingIntent must be created with the
                    // same request code 11, receiver and action that the alarm was set with;
                    // otherwise the alarm keeps firing.
                    val pi =
                            PendingIntent.getBroadcast(
                                    ctx,
                                    11,
                                    i,
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                    alarmManager.cancel(pi)
                }
            } catch (_: Exception) {}
        }
        handler.removeCallbacks(scanCallback)
        handler.removeCallbacks(gpsCallback)
        appendDiagLog("STOP rec rows=$rowCount reason=$reason")
        showAll = false
        // keep the summary and report details of the finished recording
        exportName = describe()
        // The summary is computed before anything is reset. describe and snapshot read the window
        // statistics, and carrier and uri identify the recording for the report.
        carrierName = exportName
        cellFilter = snapshot()
        reportUrl = uri?.toString()
        eventText = carrier
        // last row: the summary
        writeRow(null, "SUMMARY: " + exportName!!.replace("\n", " | "))
        // The SUMMARY row above is written while the file is still open, so it is the last row;
        // importLog reads it back as the imported summary.
        countConflicts = false
        try { logWriter?.close() } catch (_: Exception) {}
        logWriter = null
        val stoppedUri = uri
        val stoppedCarrier = carrier
        val stoppedPrefs = context.getSharedPreferences("brabevik", Context.MODE_PRIVATE)
        if (stoppedUri != null && stoppedCarrier != null &&
                        (stoppedPrefs.getBoolean("report_auto", true) ||
                                stoppedPrefs.getBoolean("drive_on", false))
        ) {
            // The report service starts only when the recording has both a file URI and a carrier
            // name, and either automatic reports (on by default) or drive mode is enabled.
            startReportService(context, stoppedUri.toString(), stoppedCarrier, true)
        }
        notifyChanged()
    }

    // Site record for a cell. LTE: sites of the same eNodeB (by sector id, else by bearing),
    // then by ECI, then by eNodeB + sector id, then by eNodeB bearing; finally by PCI/EARFCN,
    // nearest within 20 km.
    fun findNearestCell(cell: CellRecord, loc: Location?): Site? {
        // Without a site list nothing can match.
        if (sites.isEmpty()) return null
        val eci = cell.cellId.toLongOrNull()
        // 1. sites of the same eNodeB: match the sector id, else the site whose azimuth is closest to our bearing
        if (cell.tech == "LTE" && eci != null) {
            // neighboursForPci is given the eNB id (the cell id without its low 8 bits), not a
            // PCI; it matches numbers found in site names.
            val enbSite = neighboursForPci((eci shr 8).toInt(), loc)
            if (enbSite.isNotEmpty()) {
                // The sector id is the low 8 bits, so cell id 12345678 gives sector 78.
                val cellId = (eci and 0xFF).toInt()
                val s = enbSite.firstOrNull { it.cellId == cellId }
                        ?: if (loc != null) {
                            val withAz = enbSite.filter { !it.azimuth.isNaN() }
                            if (withAz.isNotEmpty()) {
                                val s = withAz.first()
                                val b =
                                        Location("t").also {
                                            it.latitude = s.lat
                                            it.longitude = s.lon
                                        }.bearingTo(loc)
                                // bearingTo returns -180..180; negative bearings are shifted up,
                                // so -90 becomes 270.
                                val ourBearing = b.toDouble().let { if (it < 0) it + 360 else it }
                                // The angular distance is folded into 0..180: bearing 350 against
                                // azimuth 10 gives 340, folded to 20. All entries from
                                // neighboursForPci share one name and position, so one bearing
                                // serves every sector.
                                withAz.minByOrNull { site ->
                                    (ourBearing - site.azimuth).let { Math.abs(it) % 360 }.let { if (it > 180) 360 - it else it }
                                }!!
                            }
                            else enbSite.first()
                        }
                        else enbSite.first()
                return s
            }
        }
        // 2. match by ECI
        eci?.let { key -> sites.firstOrNull { it.ci == key } }?.let {
            return it
        }
        // 3. LTE: match the eNodeB + sector id combination
        if (cell.tech == "LTE" && eci != null) {
            val enb = (eci shr 8).toInt()
            val cell_id = (eci and 0xFF).toInt()
            sites.firstOrNull { it.enb == enb && it.cellId == cell_id }?.let {
                return it
            }
        }
        // 4. LTE: site of the same eNodeB whose azimuth is closest to our bearing
        if (cell.tech == "LTE" && eci != null && loc != null) {
            val enb = (eci shr 8).toInt()
            val enbNeigh = sites.filter { it.enb == enb && !it.azimuth.isNaN() }
            if (enbNeigh.isNotEmpty()) {
                val s = enbNeigh.first()
                val fromPci =
                        Location("t").also {
                            it.latitude = s.lat
                            it.longitude = s.lon
                        }.bearingTo(loc).toDouble().let { if (it < 0) it + 360 else it }
                return enbNeigh.minByOrNull { site ->
                    (fromPci - site.azimuth).let { Math.abs(it) % 360 }.let { if (it > 180) 360 - it else it }
                }
            }
        }
        // 5. by PCI (and EARFCN where known), nearest site
        val candidates = sites.filter { it.pci == cell.pci && (it.earfcn == null || it.earfcn == cell.arfcn) }
        // Step 5 matches the PCI, and the EARFCN only where the site lists one; a site without an
        // EARFCN matches any channel.
        if (candidates.isEmpty()) return null
        if (loc == null)
                return if (candidates.size == 1) candidates[0] else null // ambiguous without fix
        val best5 = FloatArray(1)
        var nearest: Site? = null
        var nearestDist = Float.MAX_VALUE
        for (s in candidates) {
            Location.distanceBetween(s.lat, s.lon, loc.latitude, loc.longitude, best5)
            if (best5[0] < nearestDist) {
                nearestDist = best5[0]
                nearest = s
            }
        }
        // The nearest candidate counts only within 20 km; anything farther means no match.
        return if (nearestDist <= 20000f) nearest else null
    }

    // Adds a timestamped map mark at the location, keeping the last 500.
    fun addSample(location: Location?, kind: Int, title: String?, detail: String?, note: String?): MapMark? {
        // Without a location no mark is made and null is returned, so callers that keep the mark
        // must cope with null.
        if (location == null) return null
        val mark =
                MapMark(
                        location.latitude,
                        location.longitude,
                        RECORD_TS.format(Date()),
                        kind,
                        title,
                        detail,
                        note
                )
        events.add(mark)
        // Only the newest 500 marks are kept. A mark evicted here can no longer be found by the
        // indexOf relabelling in the ping-pong and outage handlers, which then leave it as it was.
        if (events.size > 500) events.removeAt(0)
        return mark
    }

    /**
     * LTE/5G NR cell monitor: matches the observed cells to the known site list, keeps per-site
     * statistics, plays alert tones and tracks the downlink rate.
     */

    @JvmField var historyCount = 0
    @JvmField var enabledAt = 0L
    @JvmField var startedAt = 0L
    @JvmField var holeActive = false
    @JvmField var roll = 0
    @JvmField var streak = 0
    @JvmField var track = 0
    @JvmField var trackAt = 0L
    @JvmField var nearbyCount = 0
    @JvmField var lastSampleAt = 0L
    @JvmField var signalAverage = 0.0
    @JvmField var lastEventAt = 0L

    @Volatile
    @JvmField var lastSiteKey: Triple<String, Double, Double>? = null

    @JvmField var ticks = 0

    @Volatile
    @JvmField var readsActive = false

    // Logging of unlisted cells and per-sector samples runs while a trip is recorded.
    val siteLoggingEnabled: Boolean get() = countConflicts

    @JvmField val records = ArrayList<CellRecord>()
    // Not read: CellEvent tones and vibration follow the alerts switch (enabled3).
    @JvmField var soundEnabled = false

    @JvmField var attempt = 0

    /**
     * Holds the site text shown for the match (Site: name, distance, azimuth), not a key;
     * updateSiteMatches sets it.
     */
    @JvmField var siteKey: String = ""

    // Cells with no matching site, keyed by cell id (or "pci/arfcn"); bounded to 2000 entries.
    @JvmField val discoveredCells = LinkedHashMap<String, CarrierStats>()

    // Strongest sample per nearest unidentified site, keyed by "name|lat|lon".
    @JvmField val namelessFills = LinkedHashMap<String, SiteSample>()

    // Per-sector statistics, keyed by "name|lat|lon|azimuth|arfcn".
    @JvmField val cellsByKey = LinkedHashMap<String, CellStats2>()

    @JvmField var reportText: String? = null

    // Traffic-totals sample from the previous call, used to derive downlink Mbps over the
    // actual elapsed time.
    @JvmField var firstSeenTime: Long = -1L

    /**
     * Time of the previous traffic sample, paired with the byte total kept in firstSeenTime.
     */
    @JvmField var lastSampleTime2: Long = 0

    // ── DL throughput estimate ────────────────────────────────────────────────
    @JvmField var downlinkMbps = Double.NaN

    @JvmField val levelCounts = IntArray(5)
    @JvmField val connSaved = HashMap<Int, Int>()
    @JvmField val logSaved = HashMap<Int, Int>()

    /**
     * Logs unlisted cells and per-sector samples (when site logging is on), then matches the
     * first history entry that has a known site and refreshes currentSite and siteText.
     */
    fun updateSiteMatches(history: ArrayList<CellRecord>) {
        // Both are cleared first, so a pass that finds no site leaves no stale match behind.
        currentSite = null
        siteKey = ""
        if (siteLoggingEnabled) {
            val location = getRecentLocation()
            if (location != null) {
                // Logging pass over every record. It needs a recent fix and an open recording.
                for (k in history) {
                    if (findNearestCell(k, location) == null) {
                        // Only LTE or NR records with a known PCI and RSRP are logged as unlisted
                        // cells.
                        if ((k.tech == "LTE" || k.tech == "NR") && k.pci != Int.MAX_VALUE && k.rsrp != Int.MAX_VALUE) {
                            val cellId = k.cellId.toLongOrNull()
                            // Keyed by the numeric cell id, or by pci/arfcn when the id is not a
                            // number.
                            val key = cellId?.toString() ?: "${k.pci}/${k.arfcn}"
                            val unlisted = discoveredCells[key]
                            if (unlisted == null) {
                                // An LTE cell id is eNB id (upper bits) + sector (low 8 bits).
                                val enb = if (k.tech == "LTE" && cellId != null) (cellId shr 8).toInt() else null
                                val sector = if (k.tech == "LTE" && cellId != null) (cellId and 0xffL).toInt() else null
                                val label = if (enb != null) "Unknown eNB $enb-$sector" else "Unknown PCI ${k.pci}"
                                discoveredCells[key] = CarrierStats(
                                    label, location.latitude, location.longitude,
                                    k.rsrp, k.pci, k.arfcn, cellId, enb, sector
                                )
                                // Beyond 2000 entries, the oldest inserted key is removed.
                                if (discoveredCells.size > 2000) {
                                    discoveredCells.remove(discoveredCells.keys.first())
                                }
                            } else if (k.rsrp > unlisted.count) {
                                // A known unlisted cell keeps its strongest reading. Here count,
                                // level and averageSinr hold that RSRP and the latitude and
                                // longitude where it was seen.
                                unlisted.count = k.rsrp
                                unlisted.level = location.latitude
                                unlisted.averageSinr = location.longitude
                            }
                        }
                    }
                    // Sector statistics pass, run for every LTE or NR record with PCI and RSRP,
                    // whether or not it is listed.
                    if ((k.tech == "LTE" || k.tech == "NR") && k.pci != Int.MAX_VALUE && k.rsrp != Int.MAX_VALUE) {
                        val pci = k.pci
                        val rsrp = k.rsrp
                        if (k.tech == "LTE") {
                            val cellId = k.cellId.toLongOrNull()
                            if (cellId != null) {
                                val enb = (cellId shr 8).toInt()
                                // Candidates are the sites whose name contains the eNB id as a
                                // stand-alone number of 4 to 6 digits.
                                val candidates = sites.filter { findNumber(it.name) == enb }
                                if (candidates.isNotEmpty()) {
                                    val results = FloatArray(1)
                                    // Sectors grouped by site position; take the nearest site.
                                    val nearest = candidates.groupBy { Triple(it.name, it.lat, it.lon) }
                                        .minByOrNull { entry ->
                                            Location.distanceBetween(
                                                entry.key.second, entry.key.third,
                                                location.latitude, location.longitude, results
                                            )
                                            results[0]
                                        }
                                    if (nearest != null) {
                                        Location.distanceBetween(
                                            nearest.key.second, nearest.key.third,
                                            location.latitude, location.longitude, results
                                        )
                                        val distance = results[0]
                                        // Statistics are kept only while the phone is 20 m to 10
                                        // km from the site.
                                        if (!(distance < 20.0f) && !(distance > 10000.0f)) {
                                            val siteLocation = Location("t")
                                            siteLocation.latitude = nearest.key.second
                                            siteLocation.longitude = nearest.key.third
                                            var bearing = siteLocation.bearingTo(location).toDouble()
                                            if (bearing < 0.0) {
                                                bearing += 360.0
                                            }
                                            // Sector whose azimuth points closest to the phone.
                                            val site = nearest.value
                                                .filter { !it.azimuth.isNaN() && it.pci == null }
                                                .minByOrNull {
                                                    var diff = abs(bearing - it.azimuth) % 360.0
                                                    if (diff > 180.0) {
                                                        diff = 360.0 - diff
                                                    }
                                                    diff
                                                } ?: continue
                                            // A record whose site has no sector with an azimuth
                                            // and no fixed PCI leaves through continue above. The
                                            // off-axis angle is folded into 0..180 the same way as
                                            // the bearing.
                                            var offAxis = abs(bearing - site.azimuth) % 360.0
                                            if (offAxis > 180.0) {
                                                offAxis = 360.0 - offAxis
                                            }
                                            val latText = String.format(Locale.US, "%.5f", site.lat)
                                            val lonText = String.format(Locale.US, "%.5f", site.lon)
                                            // Sector key, for example
                                            // North|59.12345|10.12345|120|1300, so the same sector
                                            // on another channel gets its own statistics.
                                            val key = "${site.name}|$latText|$lonText|${site.azimuth.toInt()}|${k.arfcn}"
                                            val stats = cellsByKey.getOrPut(key) { CellStats2(site) }
                                            // Readings per PCI; collectTopCells uses these counts
                                            // to decide the sector's PCI.
                                            stats.samples[pci] = (stats.samples[pci] ?: 0) + 1
                                            // count tallies the well-placed readings: within 50°
                                            // of the azimuth and 20 m to 3 km from the site.
                                            if (offAxis <= 50.0 && 20.0f <= distance && distance <= 3000.0f) {
                                                stats.count++
                                            }
                                            // minValue keeps the closest distance seen, and total
                                            // keeps the largest off-axis angle.
                                            if (distance < stats.minValue) {
                                                stats.minValue = distance
                                            }
                                            if (offAxis > stats.total) {
                                                stats.total = offAxis
                                            }
                                            val existing = stats.bands[pci]
                                            // bands keeps the strongest sample per PCI; a reading
                                            // no stronger than the stored one changes nothing
                                            // more.
                                            if (existing != null && rsrp <= existing.rsrp) {
                                                continue
                                            }
                                            stats.bands[pci] = SiteSample(
                                                site, k.rsrp, k.pci, k.arfcn,
                                                cellId, enb, (cellId and 0xffL).toInt()
                                            )
                                        }
                                    }
                                    // Once sites named with the eNB id exist, the record skips the
                                    // nameless-site fallback, even when nothing was stored for it.
                                    continue
                                }
                            }
                        }
                        // No eNB match: nearest site without any identifiers, within its radius.
                        val results = FloatArray(1)
                        // Fallback: the nearest site with no PCI, no cell id, no eNB id and no
                        // number in its name, and only within that site's own radius.
                        var bestDistance = Float.MAX_VALUE
                        var nearestSite: Site? = null
                        for (candidate in sites) {
                            if (candidate.pci == null && candidate.ci == null && candidate.enb == null &&
                                findNumber(candidate.name) == null
                            ) {
                                Location.distanceBetween(
                                    candidate.lat, candidate.lon,
                                    location.latitude, location.longitude, results
                                )
                                val distance = results[0]
                                if (distance <= candidate.radiusM && distance < bestDistance) {
                                    nearestSite = candidate
                                    bestDistance = distance
                                }
                            }
                        }
                        if (nearestSite != null) {
                            val latText = String.format(Locale.US, "%.5f", nearestSite.lat)
                            val lonText = String.format(Locale.US, "%.5f", nearestSite.lon)
                            // Nameless fills are keyed by site alone, so each site keeps the
                            // strongest reading of any cell near it.
                            val key = "${nearestSite.name}|$latText|$lonText"
                            val cellId = k.cellId.toLongOrNull()
                            val enb = if (k.tech == "LTE" && cellId != null) (cellId shr 8).toInt() else null
                            val sector = if (k.tech == "LTE" && cellId != null) (cellId and 0xffL).toInt() else null
                            val existing = namelessFills[key]
                            // A new reading replaces the stored one only when it is stronger.
                            if (existing == null || rsrp > existing.rsrp) {
                                namelessFills[key] = SiteSample(
                                    nearestSite, k.rsrp, k.pci, k.arfcn, cellId, enb, sector
                                )
                            }
                        }
                    }
                }
            }
        }
        // Matching pass: the first record that finds a site sets the match and ends the method.
        if (sites.isNotEmpty() && history.isNotEmpty()) {
            val location = getRecentLocation()
            for (k in history) {
                val site = findNearestCell(k, location) ?: continue
                // Without a fix, the site is still matched, but distance, bearing and off-axis
                // angle are NaN.
                if (location == null) {
                    currentSite = SiteMatch(site, Float.NaN, Double.NaN, Double.NaN, false)
                    siteKey = "Site: ${site.name}"
                    return
                }
                val siteLocation = Location("site")
                siteLocation.latitude = site.lat
                siteLocation.longitude = site.lon
                val distance = siteLocation.distanceTo(location)
                val rawBearing = siteLocation.bearingTo(location).toDouble()
                val bearing = if (rawBearing < 0.0) rawBearing + 360.0 else rawBearing
                val azimuth = site.azimuth
                val inBeam: Boolean
                val offAxis: Double
                if (!azimuth.isNaN()) {
                    var diff = abs(bearing - azimuth) % 360.0
                    if (diff > 180.0) {
                        diff = 360.0 - diff
                    }
                    offAxis = diff
                    // In beam means within half the beamwidth of the azimuth, so a 65° beam
                    // accepts up to 32.5° off axis. Sites without an azimuth are never in beam.
                    inBeam = diff <= site.beamwidth / 2.0
                } else {
                    offAxis = Double.NaN
                    inBeam = false
                }
                currentSite = SiteMatch(site, distance, bearing, offAxis, inBeam)
                // The distance prints in kilometres with 2 decimals, so 1234 m gives 1.23 km.
                siteKey = "Site: ${site.name}  ${String.format(Locale.US, "%.2f", distance / 1000.0f)} km"
                if (!offAxis.isNaN()) {
                    val beamText = if (inBeam) "(in beam)" else "(outside beam)"
                    siteKey = "$siteKey  az ${azimuth.toInt()}\u00b0  off-axis ${offAxis.toInt()}\u00b0 $beamText"
                }
                return
            }
        }
    }

    fun playTone(alert: CellEvent) {
        // The alerts setting (enabled3) mutes both the tones and the vibration.
        if (!enabled3) {
            return
        }
        try {
            // The tone generator is created on first use and then reused; stopMonitoring releases
            // it.
            if (toneGenerator == null) {
                toneGenerator = ToneGenerator(5, 80)
            }
            // Alerts are matched by ordinal, so reordering the CellEvent constants changes which tone
            // and pattern each one plays.
            when (alert.ordinal) {
                0 -> {
                    toneGenerator?.startTone(25, 150)
                    vibrate(longArrayOf(0L, 120L))
                }
                1 -> {
                    toneGenerator?.startTone(26, 400)
                    vibrate(longArrayOf(0L, 120L, 100L, 120L, 100L, 120L))
                }
                2 -> {
                    toneGenerator?.startTone(18, 500)
                    vibrate(longArrayOf(0L, 400L))
                }
                3 -> {
                    toneGenerator?.startTone(21, 800)
                    vibrate(longArrayOf(0L, 900L))
                }
                4 -> {
                    toneGenerator?.startTone(24, 120)
                    vibrate(longArrayOf(0L, 80L))
                }
                5 -> {
                    toneGenerator?.startTone(21, 600)
                    vibrate(longArrayOf(0L, 200L, 120L, 200L, 120L, 200L))
                }
            }
        } catch (e: Exception) {
            // Tone and vibration failures are ignored.
        }
    }

    /**
     * NR signal of a non-standalone connection: the first reported NR signal strength while a
     * registered LTE cell is present, or null if there is none or its RSRP is unavailable.
     */
    fun getNrSignalStrength(cellInfos: List<CellInfo>, safe: Boolean): CellSignalStrengthNr? {
        // Callers pass whether the network label contains NSA, so outside NSA this returns null at
        // once.
        if (!safe) {
            return null
        }
        // Only while a registered LTE cell is in the list, that is, while an LTE anchor exists.
        if (!cellInfos.any { it is CellInfoLte && it.isRegistered }) {
            return null
        }
        val nr = try {
            signalStrength?.getCellSignalStrengths(CellSignalStrengthNr::class.java)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
        if (nr == null) {
            return null
        }
        // An NR strength without SS-RSRP counts as none.
        if (nr.ssRsrp == Int.MAX_VALUE) {
            return null
        }
        return nr
    }

    fun updateDownlinkRate() {
        // Downlink rate from the device's total received bytes between two calls. TrafficStats
        // counts every network interface, so this includes more than the cellular link.
        val nowMs = SystemClock.elapsedRealtime()
        val rxBytes = TrafficStats.getTotalRxBytes()
        // A negative total means the counter is unsupported: the rate becomes NaN and the previous
        // sample is kept for the next call.
        if (rxBytes < 0L) {
            downlinkMbps = Double.NaN
            return
        }
        val previousBytes = firstSeenTime
        if (previousBytes >= 0L) {
            val previousTime = lastSampleTime2
            if (nowMs > previousTime) {
                // Bits over seconds, in Mbps: 2,500,000 bytes in 2000 ms give 2.5e6 × 8 / 2 / 1e6
                // = 10 Mbps. The first call only stores the baseline and leaves the rate
                // unchanged.
                downlinkMbps = (rxBytes - previousBytes) * 8.0 / ((nowMs - previousTime) / 1000.0) / 1_000_000.0
                // A byte counter that went backwards would give a negative rate, which is clamped
                // to 0.
                if (downlinkMbps < 0.0) {
                    downlinkMbps = 0.0
                }
            }
        }
        firstSeenTime = rxBytes
        lastSampleTime2 = nowMs
    }

    /**
     * Every listed sector at the same site (same name and coordinates).
     */
    fun findSameSites(s: Site): List<Site> =
        sites.filter { it.name == s.name && it.lat == s.lat && it.lon == s.lon }
            .sortedBy { it.azimuth }

    @JvmField var taggedSampleCount = 0
    @JvmField var showingImport = false
    @JvmField var importedSummary: String? = null
    /**
     * Last position counted in the window distance; resetWindow clears it.
     */
    @JvmField var bestLocation: Location? = null
    /**
     * Window samples with a known signal. It is the divisor for the RSRP average, the band shares
     * and the CA share.
     */
    @JvmField var sampleCount2 = 0
    @JvmField var changed = false
    @JvmField var level = 0
    @JvmField var limit = 0
    @JvmField var step = 0
    @JvmField var position = 0
    @JvmField var average = 0.0
    /**
     * Window samples with a known RSRQ, the divisor for the RSRQ average.
     */
    @JvmField var sampleCount3 = 0
    @JvmField val entries = ArrayList<Any>()
    @JvmField var session: Session? = null
    @JvmField var items: List<Any> = emptyList()
    @JvmField var importedName: String? = null
    @JvmField var cellSamples: List<TrackPoint> = emptyList()
    @JvmField var importedEvents: List<MapMark> = emptyList()
    @JvmField var currentTag = ""
    @JvmField val cache = HashMap<String, Any>()
    /** Signal histogram: >= -80, >= -90, >= -100, >= -110 and below. */
    @JvmField val bandCounts2 = IntArray(5)
    /**
     * Window counts per band label, such as B3, n78, GSM900 or UARFCN 10700.
     */
    @JvmField val bandCounts3 = HashMap<String, Int>()
    /**
     * Vibrator service, fetched on first use; vibrate does nothing when it is null.
     */
    val vibrator: Vibrator? by lazy { context.getSystemService(Vibrator::class.java) }
    @JvmField var cursor = 0
    @JvmField val seenKeys = HashSet<String>()

    fun accumulateSample(cell: CellRecord?) {
        // Statistics are gathered only while recording.
        if (!countConflicts) {
            return
        }
        val location = getRecentLocation()
        if (location != null) {
            val previous = bestLocation
            if (previous == null) {
                bestLocation = location
            } else {
                // Moves under 3 m are ignored and the anchor stays put, so slow movement is still
                // added once the gap reaches 3 m. A 400 m jump moves the anchor but adds no
                // distance.
                val distance = location.distanceTo(previous)
                // Ignore jitter below 3 m and jumps of 300 m or more.
                if (distance >= 3f) {
                    if (distance < 300f) {
                        accuracy += distance
                    }
                    bestLocation = location
                }
            }
        }
        if (cell == null) {
            return
        }
        val tech = cell.tech
        // Per-technology counts, including records without signal; strongestMetric reads them.
        cellStyles2[tech] = (cellStyles2[tech] ?: 0) + 1

        if (tech == "2G" || tech == "3G") {
            val is3g = tech == "3G"
            val arfcn = cell.arfcn
            val cid = cell.cellId
            // 2G and 3G cells are counted by cell key. 2G channels 512 to 885 count as DCS1800,
            // every other known channel as GSM900.
            val cellKey = if (is3g) {
                "3G PSC ${cell.psc} CID $cid"
            } else {
                "2G CID $cid f$arfcn"
            }
            cellCounts[cellKey] = (cellCounts[cellKey] ?: 0) + 1
            if (tech == "3G") {
                val uarfcn = cell.uarfcn
                if (uarfcn != Int.MAX_VALUE) {
                    val bandKey = "UARFCN $uarfcn"
                    bandCounts3[bandKey] = (bandCounts3[bandKey] ?: 0) + 1
                }
            }
            if (tech == "2G" && arfcn != Int.MAX_VALUE) {
                val bandKey = if (arfcn in 512..885) "DCS1800" else "GSM900"
                bandCounts3[bandKey] = (bandCounts3[bandKey] ?: 0) + 1
            }
        }

        // Records without signal stop here, so they appear in the technology and cell tallies but
        // not in the signal statistics.
        val signal = cell.rsrp
        if (signal == Int.MAX_VALUE) {
            return
        }
        lastFixTime += signal.toLong()
        sampleCount2++
        if (signal < minRsrp) {
            minRsrp = signal
        }
        if (signal > maxRsrp) {
            maxRsrp = signal
        }
        // Five-step bucket: -95 dBm falls in bucket 2 (-90 to -100), -110 in bucket 3 and -111 in
        // bucket 4.
        val bucket = when {
            signal >= -80 -> 0
            signal >= -90 -> 1
            signal >= -100 -> 2
            signal >= -110 -> 3
            else -> 4
        }
        bandCounts2[bucket]++
        if (currentTag.isNotEmpty()) {
            taggedSampleCount++
        }
        val quality = cell.rsrq
        if (quality != Int.MAX_VALUE) {
            // The RSRQ sum is kept in lastCellId2, with sampleCount3 as its divisor.
            lastCellId2 += quality.toLong()
            sampleCount3++
        }
        val pci = cell.pci
        if (pci != Int.MAX_VALUE) {
            val cellKey = "PCI $pci"
            cellCounts[cellKey] = (cellCounts[cellKey] ?: 0) + 1
        }
        val band = cell.band
        if (band.isNotEmpty()) {
            // Only the first band of a slash list counts: 3/7 becomes B3 for LTE, and 78 becomes
            // n78 for NR.
            var bandKey = band.substringBefore('/')
            // A bare band number gets the "n" (NR) or "B" (LTE) prefix.
            if (bandKey.first().isDigit()) {
                bandKey = (if (cell.tech == "NR") "n" else "B") + bandKey
            }
            bandCounts3[bandKey] = (bandCounts3[bandKey] ?: 0) + 1
        }
    }

    /** Imports a CSV log as samples and events; returns how many were read, 0 if none. */
    fun importLog(name: String, text: String): Int {
        // Rows are parsed with quoted fields that may span lines. A header plus at least one data
        // row is needed.
        val rows = parseCsvRows(text)
        if (rows.size < 2) {
            return 0
        }
        // Columns are found by lower-case name, so their order does not matter; a missing optional
        // column reads as empty text.
        val header = rows[0].map { it.trim().lowercase(Locale.US) }
        val timeIdx = header.indexOf("time")
        val latIdx = header.indexOf("lat")
        val lonIdx = header.indexOf("lon")
        val accIdx = header.indexOf("acc_m")
        val networkIdx = header.indexOf("network")
        val pciIdx = header.indexOf("pci")
        header.indexOf("arfcn")
        val bandIdx = header.indexOf("band")
        val rsrpIdx = header.indexOf("rsrp")
        val rsrqIdx = header.indexOf("rsrq")
        val sinrIdx = header.indexOf("sinr")
        val eventIdx = header.indexOf("event")
        val dlIdx = header.indexOf("dl_mbps")
        val ulIdx = header.indexOf("ul_mbps")
        val ecnoIdx = header.indexOf("ecno")
        // The lat, lon, rsrp and event columns are required; without any of them nothing is
        // imported.
        if (latIdx < 0 || lonIdx < 0 || rsrpIdx < 0 || eventIdx < 0) {
            return 0
        }
        // Patterns for the cell-change and ping-pong texts.
        val cellChangeRegex = Regex("pci=(\\d+) arfcn=(\\d+)")
        val pingPongRegex = Regex("PCI (\\d+) <-> (\\d+)")
        val samples = ArrayList<TrackPoint>()
        val events = ArrayList<MapMark>()
        val distance = FloatArray(1)
        var lastSampleTime = ""
        var summary: String? = null
        var outageIndex = -1
        var lastPingPongTime = ""
        for (i in 1 until rows.size) {
            val row = rows[i]
            val event = getTrimmedItem(row, eventIdx)
            val time = getTrimmedItem(row, timeIdx)
            val lat = getTrimmedItem(row, latIdx).toDoubleOrNull()
            val lon = getTrimmedItem(row, lonIdx).toDoubleOrNull()
            val clock = time.substringAfter(' ')
            // The SUMMARY row is read even when it has no coordinates; its ' | ' separators turn
            // back into line breaks.
            if (event.startsWith("SUMMARY: ")) {
                summary = event.substringAfter("SUMMARY: ").replace(" | ", "\n")
            }
            if (lat == null || lon == null) {
                continue
            }
            when {
                event.startsWith("Ping-pong") -> {
                    val match = pingPongRegex.find(event)
                    val first = match?.groupValues?.get(1) ?: "?"
                    val second = match?.groupValues?.get(2) ?: "?"
                    // The cell change logged just before becomes the other half of the ping-pong.
                    val last = events.lastOrNull()
                    // Only a cell-change mark (type 0) directly before is converted; any other
                    // last mark stays as it is.
                    if (last != null && last.type == 0) {
                        events[events.size - 1] = MapMark(last.lat, last.lon, last.time, 1, "$second\u2194$first", "Ping-pong", last.detail)
                    }
                    events.add(MapMark(lat, lon, clock, 1, "$first\u2194$second", event, clock))
                    lastPingPongTime = time
                }
                event.startsWith("Cell change:") -> {
                    // A cell change logged with the same timestamp as the last ping-pong row is
                    // skipped.
                    if (time != lastPingPongTime) {
                        val fromPart = event.substringBefore("->")
                        val toPart = event.substringAfter("->")
                        val from = cellChangeRegex.find(fromPart)
                        val to = cellChangeRegex.find(toPart)
                        if (from != null && to != null) {
                            val oldPci = from.groupValues[1]
                            val oldArfcn = from.groupValues[2]
                            val newPci = to.groupValues[1]
                            val newArfcn = to.groupValues[2]
                            // The same PCI on both sides means a frequency change, labelled with
                            // both channels; otherwise the label shows both PCIs.
                            val label = if (oldPci == newPci) {
                                "$newPci f$oldArfcn\u2192$newArfcn"
                            } else {
                                "$oldPci\u2192$newPci"
                            }
                            val title = "PCI $oldPci \u2192 $newPci"
                            val detail = "$clock\nEARFCN $oldArfcn \u2192 $newArfcn"
                            events.add(MapMark(lat, lon, clock, 0, label, title, detail))
                        }
                    }
                }
                // The outage index lets the later restored row rewrite this mark with the
                // duration.
                event == "Service lost" -> {
                    events.add(MapMark(lat, lon, clock, 2, "No service", "Service lost", clock))
                    outageIndex = events.size - 1
                }
                event.startsWith("Service restored after") -> {
                    // A restored row without a lost row before it, or whose mark is gone, changes
                    // nothing; the index is cleared either way.
                    if (outageIndex >= 0 && outageIndex < events.size) {
                        val duration = event.substringAfter("Service restored after ").trim()
                        val lost = events[outageIndex]
                        events[outageIndex] = MapMark(
                            lost.lat, lost.lon, lost.time, lost.type,
                            duration.replace(" ", ""),
                            "Outage $duration",
                            "${lost.time}\nService lost for $duration",
                        )
                    }
                    outageIndex = -1
                }
                event.startsWith("NOTE: ") -> {
                    val note = event.substringAfter("NOTE: ")
                    events.add(MapMark(lat, lon, clock, 3, note, "Note", "$clock\n$note"))
                }
                event == "Speed test" -> {
                    val down = getTrimmedItem(row, dlIdx)
                    val up = getTrimmedItem(row, ulIdx)
                    val label = "\u2193$down \u2191$up"
                    val detail = "$clock\nDL $down / UL $up Mbps"
                    events.add(MapMark(lat, lon, clock, 4, label, "Speed test", detail))
                }
            }
            val rsrp = getTrimmedItem(row, rsrpIdx).toIntOrNull()
            // Rows with an event, without an RSRP, or with the same timestamp as the previous
            // sample do not become samples.
            if (event.isNotEmpty() || rsrp == null || time == lastSampleTime) {
                continue
            }
            val accuracy = getTrimmedItem(row, accIdx).toFloatOrNull()
            // Fixes with an accuracy worse than 30 m are dropped.
            if (accuracy != null && accuracy > 30f) {
                continue
            }
            val previous = samples.lastOrNull()
            // The first point and points after a jump of more than 300 m start a new segment.
            var gap = previous == null
            if (previous != null) {
                Location.distanceBetween(previous.lat, previous.lon, lat, lon, distance)
                // The minimum step is half the accuracy but at least 2 m, so a row with accuracy
                // 10 m must be 5 m from the previous sample.
                val minStep = if (accuracy != null) maxOf(2f, accuracy * 0.5f) else 2f
                if (distance[0] < minStep) {
                    continue
                }
                if (distance[0] > 300f) {
                    gap = true
                }
            }
            var timeMs = 0L
            try {
                // The time is parsed with dateFormat, the format writeRow writes; an unreadable
                // time leaves 0.
                val date = dateFormat.parse(time)
                if (date != null) {
                    timeMs = date.time
                }
            } catch (_: Exception) {
            }
            samples.add(
                TrackPoint(
                    lat,
                    lon,
                    Double.NaN,
                    timeMs,
                    getTrimmedItem(row, pciIdx).toIntOrNull() ?: Int.MAX_VALUE,
                    rsrp,
                    getTrimmedItem(row, rsrqIdx).toIntOrNull() ?: Int.MAX_VALUE,
                    getTrimmedItem(row, sinrIdx).toIntOrNull() ?: Int.MAX_VALUE,
                    generationOf(getTrimmedItem(row, networkIdx)),
                    getTrimmedItem(row, bandIdx).substringBefore('/').toIntOrNull() ?: 0,
                    gap,
                    getTrimmedItem(row, ecnoIdx).toIntOrNull() ?: Int.MAX_VALUE,
                    emptyList(), Int.MAX_VALUE, "",
                ),
            )
            lastSampleTime = time
        }
        if (samples.isEmpty() && events.isEmpty()) {
            return 0
        }
        // The import replaces the shown data and switches getCells and getPlacemarks to it; live
        // collection into cellRecords and events goes on underneath.
        cellSamples = samples
        importedEvents = events
        selectedIndex = 0
        importedName = name
        importedSummary = summary
        enabled = true
        notifyChanged()
        // Returns the number of marks plus samples.
        return events.size + samples.size
    }

    fun vibrate(pattern: LongArray) {
        // Repeat index -1 plays the pattern once; a missing vibrator does nothing.
        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }


    @JvmField var lastUpdateMs = 0L
    @JvmField var monitorState: MonitorState? = null
    @JvmField var ready = false
    @JvmField var lastRssi = 0
    @JvmField var lastSeen = 0L
    @JvmField var collecting = false
    @JvmField var churnCount = 0
    @JvmField var silentCount = 0
    @JvmField var lockCount = 0
    @JvmField var bestRssi = Int.MIN_VALUE
    @JvmField var neighborCount = 0
    @JvmField var seq = 0
    @JvmField var approxDlKbpsCount = Double.NaN
    lateinit var rfTimeFmt: SimpleDateFormat
    @Volatile @JvmField var signalLevels: IntArray? = null

    // ── Carrier aggregation ───────────────────────────────────────────────────
    var lteCaLevel: String = ""
    // The PCI-conflict text shown on the live card is bandLabel, which
    // detectPciConflict sets.
    @JvmField var hidden = false
    @JvmField val cellTable = LinkedHashMap<Any, Any>()
    @JvmField var cellCount = 0
    lateinit var counts: IntArray
    // ─────────────────────────────────────────────────────────────────────────
    // Live refresh
    // ─────────────────────────────────────────────────────────────────────────

    // Strongest first; unavailable levels sort last.
    private val claritySorter = Comparator<LiveCell> { a, b ->
        (b.value.takeIf { it != Int.MAX_VALUE } ?: Int.MIN_VALUE)
            .compareTo(a.value.takeIf { it != Int.MAX_VALUE } ?: Int.MIN_VALUE)
    }

    /**
     * Builds the live card from one cell list. Priority: NR registered without LTE (standalone),
     * then LTE with any NSA secondary, then WCDMA, then GSM; null when none is registered.
     * Neighbour lists keep at most 6 cells.
     */
    fun calculateStats(cells: List<CellInfo>, rat: String): LiveSnap? {
        // Only registered cells can become the serving entry of a branch.
        val reg = cells.filter { it.isRegistered }
        val ratCode = generationOf(rat)

        val nrCell  = reg.filterIsInstance<CellInfoNr>().firstOrNull()
        val lteCell = reg.filterIsInstance<CellInfoLte>().firstOrNull()
        val wcdCell = reg.filterIsInstance<CellInfoWcdma>().firstOrNull()
        val gsmCell = reg.filterIsInstance<CellInfoGsm>().firstOrNull()

        // ── 5G SA: no LTE serving ─────────────────────────────────────────────
        if (nrCell != null && lteCell == null) {
            // Standalone NR branch. The serving cell heads the list with kind 0, and the
            // neighbours follow with kind 4.
            val id  = nrCell.cellIdentity      as CellIdentityNr
            val sig = nrCell.cellSignalStrength as CellSignalStrengthNr
            val n = id.bands.joinToString("/")

            // Unregistered NR cells with valid SS-RSRP and PCI, sorted strongest first by
            // claritySorter.
            val described = cells.filterIsInstance<CellInfoNr>().filter { !it.isRegistered }.mapNotNull { c ->
                val s = c.cellSignalStrength as CellSignalStrengthNr
                val rss = s.ssRsrp
                val pci = (c.cellIdentity as CellIdentityNr).pci
                if (rss == CellInfo.UNAVAILABLE || pci == CellInfo.UNAVAILABLE) return@mapNotNull null
                LiveCell("$pci", rss, 4, s.ssRsrq, clampRsrp(s.ssSinr))
            }.sortedWith(claritySorter).take(6)

            val bandLabel = formatSlashValues(n, "n")
            val bandNumber = n.substringBefore('/').toIntOrNull()
            // Duplex from the first listed band: TDD when it is in tddBands, FDD otherwise, and a
            // dash when the band is unknown.
            val duplex = if (bandNumber == null) "-" else if (tddBands.contains(bandNumber)) "TDD" else "FDD"
            val dl = if (!downlinkMbps.isNaN()) String.format(Locale.US, "%.1f", downlinkMbps) else "-"
            // The DL tile bar is full at 100 Mbps: 25 Mbps gives 0.25, and faster rates are capped
            // at 1.
            val dlFraction = if (!downlinkMbps.isNaN()) (downlinkMbps / 100.0).toFloat().coerceIn(0.0f, 1.0f) else 0.0f

            return LiveSnap(
                generation     = 5,
                bigLabel    = "SS-RSRP",
                big    = sig.ssRsrp, lo = -130, hi = -70,
                tech     = "NR \u00b7 " + bandLabel + " \u00b7 " + duplex,
                ids    = "PCI ${formatValue(id.pci)} \u00b7 NR-ARFCN ${formatValue(id.nrarfcn)} \u00b7 TAC ${formatValue(id.tac)}",
                tiles = listOf(
                    LiveTile("SS-RSRQ", formatValue(sig.ssRsrq), "dB", scaleSignal(sig.ssRsrq, -20, -3)),
                    LiveTile("SS-SINR", formatValue(sig.ssSinr), "dB", scaleSignal(sig.ssSinr, -5, 30)),
                    LiveTile("DL", dl, "Mbps", dlFraction)
                ),
                cells   = listOf(
                    LiveCell(formatValue(id.pci), sig.ssRsrp, 0, sig.ssRsrq, clampRsrp(sig.ssSinr))
                ) + described,
                warn = this.bandLabel ?: "",
                cols        = listOf("SS-RSRP","SS-RSRQ","SS-SINR")
            )
        }

        if (lteCell != null) {
            val id  = lteCell.cellIdentity
            val sig = lteCell.cellSignalStrength
            val bandName = id.bands.joinToString("/")

            // The first listed band drives the frequency lookup and the duplex; when it is absent,
            // the band found from the EARFCN is used further down.
            var bandNumber = bandName.substringBefore('/').toIntOrNull()
            val channel = frequencyFor(id.earfcn, bandNumber)
            // The bandwidth is reported in kHz and shown in MHz without decimals.
            val bwMhz  = inThousands(id.bandwidth)
            val bwLabel = if (bwMhz.isNaN()) "" else " \u00b7 ${"%.0f".format(Locale.US, bwMhz)} MHz"

            // ── Neighbour cells (unregistered) ────────────────────────────────
            val low = cells.filterIsInstance<CellInfoLte>().filter { !it.isRegistered }.mapNotNull { c ->
                val rss = c.cellSignalStrength.rsrp
                // Neighbours are sorted by kind (1 same PCI, 2 same EARFCN, 3 other carrier), then
                // strongest first, before the first 6 are kept.
                val pci = c.cellIdentity.pci
                if (rss == CellInfo.UNAVAILABLE || pci == CellInfo.UNAVAILABLE) return@mapNotNull null
                // A neighbour without an EARFCN is assumed to be on the serving channel.
                val earfcn = c.cellIdentity.earfcn.takeIf { it != CellInfo.UNAVAILABLE } ?: id.earfcn
                // 1 = same PCI, 2 = same EARFCN, 3 = other carrier
                val rank   = if (pci == id.pci) 1 else if (earfcn == id.earfcn) 2 else 3
                LiveCell("$pci f${formatValue(earfcn)}", rss, rank, c.cellSignalStrength.rsrq, clampRsrp(c.cellSignalStrength.rssnr))
            }.sortedWith(compareBy<LiveCell>(
                { it.kind },
                { if (it.value == CellInfo.UNAVAILABLE) Int.MAX_VALUE else -it.value }
            )).take(6)

            val tacStr  = if (id.tac  == CellInfo.UNAVAILABLE) "" else " \u00b7 TAC ${id.tac}"
            // The eNB id is the cell id shifted right by 8.
            val enbStr  = if (id.ci   == CellInfo.UNAVAILABLE) "" else " \u00b7 eNB ${id.ci shr 8}"
            // The downlink frequency goes in brackets after the band when the channel is in the
            // band table.
            val chStr   = if (channel != null) {
                val freq = channel.downlinkMhz
                if (freq.isNaN()) "" else " (${"%.0f".format(Locale.US, freq)})"
            } else ""

            // Timing advance, reported CQI and SINR
            val extras = buildLteMetrics(sig)
            // TA, CQI and SINR come from buildLteMetrics, already range-checked.
            val ta = extras.first
            val cqi = extras.second
            val sinrObj = extras.third

            // The TA distance uses the duplex of the listed band, falling back to the band found
            // from the channel.
            val taDistStr = if (ta != CellInfo.UNAVAILABLE) {
                " \u00b7 TA $ta (~${TimingAdvance.distanceMeters(ta, duplexOf(bandNumber ?: channel?.band))} m)"
            } else ""

            // CQI derived from SINR when not reported directly
            val cqiStr = if (cqi != CellInfo.UNAVAILABLE) {
                " \u00b7 CQI $cqi"
            } else {
                // The estimated CQI counts the SINR thresholds reached: SINR 9 passes 8 thresholds
                // and shows as CQI ~8.
                val cqiDerived = signalBucket(sinrObj)
                if (cqiDerived == CellInfo.UNAVAILABLE) "" else " \u00b7 CQI ~$cqiDerived"
            }

            // Rank appears only when the capture has one.
            val layerStr = if (SignallingCapture.hasRank()) " \u00b7 Rank ${SignallingCapture.rank}" else ""

            // ── 5G NSA secondary cell ─────────────────────────────────────────
            val nrLine: String
            val nrCandidate: LiveCell?
            if (nrCell != null) {
                // A registered NR cell next to LTE is the NSA secondary. It appears on the title
                // line, and as a kind 4 entry when its SS-RSRP is known.
                val nrId  = nrCell.cellIdentity      as CellIdentityNr
                val nrSig = nrCell.cellSignalStrength as CellSignalStrengthNr
                val nrBandStr = formatSlashValues(nrId.bands.joinToString("/"), "n")
                nrLine = " \u00b7 5G NSA $nrBandStr PCI ${formatValue(nrId.pci)} SS-RSRP ${formatValue(nrSig.ssRsrp)}"
                nrCandidate = if (nrSig.ssRsrp != CellInfo.UNAVAILABLE) {
                    LiveCell("5G PCI ${formatValue(nrId.pci)}", nrSig.ssRsrp, 4, nrSig.ssRsrq, clampRsrp(nrSig.ssSinr))
                } else null
            } else {
                // Without a registered NR cell, the NR strength from SignalStrength is used,
                // labelled with the NR cell identity when the cell list has one.
                val nrSig = getNrSignalStrength(cells, rat.contains("NSA"))
                if (nrSig != null) {
                    val anchor = nrAnchorInfo(rat.contains("NSA"))
                    if (anchor != null) {
                        val pci = anchor.first
                        val band = anchor.second
                        val arfcn = anchor.third
                        val bandStr = if (band > 0) " n$band" else ""
                        val arfcnStr = if (arfcn > 0) " ARFCN $arfcn" else ""
                        nrLine = " \u00b7 5G NSA$bandStr PCI $pci$arfcnStr SS-RSRP ${formatValue(nrSig.ssRsrp)}"
                        nrCandidate = LiveCell("5G PCI $pci", nrSig.ssRsrp, 4, nrRsrq(nrSig), nrSinr(nrSig))
                    } else {
                        nrLine = " \u00b7 5G NSA SS-RSRP ${formatValue(nrSig.ssRsrp)}"
                        nrCandidate = LiveCell("5G", nrSig.ssRsrp, 4, nrRsrq(nrSig), nrSinr(nrSig))
                    }
                } else {
                    nrLine = ""
                    nrCandidate = null
                }
            }

            // Generation 5 when the network label starts with 5G (NSA included), else 4.
            val primaryTech = if (ratCode == 5) 5 else 4
            val signalLevel = sig.rsrp
            val bid = formatSlashValues(bandName, "B")
            if (bandNumber == null) {
                bandNumber = channel?.band
            }
            // The duplex is computed again after the band fallback, so a band found only from the
            // EARFCN still yields TDD or FDD.
            val duplex = duplexOf(bandNumber)
            // An empty lteCaLevel means no CA. "CA" alone shows no level, and any other value is
            // appended after it.
            val caStr = if (lteCaLevel.isEmpty()) "" else if (lteCaLevel == "CA") " \u00b7 CA" else " \u00b7 CA $lteCaLevel"

            // ── Primary Cell info line ────────────────────────────────────────
            val title = StringBuilder()
                .append("LTE \u00b7 ").append(bid).append(chStr).append(bwLabel)
                .append(" \u00b7 ").append(duplex).append(caStr)
                .append(nrLine)

            // Highest-priority bearer other than QCI 5 (IMS signalling)
            val qciObj = LteCellInfo.cells.values.filter { it.high != 5 }.minByOrNull { it.priority }
            val qciSuffix = qciObj?.high?.let { " \u00b7 QCI $it" } ?: ""
            val bearerStr  = if (LteCellInfo.transmissionMode.isNotEmpty()) " \u00b7 ${LteCellInfo.formatValue(LteCellInfo.transmissionMode)}" else ""

            val info = StringBuilder()
                .append("PCI ").append(formatValue(id.pci))
                .append(" \u00b7 EARFCN ").append(formatValue(id.earfcn)).append(enbStr)
                .append(tacStr)
                .append(taDistStr)
                .append(cqiStr)
                .append(layerStr)
                .append(qciSuffix).append(bearerStr)

            // Serving row, labelled with PCI and EARFCN, with the SINR from buildLteMetrics.
            val primaryEntry = LiveCell(
                "${formatValue(id.pci)} f${formatValue(id.earfcn)}", sig.rsrp, 0, sig.rsrq, sinrObj
            )

            return LiveSnap(
                generation      = primaryTech,
                bigLabel     = "RSRP",
                big      = signalLevel, lo = -130, hi = -70,
                tech      = title.toString(),
                ids      = info.toString(),
                tiles = listOf(
                    LiveTile("RSRQ", formatValue(sig.rsrq), "dB", scaleSignal(sig.rsrq, -20, -3)),
                    LiveTile("SINR", formatValue(sinrObj), "dB", scaleSignal(sinrObj, -5, 30)),
                    LiveTile("RSSI", formatValue(sig.rssi), "dBm", scaleSignal(sig.rssi, -110, -50))
                ),
                cells    = listOfNotNull(primaryEntry, nrCandidate) + low,
                warn = this.bandLabel ?: "",
                cols       = listOf("RSRP","RSRQ","SINR")
            )
        }

        // ── 3. WCDMA ──────────────────────────────────────────────────────────
        if (wcdCell != null) {
            val id  = wcdCell.cellIdentity
            val sig = wcdCell.cellSignalStrength

            // An EcNo outside -40 to -1 dB counts as unavailable.
            var ecNoValue = getEcNo2(sig)
            if (ecNoValue == CellInfo.UNAVAILABLE || ecNoValue >= 0 || ecNoValue < -40) {
                ecNoValue = CellInfo.UNAVAILABLE
            }

            // Fall back to the EcNo recorded by SignallingCapture for this PSC.
            if (ecNoValue == CellInfo.UNAVAILABLE) {
                // The capture's EcNo for the same PSC fills in, rounded to a whole dB.
                ecNoValue = SignallingCapture.recentCells()
                    .firstOrNull { it.first == id.psc }
                    ?.let { Math.round(it.second.toDouble()).toInt() } ?: CellInfo.UNAVAILABLE
            }

            val wires = cells.filterIsInstance<CellInfoWcdma>().filter { !it.isRegistered }.mapNotNull { c ->
                val rss = c.cellSignalStrength.dbm
                // A neighbour RSCP at or above -24 dBm counts as unavailable; cells without a PSC
                // are dropped.
                val rssiValue = if (rss != CellInfo.UNAVAILABLE && rss < -24) rss else CellInfo.UNAVAILABLE
                val psc = c.cellIdentity.psc
                if (psc == CellInfo.UNAVAILABLE) return@mapNotNull null
                LiveCell("PSC $psc", rssiValue, 4, Int.MAX_VALUE, Int.MAX_VALUE)
            }.sortedWith(claritySorter).take(6)

            // withFallback looks the PSC up in CellCatalog when the RSCP is unavailable.
            val signalLevel = withFallback(id.psc, getDbm2(sig))

            val techInfo = "WCDMA \u00b7 UARFCN " + formatValue(id.uarfcn)
            val info = StringBuilder()
                .append("PSC ").append(formatValue(id.psc))
                .append(" \u00b7 LAC ").append(formatValue(id.lac))
                .append(" \u00b7 CID ").append(formatValue(id.cid))

            val metrics = listOf(
                LiveTile("EcNo", formatValue(ecNoValue), "dB", scaleSignal(ecNoValue, -24, 0)),
                LiveTile("UARFCN", formatValue(id.uarfcn), "", -1.0f),
                LiveTile("PSC", formatValue(id.psc), "", -1.0f)
            )

            // ── UMTS neighbour cells from SignallingCapture ──────────────
            val psc = id.psc
            val rscp = getDbm2(sig)
            val recent = SignallingCapture.recentCells()
            // The serving EcNo shown in the list comes only from the capture.
            val servingEcNo = recent.firstOrNull { it.first == psc }?.second?.toDouble()
            val serving = LiveCell(
                "PSC $psc",
                withFallback(psc, rscp),
                0,
                if (servingEcNo != null) Math.round(servingEcNo).toInt() else CellInfo.UNAVAILABLE,
                Int.MAX_VALUE
            )

            // Capture entries come first, up to 6 and once per PSC. Unregistered cells then top
            // the list up to 6 when their PSC is new.
            val otherCands = if (recent.isNotEmpty()) {
                val seen = HashSet<Int>()
                seen.add(psc)
                val arfcn = ArrayList<LiveCell>()
                for (entry in recent) {
                    val entryPsc = entry.first
                    val quality = entry.second.toDouble()
                    if (!seen.add(entryPsc)) continue
                    // The RSCP of a capture neighbour comes from the capture's cache.
                    val rssiValue = SignallingCapture.getCachedValue(entryPsc) ?: CellInfo.UNAVAILABLE
                    arfcn.add(LiveCell("PSC $entryPsc", rssiValue, 4, Math.round(quality).toInt(), Int.MAX_VALUE))
                    if (arfcn.size >= 6) break
                }
                // Top up with unregistered cells not already reported by SignallingCapture
                for (cand in wires) {
                    val candPsc = cand.label.removePrefix("PSC ").toIntOrNull()
                    if (candPsc != null && seen.add(candPsc) && arfcn.size < 6) {
                        arfcn.add(cand)
                    }
                }
                listOf(serving) + arfcn
            } else {
                listOf(serving) + wires
            }

            return LiveSnap(
                generation     = 3,
                bigLabel    = "RSCP",
                big    = signalLevel, lo = -115, hi = -60,
                tech    = techInfo,
                ids    = info.toString(),
                tiles = metrics,
                cells   = otherCands,
                cols = listOf("RSCP","EcNo")
            )
        }

        // ── 4. GSM ────────────────────────────────────────────────────────────
        if (gsmCell != null) {
            val id  = gsmCell.cellIdentity
            val sig = gsmCell.cellSignalStrength

            // Neighbour cells (unregistered GSM cells)
            val bts = cells.filterIsInstance<CellInfoGsm>().filter { !it.isRegistered }.mapNotNull { c ->
                val rss = c.cellSignalStrength.dbm
                val cid = c.cellIdentity.cid
                val arfcn = c.cellIdentity.arfcn
                if (rss == CellInfo.UNAVAILABLE) return@mapNotNull null
                // GSM neighbours are labelled by CID, else by ARFCN, and dropped when both are
                // unknown.
                val label = when {
                    cid  != CellInfo.UNAVAILABLE -> "$cid"
                    arfcn != CellInfo.UNAVAILABLE -> "f$arfcn"
                    else -> return@mapNotNull null
                }
                LiveCell(label, rss, 4, Int.MAX_VALUE, Int.MAX_VALUE)
            }.sortedWith(claritySorter).take(6)

            val dbmVal = sig.dbm
            val techInfo = "GSM \u00b7 ARFCN " + formatValue(id.arfcn)
            val info   = StringBuilder()
                .append("CID ").append(formatValue(id.cid))
                .append(" \u00b7 LAC ").append(formatValue(id.lac))
                .append(" \u00b7 BSIC ").append(formatValue(id.bsic))

            return LiveSnap(
                generation     = 2,
                bigLabel    = "RSSI",
                big    = dbmVal, lo = -110, hi = -50,
                tech    = techInfo,
                ids    = info.toString(),
                tiles = listOf(
                    LiveTile("BER", formatOptionalInt(sig.bitErrorRate), "", -1.0f),
                    LiveTile("ARFCN", formatValue(id.arfcn), "", -1.0f),
                    LiveTile("BSIC", formatValue(id.bsic), "", -1.0f)
                ),
                cells   = listOf(LiveCell(formatValue(id.cid), sig.dbm, 0, Int.MAX_VALUE, Int.MAX_VALUE)).plus(bts)
            )
        }

        // No registered cell of a known type.
        return null
    }

    // ─────────────────────────────────────────────────────────────────────────

    @JvmField var cellIndex = 0
    // События PCI-конфликтов (mod 3/6/30) по живым данным.
    @JvmField var badCount = 0
    @JvmField var jitterSum = 0.0
    @JvmField var jitterCount = 0
    /**
     * Holds the total outage seconds during the recording, added when service returns; describe
     * prints it as the outage total.
     */
    @JvmField var lastAttempt: Long = 0L
    @JvmField var pingSum = 0.0
    @JvmField var speedTestCount = 0
    @JvmField var pingCount = 0
    @JvmField var downloadSum = 0.0
    @JvmField var uploadSum = 0.0
    @JvmField var callback: (() -> Any?)? = null
    @Volatile
    @JvmField var state: CellState? = null
    @JvmField var lastSnapshot: CellSnapshot3? = null
    @Volatile
    @JvmField var result: EventEntry? = null
    /**
     * Live track, capped at 20000 points by dropping the oldest 2000 at once.
     */
    @JvmField val cellRecords = ArrayList<TrackPoint>()
    /**
     * Heatmap sums per grid square: element 0 is the value sum and element 1 the sample count, as
     * buildGrid reads them.
     */
    @JvmField val cellHistory = HashMap<Pair<Int, Int>, DoubleArray>()
    @JvmField var gridBins: List<HeatCell> = emptyList()

    fun snapshot(): CellSnapshot3 {
        val count = sampleCount2
        val carrierLabel = carrier ?: "-"
        // The duration counts from resetWindow's stamp.
        val durationSeconds = (SystemClock.elapsedRealtime() - lastCellTime) / 1000
        val distanceKm = accuracy / 1000.0
        // Averages are null when nothing was counted, rather than NaN.
        val avgRsrp = if (count > 0) (lastFixTime.toDouble() / count) else null
        val minValue = if (count > 0) minRsrp else 0
        val maxValue = if (count > 0) maxRsrp else 0
        val avgRssi = if (sampleCount3 > 0) (lastCellId2.toDouble() / sampleCount3) else null
        // Band shares are rounded per bucket: 50 of 200 samples gives 25. The rounded shares need
        // not add up to 100.
        val bandDist: IntArray = IntArray(5) { band -> if (count > 0) (bandCounts2[band] * 100.0 / count).roundToInt() else 0 }
        val topOperators = topShares(cellCounts)
        val topNetworks = topShares(bandCounts3)
        val pingPong = cellKeyHash
        val outages = bestRsrp
        val caTimePct = if (count > 0) (caSamples * 100.0 / count).roundToInt() else 0
        val carrierConflicts = badCount
        // The conflict share is cellIndex over all samples plus cellIndex, so 5 against 95 samples
        // gives 5%.
        val conflictShare = (count + cellIndex).let { total -> if (total > 0) (cellIndex * 100.0 / total).roundToInt() else 0 }
        val score = computeQuality()
        val speedSamples = speedTestCount
        val avgDownload = if (speedSamples > 0) (downloadSum / speedSamples) else Double.NaN
        val pingMs = if (pingCount > 0) (pingSum / pingCount) else Double.NaN
        val jitterMs = if (jitterCount > 0) (jitterSum / jitterCount) else Double.NaN
        // strongestMetric is evaluated twice, once for each part of the pair.
        val strongestParam = strongestMetric().first as String
        val strongestEnv = strongestMetric().second as String
        return CellSnapshot3(
            carrierLabel,
            durationSeconds,
            distanceKm,
            avgRsrp,
            minValue,
            maxValue,
            avgRssi,
            count,
            bandDist,
            topOperators,
            topNetworks,
            pingPong,
            outages,
            caTimePct,
            carrierConflicts,
            conflictShare,
            score,
            speedSamples,
            avgDownload,
            pingMs,
            jitterMs,
            strongestParam,
            strongestEnv,
        )
    }

    fun describe(): String {
        val durationSeconds = (SystemClock.elapsedRealtime() - lastCellTime) / 1000
        val distanceLabel = String.format(Locale.US, "%.2f", accuracy / 1000.0f)
        // Long division truncates toward zero, so a sum of -19150 over 200 samples prints -95, not
        // -96.
        val avgFix = if (sampleCount2 > 0) (lastFixTime / sampleCount2) else 0L
        val lines = buildString {
            append("Duration: ${durationSeconds / 60} min ${durationSeconds % 60} s\n")
            append("Distance: $distanceLabel km\n")
            if (sampleCount2 > 0) {
                append("RSRP: avg $avgFix dBm (min $minRsrp, max $maxRsrp)\n")
                val bandLabels = listOf("≥-80", "-80..-90", "-90..-100", "-100..-110", "<-110")
                append("Time share: ")
                // Shares here are whole percents from integer division, so they can add up to less
                // than 100.
                bandLabels.indices.forEach { band ->
                    val percent = bandCounts2[band] * 100 / sampleCount2
                    append("${bandLabels[band]}: $percent%  ")
                }
                append("\n")
            } else {
                append("RSRP: no data\n")
            }
            append("Handovers: $cellCount (ping-pong: $cellKeyHash)\n")
            append("Outages: $bestRsrp (total $lastAttempt s)\n")
            append("PCI conflict events (live, mod 3/6/30): $badCount\n")
            // The score line is left out when computeQuality returns -1, meaning no samples.
            computeQuality().takeIf { it >= 0 }?.let { append("BrabeVik score: $it/100\n") }
            if (jitterCount > 0) {
                append("Ping avg ${formatDecimal(pingSum / pingCount.coerceAtLeast(1), 1)} ms, jitter avg ${formatDecimal(jitterSum / jitterCount, 1)} ms\n")
            }
            if (sampleCount2 > 0) {
                append("Time in CA: ${caSamples * 100 / sampleCount2}%\n")
            }
            if (speedTestCount > 0) {
                append("Speed tests: $speedTestCount (avg DL ${formatDecimal(downloadSum / speedTestCount, 1)} / UL ${formatDecimal(uploadSum / speedTestCount, 1)} Mbps)\n")
            }
        }
        return lines.trim()
    }

    /** Пересчитывает ячейки RSRP-карты: центр ячейки сетки и среднее значение по накопленным суммам. */
    fun buildGrid() {
        // Squares come from a fixed grid of 0.00015° latitude by 0.00018° longitude, and +0.5 puts
        // each square at its centre: indices (400000, 60000) give 60.000075 and 10.80009.
        gridBins = cellHistory.map { (pos, sums) ->
            val samples = sums[1]
            HeatCell(0.00015 * (pos.first.toDouble() + 0.5), (pos.second.toDouble() + 0.5) * 0.00018, sums[0] / samples, samples.toInt())
        }
        notifyChanged()
    }

    /** Анализ соседних сот по точкам трека с известным уровнем сигнала. */
    fun analyze(): EventEntry? {
        val cells = sites
        // Track points without a signal, the -201 no-service placeholder and points at zero
        // latitude are skipped. The serving EARFCN comes from the neighbour entry with the same
        // PCI, or -1.
        val samples = cellRecords
            .filter { it.rsrp != Int.MAX_VALUE && it.rsrp != -201 && it.lat != 0.0 }
            .map { t ->
                CellScan(
                    lat = t.lat, lon = t.lon,
                    servingPci = t.pci,
                    servingEarfcn = t.neigh.firstOrNull { tsSuffix -> tsSuffix.pci == t.pci }?.earfcn ?: -1,
                    servingRsrp = t.rsrp,
                    neighbors = t.neigh.map { tsSuffix -> Triple(tsSuffix.pci, tsSuffix.earfcn, tsSuffix.rsrp) },
                )
            }
        // The result is stored in result as well as returned.
        return CellAnalysis2.analyzeCells(cells, samples).also { result = it }
    }

    fun restartLocationUpdates() {
        val locManager = locationManager
        try {
            // All registrations are removed first; each enabled provider is then requested again,
            // GPS every 1 s and network every 2 s, with no distance filter.
            locManager.removeUpdates(locationListener)
            if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, locationListener)
            }
            if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2_000L, 0f, locationListener)
            }
        } catch (_: SecurityException) {
        }
        // The stamp is set even when registration failed.
        lastLocationTime = SystemClock.elapsedRealtime()
    }

    /**
     * Serving 3G EcNo of the last update; Int.MAX_VALUE when the serving cell is not 3G.
     */
    @JvmField var lastEcNo = 0
    /**
     * Serving PSC of the last update, -1 when not 3G. updateCells keeps it out of the capture
     * neighbours it adds.
     */
    @JvmField var lastPsc = 0
    // The silent-callback flag (SignalPollTask sets it as updating); a reading clears it.
    var isUpdating: Boolean
        get() = updating
        set(value) { updating = value }
    @JvmField var lastText: String? = null
    /**
     * Full text report built by updateCells.
     */
    @JvmField var displayText: String? = null
    @Volatile @JvmField var cellSummary: LiveSnap? = null

    /** Strongest LTE neighbour as (PCI, EARFCN, RSRP). */
    @JvmField var bestNeighbour: Triple<Int, Int, Int>? = null
    /**
     * PCIs of the unregistered LTE cells in the last update.
     */
    @JvmField var carrierList: List<Int>? = null
    @JvmField var lastGpsMode: String? = null
    @JvmField var lastCellSummary: String? = null
    /**
     * While set, each update also stores a no-service placeholder record (RSRP -201) and shows the
     * serving cell as NONE.
     */
    @JvmField var frozen = false
    @JvmField var recordedCount = 0
    /**
     * Last 120 (downlink, RSRP, SINR) samples, oldest first.
     */
    @JvmField val cellInfos = ArrayList<Sample2>()
    @JvmField var lastNeighbourTime = 0L
    @Volatile @JvmField var cellSnapshots: List<*>? = null

    /**
     * Main entry for a new cell list. The order matters: filter, report text, band label and
     * conflict check, live card, neighbours, diagnostics, service state, then the serving-cell
     * handlers and, while recording, samples and CSV rows. Listeners are notified once, at the
     * end.
     */
    @Suppress("DEPRECATION")
    fun updateCells(cellInfos: List<CellInfo>) {
        // Keep only cells whose MCC/MNC matches the operator filter.
        val filteredInfos = if (operatorFilter.isEmpty()) cellInfos else cellInfos.filter { info ->
            val mccMnc = when (info) {
                is CellInfoLte -> "${info.cellIdentity.mccString ?: ""}/${info.cellIdentity.mncString ?: ""}"
                is CellInfoNr -> {
                    val id = info.cellIdentity as CellIdentityNr
                    "${id.mccString ?: ""}/${id.mncString ?: ""}"
                }
                is CellInfoGsm -> "${info.cellIdentity.mccString ?: ""}/${info.cellIdentity.mncString ?: ""}"
                is CellInfoWcdma -> "${info.cellIdentity.mccString ?: ""}/${info.cellIdentity.mncString ?: ""}"
                else -> ""
            }
            // With an operator filter set, a cell passes only when its MCC/MNC string matches
            // exactly, for example 123/45. Cell types not listed give an empty string and never
            // match.
            mccMnc == operatorFilter
        }
        // The per-update 3G values are reset, so they stay unset unless a 3G serving cell sets
        // them below.
        lastEcNo = Int.MAX_VALUE
        lastPsc = -1
        lastSaveTime = SystemClock.elapsedRealtime()
        isUpdating = false
        // The label comes from the registered cells, else from the data network type.
        val techLabel = describeCells(filteredInfos) ?: getDataNetworkName()
        activeTech = techLabel
        // Fall back to RSRP when the selected metric does not fit the network.
        if (!enabled && !isAcceptable(listener, generationOf(techLabel))) {
            listener = Metric.RSRP
        }
        // The downlink rate is sampled once per update, so its interval is the update interval.
        updateDownlinkRate()
        val report = StringBuilder("Network: ")
        report.append(techLabel)
        report.append("\nOperator: ")
        val networkOperatorName = telephonyManager.networkOperatorName ?: ""
        lastText = networkOperatorName
        report.append(if (networkOperatorName.isEmpty()) "-" else networkOperatorName)
        report.append("\n")

        val lteRecords = ArrayList<CellRecord>()
        val cellsLte = ArrayList<String>()
        val cells3g = ArrayList<String>()     // ARFCN:BSIC:dBm (2G) or PSC:UARFCN:dBm:EcNo (3G) neighbours
        var servingCell: CellRecord? = null   // registered 2G/3G serving cell

        for (info in filteredInfos) {
            when (info) {
                is CellInfoLte -> {
                    val id = info.cellIdentity
                    val ss = info.cellSignalStrength
                    // Unregistered LTE cells become neighbour rows, with the band looked up from
                    // the EARFCN alone.
                    if (!info.isRegistered) {
                        val channel = frequencyFor(id.earfcn, null)
                        val neiBand = channel?.let { "B${it.band}" } ?: "-"
                        cellsLte.add(lteHeader + "\n" + String.format(Locale.US, "LTE %4s %6s %-4s %5s %4s",
                            formatIntOrDash(id.pci), formatIntOrDash(id.earfcn), neiBand,
                            formatIntOrDash(ss.rsrp), formatIntOrDash(ss.rsrq)))
                    } else {
                        val eBands = id.bands.joinToString("/")
                        // The cell id text is empty when the id is unknown.
                        val ci = if (id.ci == Int.MAX_VALUE) "" else id.ci.toString()
                        val mcc = id.mccString ?: ""
                        val mnc = id.mncString ?: ""
                        val band = eBands.substringBefore('/').toIntOrNull()
                        val lteChan = frequencyFor(id.earfcn, band)
                        val bw = inThousands(id.bandwidth)
                        val (ta, cqi, sinr) = buildLteMetrics(ss)
                        val duplex = duplexOf(band ?: lteChan?.band)
                        val dfreq = lteChan?.downlinkMhz ?: Double.NaN
                        val ufreq = lteChan?.uplinkMhz ?: Double.NaN
                        report.append("\n[LTE serving]\n")
                        report.append("MCC/MNC: $mcc/$mnc\n")
                        report.append("PCI    : ${formatIntOrDash(id.pci)}\n")
                        report.append("EARFCN : ${formatIntOrDash(id.earfcn)}\n")
                        report.append("Band   : ${formatSlashValues(eBands, "B")}\n")
                        val bwText = if (bw.isNaN()) "-" else String.format(Locale.US, "%.1f", bw)
                        report.append("BW     : $bwText MHz   Duplex: $duplex\n")
                        report.append("Freq   : ${formatOneDecimal(dfreq)} / ${formatOneDecimal(ufreq)} MHz (DL/UL)\n")
                        report.append("TAC    : ${formatIntOrDash(id.tac)}\n")
                        report.append("CI     : ${ci.ifEmpty { "-" }}\n")
                        if (id.ci != Int.MAX_VALUE) {
                            // eNB id and sector: cell id 12345678 shows eNB 48225 and Cell 78.
                            report.append("eNB    : ${id.ci shr 8}   Cell: ${id.ci and 0xFF}\n")
                        }
                        report.append("RSRP   : ${formatIntOrDash(ss.rsrp)} dBm\n")
                        report.append("RSRQ   : ${formatIntOrDash(ss.rsrq)} dB\n")
                        report.append("SINR   : ${formatIntOrDash(sinr)} dB\n")
                        report.append("RSSI   : ${formatIntOrDash(ss.rssi)} dBm\n")
                        // A missing CQI is estimated from SINR and marked as an estimate.
                        val cqiText = if (cqi != Int.MAX_VALUE) "$cqi\n" else {
                            val estimated = signalBucket(sinr)
                            if (estimated == Int.MAX_VALUE) "-\n" else "~$estimated  (from SINR, not measured)\n"
                        }
                        report.append("CQI    : $cqiText")
                        if (SignallingCapture.hasRank()) {
                            report.append("Rank   : ${SignallingCapture.rank}  (modem)\n")
                        }
                        val antennas = SignallingCapture.antennas()
                        if (antennas.isNotEmpty()) {
                            report.append("\n[Antennas \u00b7 modem]\n        RSRP   RSRQ   RSSI\n")
                            for (antenna in antennas) {
                                report.append(String.format(Locale.US, "Rx%-3d %6.1f %6.1f %6.1f\n",
                                    antenna.index, antenna.rsrp(), antenna.rsrq(), antenna.rssi()))
                            }
                            // The combined line appears only with at least two receive chains.
                            if (antennas.size >= 2) {
                                val cellRsrp = SignallingCapture.carriers().firstOrNull()?.rsrp ?: Double.NaN
                                val cellRsrq = SignallingCapture.carriers().firstOrNull()?.rsrq ?: Double.NaN
                                val cellRssi = SignallingCapture.carriers().firstOrNull()?.rssi ?: Double.NaN
                                report.append(String.format(Locale.US, "Cell  %6.1f %6.1f %6.1f  (chains combined)\n",
                                    cellRsrp, cellRsrq, cellRssi))
                            }
                        }
                        val carriers = SignallingCapture.carriers()
                        if (carriers.isNotEmpty()) {
                            report.append("\n[Carriers \u00b7 modem]\n        EARFCN   PCI    RSRP   RSRQ   RSSI\n")
                            // The first carrier is the primary (PCC); the others are SCC1, SCC2
                            // and so on.
                            carriers.forEachIndexed { i, carrier ->
                                val role = if (i == 0) "PCC " else "SCC$i"
                                report.append(String.format(Locale.US, "%-4s %8d %5d  %6.1f %6.1f %6.1f\n",
                                    role, carrier.earfcn, carrier.pci, carrier.rsrp, carrier.rsrq, carrier.rssi))
                            }
                        }
                        // The TA distance text notes when the TDD offset has been taken out.
                        report.append("TA     : ${formatIntOrDash(ta)}" + (if (ta == Int.MAX_VALUE) "\n"
                            else "  (~${TimingAdvance.distanceText(ta, duplex)} m${if (duplex == "TDD") ", TDD offset removed" else ""})\n"))
                        lteRecords.add(CellRecord("LTE", id.pci, id.earfcn, eBands, id.tac, ci, ss.rsrp, ss.rsrq,
                            sinr, ss.rssi, mcc, mnc, bw, duplex, dfreq, ufreq, ta, cqi,
                            Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, ""))
                    }
                }
                is CellInfoNr -> {
                    val id = info.cellIdentity as CellIdentityNr
                    val ss = info.cellSignalStrength as CellSignalStrengthNr
                    if (!info.isRegistered) {
                        val band = id.bands.firstOrNull()
                        val neiBand = band?.let { "n$it" } ?: "-"
                        cellsLte.add(nrHeader + "\n" + String.format(Locale.US, "NR  %4s %6s %-4s %5s %4s",
                            formatIntOrDash(id.pci), formatIntOrDash(id.nrarfcn), neiBand,
                            formatIntOrDash(ss.ssRsrp), formatIntOrDash(ss.ssRsrq)))
                    } else {
                        val nBands = id.bands.joinToString("/")
                        val nci = if (id.nci == Long.MAX_VALUE) "" else id.nci.toString()
                        val mcc = id.mccString ?: ""
                        val mnc = id.mncString ?: ""
                        val bandNum = nBands.substringBefore('/').toIntOrNull()
                        val duplex = if (bandNum == null) "-" else if (bandNum in tddBands) "TDD" else "FDD"
                        val arfcn = id.nrarfcn
                        // NR-ARFCN to downlink frequency in MHz
                        val dfreq = if (arfcn == Int.MAX_VALUE || arfcn < 0) Double.NaN else when {
                            // NR-ARFCN to MHz over the three ranges of the NR global frequency
                            // raster: 632628 gives 3000 + 32628 × 0.015 = 3489.42 MHz. Values
                            // beyond the last range give NaN.
                            arfcn < 600_000   ->  arfcn * 0.005
                            arfcn < 2_016_667 ->  3_000.0  + (arfcn - 600_000)   * 0.015
                            arfcn < 3_279_166 -> 24_250.08 + (arfcn - 2_016_667) * 0.06
                            else              -> Double.NaN
                        }
                        report.append(
                            "\n[NR serving]\n" +
                                "MCC/MNC  : $mcc/$mnc\n" +
                                "PCI      : ${formatIntOrDash(id.pci)}\n" +
                                "NRARFCN  : ${formatIntOrDash(id.nrarfcn)}\n" +
                                "Band     : ${formatSlashValues(nBands, "n")}\n" +
                                "Freq     : ${formatOneDecimal(dfreq)} MHz   Duplex: $duplex\n" +
                                "TAC      : ${formatIntOrDash(id.tac)}\n" +
                                "NCI      : ${nci.ifEmpty { "-" }}\n" +
                                "SS-RSRP  : ${formatIntOrDash(ss.ssRsrp)} dBm\n" +
                                "SS-RSRQ  : ${formatIntOrDash(ss.ssRsrq)} dB\n" +
                                "SS-SINR  : ${formatIntOrDash(ss.ssSinr)} dB\n")
                        // The uplink frequency equals the downlink only for TDD; for FDD the
                        // uplink is left unknown.
                        val ufreq = if (duplex == "TDD") dfreq else Double.NaN
                        lteRecords.add(CellRecord("NR", id.pci, id.nrarfcn, nBands, id.tac, nci, ss.ssRsrp, ss.ssRsrq,
                            ss.ssSinr, Int.MAX_VALUE, mcc, mnc, Double.NaN, duplex, dfreq, ufreq,
                            Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, ""))
                    }
                }
                is CellInfoGsm -> {
                    val id = info.cellIdentity
                    val ss = info.cellSignalStrength
                    if (info.isRegistered) {
                        report.append(
                            "\n[GSM serving]\n" +
                                "CID    : ${formatIntOrDash(id.cid)}\n" +
                                "LAC    : ${formatIntOrDash(id.lac)}\n" +
                                "RSSI   : ${formatIntOrDash(ss.dbm)} dBm\n" +
                                "BER    : ${formatOptionalInt(ss.bitErrorRate)}\n" +
                                "ARFCN  : ${formatIntOrDash(id.arfcn)}\n" +
                                "BSIC   : ${formatIntOrDash(id.bsic)}\n")
                        formatIntOrDash(ss.dbm)
                        formatOptionalInt(ss.bitErrorRate)
                        // 2G serving record: the RSSI goes in the RSRP slot, and most other fields
                        // are unset.
                        servingCell = CellRecord("2G", Int.MAX_VALUE, Int.MAX_VALUE, "", Int.MAX_VALUE,
                            if (id.cid == Int.MAX_VALUE) "" else id.cid.toString(),
                            ss.dbm, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, "", "",
                            Double.NaN, "", Double.NaN, Double.NaN,
                            Int.MAX_VALUE, Int.MAX_VALUE, id.lac, Int.MAX_VALUE, Int.MAX_VALUE, id.bsic, id.arfcn, ss.dbm,
                            ss.bitErrorRate, "")
                    } else {
                        // 2G neighbour as ARFCN:BSIC:dBm.
                        cells3g.add("${id.arfcn}:${id.bsic}:${ss.dbm}")
                        cellsLte.add(gsmHeader + "\n" + String.format(Locale.US, "2G  %6s %5s %4s %5s",
                            formatIntOrDash(id.cid), formatIntOrDash(id.arfcn), formatIntOrDash(id.bsic),
                            formatIntOrDash(ss.dbm)))
                    }
                }
                is CellInfoWcdma -> {
                    val id = info.cellIdentity
                    val ss = info.cellSignalStrength
                    if (info.isRegistered) {
                        report.append(
                            "\n[WCDMA serving]\n" +
                                "CID    : ${formatIntOrDash(id.cid)}\n" +
                                "LAC    : ${formatIntOrDash(id.lac)}\n" +
                                "PSC    : ${formatIntOrDash(id.psc)}\n")
                        val rscp = getDbm2(ss)
                        val ecno = getEcNo2(ss)
                        report.append("RSCP   : ${formatIntOrDash(rscp)} dBm\nEcNo   : ${formatQuality(ecno)} dB\n")
                        // Kept for recordSample, which stores it with 3G track points.
                        lastEcNo = ecno
                        formatIntOrDash(rscp)
                        formatQuality(ecno)
                        servingCell = CellRecord("3G", Int.MAX_VALUE, Int.MAX_VALUE, "", Int.MAX_VALUE,
                            if (id.cid == Int.MAX_VALUE) "" else id.cid.toString(),
                            withFallback(id.psc, rscp), Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, "", "",
                            Double.NaN, "", Double.NaN, Double.NaN,
                            Int.MAX_VALUE, Int.MAX_VALUE, id.lac, id.psc, id.uarfcn, Int.MAX_VALUE, Int.MAX_VALUE, ss.dbm, Int.MAX_VALUE, "")
                        lastPsc = id.psc
                    } else {
                        // 3G neighbour as PSC:UARFCN:dBm:EcNo; the first field is what the capture
                        // merge compares.
                        cells3g.add("${id.psc}:${id.uarfcn}:${ss.dbm}:${ss.ecNo}")
                        var dbm = ss.dbm
                        // A neighbour RSCP at or above -24 dBm is shown as a dash.
                        if (dbm == Int.MAX_VALUE || dbm >= -24) {
                            dbm = Int.MAX_VALUE
                        }
                        cellsLte.add(umtsHeader + "\n" + String.format(Locale.US, "3G  %4s %6s %5s %5s",
                            formatIntOrDash(id.psc), formatIntOrDash(id.uarfcn), formatIntOrDash(dbm),
                            formatQuality(ss.ecNo)))
                    }
                }
                else -> {}
            }
        }

        // The report ends with LteCellInfo's section, given the capture's rank or -1.
        displayText = report.append(LteCellInfo.buildReport(if (SignallingCapture.hasRank()) SignallingCapture.rank else -1)).toString()
        // Errors in the band label and the conflict check are swallowed, so the rest of the update
        // still runs.
        try {
            updateBandLabel(filteredInfos)
            detectPciConflict(filteredInfos)
        } catch (_: Exception) {}

        liveSnapshot2 = try { calculateStats(filteredInfos, techLabel) } catch (_: Exception) { null }

        val neighLte = ArrayList<CellInfo>()
        for (info in filteredInfos) {
            if (info is CellInfoLte) neighLte.add(info)
        }
        val nei = ArrayList<CellInfo>()
        for (info in neighLte) {
            if (!(info as CellInfoLte).isRegistered) nei.add(info)
        }

        val options = ArrayList<Triple<Int, Int, Int>>()
        for (info in nei) {
            val ss = (info as CellInfoLte).cellSignalStrength
            val id = info.cellIdentity
            val rsrp = ss.rsrp
            val pci = id.pci
            val earfcn = id.earfcn
            if (rsrp != Int.MAX_VALUE && pci != Int.MAX_VALUE) options.add(Triple(pci, earfcn, rsrp))
        }

        // Strongest unregistered LTE cell with a known PCI and RSRP; on a tie, the first one seen
        // is kept.
        bestNeighbour = if (options.isEmpty()) null else {
            var best = options[0]
            if (options.size > 1) {
                var key = best.third
                for (i in 1 until options.size) {
                    val candidate = options[i]
                    if (key < candidate.third) {
                        best = candidate
                        key = candidate.third
                    }
                }
            }
            best
        }

        // The same neighbours' known PCIs, in list order.
        run {
            val nei = ArrayList<CellInfo>()
            for (info in filteredInfos) {
                if (info is CellInfoLte) nei.add(info)
            }
            val nei2 = ArrayList<CellInfo>()
            for (info in nei) {
                if (!(info as CellInfoLte).isRegistered) nei2.add(info)
            }
            val nei3 = ArrayList<Int>()
            for (info in nei2) {
                val id = (info as CellInfoLte).cellIdentity
                val pci = id.pci
                nei3.add(pci)
            }
            val nei4 = ArrayList<Int>()
            for (pci in nei3) {
                if (pci != Int.MAX_VALUE) nei4.add(pci)
            }
            carrierList = nei4
        }

        // Log GPS mode transitions and cell changes to diagnostics
        val gpsMode = gpsState()
        // The GPS mode is written to diag.log only when it changes.
        if (gpsMode != lastGpsMode) {
            lastGpsMode = gpsMode
            appendDiagLog("GPS mode -> $gpsMode")
        }
        // Compact cell summary for diagnostics, written only when it differs from the last one.
        val cellsStr = filteredInfos.joinToString(" ") { cell ->
            when (cell) {
                is CellInfoLte -> { val id = cell.cellIdentity; "LTE|PCI=${id.pci}|EARFCN=${id.earfcn}|TAC=${id.tac}|DBM=${cell.cellSignalStrength.rsrp}" }
                is CellInfoNr -> { val id = cell.cellIdentity as CellIdentityNr; "NR|PCI=${id.pci}|NRARFCN=${id.nrarfcn}|TAC=${id.tac}|DBM=${(cell.cellSignalStrength as CellSignalStrengthNr).ssRsrp}" }
                is CellInfoGsm -> { val id = cell.cellIdentity; "GSM|CID=${id.cid}|ARFCN=${id.arfcn}" }
                is CellInfoWcdma -> { val id = cell.cellIdentity; "WCDMA|PSC=${id.psc}|UARFCN=${id.uarfcn}" }
                else -> ""
            }
        }
        if (cellsStr != lastCellSummary) {
            lastCellSummary = cellsStr
            appendDiagLog("CELLS $cellsStr net=$techLabel")
        }

        // Without an NR serving record, let the cell list supply one.
        if (lteRecords.none { it.tech == "NR" }) {
            // An NR record is built from the NR strength when the list has no NR serving cell and
            // the label says NSA.
            buildNrReading(filteredInfos, techLabel.contains("NSA"))?.let { lteRecords.add(it) }
        }

        // A voice network counts as service even when no cell is registered; without permission it
        // does not count.
        val hasVoiceNetwork = try { telephonyManager.voiceNetworkType != 0 } catch (_: SecurityException) { false }
        if (servingCell?.tech == "3G") {
            // Add modem-reported 3G neighbours not already in the list.
            val known = cells3g.map { it.substringBefore(':') }.toHashSet()
            // Capture neighbours are added when they are not serving, not the serving PSC and not
            // already listed by PSC; an unknown RSCP is left empty.
            for ((psc, ecNo, isServing) in SignallingCapture.umtsNeighbours()) {
                if (!isServing && psc != lastPsc && known.add(psc.toString())) {
                    val rscp = SignallingCapture.rscpFor(psc) ?: ""
                    cells3g.add(String.format(Locale.US, "$psc:-:$rscp:%.1f", ecNo))
                }
            }
        }
        // The 2G/3G record carries up to 8 neighbours joined by |.
        val legacyCell = servingCell?.let { CellRecord.withLegNb(it, cells3g.take(8).joinToString("|")) }

        // In service when any cell is registered, an LTE/NR record exists, a 2G/3G serving cell
        // exists or a voice network is reported.
        onServiceStateInferred(filteredInfos.any { it.isRegistered } || lteRecords.isNotEmpty() ||
            legacyCell != null || hasVoiceNetwork)

        if (frozen) {
            val noneRecord = CellRecord("NONE", Int.MAX_VALUE, Int.MAX_VALUE, "", Int.MAX_VALUE, "", -201,
                Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, "", "", Double.NaN, "", Double.NaN, Double.NaN,
                Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, "")
            updateServingCell(noneRecord, "NONE")
            if (countConflicts) {
                recordSample(noneRecord, "")
                recordedCount++
            }
        }

        // LTE/NR records come before the 2G/3G record when choosing the primary.
        val primary = lteRecords.firstOrNull() ?: legacyCell
        val rsrp = primary?.rsrp ?: Int.MAX_VALUE
        val sinr = primary?.sinr ?: Int.MAX_VALUE
        this.cellInfos.add(Sample2(downlinkMbps, rsrp, sinr))
        if (this.cellInfos.size > 120) this.cellInfos.removeAt(0)
        if (lteRecords.isNotEmpty()) {
            // The status text is replaced only when LTE/NR records exist; otherwise the previous
            // text stays.
            statusText = lteRecords.map(LogRecordMapper(this, 2)).joinToString("\n")
        }
        updateSiteMatches(lteRecords)
        cellSnapshots = toCellSnapshots(filteredInfos)
        neighbors = neighbourCells(filteredInfos.filter { !it.isRegistered })
        updateServingCell(primary, techLabel)
        onCellIdentity(primary)
        val elapsed = SystemClock.elapsedRealtime()
        // Time since the previous update that had LTE/NR records, 0 for the first one; it is
        // passed on as the handover gap.
        val previous = lastNeighbourTime
        if (lteRecords.isNotEmpty()) {
            lastNeighbourTime = elapsed
        }
        onNeighboringCellsUpdate(lteRecords, if (previous != 0L) elapsed - previous else 0L)
        onCellInfoUpdate(legacyCell)
        onNetworkInfoUpdate(rsrp, techLabel, lteRecords.map(LogRecordMapper(this, 3)).joinToString(" | "))
        // While recording, each record becomes a track sample, a CSV row and a statistics sample.
        if (countConflicts) {
            for (record in lteRecords + listOfNotNull(legacyCell)) {
                recordSample(record, techLabel)
                writeRow(record, "")
                accumulateSample(record)
            }
        }
        notifyChanged()
    }

    // This excerpt of CellMonitor holds the handlers that react to network type, neighbour cell,
    // cell identity and service-state changes, the statistics-window reset and the site lookup by PCI.
    // Members used here but declared in other parts of the class:
    //   fun generationOf(type: String): Int
    //   fun findNumber(text: String): Int?
    //   fun generationLabel(gen: Int): String
    //   fun formatIntOrDash(value: Int): String
    //   fun getRecentLocation(): Location?
    //   fun recordEvent(message: String, flag: Boolean)
    //   fun addSample(location: Location?, type: Int, label: String, title: String, detail: String): MapMark
    //   fun playTone(event: CellEvent)

    @JvmField val handoverMarginChart = HandoverMarginView(context)
    /**
     * Holds the technology of the previous 2G/3G cell, compared by onCellInfoUpdate.
     */
    @JvmField var diagnosticInfoText: String? = null
    // The previous 2G/3G cell key (lac/cid/...), compared on the next update.
    @JvmField var lastLegacyCellKey: String? = null

    /**
     * Latest handover per technology, compared with the next one to detect ping-pongs; cleared
     * when service returns.
     */
    @JvmField val cellStyles: LinkedHashMap<String, HandoverInfo> = LinkedHashMap(8)
    /**
     * Holds the previous network label; it is null until the first update, which logs Started on.
     */
    @JvmField var errorText: String? = null
    /**
     * Handover margins, newest last, at most HO_MARGIN_WINDOW_SIZE (300).
     */
    @JvmField val handoverHistory = ArrayList<HoMargin>()
    /**
     * Mark of the current outage, relabelled with its duration when service returns.
     */
    @JvmField var currentCell: MapMark? = null
    @JvmField var displayName: String? = null
    @JvmField val dayFormat =
        SimpleDateFormat("yyyy-MM-dd", Locale.US) // formatter for ISO dates
    @JvmField var startTimeMs: Long = 0
    @JvmField var lastPollTime: Long = 0
    @JvmField var lastRefreshTime: Long = 0
    @JvmField val seenIds = HashSet<String>()

    /**
     * Its third element is printed as best_nb in handover events.
     */
    @JvmField var carrierRsrp: Triple<*, *, *>? = null
    /**
     * Weak-signal latch: set when the alert fires and cleared on recovery.
     */
    @JvmField var autoAlert = false
    @JvmField var eventCountLock = 0
    /**
     * Ping-pongs since start. Unlike cellKeyHash, it is counted outside recordings too and
     * resetWindow does not clear it.
     */
    @JvmField var handoverEventCount = 0
    /**
     * Holds the time LTE was left; 0 while on 4G or 5G.
     */
    @JvmField var lastExportTime: Long = 0
    /**
     * Call start and end times, read for the CSFB setup and return times.
     */
    @JvmField var callStartTime: Long = 0
    @JvmField var callEndTime: Long = 0
    /**
     * Start of the current no-service period; 0 while in service.
     */
    @JvmField var lastAlarmTime: Long = 0
    /**
     * Set once the current outage has been reported.
     */
    @JvmField var autoPaused = false
    /**
     * Start of the reported outage, kept to compute its duration.
     */
    @JvmField var lastCellInfoTime: Long = 0
    @JvmField var windowCount = 0
    /**
     * Freshness trackers for TA, CQI and RSSNR; see buildLteMetrics.
     */
    @JvmField val pciTracker = FreshValue()
    @JvmField val earfcnTracker = FreshValue()
    @JvmField val bandTracker = FreshValue()
    /**
     * The site list the memo was built from, compared by identity.
     */
    @JvmField var lastCellsSource: List<Site>? = null
    @JvmField var siteCellIds: List<Pair<Site, Int>> = emptyList()

    // Network type, serving cell and signal-level changes
    fun onNetworkInfoUpdate(signal: Int, network: String, cellId: String) {
        // The first label logs Started on. A different label logs the change and a type 7 map
        // mark, and may open or close a stay off LTE.
        val old = errorText
        if (old == null) {
            recordEvent("Started on $network", true)
        } else if (old != network) {
            recordEvent("Network type: $old -> $network", true)
            val loc = getRecentLocation()
            addSample(
                loc ?: lastLocation, 7,
                "$old\u2192$network",
                "Inter-RAT change: $old \u2192 $network",
                "${timeFormat.format(Date())}\n$old -> $network"
            )
            val oldGen = generationOf(old)
            val newGen = generationOf(network)
            val nowNetwork = SystemClock.elapsedRealtime()
            // Leaving 4G/5G for 2G/3G opens a stay off LTE, only once. When collecting is true at
            // that moment it is a CSFB, whose setup time from callStartTime is flagged ! above 3 s
            // or when it fell to 2G.
            if (oldGen >= 4 && newGen in 2..3 && lastExportTime == 0L) {
                lastExportTime = nowNetwork
                lastRatType = newGen
                cellLocked = collecting
                if (cellLocked) {
                    val setup = (nowNetwork - callStartTime) / 1000.0
                    recordEvent(
                        String.format(
                            Locale.US,
                            "CSFB (%s) \u00b7 LTE -> %s \u00b7 setup %.1f s%s",
                            if (active3) "incoming" else "outgoing",
                            generationLabel(newGen),
                            setup,
                            if (setup > 3.0 || newGen == 2) "  !" else ""
                        ),
                        true
                    )
                } else {
                    recordEvent(
                        String.format(
                            Locale.US, "Left LTE -> %s",
                            generationLabel(newGen)
                        ), true
                    )
                }
            } else if (newGen >= 4 && lastExportTime != 0L) {
                // A return to 4G/5G closes the stay with its length, plus the time since the call
                // ended if the call ended after leaving; a return more than 10 s after the call
                // end is flagged as slow.
                val leaveTime = lastExportTime
                val leftSec = (nowNetwork - leaveTime) / 1000.0
                val retSec = if (callEndTime > leaveTime)
                    (nowNetwork - callEndTime) / 1000.0 else -1.0
                recordEvent(
                    String.format(Locale.US,
                        "%s back on LTE \u00b7 %.1f s off %s%s%s",
                        if (cellLocked) "CSFB" else "Excursion",
                        leftSec,
                        generationLabel(lastRatType),
                        if (retSec >= 0) String.format(Locale.US,
                            " \u00b7 return %.1f s after call end", retSec
                        ) else "",
                        if (retSec > 10) "  ! slow return" else ""
                    ), true
                )
                lastExportTime = 0
                cellLocked = false
                callEndTime = 0
            }
        }
        errorText = network
        // A new cell key logs a cell change and resets the three freshness trackers.
        if (cellId.isNotEmpty()) {
            lastCellId?.let { old ->
                if (old != cellId) {
                    recordEvent("Cell change: [$old] -> [$cellId]", true)
                    pciTracker.value = Int.MAX_VALUE
                    pciTracker.lastSeen = 0L
                    earfcnTracker.value = Int.MAX_VALUE
                    earfcnTracker.lastSeen = 0L
                    bandTracker.value = Int.MAX_VALUE
                    bandTracker.lastSeen = 0L
                }
            }
            lastCellId = cellId
        }
        if (signal != Int.MAX_VALUE) {
            // With weakDbm -110, -111 fires the alert once; recovery needs a value above -105,
            // such as -104, and -107 does neither.
            if (signal < weakDbm && !autoAlert) {
                autoAlert = true
                recordEvent("Weak signal: RSRP $signal dBm", true)
                playTone(CellEvent.WEAK)
            } else if (signal > weakDbm + 5 && autoAlert) {
                autoAlert = false
                recordEvent("Signal recovered: RSRP $signal dBm", true)
                playTone(CellEvent.RECOVERED)
            }
        }
    }

    /**
     * Starts a new statistics window: the clock, distance, signal sums and extremes, buckets,
     * handover and ping-pong counts, outages, conflicts, ping, speed and CA sums all go back to
     * empty.
     */
    fun resetWindow() {
        lastCellTime = SystemClock.elapsedRealtime()
        accuracy = 0.0f
        bestLocation = null
        lastFixTime = 0
        sampleCount2 = 0
        minRsrp = Int.MAX_VALUE
        maxRsrp = Int.MIN_VALUE
        bandCounts2.fill(0)
        cellCount = 0
        cellKeyHash = 0
        bestRsrp = 0
        lastAttempt = 0
        windowCount = 0
        downloadSum = 0.0
        uploadSum = 0.0
        lastCellId2 = 0
        sampleCount3 = 0
        cellCounts.clear()
        bandCounts3.clear()
        cellStyles2.clear()
        badCount = 0
        jitterSum = 0.0
        jitterCount = 0
        pingSum = 0.0
        pingCount = 0
        caSamples = 0
        cellIndex = 0
    }

    /**
     * Tracks per-technology handovers using PCI+EARFCN as the cell key.
     * EARFCN is used because LTE bands can reuse the same PCI on different carriers.
     */
    fun onNeighboringCellsUpdate(cells: ArrayList<CellRecord>, dtMs: Long) {
        for (rec in cells) {
            // put returns the previous record of the same technology; the first one only seeds the
            // map.
            val prev = cellsByRat.put(rec.tech, rec) ?: continue
            // An unknown PCI on either side is not treated as a handover.
            if (prev.pci == Int.MAX_VALUE || rec.pci == Int.MAX_VALUE) continue
            // Same PCI and channel: no change.
            if (prev.pci == rec.pci && prev.arfcn == rec.arfcn) continue

            val loc = getRecentLocation() ?: lastLocation
            val sw = SystemClock.elapsedRealtime()
            val leftCell = CellKey(prev.pci, prev.arfcn)
            val joinedCell = CellKey(rec.pci, rec.arfcn)
            val prevHandover = cellStyles[rec.tech]
            // A ping-pong is a handover that reverses the previous one of this technology within
            // the window. A→B and then B→A 10 s later, with a 30 s window, qualifies; A→B and then
            // B→C does not.
            val pingPong = prevHandover != null &&
                (sw - prevHandover.timeMs) < lastUpdateMillis &&
                prevHandover.from == joinedCell && prevHandover.to == leftCell
            // Handover margin: signed RSRP delta (new - old), keeping only the latest
            // entries; ping-pongs are flagged.
            if (rec.rsrp != Int.MAX_VALUE && prev.rsrp != Int.MAX_VALUE) {
                // The margin is new minus old RSRP, so -95 after -101 gives +6; it is only stored
                // when both values are known.
                handoverHistory.add(HoMargin(sw, rec.rsrp - prev.rsrp, pingPong))
                if (handoverHistory.size > HO_MARGIN_WINDOW_SIZE) handoverHistory.removeAt(0)
            }

            // eventCount counts every change; cellCount counts only during a recording.
            eventCount++
            if (countConflicts) cellCount++
            val earfcnChanged = prev.arfcn != rec.arfcn
            // True when the PCI stayed the same, that is, a frequency change on one PCI; the
            // labels then show the two channels.
            val pciChanged = prev.pci == rec.pci
            val label = if (pciChanged) {
                "${rec.pci} f${formatIntOrDash(prev.arfcn)}\u2192${formatIntOrDash(rec.arfcn)}"
            } else {
                "${prev.pci}\u2192${rec.pci}"
            }
            val action = if (pciChanged) {
                "PCI ${rec.pci}: frequency ${formatIntOrDash(prev.arfcn)} \u2192 ${formatIntOrDash(rec.arfcn)}"
            } else {
                "PCI ${prev.pci} \u2192 ${rec.pci}"
            }
            val description = buildString {
                append(timeFormat.format(Date()))
                append("\nEARFCN ")
                append(formatIntOrDash(prev.arfcn))
                append(" \u2192 ")
                append(formatIntOrDash(rec.arfcn))
                append("\nRSRP ")
                append(formatIntOrDash(prev.rsrp))
                append(" \u2192 ")
                append(formatIntOrDash(rec.rsrp))
                append(" dBm")
            }
            val hasRsrpDelta =
                rec.rsrp != Int.MAX_VALUE && prev.rsrp != Int.MAX_VALUE

            if (pingPong) {
                // The ping-pong relabels the previous handover's mark (found by identity) as type
                // 1 and adds a new type 1 mark; this handover then becomes the one stored for the
                // next comparison.
                handoverEventCount++
                if (countConflicts) cellKeyHash++
                val pair = if (pciChanged) {
                    "${rec.pci} f${formatIntOrDash(prev.arfcn)}\u2194${formatIntOrDash(rec.arfcn)}"
                } else {
                    "${prev.pci}\u2194${rec.pci}"
                }
                // The previous handover marker is relabelled as a ping-pong.
                prevHandover!!.mark?.let { old ->
                    val idx = events.indexOf(old)
                    if (idx >= 0) events[idx] = MapMark(
                        old.lat, old.lon, old.time, 1,
                        pair,
                        "Ping-pong", old.detail
                    )
                }
                val mark = addSample(loc, 1, pair,
                    "Ping-pong ${rec.tech}: $action", description)
                cellStyles[rec.tech] = HandoverInfo(sw, leftCell, joinedCell, mark)
                recordEvent(
                    "Ping-pong ${rec.tech}: PCI ${prev.pci} <-> ${rec.pci} " +
                        "(f${formatIntOrDash(prev.arfcn)} <-> f${formatIntOrDash(rec.arfcn)})", true
                )
                playTone(CellEvent.PINGPONG)
            } else {
                // Type 6 marks a channel change on one PCI, type 0 a PCI change.
                val type = if (earfcnChanged) 6 else 0
                val mark = addSample(loc, type, label, "${rec.tech}: $action", description)
                cellStyles[rec.tech] = HandoverInfo(sw, leftCell, joinedCell, mark)

                val margin = if (hasRsrpDelta) "${rec.rsrp - prev.rsrp}" else "-"
                val best = carrierRsrp?.let { "best_nb=${it.third}" } ?: "best_nb=-"
                val freqNote = if (earfcnChanged) {
                    "PCI ${rec.pci} f${formatIntOrDash(prev.arfcn)}->f${formatIntOrDash(rec.arfcn)} (inter-freq)"
                } else {
                    "PCI ${prev.pci}->${rec.pci}"
                }
                // speak's phrase table parses this HO text, so changing its format changes what is
                // spoken.
                recordEvent("HO ${rec.tech} $freqNote margin=$margin dB $best gap=${String.format(Locale.US, "%.1f", dtMs / 1000.0)} s", true)
                playTone(CellEvent.HANDOVER)
            }
        }
    }

    fun neighboursForPci(pci: Int, loc: Location?): List<Site> {
        // Memoise the (site, cell id) pairs against the identity of the current site list,
        // so lookups don't re-scan the names on every call.
        if (lastCellsSource !== sites) {
            // Pairs of a site and the number in its name; sites without such a number are left
            // out.
            siteCellIds = sites.mapNotNull { s -> findNumber(s.name)?.let { s to it } }
            lastCellsSource = sites
        }
        if (siteCellIds.isEmpty()) return emptyList()
        // An exact match comes first, else the last three digits: asking for 12345 also finds a
        // site named with 40345.
        val hits = siteCellIds
            .filter { (_, p) -> p == pci }
            .map { (s, _) -> s }
            .ifEmpty {
                siteCellIds
                    .filter { (_, p) -> (p % 1000) == (pci % 1000) }
                    .map { (s, _) -> s }
            }
        if (hits.isEmpty()) return emptyList()

        // Group entries that share name and coordinates.
        val sitesByKey = hits.groupBy { Triple(it.name, it.lat, it.lon) }
        // A single site position: all its sectors are returned.
        if (sitesByKey.size == 1) {
            return sitesByKey.values.first()
        }
        // >1 sites share the same PCI: pick the one closest to the phone, if within 15 km
        if (loc == null) return emptyList()
        // Several positions share the number, so the nearest one is taken, and only within 15 km.
        val closest = sitesByKey.entries.minByOrNull {
            val r = FloatArray(1)
            Location.distanceBetween(it.key.second, it.key.third, loc.latitude, loc.longitude, r)
            r[0]
        } ?: return emptyList()
        val r = FloatArray(1)
        Location.distanceBetween(closest.key.second, closest.key.third, loc.latitude, loc.longitude, r)
        return if (r[0] <= 15_000f) closest.value
                    else emptyList()
    }

    /**
     * Detects 2G/3G cell changes with a key of LAC and CID plus PSC and UARFCN (3G) or ARFCN and
     * BSIC (2G). The first call, or a change of technology, only stores the key; a different key
     * under the same technology logs an event and a type 0 mark.
     */
    fun onCellInfoUpdate(cell: CellRecord?) {
        if (cell == null) return
        val tech = cell.tech
        val bsic = cell.bsic
        val arfcn = cell.arfcn2g
        val uarfcn = cell.uarfcn
        val psc = cell.psc
        val lac = cell.lac
        val cid = cell.cellId
        val is3G = tech == "3G"

        val key = if (is3G) {
            "$lac/$cid/$psc/$uarfcn"
        } else {
            "$lac/$cid/$arfcn/$bsic"
        }
        val prevKey = lastLegacyCellKey
        val prevTech = diagnosticInfoText
        lastLegacyCellKey = key
        diagnosticInfoText = tech
        if (prevKey != null && prevTech == tech && prevKey != key) {
            val loc = getRecentLocation() ?: lastLocation
            eventCount++
            if (countConflicts) cellCount++
            val newVal = if (is3G) {
                "PSC ${formatIntOrDash(psc)} UARFCN ${formatIntOrDash(uarfcn)} CID $cid"
            } else {
                "ARFCN ${formatIntOrDash(arfcn)} BSIC ${formatIntOrDash(bsic)} CID $cid"
            }
            addSample(
                loc, 0,
                "$tech CID $cid",
                "$tech cell change: $newVal",
                timeFormat.format(Date()) + "\n" + newVal
            )
            recordEvent("Cell change $tech: $newVal", true)
        }
    }

    /**
     * Out-of-service handler. An outage is reported only after 4 s without service;
     * when service returns, the outage marker is updated with its duration.
     */
    fun onServiceStateInferred(inService: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (!inService) {
            // The clock starts at the first update without service.
            if (lastAlarmTime == 0L) lastAlarmTime = now
            // An outage is reported only after 4 s: a 3 s gap is never logged, and later updates
            // keep counting from the first one.
            if (!autoPaused && now - lastAlarmTime >= 4000L) {
                autoPaused = true
                lastCellInfoTime = lastAlarmTime
                recordEvent("Service lost", true)
                playTone(CellEvent.OUTAGE)
                // Holds the number of outages during the recording; computeQuality takes 5 points
                // off for each.
                if (countConflicts) bestRsrp++
                val loc = getRecentLocation() ?: lastLocation
                val time = timeFormat.format(Date())
                currentCell = addSample(
                    loc, 2, "No service",
                    "Service lost", time
                )
            }
        } else {
            if (autoPaused) {
                // The duration counts from the first no-service update, so it includes the 4 s
                // wait.
                val durSec = (now - lastCellInfoTime) / 1000
                recordEvent("Service restored after $durSec s", true)
                playTone(CellEvent.RECOVERED)
                if (countConflicts) lastAttempt += durSec
                currentCell?.let { cell ->
                    val idx = events.indexOf(cell)
                    if (idx >= 0) events[idx] = MapMark(
                        cell.lat, cell.lon, cell.time, cell.type,
                        "${durSec}s",
                        "Outage ${durSec}s",
                        "${cell.time}\nService lost for $durSec s"
                    )
                }
                autoPaused = false
                currentCell = null
                // The handover and cell memories are dropped, so the first cell after an outage is
                // not taken as a handover or cell change.
                cellsByRat.clear()
                cellStyles.clear()
                lastCellId = null
            }
            // Any in-service update clears the pending clock, so short gaps start again from zero.
            lastAlarmTime = 0L
        }
    }




    fun detectPciConflict(cells: List<CellInfo>) {
        // ---- 1. Snapshot serving + neighbour list ------------------------------
        val neighbors = ArrayList<NbCell>()

        var servPci: Int; var servEarfcn: Int; var servRsrp: Int; var isLte: Boolean
        // A registered LTE cell is preferred; NR is used only when there is none.
        val servLte = cells.filterIsInstance<CellInfoLte>().firstOrNull { it.isRegistered }
        val servNr  = if (servLte == null)
            cells.filterIsInstance<CellInfoNr>().firstOrNull { it.isRegistered } else null

        when {
            servLte != null -> {
                isLte = true
                servPci   = servLte.cellIdentity.pci
                servEarfcn= servLte.cellIdentity.earfcn
                servRsrp  = servLte.cellSignalStrength.rsrp
                cells.filterIsInstance<CellInfoLte>().filter { !it.isRegistered }.forEach {
                    neighbors.add(NbCell(it.cellIdentity.pci, it.cellIdentity.earfcn,
                        it.cellSignalStrength.rsrp,
                        it.cellIdentity.ci, it.cellIdentity.tac, -1L))
                }
            }
            servNr != null -> {
                isLte = false
                val id = servNr.cellIdentity as CellIdentityNr
                servPci   = id.pci
                servEarfcn= id.nrarfcn
                servRsrp  = (servNr.cellSignalStrength as CellSignalStrengthNr).ssRsrp
                cells.filterIsInstance<CellInfoNr>().filter { !it.isRegistered }.forEach {
                    val ni = it.cellIdentity as CellIdentityNr
                    val nci = runCatching { ni.nci }.getOrDefault(-1L)
                    neighbors.add(NbCell(ni.pci, ni.nrarfcn,
                        (it.cellSignalStrength as CellSignalStrengthNr).ssRsrp,
                        Int.MAX_VALUE, ni.tac, nci))
                }
            }
            else -> { bandLabel = ""; return }
        }
        // Without a serving PCI or RSRP there is nothing to compare, and the label is cleared.
        if (servPci == Int.MAX_VALUE || servRsrp == Int.MAX_VALUE) { bandLabel = ""; return }

        // ---- 1b. wrong-cell check ----------------------------------------------
        // If the user set a "Monitor PCI" and the PCI currently being served
        // isn't it, the handset has camped on another cell.
        val monPci = watchPci
        // The wrong-cell event fires at most once per minute for each serving PCI, using the
        // shared timestamp map.
        if (monPci in 0..1007 && servPci != monPci) {
            val wfKey   = "watch-${servPci}"
            val now0    = SystemClock.elapsedRealtime()
            val lastW   = pciConflictSeenAt[wfKey]
            pciConflictSeenAt[wfKey] = now0
            // 60-second per-PCI cooldown so the log isn't spammed.
            if (lastW == null || now0 - lastW > 60_000L) {
                recordEvent("⚠ Serving PCI $servPci ≠ watched PCI $watchPci",
                            true)
                playTone(CellEvent.WRONGCELL)
            }
        }

        // ---- 2. Detect PCI confusion (two co-channel cells, same PCI) ----------
        // i.e. two cells share the same PCI and are on the same channel —
        // the handset can't tell them apart.
        // Build a small map of pci→count to scan quickly.

        val pciCount = HashMap<Int, Int>()
        // The serving cell counts once, and each co-channel neighbour with the same PCI adds one;
        // a neighbour with an unknown channel counts as co-channel.
        pciCount[servPci] = 1
        for (nb in neighbors) {
            if (nb.pci == Int.MAX_VALUE || nb.rsrp == Int.MAX_VALUE) continue
            if (nb.earfcn != Int.MAX_VALUE && servEarfcn != Int.MAX_VALUE &&
                nb.earfcn != servEarfcn) continue     // different freq → not confusion
            pciCount.merge(nb.pci, 1, Int::plus)
        }
        // The first PCI seen at least twice, in HashMap order.
        val confusedPci = pciCount.entries.firstOrNull { it.value >= 2 }?.key

        if (confusedPci != null) {
            // A different physical cell is broadcasting the same PCI on the same
            // channel. This takes precedence over a mod conflict.
            bandLabel = if (confusedPci == servPci)
                "confusion: neighbour reuses serving PCI $confusedPci"
            else
                "confusion: PCI $confusedPci seen on 2 cells"
            val cKey = "confuse-$confusedPci"
            val now = SystemClock.elapsedRealtime()
            val prev = pciConflictSeenAt[cKey]
            pciConflictSeenAt[cKey] = now
            // A confusion event fires at most once per 2 minutes per PCI and is counted only while
            // recording.
            if (prev == null || now - prev > 120_000L) {
                recordEvent("PCI confusion: PCI $confusedPci on two co-channel cells", true)
                if (countConflicts) badCount++
            }
            return   // skip mod-conflict check; more severe
        }

        // ---- 3. Scan for mod3 / mod6 / mod30 conflicts ------------------------
        // Conflict conditions (all must hold):
        //   • same EARFCN (or unknown)
        //   • neighbor PCI mod N == serving PCI mod N
        //   • neighbor PCI != serving PCI  (else it's PCI confusion, handled above)
        //   • neighbor RSRP ≥ serving RSRP − 6 dB  (meaningful signal)
        //
        // At each modulus level pick the co-modulus neighbour with the highest
        // RSRP. mod6 and mod30 are only checked on LTE.
        //
        // Priority when multiple conflicts exist: mod30 > mod6 > mod3.
        //

        // Per-modulus best neighbor.
        var mod3Nb:  NbCell? = null
        var mod6Nb:  NbCell? = null
        var mod30Nb: NbCell? = null

        for (nb in neighbors) {
            if (nb.pci  == Int.MAX_VALUE) continue
            if (nb.rsrp == Int.MAX_VALUE) continue
            if (nb.pci  == servPci)       continue   // same pci → PCI confusion, not mod conflict
            if (nb.earfcn != Int.MAX_VALUE && servEarfcn != Int.MAX_VALUE &&
                nb.earfcn != servEarfcn)  continue   // different frequency
            // With serving RSRP -100 dBm, a neighbour at -107 (7 dB weaker) is ignored and one at
            // -106 is kept.
            if ((nb.rsrp - servRsrp) < -6)  continue   // too weak to matter

            // With serving PCI 12, neighbour 42 matches mod 3 (0), mod 6 (0) and mod 30 (12), so
            // it wins as mod30; neighbour 15 matches only mod 3.
            if ((nb.pci % 3)  == (servPci % 3))  { if ((mod3Nb?.rsrp  ?: Int.MIN_VALUE) < nb.rsrp) mod3Nb  = nb }
            if (isLte && (nb.pci % 6)  == (servPci % 6))  { if ((mod6Nb?.rsrp  ?: Int.MIN_VALUE) < nb.rsrp) mod6Nb  = nb }
            if (isLte && (nb.pci % 30) == (servPci % 30)) { if ((mod30Nb?.rsrp ?: Int.MIN_VALUE) < nb.rsrp) mod30Nb = nb }
        }

        // Priority: mod30 > mod6 > mod3 (stop at first match).
        val pick: Pair<String, NbCell>? = when {
            isLte && mod30Nb != null -> "mod30" to mod30Nb
            mod6Nb  != null          -> "mod6"  to mod6Nb
            mod3Nb  != null          -> "mod3"  to mod3Nb
            else                     -> null
        }
        if (pick == null) { bandLabel = ""; return }

        val (conflictType, nb) = pick

        // ---- 4. Format band-label and event text, fire event at most every 2 min
        val drsrp = nb.rsrp - servRsrp   // positive = neighbour stronger
        // Neighbour minus serving RSRP, signed: +3 means the neighbour is 3 dB stronger.
        val drsrpStr = if (drsrp >= 0) "+$drsrp" else "$drsrp"

        val tacStr  = if (nb.tac != Int.MAX_VALUE) " TAC ${nb.tac}" else ""
        val nbId = when {
            // LTE neighbours show eNB and sector from the cell id, NR neighbours their NCI.
            isLte          -> if (nb.ci != Int.MAX_VALUE)
                " [eNB ${nb.ci shr 8}/Sec ${nb.ci and 0xFF}$tacStr]" else ""
            nb.nci >= 0L   -> " [NCI ${nb.nci}$tacStr]"
            else           -> ""
        }
        bandLabel = "$conflictType PCI ${nb.pci} ($drsrpStr dB)$nbId"

        // Deduplicate per conflict signature. The neighbor PCI is part of the
        // key, so a different winning neighbour fires a fresh event.
        val key = "$servPci-${nb.pci}-$conflictType"
        val now = SystemClock.elapsedRealtime()
        val last = pciConflictSeenAt[key]
        pciConflictSeenAt[key] = now
        // Trim cache so neighbor rotations don't grow it without bound.
        if (pciConflictSeenAt.size > 200) {
            // Above 200 keys, entries older than one hour are dropped.
            pciConflictSeenAt.entries.removeIf { now - it.value > 3_600_000L }
        }
        val cooldownMs = 2 * 60_000L   // 2 min
        // Each conflict signature fires at most every 2 minutes, adding an event and a type 5 map
        // mark.
        if (last == null || now - last > cooldownMs) {
            recordEvent("PCI conflict $conflictType: PCI $servPci / ${nb.pci} (nb $drsrpStr dB)$nbId", true)
            if (countConflicts) badCount++
            val loc = getRecentLocation() ?: lastLocation
            addSample(loc, 5,
                "$servPci/${nb.pci}",
                "PCI conflict $conflictType",
                "${timeFormat.format(Date())}\n" +
                "Serving PCI $servPci, neighbor PCI ${nb.pci} same channel, $drsrpStr dB$nbId")
        }
    }

// Stores a cell reading. Without a fresh, accurate location fix the reading is
// buffered; once a fix is back, the buffered readings are spread over the gap.
    fun recordSample(cell: CellRecord?, label: String) {
        // Records without a signal are not stored.
        if (cell == null || cell.rsrp == Int.MAX_VALUE) return
        val bandNumber = cell.band.substringBefore('/').toIntOrNull() ?: 0
        // The reading is built first, so it can go either to the buffer or, with a position, onto
        // the track.
        val reading = PendingPing(System.currentTimeMillis(), cell.pci, cell.rsrp, cell.rsrq, cell.sinr,
            CellMonitor.generationOf(label), bandNumber,
            if (cell.tech == "3G") lastEcNo else Int.MAX_VALUE, neighbors, cell.ta, cell.cellId)
        // In autoStart mode every reading waits in the buffer, capped at 3000.
        if (autoStart) {
            gpsBuffer.add(reading)
            if (gpsBuffer.size > 3000) {
                gpsBuffer.removeAt(0)
            }
            return
        }

        // Only use a fix younger than 10 s.
        val location = lastLocation
        // The fix must be younger than 10 s on the elapsed-realtime clock.
        val fix = if (location == null) {
            null
        } else if (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos >= 10_000_000_000L) {
            null
        } else {
            location
        }

        // A usable fix reports no accuracy, or an accuracy of 30 m or better.
        if (fix != null && (!fix.hasAccuracy() || !(fix.accuracy > 30.0f))) {
            if (gpsBuffer.isNotEmpty()) {
                // At the first usable fix after buffered readings, those readings are placed
                // between the last track point and this fix.
                val lastPoint = cellRecords.lastOrNull()
                if (lastPoint == null) {
                    gpsBuffer.clear()
                } else {
                    val dist = FloatArray(1)
                    Location.distanceBetween(lastPoint.lat, lastPoint.lon, fix.latitude, fix.longitude, dist)
                    val nowMs = System.currentTimeMillis()
                    // Fill the gap only if it is at most 20 min and 5 km.
                    if (nowMs - lastPoint.timeMs <= 1_200_000L && !(dist[0] > 5000.0f)) {
                        // A gap of at most 20 minutes and 5 km is filled; a longer gap, or an
                        // empty track, discards the buffer instead.
                        val count = gpsBuffer.size
                        addInterpolatedSamples(lastPoint.lat, lastPoint.lon, lastPoint.timeMs,
                            fix.latitude, fix.longitude, nowMs, false)
                        appendDiagLog("GPS gap filled: $count readings over " +
                            String.format(Locale.US, "%.0f", dist[0]) + " m")
                    } else {
                        gpsBuffer.clear()
                    }
                }
            }

            val prevPoint = cellRecords.lastOrNull()
            var gap = prevPoint == null
            if (prevPoint != null) {
                val dist = FloatArray(1)
                Location.distanceBetween(prevPoint.lat, prevPoint.lon, fix.latitude, fix.longitude, dist)
                // The minimum step is the larger of the setting and half the accuracy: with 2 m
                // and accuracy 12 m it is 6 m, and closer readings are dropped.
                val minDist = if (fix.hasAccuracy()) max(scale, fix.accuracy * 0.5f) else scale
                if (dist[0] < minDist) {
                    return
                }
                // Jumps over 300 m start a new segment, which breaks the line on the map and in
                // KML.
                if (dist[0] > 300.0f) {
                    gap = true
                }
            }
            val altitude = if (fix.hasAltitude()) fix.altitude else Double.NaN
            cellRecords.add(TrackPoint(fix.latitude, fix.longitude, altitude, System.currentTimeMillis(), cell.pci,
                cell.rsrp, cell.rsrq, cell.sinr, CellMonitor.generationOf(label), bandNumber, gap,
                if (cell.tech == "3G") lastEcNo else Int.MAX_VALUE, neighbors, cell.ta, cell.cellId))
            if (cellRecords.size > 20000) {
                cellRecords.subList(0, 2000).clear()
            }
            return
        }

        // No usable fix, so the reading waits; beyond 3000 readings the oldest is dropped.
        gpsBuffer.add(reading)
        if (gpsBuffer.size > 3000) {
            gpsBuffer.removeAt(0)
        }
    }

// Builds an NR reading from the NR signal strength and the primary cell values.
    fun buildNrReading(cells: List<CellInfo>, primary: Boolean): CellRecord? {
        // Null unless getNrSignalStrength finds an NSA NR signal with SS-RSRP.
        val nr = getNrSignalStrength(cells, primary) ?: return null
        val primaryCell = getPrimaryCell(primary)
        val channel = if (primaryCell != null) (primaryCell.first as Number).toInt() else Int.MAX_VALUE
        var bandwidth = Int.MAX_VALUE
        if (primaryCell != null) {
            val value = (primaryCell.third as Number).toInt()
            if (value > 0) {
                bandwidth = value
            }
        }
        var band = ""
        if (primaryCell != null) {
            val bandNumber = (primaryCell.second as Number).toInt()
            if (bandNumber > 0) {
                band = "n$bandNumber"
            }
        }
        return CellRecord("NR", channel, bandwidth, band, Int.MAX_VALUE, "", nr.ssRsrp, nr.ssRsrq, nr.ssSinr,
            Int.MAX_VALUE, "", "", Double.NaN, "", Double.NaN, Double.NaN,
            Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, "")
    }


    // Runs after every property initialiser above.
    init {
        // The monitor registers itself as a CellCatalog listener through a mapper.
        CellCatalog.listeners.add(LogRecordMapper(this, 4))
        try {
            val file = File(context.filesDir, "sites.csv")
            if (file.exists()) {
                // Saved sites come from the CSV written by saveSites or importSites; a read error
                // leaves an empty list.
                sites = parseSites(file.readText())
            }
        } catch (e: Exception) {
            sites = emptyList()
        }
        try {
            // Restore the session only if it was written within the last 12 hours.
            val file = File(context.filesDir, "session.txt")
            // A session file older than 12 hours is ignored.
            if (file.exists() && System.currentTimeMillis() - file.lastModified() <= 12 * 3600 * 1000L) {
                // Each line goes through LogRecordMapper(this, 1).
                file.forEachLine(Charsets.UTF_8, LogRecordMapper(this, 1)::invoke)
                // Handover counts: marks of type 0, 1 and 6. Pairs are the type 1 marks halved,
                // since each ping-pong in this class leaves two type 1 marks.
                sessionEventCount = events.count { it.type == 0 || it.type == 1 || it.type == 6 }
                sessionPairCount = events.count { it.type == 1 } / 2
            }
        } catch (e: Exception) {
            // On any error, the partly restored track and marks are discarded.
            cellRecords.clear()
            events.clear()
        }
        try {
            val file = File(context.filesDir, "events.log")
            if (file.exists()) {
                // The last 100 lines, reversed to newest first to match recordEvent's order.
                eventLog.addAll(file.readLines().takeLast(100).reversed())
            }
        } catch (e: Exception) {}
    }


    // Members that other files call on CellMonitor.

    // Fields read and written by other files.
    @Volatile @JvmField var enabled4 = false
    @JvmField var gpsReady = false
    @JvmField var startPending = false
    @JvmField var lastDownloadBytes = 0L
    @JvmField var lastBandSeen = -1
    @JvmField var lastWriteTime = 0L
    @JvmField var tickResults: List<Pair<Double, Double>> = emptyList()
    @JvmField var alertText: String? = null
    // The names the clear actions (MenuClickListener 8 and 11) give the data they clear: the
    // handover list and the event log (the Handovers tab), the track, the heatmap's sums and the
    // count of cell changes.
    val knownCells get() = handoverHistory
    val knownCellInfos get() = eventLog
    @JvmField val inRange = HashSet<String>()
    val progress get() = cellRecords
    val events0 get() = cellHistory
    var totalChanges: Int
        get() = eventCount
        set(value) { eventCount = value }
    /**
     * Last event time per conflict key (watch, confusion and mod-conflict keys), used for the
     * cooldowns.
     */
    @JvmField val pciConflictSeenAt = HashMap<String, Long>()
    var autoSpeedMin: Int
        get() = autoTestMin
        set(value) { autoTestMin = value }

    // Runs every registered change listener on the main thread.
    fun notifyChanged() {
        // A copy is iterated, so a listener may add or remove listeners during the loop; each
        // listener is posted, never run inline.
        for (l in listeners.toList()) {
            when (l) {
                is Runnable -> handler.post(l)
                is Function0<*> -> handler.post { l() }
            }
        }
    }

    // One row of the open recording: the importLog columns time, lat, lon, acc_m, network, pci,
    // arfcn, band, rsrp, rsrq, sinr, event, dl_mbps, ul_mbps, ping_ms, jitter_ms, and parseLog's
    // neighbors (pci:earfcn:rsrp) and tx_dbm (PUSCH Tx power while the capture measures it).
    fun writeRow(
        record: CellRecord?,
        event: String,
        dl: Double = Double.NaN,
        ul: Double = Double.NaN,
        ping: Double = Double.NaN,
        location: Location? = getRecentLocation(),
        jitter: Double = Double.NaN
    ) {
        // Without an open file nothing is written.
        val writer = logWriter ?: return
        // Unknown integers (Int.MAX_VALUE) become empty fields, commas in the event become
        // semicolons and newlines become a backslash-n, so each row stays a single CSV line.
        // Neighbours are written as pci:earfcn:rsrp, separated by spaces.
        val cols = listOf(
            dateFormat.format(Date()),
            location?.latitude?.toString() ?: "",
            location?.longitude?.toString() ?: "",
            if (location != null && location.hasAccuracy()) String.format(Locale.US, "%.0f", location.accuracy) else "",
            if (record != null) activeTech else "",
            record?.tech ?: "",
            record?.mcc ?: "",
            record?.mnc ?: "",
            if (record != null) intToText(record.tac) else "",
            record?.cellId ?: "",
            if (record != null) intToText(record.pci) else "",
            if (record != null) intToText(record.arfcn) else "",
            record?.band ?: "",
            if (record != null) intToText(record.rsrp) else "",
            if (record != null) intToText(record.rsrq) else "",
            if (record != null) intToText(record.sinr) else "",
            "",
            if (dl.isNaN()) "" else formatDecimal(dl, 2),
            if (ul.isNaN()) "" else formatDecimal(ul, 2),
            sanitizeField(event).replace(",", ";"),
            if (ping.isNaN()) "" else formatDecimal(ping, 1),
            if (jitter.isNaN()) "" else formatDecimal(jitter, 1),
            if (record != null) neighbors.joinToString(" ") { "${it.pci}:${it.earfcn}:${it.rsrp}" } else "",
            if (record != null && SignallingCapture.hasRecentSample()) SignallingCapture.puschTxPower.toString() else ""
        )
        try {
            // Each row is flushed at once; write failures are ignored, and rowCount counts only
            // rows that went through.
            writer.write(cols.joinToString(","))
            writer.write("\n")
            writer.flush()
            rowCount++
        } catch (_: Exception) {}
    }

    // Starts the report service for a finished recording.
    fun startReportService(ctx: Context, uri: String, carrier: String, fromStop: Boolean) {
        val intent = Intent(ctx, ReportService::class.java)
        intent.putExtra("uri", uri)
        intent.putExtra("name", carrier)
        intent.putExtra("from_stop", fromStop)
        try {
            // Started as a foreground service; any failure is ignored.
            ctx.startForegroundService(intent)
        } catch (_: Exception) {}
    }

    // Registered NR cell of the current cell list, else the first NR cell in it.
    private fun nrIdentity(): CellIdentityNr? {
        // Each call queries the cell list again; without permission it gives null.
        val infos = try { telephonyManager.allCellInfo } catch (_: SecurityException) { null } ?: return null
        val nr = infos.filterIsInstance<CellInfoNr>()
        // A registered NR cell is preferred; otherwise the first NR cell in the list.
        val cell = nr.firstOrNull { it.isRegistered } ?: nr.firstOrNull() ?: return null
        return cell.cellIdentity as? CellIdentityNr
    }

    // NR anchor as (pci, band, arfcn); null without an NR cell.
    fun nrAnchorInfo(nsa: Boolean): Triple<Int, Int, Int>? {
        val id = nrIdentity() ?: return null
        return Triple(id.pci, id.bands.firstOrNull() ?: 0, id.nrarfcn)
    }

    // NR primary cell as (channel, band, bandwidth in MHz); null without an NR cell.
    fun getPrimaryCell(nsa: Boolean): Triple<Int, Int, Int>? {
        val id = nrIdentity() ?: return null
        val bandwidths = try { telephonyManager.serviceState?.cellBandwidths } catch (_: SecurityException) { null }
        // The last reported bandwidth, in kHz, becomes MHz: 100000 gives 100, and no value gives
        // 0.
        val bandwidth = bandwidths?.lastOrNull()?.let { it / 1000 } ?: 0
        return Triple(id.nrarfcn, id.bands.firstOrNull() ?: 0, bandwidth)
    }

    // Score 0..100 from the window's average RSRP (-120 dBm gives 0, -70 dBm gives 100), less 5
    // per outage; -1 without samples.
    fun computeQuality(): Int {
        if (sampleCount2 <= 0) return -1
        val avg = lastFixTime.toDouble() / sampleCount2
        // An average of -95 dBm gives (−95 + 120) × 2 = 50; two outages make it 40. The result is
        // clamped to 0..100.
        val score = (avg + 120.0) * 2.0 - 5.0 * bestRsrp
        return score.roundToInt().coerceIn(0, 100)
    }

    // Network label of the registered cells ("5G SA", "5G NSA", "4G LTE", "3G", "2G"); null when
    // none is registered.
    fun describeCells(infos: List<CellInfo>): String? {
        // A registered NR cell means standalone; a registered LTE cell with any NR cell in the
        // list means NSA.
        val registered = infos.filter { it.isRegistered }
        return when {
            registered.any { it is CellInfoNr } -> "5G SA"
            registered.any { it is CellInfoLte } ->
                if (infos.any { it is CellInfoNr }) "5G NSA" else "4G LTE"
            registered.any { it is CellInfoWcdma } -> "3G"
            registered.any { it is CellInfoGsm } -> "2G"
            else -> null
        }
    }

    // Network label of the data network type.
    fun getDataNetworkName(): String = when (telephonyManager.dataNetworkType) {
        TelephonyManager.NETWORK_TYPE_NR -> "5G SA"
        TelephonyManager.NETWORK_TYPE_LTE -> "4G LTE"
        TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
        TelephonyManager.NETWORK_TYPE_GSM, TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE -> "2G"
        else -> "-"
    }

    // Band text of the registered cells, e.g. "B3 + n78".
    fun updateBandLabel(infos: List<CellInfo>) {
        // Only registered cells count, with the first band of each, giving labels such as B3 +
        // n78.
        val parts = ArrayList<String>()
        for (info in infos) {
            if (!info.isRegistered) continue
            when (info) {
                is CellInfoLte -> info.cellIdentity.bands.firstOrNull()?.let { parts.add("B$it") }
                is CellInfoNr -> (info.cellIdentity as CellIdentityNr).bands.firstOrNull()?.let { parts.add("n$it") }
            }
        }
        bandsText = parts.joinToString(" + ")
    }

    // Serving-cell line of the primary record.
    fun updateServingCell(record: CellRecord?, tech: String) {
        servingText = if (record == null) null
            else "$tech \u00b7 PCI ${formatValue(record.pci)} \u00b7 ${formatValue(record.rsrp)} dBm"
    }

    // Cell list as (tech, pci, channel, level) rows.
    fun toCellSnapshots(infos: List<CellInfo>): List<*> = infos.mapNotNull { info ->
        when (info) {
            is CellInfoLte -> listOf("LTE", info.cellIdentity.pci, info.cellIdentity.earfcn, info.cellSignalStrength.rsrp)
            is CellInfoNr -> {
                val id = info.cellIdentity as CellIdentityNr
                listOf("NR", id.pci, id.nrarfcn, (info.cellSignalStrength as CellSignalStrengthNr).ssRsrp)
            }
            is CellInfoWcdma -> listOf("3G", info.cellIdentity.psc, info.cellIdentity.uarfcn, info.cellSignalStrength.dbm)
            is CellInfoGsm -> listOf("2G", info.cellIdentity.cid, info.cellIdentity.arfcn, info.cellSignalStrength.dbm)
            else -> null
        }
    }

    // Keeps the serving cell's identity (cell key, PCI, cell id) of the last update.
    fun onCellIdentity(record: CellRecord?) {
        if (record == null) return
        // Cell key as tech:pci:arfcn, for example LTE:42:1300.
        cellKey = record.tech + ":" + record.pci + ":" + record.arfcn
        lastPci = record.pci
        lastEarfcn = record.arfcn
    }

    // Coverage prediction of the site list, computed off the main thread.
    fun loadCoverage() {
        // Coverage is computed on the single executor thread; the volatile field publishes the
        // result, and notifyChanged posts the listeners back to the main thread.
        executor.execute {
            val towers = CoverageModel.buildSamples(sites)
            val grid = CoverageModel.computeGridBounds(towers)
            coverage = if (grid != null) CoverageModel.computeGrid(grid, towers) else null
            notifyChanged()
        }
    }

    fun refreshState() {
        notifyChanged()
    }

    fun handleCellInfo(cellInfos: List<CellInfo>) = updateCells(cellInfos)

    fun recentLocation(): Location? = getRecentLocation()

    // A note: an event row and a type-3 map mark.
    fun logNote(text: String) {
        // A note makes an event row (and a CSV row while recording) and a type 3 mark at the
        // latest position.
        recordEvent("NOTE: $text", true)
        addSample(getRecentLocation() ?: lastLocation, 3, text, "Note", "${timeFormat.format(Date())}\n$text")
        notifyChanged()
    }

    fun handleInput(text: String) {
        val note = text.trim()
        // Blank input is ignored.
        if (note.isEmpty()) return
        logNote(note)
    }

    fun showMessage(msg: String) = postMessage(msg, null)

    fun cells(): List<TrackPoint> = getCells()

    fun caSamples(name: String, mime: String, text: String): String? = buildExport(name, mime, text)

    fun saveToDownloads(name: String, mime: String, text: String): String? = buildExport(name, mime, text)

    fun servingMatches() = collectTopCells()

    fun seekTo(index: Int) = setSelectedIndex(index)

    fun setScanning(on: Boolean) {
        enabled4 = on
        notifyChanged()
    }

    // Stops the poll loop and the telephony callback before the telephony manager is replaced.
    fun stopUpdates() {
        handler.removeCallbacks(pingCallback)
        if (active2) {
            try {
                telephonyManager.unregisterTelephonyCallback(telephonyListener)
            } catch (_: Exception) {}
            active2 = false
        }
    }

    // Registers the telephony callback on the current telephony manager and restarts the poll loop.
    fun startUpdates() {
        // Registers only when not already registered, with callbacks on the main executor; a
        // denied permission leaves it unregistered. The poll loop restarts only while monitoring
        // is active.
        if (!active2) {
            try {
                telephonyManager.registerTelephonyCallback(mainExecutor, telephonyListener)
                active2 = true
            } catch (_: SecurityException) {}
        }
        if (active) {
            handler.removeCallbacks(pingCallback)
            handler.post(pingCallback)
        }
    }

    // Asks for a fresh cell list.
    fun refreshCells() {
        try {
            // The fresh list is delivered to CellInfoListener on the main executor; without
            // permission nothing happens.
            telephonyManager.requestCellInfoUpdate(mainExecutor, CellInfoListener(this))
        } catch (_: SecurityException) {}
    }

    fun isModemActive(): Boolean = try {
        telephonyManager.simState == TelephonyManager.SIM_STATE_READY
    } catch (_: Exception) { false }

    // Rebuilds the heatmap's squares from its sums (after the delete action has cleared them).
    fun recomputeBands() = buildGrid()

    fun analyzeSectors() = analyze()

    // Instance form of the companion's formatValue (LogRecordMapper calls it on a monitor).
    fun formatValue(value: Int): String = CellMonitor.formatValue(value)

    // Replaces the sites with those parsed from the CSV text (the companion's parseSites).
    fun parseSites(text: String): List<Site> = CellMonitor.parseSites(text).also { sites = it }

    companion object {
        /**
         * Set by getInstance; volatile so that the unlocked read sees a fully built monitor.
         */
        @Volatile @JvmField var instance: CellMonitor? = null

        @JvmField val SERIES_COLORS = intArrayOf(
            Color.rgb(96, 165, 214),
            Color.rgb(232, 150, 72),
            Color.rgb(120, 190, 110),
            Color.rgb(160, 140, 230),
            Color.rgb(232, 110, 160),
            Color.rgb(70, 190, 190)
        )
        /**
         * Colours of the five RSRP steps, used by rsrpColor.
         */
        @JvmField val COLOR_EXCELLENT = Color.rgb(0, 170, 0)
        @JvmField val COLOR_GOOD = Color.rgb(140, 200, 0)
        @JvmField val COLOR_FAIR = Color.rgb(255, 200, 0)
        @JvmField val COLOR_POOR = Color.rgb(255, 120, 0)
        @JvmField val COLOR_BAD = Color.rgb(220, 0, 0)
        @JvmField val COLOR_PURPLE = Color.rgb(156, 39, 176)
        @JvmField val COLOR_BLUE = Color.rgb(33, 150, 243)
        /**
         * Eight distinct colours; BANDS starts as this array.
         */
        @JvmField val PALETTE = intArrayOf(
            Color.rgb(230, 25, 75), Color.rgb(60, 180, 75), Color.rgb(0, 130, 200), Color.rgb(245, 130, 48),
            Color.rgb(145, 30, 180), Color.rgb(70, 240, 240), Color.rgb(240, 50, 230), Color.rgb(128, 128, 0)
        )

        /**
         * Band numbers treated as TDD by duplexOf and the NR code paths.
         */
        @JvmField val TDD_BANDS: Set<Int> = setOf(34, 38, 39, 40, 41, 46, 48, 50, 51, 53, 77, 78, 79, 90, 96, 101, 102, 104)

        @JvmStatic
        fun duplexOf(band: Int?): String {
            // Bands in TDD_BANDS count as TDD, every other band number as FDD, and null as "-".
            return if (band == null) "-" else if (band in TDD_BANDS) "TDD" else "FDD"
        }

        /**
         * The valid EcNo range is -40 to -1 dB; anything else prints a dash.
         */
        @JvmStatic
        fun formatQuality(value: Int): String {
            return if (value != Int.MAX_VALUE && value < 0 && value >= -40) value.toString() else "-"
        }

        // KML coordinate "lon,lat,alt"; when extruded the altitude follows the selected metric.
        @JvmStatic
        fun kmlCoordinate(extruded: Boolean, monitor: CellMonitor, point: TrackPoint): String {
            val lat = point.lat
            val lon = point.lon
            return if (extruded) {
                var height = 0.0
                // Height per metric ordinal. Ordinal 0 uses 2 × (RSRP + 140) clamped, so -90 dBm
                // gives 100 m; ordinal 1 uses 10 × (RSRQ + 20), so -10 dB gives 100 m; ordinal 2
                // uses 5 × (SINR + 5), so 15 dB gives 100 m. Unknown values stay at 0, and other
                // metrics use 60 m.
                when (monitor.listener.ordinal) {
                    0 -> {
                        val rsrp = point.rsrp
                        if (rsrp != Int.MAX_VALUE) {
                            height = 2.0 * (rsrp + 140).coerceIn(0, 100)
                        }
                    }
                    1 -> {
                        val rsrq = point.rsrq
                        if (rsrq != Int.MAX_VALUE) {
                            height = 10.0 * (rsrq + 20).coerceIn(0, 17)
                        }
                    }
                    2 -> {
                        val snr = point.sinr
                        if (snr != Int.MAX_VALUE) {
                            height = 5.0 * (snr + 5).coerceIn(0, 35)
                        }
                    }
                    else -> height = 60.0
                }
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
            // A single point cannot form a line, so it is dropped, although the reset below still
            // runs.
            if (pointCount.element >= 2) {
                // A colour key gets the next id the first time it is used; buildKml later writes
                // one style per key.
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
                String.format(Locale.US, "%." + digits + "f", value)
            }
        }

        @JvmStatic
        fun withFallback(key: Int, value: Int): Int {
            var result = value
            // Unavailable values are looked up by key in CellCatalog.
            if (result == Int.MAX_VALUE) {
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
            // The lookarounds stop longer numbers from matching in part: Site 123456 gives 123456,
            // but 1234567 gives null.
            val match = Regex("(?<![0-9])(\\d{4,6})(?![0-9])").find(text)
            if (match != null) {
                return match.groupValues[1].toIntOrNull()
            }
            return null
        }

        @JvmStatic
        fun toCsv(list: List<Site>): String {
            // Header of the site CSV; parseSites finds these columns by name.
            val builder = StringBuilder("name,lat,lon,azimuth,beamwidth,pci,earfcn,ci,enb,cell,radius,height\n")
            for (site in list) {
                // Commas and newlines in names become spaces, so the row stays intact.
                builder.append(site.name.replace(",", " ").replace("\n", " "))
                builder.append(',')
                builder.append(String.format(Locale.US, "%.6f", site.lat))
                builder.append(',')
                builder.append(String.format(Locale.US, "%.6f", site.lon))
                builder.append(',')
                val azimuth = site.azimuth
                builder.append(if (azimuth.isNaN()) "" else azimuth.toInt().toString())
                builder.append(',')
                builder.append(site.beamwidth.toInt())
                builder.append(',')
                builder.append(textOrEmpty(site.pci))
                builder.append(',')
                builder.append(textOrEmpty(site.earfcn))
                builder.append(',')
                builder.append(textOrEmpty(site.ci))
                builder.append(',')
                builder.append(textOrEmpty(site.enb))
                builder.append(',')
                builder.append(textOrEmpty(site.cellId))
                builder.append(',')
                builder.append(site.radiusM.toInt())
                builder.append(',')
                val height = site.heightM
                var heightText = ""
                // Whole heights are written without a decimal part: 30.0 gives 30, while 30.5
                // stays 30.5.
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
            val fields = ArrayList<String>()
            val current = StringBuilder()
            var inQuotes = false
            for (ch in line) {
                // Quotes toggle quoting and are dropped: a,"b,c",d gives a, b,c and d. A doubled
                // quote inside a field leaves no quote character.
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
            // Backslashes are escaped first, so the escapes added afterwards are not doubled.
            return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\""
        }

        // KML colour string in aabbggrr order.
        @JvmStatic
        fun kmlColor(color: Int, alpha: Int): String {
            // Pure red with alpha 255 gives ff0000ff.
            return String.format(
                Locale.US, "%02x%02x%02x%02x",
                alpha, Color.blue(color), Color.green(color), Color.red(color)
            )
        }

        /** Whether a signal level is worth an alert in the given mode. */
        @JvmStatic
        fun isAcceptable(mode: Metric, level: Int): Boolean = when (mode.ordinal) {
            // level is a network generation here: metric ordinals 1, 2 and 4 fit generations 4 and
            // above and the unknown generation 0, ordinal 5 fits only 3G, and every other metric
            // fits any generation.
            1, 2, 4 -> level >= 4 || level == 0
            5 -> level == 3
            else -> true
        }

        @JvmStatic
        fun extractInt(text: String, key: String): Int {
            val match = Regex("" + key + "").find(text) ?: return Int.MAX_VALUE
            return match.groupValues[1].toIntOrNull() ?: Int.MAX_VALUE
        }

        /** Downlink/uplink frequency of a channel, preferring a range of the given band. */
        @JvmStatic
        fun frequencyFor(earfcn: Int, band: Int?): BandFrequency? {
            if (earfcn == Int.MAX_VALUE) return null
            @Suppress("UNCHECKED_CAST")
            val bands = BandTable.BANDS as List<SignalStats>
            // The range of the given band is preferred, else any range containing the channel.
            // SignalStats count and best bound the channel range. mean and deviation are the start
            // frequencies passed to BandFrequency: channel 1300 in a range starting at 1200 lies
            // 10.0 MHz above them.
            val range = bands.firstOrNull {
                (band == null || it.id == band) && earfcn >= it.count && earfcn <= it.best
            } ?: bands.firstOrNull { earfcn >= it.count && earfcn <= it.best }
                ?: return null
            val offset = (earfcn - range.count) * 0.1
            return BandFrequency(range.mean + offset, range.deviation + offset, range.id)
        }

        @JvmStatic
        fun recordFlagged(monitor: CellMonitor, text: String) {
            monitor.recordEvent(text, true)
        }

        /**
         * 2 gives 2G, 3 gives 3G, and anything else gives gen followed by the number, such as
         * gen4.
         */
        @JvmStatic
        fun generationLabel(generation: Int): String =
            if (generation != 2) (if (generation != 3) "gen$generation" else "3G") else "2G"

        /** NR RSRQ, falling back to the last NR measurement report when the cell gives none. */
        @JvmStatic
        fun nrRsrq(strength: CellSignalStrengthNr): Int {
            // The fallback applies only when NrCellReport has a current cell and a numeric value.
            val ssRsrq = strength.ssRsrq
            var result = Int.MAX_VALUE
            if (ssRsrq != Int.MAX_VALUE) {
                result = strength.ssRsrq
            } else if (NrCellReport.currentCell() != null && !NrCellReport.rsrq.isNaN()) {
                result = Math.round(NrCellReport.rsrq).toInt()
            }
            return result
        }

        @JvmStatic
        fun formatParts(value: String, suffix: String): String =
            if (value.isEmpty()) "-" else value.split("/").joinToString("/") { "$it$suffix" }

        /** NR SINR, falling back to the last NR measurement report when the cell gives none. */
        @JvmStatic
        fun nrSinr(strength: CellSignalStrengthNr): Int {
            // The SINR first goes through clampRsrp, which handles tenths and the range check.
            val sinr = clampRsrp(strength.ssSinr).takeIf { it != Int.MAX_VALUE }
            var result = Int.MAX_VALUE
            if (sinr != null) {
                result = sinr
            } else if (NrCellReport.currentCell() != null && !NrCellReport.sinr.isNaN()) {
                result = Math.round(NrCellReport.sinr).toInt()
            }
            return result
        }

        fun formatValue(value: Int): String = if (value == Int.MAX_VALUE) "-" else value.toString()

        /**
         * 99 and Int.MAX_VALUE print as a dash.
         */
        @JvmStatic
        fun formatOptionalInt(value: Int): String =
            if (value != 99 && value != Int.MAX_VALUE) value.toString() else "-"

        /**
         * Characters are removed, not escaped, so A&B <1> becomes AB 1.
         */
        @JvmStatic
        fun stripMarkup(text: String): String =
            text.replace("&", "").replace("<", "").replace(">", "")

        /** LTE and NR neighbours with a valid PCI and RSRP, one per PCI and channel. */
        @JvmStatic
        fun neighbourCells(cells: List<CellInfo>): ArrayList<VisibleCell> {
            val found = ArrayList<VisibleCell>(8)
            for (info in cells) {
                if (info is CellInfoLte) {
                    val pci = info.cellIdentity.pci
                    val earfcn = info.cellIdentity.earfcn
                    val rsrp = info.cellSignalStrength.rsrp
                    // Only negative RSRP values count.
                    if (pci != Int.MAX_VALUE && rsrp != Int.MAX_VALUE && rsrp < 0) {
                        found.add(VisibleCell(pci, earfcn, rsrp, 4))
                    }
                    continue
                }
                if (info is CellInfoNr) {
                    val identity = info.cellIdentity as? CellIdentityNr ?: continue
                    val strength = info.cellSignalStrength as? CellSignalStrengthNr
                    val ssRsrp = strength?.ssRsrp ?: Int.MAX_VALUE
                    if (identity.pci != Int.MAX_VALUE && ssRsrp != Int.MAX_VALUE && ssRsrp < 0) {
                        found.add(VisibleCell(identity.pci, identity.nrarfcn, ssRsrp, 5))
                    }
                }
            }
            // Sorting strongest first means the strongest cell of each (PCI, channel) pair is the
            // one kept.
            val seen = HashSet<Pair<Any?, Any?>>()
            val result = ArrayList<VisibleCell>()
            for (cell in found.sortedByDescending { it.rsrp }) {
                if (seen.add(Pair(cell.pci, cell.earfcn))) {
                    result.add(cell)
                }
            }
            return result
        }

        /** Adds one sector per azimuth found in a site's name and description. */
        @JvmStatic
        fun addSitesFromText(sites: ArrayList<Site>, name: String, description: String, lat: Double, lon: Double) {
            val text = "$name $description"
            // getOrNull: a pattern without a group gives no value instead of throwing.
            val pcis: List<Int> = Regex("").find(text)?.groupValues?.getOrNull(1)
                ?.split(*charArrayOf())
                ?.mapNotNull { it.trim().toIntOrNull() }
                ?.filter { it >= 0 && it < 1008 }
                ?: emptyList()
            val firstPci = pcis.firstOrNull()
            val cellNumber = Regex("").find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()
            val cellIds: List<Long> = Regex("").find(text)?.groupValues?.getOrNull(1)
                ?.split(*charArrayOf())
                ?.mapNotNull { it.trim().toLongOrNull() }
                ?.filter { it >= 1L && it < 268435456L }
                ?: emptyList()
            val firstCellId = cellIds.firstOrNull()
            val azimuths: List<Double> = Regex("(?i)(?:az|azimuth|azimut)\\s*[:=]?\\s*([0-9/ ,;-]+)").find(text)
                ?.groupValues?.get(1)
                ?.split(*charArrayOf())
                ?.mapNotNull { it.trim().toDoubleOrNull() }
                ?.filter { it >= 0.0 && it <= 360.0 }
                ?: emptyList()
            // Unnamed placemarks get Site n, numbered after the sites found so far.
            var siteName = name.trim()
            if (siteName.isEmpty()) {
                siteName = "Site ${sites.size + 1}"
            }
            // With no azimuth, one sector without a direction is added.
            if (azimuths.isEmpty()) {
                sites.add(Site(siteName, lat, lon, Double.NaN, firstPci, firstCellId, cellNumber, null))
            } else {
                // One sector per azimuth. PCIs and cell ids pair by position, and a single value
                // is shared by all sectors; the sector number is the position plus one when
                // cellNumber is set.
                azimuths.forEachIndexed { index, azimuth ->
                    sites.add(
                        Site(
                            siteName, lat, lon, azimuth,
                            pcis.getOrNull(index) ?: if (pcis.size == 1) firstPci else null,
                            cellIds.getOrNull(index) ?: if (cellIds.size == 1) firstCellId else null,
                            cellNumber,
                            if (cellNumber != null) index + 1 else null
                        )
                    )
                }
            }
        }

        /** Text inside the first element with the given tag, without CDATA markers. */
        @JvmStatic
        fun xmlTagText(xml: String, tag: String): String {
            val inner = Regex("<" + tag + "" + tag + ">", RegexOption.IGNORE_CASE).find(xml)
                ?.groupValues?.get(1) ?: return ""
            return inner.replace(Regex("<!\\[CDATA\\[|]]>"), "")
                .replace(Regex(""), " ")
                .replace("", "&")
                .trim()
        }

        /** The five largest counts with their rounded percentage of the total. */
        @JvmStatic
        fun topShares(counts: Map<String, Int>): List<Pair<String, Int>> {
            // Shares are rounded percents of the total: counts 3 and 1 give 75 and 25. Only the
            // five largest counts are kept.
            val total = counts.values.sum()
            if (total == 0) return emptyList()
            return counts.entries.sortedByDescending { it.value }.take(5)
                .map { Pair(it.key, (it.value.toDouble() * 100.0 / total).roundToInt()) }
        }

        /** Reads site sectors from CSV text whose header names the columns. */
        fun parseSites(text: String): List<Site> {
            val lines = text.removePrefix("").lines().filterNot { it.isBlank() }
            if (lines.size < 2) return emptyList()
            // The header line decides between ';' and ',' as delimiter.
            val semicolons = lines[0].count { it == ';' }
            val commas = lines[0].count { it == ',' }
            // Semicolons win only when the header has more of them than commas.
            val delimiter = if (semicolons <= commas) ',' else ';'
            val rawHeader = splitCsvLine(lines[0], delimiter)
            val header = rawHeader.mapTo(ArrayList<String>(rawHeader.size)) { it.trim().lowercase(Locale.US) }
            val nameIdx = indexOfAny(header, "name", "site", "site_name", "sitename", "cell_name", "cellname")
            val latIdx = indexOfAny(header, "lat", "latitude", "")
            val lonIdx = indexOfAny(header, "lon", "lng", "long", "longitude", "")
            val azimuthIdx = indexOfAny(header, "azimuth", "", "", "direction")
            val beamIdx = indexOfAny(header, "beamwidth", "beam", "", "")
            val pciIdx = indexOfAny(header, "")
            val channelIdx = indexOfAny(header, "", "", "")
            val cellIdIdx = indexOfAny(header, "", "", "", "cellid")
            val enbIdx = indexOfAny(header, "", "enodeb", "", "enbid", "")
            val localCellIdx = indexOfAny(header, "cell", "sector", "local_cell", "localcell", "cell_id")
            val radiusIdx = indexOfAny(header, "radius", "radius_m", "range_m")
            val heightIdx = indexOfAny(header, "height", "height_m", "tower_height", "antenna_height", "")
            // Without latitude and longitude columns nothing is read.
            if (latIdx < 0 || lonIdx < 0) return emptyList()
            val sites = ArrayList<Site>()
            for (row in 1 until lines.size) {
                val fields = splitCsvLine(lines[row], delimiter)
                val lat = parseDoubleAt(fields, latIdx) ?: continue
                val lon = parseDoubleAt(fields, lonIdx) ?: continue
                // Rows with missing or out-of-range coordinates are skipped.
                if (lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) continue
                val siteName = if (nameIdx >= 0 && nameIdx < fields.size && !fields[nameIdx].isBlank()) {
                    fields[nameIdx]
                } else {
                    "Site ${sites.size + 1}"
                }
                val azimuth = parseDoubleAt(fields, azimuthIdx) ?: Double.NaN
                // The beamwidth defaults to 65° and is clamped to 10..360. Below, the radius
                // defaults to 250 m within 30..20000, and a height counts only when positive,
                // clamped to 1..300.
                val beamwidth = (parseDoubleAt(fields, beamIdx) ?: 65.0).coerceIn(10.0, 360.0)
                val pci = parseDoubleAt(fields, pciIdx)?.toInt()
                val channel = parseDoubleAt(fields, channelIdx)?.toInt()
                val cellId = parseDoubleAt(fields, cellIdIdx)?.toLong()
                val enbId = parseDoubleAt(fields, enbIdx)?.toInt()
                val localCell = parseDoubleAt(fields, localCellIdx)?.toInt()
                val radius = (parseDoubleAt(fields, radiusIdx) ?: 250.0).coerceIn(30.0, 20000.0)
                val height = parseDoubleAt(fields, heightIdx)?.takeIf { it > 0.0 }?.coerceIn(1.0, 300.0)
                sites.add(
                    Site(
                        siteName, lat, lon, azimuth, beamwidth, pci, channel, cellId, enbId,
                        localCell, radius, height
                    )
                )
            }
            return sites
        }
        @JvmStatic
        fun indexOfAny(list: ArrayList<String>, vararg names: String): Int {
            // Aliases are tried in order, and the first one present wins.
            for (name in names) {
                val i = list.indexOf(name)
                if (i >= 0) return i
            }
            return -1
        }

        @JvmStatic
        fun intToText(v: Int): String = if (v == Int.MAX_VALUE) "" else v.toString()

        @JvmStatic
        fun parseDoubleAt(parts: ArrayList<String>, i: Int): Double? =
            if (i in parts.indices) {
                // A decimal comma is accepted, so 59,5 reads as 59.5 in semicolon-separated files.
                parts[i].replace(',', '.').trim().toDoubleOrNull()
            } else {
                null
            }

        // Сводит замеры из CSV-файлов в CSV по сотам: центр соты — среднее координат замеров,
        // range — наибольшее удаление замера от центра, averageSignal — средний RSRP.
        @JvmStatic
        fun buildRadioCsv(texts: ArrayList<String>): String {
            // ключ «radio,mcc,net,area,cell» → замеры [lat, lon, rsrp]
            val cells = LinkedHashMap<String, MutableList<DoubleArray>>()
            // Merges CSV recordings into one row per cell, keyed by radio, mcc, net, area and
            // cell.
            for (text in texts) {
                val rows = parseCsvRows(text)
                if (rows.size < 2) continue
                val header = rows[0].map {
                    it.trim().lowercase(Locale.US)
                }
                val lat = header.indexOf("lat")
                val lon = header.indexOf("lon")
                val tech = header.indexOf("tech")
                val rsrp = header.indexOf("rsrp")
                val mcc = header.indexOf("mcc")
                val mnc = header.indexOf("mnc")
                val tac = header.indexOf("tac")
                val ci = header.indexOf("ci")
                // Files without lat, lon, tech or ci columns are skipped.
                if (lat < 0 || lon < 0 || tech < 0 || ci < 0) continue
                for (i in 1 until rows.size) {
                    val row = rows[i]
                    val cell = getTrimmedItem(row, ci)
                    val y = getTrimmedItem(row, lat).toDoubleOrNull()
                    val x = getTrimmedItem(row, lon).toDoubleOrNull()
                    if (cell.isEmpty() || y == null || x == null) continue
                    // Technology names map to GSM, UMTS, NR and LTE; any other value skips the
                    // row.
                    val rat = when (getTrimmedItem(row, tech)) {
                        "2G" -> "GSM"
                        "3G" -> "UMTS"
                        "NR" -> "NR"
                        "LTE" -> "LTE"
                        else -> ""
                    }
                    if (rat.isEmpty()) continue
                    val key = rat + "," + getTrimmedItem(row, mcc) + "," + getTrimmedItem(row, mnc) + "," +
                        getTrimmedItem(row, tac) + "," + cell
                    cells.getOrPut(key) { ArrayList() }
                        .add(doubleArrayOf(y, x, getTrimmedItem(row, rsrp).toDoubleOrNull() ?: Double.NaN))
                }
            }
            // created and updated are both the export time in Unix seconds.
            val time = System.currentTimeMillis() / 1000
            val builder = StringBuilder(
                "radio,mcc,net,area,cell,unit,lon,lat,range,samples,changeable,created,updated,averageSignal\n",
            )
            for ((key, samples) in cells) {
                val parts = key.split(",")
                // The centre is the plain average of the sample coordinates, and range is the
                // farthest sample from it in metres.
                val lat = samples.map { it[0] }.average()
                val lon = samples.map { it[1] }.average()
                val result = FloatArray(1)
                var range = 0f
                for (p in samples) {
                    Location.distanceBetween(lat, lon, p[0], p[1], result)
                    if (result[0] > range) range = result[0]
                }
                val signals = samples.map { it[2] }.filter { !it.isNaN() }
                // Average signal of the samples that have one, with one decimal; empty when none
                // do.
                val signal = if (signals.isEmpty()) "" else String.format(Locale.US, "%.1f", signals.average())
                builder.append(parts[0]).append(',')
                builder.append(parts[1]).append(',')
                builder.append(parts[2]).append(',')
                builder.append(parts[3]).append(',')
                // The unit column stays empty.
                builder.append(parts[4]).append(",,")
                builder.append(
                    String.format(
                        Locale.US, "%.6f,%.6f,%d,%d,1,%d,%d,%s\n",
                        lon, lat, range.toInt(), samples.size, time, time, signal,
                    ),
                )
            }
            return builder.toString()
        }

        /**
         * Position within the range as 0..1: RSRQ -11 in -20..-3 gives 9/17, about 0.53. An
         * unknown value gives -1.
         */
        @JvmStatic
        fun scaleSignal(v: Int, min: Int, max: Int): Float =
            if (v == Int.MAX_VALUE) -1f else ((v - min) / (max - min).toFloat()).coerceIn(0f, 1f)

        @JvmStatic
        fun getTrimmedItem(parts: List<String>, index: Int): String =
            if (index !in parts.indices) {
                ""
            } else {
                parts[index].trim()
            }

        // Разбор CSV: запись продолжается на следующих строках, пока число кавычек нечётно.
        @JvmStatic
        fun parseCsvRows(text: String): ArrayList<List<String>> {
            val rows = ArrayList<List<String>>()
            val record = StringBuilder()
            var quotes = 0
            // A leading byte-order mark is removed.
            for (line in text.removePrefix("\uFEFF").lines()) {
                if (record.isNotEmpty()) record.append('\n')
                record.append(line)
                for (ch in line) if (ch == '"') quotes++
                if (quotes % 2 == 0) {
                    // Blank records are skipped.
                    if (record.isNotBlank()) rows.add(splitCsvLine(record.toString(), ','))
                    record.setLength(0)
                    quotes = 0
                }
            }
            return rows
        }

        /**
         * Tabs become spaces, carriage returns vanish and newlines become a literal backslash-n.
         */
        @JvmStatic
        fun sanitizeField(value: String): String =
            value.replace("\t", " ").replace("\r", "").replace("\n", "\\n")

        // Номер ступени: число порогов, которые значение достигает.
        @JvmStatic
        fun signalBucket(v: Int): Int {
            if (v == Int.MAX_VALUE) return Int.MAX_VALUE
            val thresholds = doubleArrayOf(
                -6.7, -4.7, -2.3, 0.2, 2.4, 4.3, 5.9, 8.1, 10.3, 11.7, 14.1, 16.3, 18.7, 21.0, 22.7,
            )
            var bucket = 0
            // SINR 0 reaches the first three thresholds and gives 3; values below -6.7 give 0, and
            // 22.7 or more gives 15.
            for (i in 0 until 15) {
                if (v >= thresholds[i]) bucket = i + 1
            }
            return bucket
        }

        /**
         * Two sectors that both have an azimuth match within 0.5°; otherwise the two sites must be
         * equal.
         */
        @JvmStatic
        fun sameCell(a: Site, b: Site): Boolean =
            if (!a.azimuth.isNaN() && !b.azimuth.isNaN()) abs(a.azimuth - b.azimuth) < 0.5 else a == b

        // Значения вне ±50 считаются переданными в десятых долях.
        @JvmStatic
        fun clampRsrp(v: Int): Int {
            var x = v
            // Values beyond ±50 are taken as tenths: 135 gives 13 and -250 gives -25. After
            // scaling only -30..50 is kept, so 600 gives Int.MAX_VALUE.
            if (x == Int.MAX_VALUE) return Int.MAX_VALUE
            if (x > 50 || x < -50) x /= 10
            return if (x in -30..50) x else Int.MAX_VALUE
        }
        // Colours given to the sectors of a site, in turn (the distinct colours of PALETTE)
        @JvmField var BANDS: IntArray = PALETTE
        /**
         * Size of the handover margin history.
         */
        private const val HO_MARGIN_WINDOW_SIZE = 300
        // Companion members that other files call.

        @JvmStatic
        fun getInstance(context: Context): CellMonitor {
            // Fast path, without locking, once the monitor exists.
            instance?.let { return it }
            // Checked again under the lock, so only one monitor is created even when two threads
            // call at the same time.
            synchronized(this) {
                return instance ?: CellMonitor(context.applicationContext).also { instance = it }
            }
        }

        // RSRP colour on the five-step scale (>= -80, >= -90, >= -100, >= -110, below).
        @JvmStatic
        fun rsrpColor(rsrp: Int): Int = when {
            // Five steps, matching accumulateSample's buckets.
            rsrp >= -80 -> COLOR_EXCELLENT
            rsrp >= -90 -> COLOR_GOOD
            rsrp >= -100 -> COLOR_FAIR
            rsrp >= -110 -> COLOR_POOR
            else -> COLOR_BAD
        }

        @JvmStatic
        fun quote(text: String): String = jsonQuote(text)

        @JvmStatic
        fun formatDouble(value: Double, digits: Int): String = formatDecimal(value, digits)

        @JvmStatic
        fun formatIntOrDash(value: Int): String = formatValue(value)

        // Each part of a "/"-separated list with the prefix, e.g. ("78/41", "n") gives "n78/n41".
        @JvmStatic
        fun formatSlashValues(value: String, prefix: String): String =
            if (value.isEmpty()) "-" else value.split("/").joinToString("/") { "$prefix$it" }

        // The $default bridges Java calls for writeRow: mask bits 2, 3, 4, 5 and 6 take the
        // default dl, ul, ping, location and jitter.
        @JvmStatic
        fun recordPingResult(monitor: CellMonitor, record: CellRecord?, event: String, ping: Double, location: Location?, jitter: Double, mask: Int) {
            // dl and ul are always NaN here; only ping, location and jitter follow the mask.
            monitor.writeRow(
                record, event, Double.NaN, Double.NaN,
                if (mask and 16 != 0) Double.NaN else ping,
                if (mask and 32 != 0) monitor.getRecentLocation() else location,
                if (mask and 64 != 0) Double.NaN else jitter
            )
        }

        @JvmStatic
        fun `appendSample$default`(monitor: CellMonitor, record: CellRecord?, event: String, ping: Double, location: Location?, jitter: Double, mask: Int) =
            recordPingResult(monitor, record, event, ping, location, jitter, mask)
    }
}
