package app.brabevik

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executor

// This excerpt of CellMonitor holds the handlers that react to network type, neighbour cell,
// cell identity and service-state changes, the statistics-window reset and the site lookup by PCI.
// Members used here but declared in other parts of the class:
//   fun generationOf(type: String): Int
//   fun extractCellId(name: String): Int?
//   fun generationLabel(gen: Int): String
//   fun formatIntOrDash(value: Int): String
//   fun getRecentLocation(): Location?
//   fun recordEvent(message: String, flag: Boolean)
//   fun addSample(location: Location?, type: Int, label: String, title: String, detail: String): MapMark
//   fun playTone(event: CellEvent)
class CellMonitor(val context: Context) {

    val bands = cloneOf(Signals.BAND_NUMBERS_UNSORTED)
    val handoverMarginChart = HandoverMarginChart(context)
    var diagnosticInfoText: String? = null

    companion object {
        private const val HO_MARGIN_WINDOW_SIZE = 300
    }

    var moving = false
    val cellsByRat: LinkedHashMap<String, CellRecord> = LinkedHashMap(8)
    val cellStyles: LinkedHashMap<String, HandoverInfo> = LinkedHashMap(8)
    val cellCounts = HashMap<String, Int>()
    val bandCounts3 = HashMap<Int, Int>()
    val cellStyles2 = HashMap<String, HandoverInfo>()

    var minRsrp = Int.MAX_VALUE
    var maxRsrp = Int.MIN_VALUE
    var errorText: String? = null
    var cellCount = 0
    var eventCount = 0
    var badCount = 0
    var cellKeyHash = 0

    // Event log
    val events = ArrayList<MapMark>()
    val handoverHistory = ArrayList<HoMargin>()
    var autoPingSec = 0
    var listener: MonitorListener? = null
    @Volatile
    var collecting = false
    var active = false
    @Volatile
    var running = false
    var active3 = false
    var statusText: String? = null
    var currentCell: MapMark? = null
    val handler = Handler(Looper.getMainLooper())
    val executor: Executor = Executor { handler.post(it) }
    val timeFormat =
        SimpleDateFormat("HH:mm:ss", Locale.US) // formatter for 24-hour time labels
    var averageSignal: Double = 0.0
    var carrierName2: String? = null
    var displayName: String? = null
    val dateFormat =
        SimpleDateFormat("yyyy-MM-dd", Locale.US) // formatter for ISO dates
    var active2 = false
    var lastUpdateMillis: Long = 0
    var startTimeMs: Long = 0
    var lastPollTime: Long = 0
    var lastRefreshTime: Long = 0
    val seenIds = HashSet<String>()

    var lastLocation: Location? = null
    var lastCellId: String? = null
    var carrierRsrp: Triple<*, *, *>? = null
    var autoAlert = false
    var weakThreshold = 0
    var pingPongWindowMs: Long = 12_000L
    var eventCountLock = 0
    var handoverEventCount = 0
    var lastExportTime: Long = 0
    var lastRatType = 0
    var cellLocked = false
    var callStartTime: Long = 0
    var callEndTime: Long = 0
    var lastAlarmTime: Long = 0
    var autoPaused = false
    var lastCellInfoTime: Long = 0
    var lastCellTime: Long = 0
    var accuracy = 0.0f
    var bestLocation: Location? = null
    var lastFixTime: Long = 0
    var sampleCount2 = 0
    var bestRsrp = 0
    var lastAttempt: Long = 0
    var windowCount = 0
    var averageDistance = 0.0
    var lastRsrq = 0.0
    var lastCellId2: Long = 0
    var sampleCount3 = 0
    var cellSelection = 0
    var lastLon = 0.0
    var bufferSize = 0
    var caSamples = 0
    var cellIndex = 0
    val pciTracker = ValueTracker()
    val earfcnTracker = ValueTracker()
    val bandTracker = ValueTracker()
    var sites: List<Site> = emptyList()
    var lastCellsSource: List<Site>? = null
    var filteredCells: List<Pair<Site, Int>> = emptyList()

    // Network type, serving cell and signal-level changes
    fun onNetworkInfoUpdate(signal: Int, network: String, cellId: String) {
        // errorText holds the previous network type; null means this is the first update.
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
            // lastExportTime is non-zero while a departure from 4G+ is open. Only the first drop
            // to 2G/3G starts one; a later 2G↔3G change is not a new departure.
            if (oldGen >= 4 && newGen in 2..3 && lastExportTime == 0L) {
                lastExportTime = nowNetwork
                lastRatType = newGen
                // The value of active at departure decides whether this excursion is logged as
                // CSFB or as a plain LTE exit.
                cellLocked = active
                if (cellLocked) {
                    // Example: callStartTime 1,500 ms before now gives "setup 1.5 s". It is
                    // flagged with "!" above 3 s, or always when falling to 2G.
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
                val leaveTime = lastExportTime
                val leftSec = (nowNetwork - leaveTime) / 1000.0
                // The return time is only meaningful if the call ended after leaving LTE; -1
                // suppresses it. Example: left at 10,000, call end 25,000, now 40,000 gives 30.0 s
                // off and a return 15.0 s after call end, flagged as slow because it exceeds 10.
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
                // Closing the excursion so the next departure from 4G+ starts fresh.
                lastExportTime = 0
                cellLocked = false
                callEndTime = 0
            }
        }
        errorText = network
        if (cellId.isNotEmpty()) {
            lastCellId?.let { old ->
                if (old != cellId) {
                    recordEvent("Cell change: [$old] -> [$cellId]", true)
                    // Int.MAX_VALUE marks unknown, so values tracked for the old cell are not
                    // carried over to the new one.
                    pciTracker.value = Int.MAX_VALUE
                    pciTracker.timeMs = 0L
                    earfcnTracker.value = Int.MAX_VALUE
                    earfcnTracker.timeMs = 0L
                    bandTracker.value = Int.MAX_VALUE
                    bandTracker.timeMs = 0L
                }
            }
            lastCellId = cellId
        }
        // Int.MAX_VALUE means no RSRP reading; the alert state is left as it is.
        if (signal != Int.MAX_VALUE) {
            // Hysteresis: the alert is raised below weakThreshold and cleared only above
            // weakThreshold + 5. With -110, it is raised at -111 and cleared at -104, not at -105.
            if (signal < weakThreshold && !autoAlert) {
                autoAlert = true
                recordEvent("Weak signal: RSRP $signal dBm", true)
                playTone(CellEvent.WEAK)
            } else if (signal > weakThreshold + 5 && autoAlert) {
                autoAlert = false
                recordEvent("Signal recovered: RSRP $signal dBm", true)
                playTone(CellEvent.RECOVERED)
            }
        }
    }

    fun resetWindow() {
        // Start time of the new statistics window.
        lastCellTime = SystemClock.elapsedRealtime()
        accuracy = 0.0f
        bestLocation = null
        lastFixTime = 0
        sampleCount2 = 0
        // The sentinels make the first sample of the new window set both min and max.
        minRsrp = Int.MAX_VALUE
        maxRsrp = Int.MIN_VALUE
        bands.fill(0)
        cellCount = 0
        cellKeyHash = 0
        bestRsrp = 0
        lastAttempt = 0
        windowCount = 0
        averageDistance = 0.0
        lastRsrq = 0.0
        lastCellId2 = 0
        sampleCount3 = 0
        cellCounts.clear()
        bandCounts3.clear()
        cellStyles2.clear()
        badCount = 0
        averageSignal = 0.0
        cellSelection = 0
        lastLon = 0.0
        bufferSize = 0
        caSamples = 0
        cellIndex = 0
    }

    /**
     * Tracks per-technology handovers using PCI+EARFCN as the cell key.
     * EARFCN is used because LTE bands can reuse the same PCI on different carriers.
     */
    fun onNeighboringCellsUpdate(cells: ArrayList<CellRecord>, dtMs: Long) {
        for (rec in cells) {
            // put returns the previous record for this tech. The first record for a tech is only
            // stored, with nothing to compare against.
            val prev = cellsByRat.put(rec.tech, rec) ?: continue
            // Int.MAX_VALUE is the unknown-value marker; a handover is judged only between two
            // known PCIs.
            if (prev.pci == Int.MAX_VALUE || rec.pci == Int.MAX_VALUE) continue
            if (prev.pci == rec.pci && prev.earfcn == rec.earfcn) continue

            val loc = getRecentLocation() ?: lastLocation
            val sw = SystemClock.elapsedRealtime()
            val leftCell = CellKey(prev.pci, prev.earfcn)
            val joinedCell = CellKey(rec.pci, rec.earfcn)
            val prevHandover = cellStyles[rec.tech]
            // A ping-pong is a return to the exact cell just left (same PCI and EARFCN, reversed
            // from/to) within pingPongWindowMs of the previous handover for this tech. With the
            // default 12,000 ms, A→B at 5 s and B→A at 15 s counts; B→A at 18 s does not.
            val pingPong = prevHandover != null &&
                (sw - prevHandover.timeMs) < pingPongWindowMs &&
                prevHandover.from == joinedCell && prevHandover.to == leftCell
            // Handover margin: signed RSRP delta (new - old), keeping only the latest
            // entries; ping-pongs are flagged.
            if (rec.rsrp != Int.MAX_VALUE && prev.rsrp != Int.MAX_VALUE) {
                handoverHistory.add(HoMargin(sw, rec.rsrp - prev.rsrp, pingPong))
                // Keeps at most HO_MARGIN_WINDOW_SIZE (300) entries by dropping the oldest.
                if (handoverHistory.size > HO_MARGIN_WINDOW_SIZE) handoverHistory.removeAt(0)
            }

            eventCount++
            if (moving) cellCount++
            val earfcnChanged = prev.earfcn != rec.earfcn
            // True when the PCI is unchanged. Given the skip above, the two records then differ
            // only in EARFCN, so the labels below show a frequency move on the same PCI.
            val pciChanged = prev.pci == rec.pci
            val label = if (pciChanged) {
                "${rec.pci} f${formatIntOrDash(prev.earfcn)}\u2192${formatIntOrDash(rec.earfcn)}"
            } else {
                "${prev.pci}\u2192${rec.pci}"
            }
            val action = if (pciChanged) {
                "PCI ${rec.pci}: frequency ${formatIntOrDash(prev.earfcn)} \u2192 ${formatIntOrDash(rec.earfcn)}"
            } else {
                "PCI ${prev.pci} \u2192 ${rec.pci}"
            }
            val description = buildString {
                append(timeFormat.format(Date()))
                append("\nEARFCN ")
                append(formatIntOrDash(prev.earfcn))
                append(" \u2192 ")
                append(formatIntOrDash(rec.earfcn))
                append("\nRSRP ")
                append(formatIntOrDash(prev.rsrp))
                append(" \u2192 ")
                append(formatIntOrDash(rec.rsrp))
                append(" dBm")
            }
            val hasRsrpDelta =
                rec.rsrp != Int.MAX_VALUE && prev.rsrp != Int.MAX_VALUE

            if (pingPong) {
                handoverEventCount++
                if (moving) cellKeyHash++
                val pair = if (pciChanged) {
                    "${rec.pci} f${formatIntOrDash(prev.earfcn)}\u2194${formatIntOrDash(rec.earfcn)}"
                } else {
                    "${prev.pci}\u2194${rec.pci}"
                }
                // The previous handover marker is relabelled as a ping-pong.
                prevHandover!!.mark?.let { old ->
                    val idx = events.indexOf(old)
                    // The marker is replaced only if it is still in events; a marker no longer in
                    // the list is left untouched.
                    if (idx >= 0) events[idx] = old.copy(
                        category = 1,
                        label = pair,
                        title = "Ping-pong"
                    )
                }
                val mark = addSample(loc, 1, pair,
                    "Ping-pong ${rec.tech}: $action", description)
                // The ping-pong itself becomes the latest handover, so a further immediate
                // reversal is also caught.
                cellStyles[rec.tech] = HandoverInfo(sw, leftCell, joinedCell, mark)
                recordEvent(
                    "Ping-pong ${rec.tech}: PCI ${prev.pci} <-> ${rec.pci} " +
                        "(f${formatIntOrDash(prev.earfcn)} <-> f${formatIntOrDash(rec.earfcn)})", true
                )
                playTone(CellEvent.PINGPONG)
            } else {
                val type = if (earfcnChanged) 6 else 0
                val mark = addSample(loc, type, label, "${rec.tech}: $action", description)
                cellStyles[rec.tech] = HandoverInfo(sw, leftCell, joinedCell, mark)

                val margin = if (hasRsrpDelta) "${rec.rsrp - prev.rsrp}" else "-"
                val best = carrierRsrp?.let { "best_nb=${it.third}" } ?: "best_nb=-"
                val freqNote = if (earfcnChanged) {
                    "PCI ${rec.pci} f${formatIntOrDash(prev.earfcn)}->f${formatIntOrDash(rec.earfcn)} (inter-freq)"
                } else {
                    "PCI ${prev.pci}->${rec.pci}"
                }
                recordEvent("HO ${rec.tech} $freqNote margin=$margin dB $best gap=${String.format(Locale.US, "%.1f", dtMs / 1000.0)} s", true)
                playTone(CellEvent.HANDOVER)
            }
        }
    }

    fun neighboursForPci(pci: Int, loc: Location?): List<Site> {
        // Memoise the (site, cell id) pairs against the identity of the current site list,
        // so lookups don't re-scan the names on every call.
        if (lastCellsSource !== sites) {
            // Sites whose names yield no cell id are dropped from every lookup.
            filteredCells = sites.mapNotNull { s -> extractCellId(s.name)?.let { s to it } }
            lastCellsSource = sites
        }
        if (filteredCells.isEmpty()) return emptyList()
        val hits = filteredCells
            .filter { (_, p) -> p == pci }
            .map { (s, _) -> s }
            .ifEmpty {
                filteredCells
                    .filter { (_, p) -> (p % 1000) == (pci % 1000) }
                    .map { (s, _) -> s }
            }
        if (hits.isEmpty()) return emptyList()

        // Group entries that share name and coordinates.
        val sitesByKey = hits.groupBy { Triple(it.name, it.lat, it.lon) }
        if (sitesByKey.size == 1) {
            // A single group is returned without any distance check, even when loc is null.
            return sitesByKey.values.first()
        }
        // >1 sites share the same PCI: pick the one closest to the phone, if within 15 km
        if (loc == null) return emptyList()
        // distanceBetween writes the distance in metres into r[0].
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

        // 3G cells are keyed by PSC and UARFCN, other techs by ARFCN and BSIC. Any differing field
        // counts as a cell change.
        val key = if (is3G) {
            "$lac/$cid/$psc/$uarfcn"
        } else {
            "$lac/$cid/$arfcn/$bsic"
        }
        val prevKey = statusText
        val prevTech = diagnosticInfoText
        statusText = key
        diagnosticInfoText = tech
        // A change is reported only against a previous key of the same tech. The first update, or
        // a switch between 2G and 3G, only sets the baseline.
        if (prevKey != null && prevTech == tech && prevKey != key) {
            val loc = getRecentLocation() ?: lastLocation
            eventCount++
            if (moving) cellCount++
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
            if (lastAlarmTime == 0L) lastAlarmTime = now
            if (!autoPaused && now - lastAlarmTime >= 4000L) {
                autoPaused = true
                // The outage is timed from the first no-service report, not from when it was
                // reported, so the 4 s debounce is included in the duration.
                lastCellInfoTime = lastAlarmTime
                recordEvent("Service lost", true)
                playTone(CellEvent.OUTAGE)
                if (moving) bestRsrp++
                val loc = getRecentLocation() ?: lastLocation
                val time = timeFormat.format(Date())
                currentCell = addSample(
                    loc, 2, "No service",
                    "Service lost", time
                )
            }
        } else {
            if (autoPaused) {
                // Integer division truncates, so 9,500 ms is reported as 9 s.
                val durSec = (now - lastCellInfoTime) / 1000
                recordEvent("Service restored after $durSec s", true)
                playTone(CellEvent.RECOVERED)
                if (moving) lastAttempt += durSec
                currentCell?.let { cell ->
                    val idx = events.indexOf(cell)
                    if (idx >= 0) events[idx] = cell.copy(
                        label = "${durSec}s",
                        title = "Outage ${durSec}s",
                        detail = "${cell.time}\nService lost for $durSec s"
                    )
                }
                autoPaused = false
                currentCell = null
                // Per-tech state is cleared so the first records after an outage become a new
                // baseline. They are not compared with pre-outage cells as a handover or cell
                // change.
                cellsByRat.clear()
                cellStyles.clear()
                lastCellId = null
            }
            lastAlarmTime = 0L
        }
    }

}
