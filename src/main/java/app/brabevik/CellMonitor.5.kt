package app.brabevik

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.PowerManager
import android.telephony.CellSignalStrengthLte
import android.telephony.CellSignalStrengthWcdma
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import app.brabevik.SignallingCapture
import com.example.brabevik.ReportAlarmReceiver
import java.io.BufferedWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executor

class CellMonitor(val context: Context) {
    var sampleCount = 0
    var exportName: String? = null
    var lastLocation: Location? = null
    var carrierName: String? = null
    var uri: Uri? = null
    var logWriter: BufferedWriter? = null
    var toneGenerator: ToneGenerator? = null
    @Volatile var signalStrength: SignalStrength? = null
    var active = false
    var measStartMs = 0L
    var active2 = false
    var speed = 0f
    var dirty = false
    var eventCount = 0
    var posTime = 0L
    var best = 0
    var lastGpsMs = 0L
    var dirty2 = false
    var lastCellId = 0
    var prevRsrp = 0
    var lastAlarmRsrp = 0
    var driveHoCount = 0
    @Volatile var running = false
    var share3 = false
    var cellFilter: CellSnapshot? = null
    var recording = false
    var reportUrl: String? = null
    var rowCount = 0
    var eventText: String? = null
    var parsedLabel: String? = null
    var carrier: String? = null
    @Volatile var scanning = false
    var showAll = false
    val history = ArrayList<Any>()
    var telephonyManager: TelephonyManager
    val locationManager: LocationManager
    val powerManager: PowerManager
    val handler: Handler
    val executor: Executor
    val RECORD_TS: SimpleDateFormat
    val NICE_TS: SimpleDateFormat
    var bandLabel: String? = null
    val cells = ArrayList<String>() // event history lines (most recent first)
    val events = ArrayList<MapMark>() // geo-tagged map marks
    var lastAlarmAt = 0L
    var statusText = ""
    var sites: List<Site> = emptyList()
    @Volatile var bandBins = IntArray(0)
    var strongestLabel: String? = null
    val bandCountHist = HashMap<Int, Int>()
    var cellsReady = false
    var activeTech: String? = null
    val cellsByRat = LinkedHashMap<String, CellRecord>()
    val histogram: IntArray
    val cellPeakRsrp = HashMap<String, Int>()
    val cellLevels = HashMap<String, Int>()
    val cellStyles = HashMap<String, Int>()
    val locationHandler: TelephonyCallback
    val locationListener: LocationListener
    var mode = 0
    val pingRunnable: Runnable
    val scanRunnable: Runnable
    val gpsRunnable: Runnable
    val pciFresh: FreshValue
    val earfcnFresh: FreshValue
    val bandFresh: FreshValue
    val seenCells = HashSet<Any>()

    // Metric label and empty-state text for the RAT with the largest value in cellStyles.
    fun strongestMetric(): Pair<String, String> {
        // If cellStyles is empty, the labels default to RSRP.
        val top = cellStyles.maxByOrNull { it.value }?.key
        return when (top) {
            "2G" -> "RSSI (2G)" to "No 2G cell recorded"
            "3G" -> "RSCP (3G)" to "No 3G cell recorded"
            else -> "RSRP" to "No LTE / NR cell recorded"
        }
    }

    fun getWcdmaSignal(): CellSignalStrengthWcdma? =
            try {
                signalStrength?.getCellSignalStrengths(CellSignalStrengthWcdma::class.java)
                        ?.firstOrNull()
            } catch (_: Throwable) {
                null
            }

    // Value divided by 1000; an unset value falls back to the first positive entry of bandBins.
    fun inThousands(value: Int): Double {
        val raw =
                if (value == Int.MAX_VALUE || value <= 0) bandBins.firstOrNull { it > 0 } ?: return Double.NaN
                else value
        return raw / 1000.0
    }

    fun startSpeedTest() {
        // A second call is ignored while dirty is set.
        if (dirty) return
        dirty = true
        // A recent fix is preferred; otherwise the last known location is used.
        val loc = getRecentLocation() ?: lastLocation
        val cell = cellsByRat.values.firstOrNull()
        val here = activeTech
        statusText = "Speed test running (about 20 s)..."
        notifyChanged()
        Thread(SpeedTestTask(this, loc, here, cell)).start()
    }

    // Timing advance, CQI and RSSNR; missing values are taken from the latest SignalStrength,
    // then parsed from its text, and out-of-range values are dropped.
    fun buildLteMetrics(lte: CellSignalStrengthLte): Triple<Int, Int, Int> {
        var ta = lte.timingAdvance
        var cqi = lte.cqi
        var rssnr = lte.rssnr
        val ss = signalStrength
        val U = Int.MAX_VALUE
        // The fallbacks run only when at least one of the three values is still Int.MAX_VALUE, the
        // platform's unavailable marker.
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
            // The last resort is the SignalStrength text. If toString throws, an empty string is
            // used.
            if (ta == U || cqi == U || rssnr == U) {
                val txt =
                        try {
                            ss.toString()
                        } catch (_: Exception) {
                            ""
                        }
                if (rssnr == U) rssnr = intval(txt, "rssnr")
                if (cqi == U) cqi = intval(txt, "cqi")
                if (ta == U) {
                    ta = intval(txt, "ta")
                    // A second key is tried when "ta" leaves the timing advance unset.
                    if (ta == U) ta = intval(txt, "timingAdvance")
                }
            }
        }
        // Some modems report RSSNR in tenths of a dB, so values beyond ±50 are scaled down first:
        // 125 becomes 12, and -180 becomes -18.
        if (rssnr != U && (rssnr > 50 || rssnr < -50)) rssnr /= 10
        // Timing advance outside 0..1282 is treated as unset.
        if (ta != U && (ta < 0 || ta > 1282)) ta = U
        // A timing advance of 0 is kept only when RSRP is known and at least -95 dBm. With a weak
        // or unknown signal it is treated as unset.
        if (ta == 0 && (lte.rsrp == U || lte.rsrp < -95)) ta = U
        if (cqi != U && (cqi < 0 || cqi > 15)) cqi = U
        // This check runs after the scaling above, so 125 (now 12) is kept but 500 (now 50) is
        // dropped.
        if (rssnr != U && rssnr !in -23..40) rssnr = U
        // Each value is passed through its own FreshValue, in the order TA, CQI, RSSNR.
        return Triple(pciFresh.update(ta), earfcnFresh.update(cqi), bandFresh.update(rssnr))
    }

    fun stopMonitoring() {
        active = false
        handler.removeCallbacks(pingRunnable)
        // The callback is unregistered only if it was registered, and the flag is cleared so that
        // a repeated stop skips it.
        if (active2) {
            telephonyManager.unregisterTelephonyCallback(locationHandler)
            active2 = false
        }
        try {
            locationManager.removeUpdates(locationListener)
        } catch (_: SecurityException) {}
        toneGenerator?.release()
        toneGenerator = null
    }

    fun recordEvent(text: String, important: Boolean) {
        // Spoken announcements are made only once cellsReady is set. Abbreviations are spaced out
        // so they are spoken letter by letter.
        if (cellsReady) {
            val msg =
                    when {
                        text.startsWith("HO ") -> {
                            // This captures the target PCI. For example, "PCI 12->34" gives 34.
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
                        text.startsWith("Weak signal") -> "Weak signal " + (Regex("""(-\d+)""").find(text)?.value ?: "")
                        text.startsWith("Signal recovered") -> "Signal recovered"
                        text.startsWith("Service lost") -> "No service"
                        text.startsWith("Service restored") -> "Service restored"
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
        // The history is kept newest first.
        cells.add(0, "${RECORD_TS.format(Date())}  $text")
        val line = "${NICE_TS.format(Date())}  $text\n"
        try {
            // Failures writing the log file are ignored, and the in-memory history is still
            // updated.
            File(context.filesDir, "events.log").appendText(line)
        } catch (_: Exception) {}
        // The history is capped at 100 entries by dropping the oldest.
        if (cells.size > 100) cells.removeAt(cells.size - 1)
        // important events also go into the recording
        if (recording && important) appendEventRow(null, text)
    }

    fun stopRecording(reason: String) {
        // Stopping is a no-op unless a recording is active.
        if (!recording) return
        // This is logged while recording is still true, so it lands in the recording as an
        // important row.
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
                    // The request code and intent action must match the ones used when the alarm
                    // was scheduled, or cancel finds nothing.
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
        handler.removeCallbacks(scanRunnable)
        handler.removeCallbacks(gpsRunnable)
        appendDiagLog("STOP rec rows=$rowCount reason=$reason")
        showAll = false
        // keep the summary and report details of the finished recording
        exportName = describe()
        carrierName = exportName
        cellFilter = snapshot()
        reportUrl = uri?.toString()
        eventText = carrier
        // last row: the summary
        appendEventRow(null, "SUMMARY: " + exportName!!.replace("\n", " | "))
        recording = false
        try { logWriter?.close() } catch (_: Exception) {}
        logWriter = null
        val stoppedUri = uri
        val stoppedCarrier = carrier
        val stoppedPrefs = context.getSharedPreferences("brabevik", Context.MODE_PRIVATE)
        // The report service starts only when both a URI and a carrier are set, and either
        // auto-report (on by default) or drive mode is enabled.
        if (stoppedUri != null && stoppedCarrier != null &&
                        (stoppedPrefs.getBoolean("report_auto", true) ||
                                stoppedPrefs.getBoolean("drive_on", false))
        ) {
            startReportService(context, stoppedUri.toString(), stoppedCarrier, true)
        }
        notifyChanged()
    }

    // Site record for a cell. LTE: sites of the same eNodeB (by sector id, else by bearing),
    // then by ECI, then by eNodeB + sector id, then by eNodeB bearing; finally by PCI/EARFCN,
    // nearest within 20 km.
    fun findNearestCell(cell: CellRecord, loc: Location?): Site? {
        if (sites.isEmpty()) return null
        val eci = cell.cellId.toLongOrNull()
        // 1. sites of the same eNodeB: match the sector id, else the site whose azimuth is closest to our bearing
        if (cell.tech == "LTE" && eci != null) {
            // The ECI splits into an eNodeB id (upper bits) and an 8-bit sector id. For example,
            // 0x1A2B3C gives eNodeB 6699 and sector 60.
            val enbSite = neighboursForPci((eci shr 8).toInt(), loc)
            if (enbSite.isNotEmpty()) {
                val cellId = (eci and 0xFF).toInt()
                val s = enbSite.firstOrNull { it.cellId == cellId }
                        ?: if (loc != null) {
                            val withAz = enbSite.filter { !it.azimuth.isNaN() }
                            if (withAz.isNotEmpty()) {
                                val s = withAz.first()
                                // The bearing is measured from the first site with an azimuth
                                // toward our location and normalised to 0..360.
                                val b =
                                        Location("t").also {
                                            it.latitude = s.lat
                                            it.longitude = s.lon
                                        }.bearingTo(loc)
                                val ourBearing = b.toDouble().let { if (it < 0) it + 360 else it }
                                // The angular gap is folded into 0..180. For example, bearing 350
                                // against azimuth 10 gives 340, folded to 20. The !! cannot fail
                                // because withAz is non-empty.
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
        if (candidates.isEmpty()) return null
        if (loc == null)
                // Without a fix, several PCI matches cannot be told apart, so only a unique match
                // is returned.
                return if (candidates.size == 1) candidates[0] else null // ambiguous without fix
        // This single-element buffer is reused to receive each distance result.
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
        // The nearest match is rejected if it is more than 20 km away.
        return if (nearestDist <= 20000f) nearest else null
    }

    // Adds a timestamped map mark at the location, keeping the last 500.
    fun addMapMark(location: Location?, kind: Int, title: String?, detail: String?, note: String?): MapMark? {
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
        // At 501 marks, the oldest is dropped.
        if (events.size > 500) events.removeAt(0)
        return mark
    }
}
