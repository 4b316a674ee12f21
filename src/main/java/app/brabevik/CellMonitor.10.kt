package app.brabevik

import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.math.roundToInt
import l.a_2

class CellMonitor {
    // Агрегированные метрики сессии.
    var caSamples = 0
    var cellIndex = 0
    var exportUri: Uri? = null
    var lastCellTime: Long = 0L
    var active2 = false
    var accuracy = 0f
    var lastFixTime: Long = 0L
    var sampleCount2 = 0
    var cellMonitor = 0
    // События PCI-конфликтов (mod 3/6/30) по живым данным.
    var badCount = 0
    var cellKeyHash = 0
    var averageSignal = 0.0
    var bestRsrp = 0
    var cellSelection = 0
    var lastAttempt: Long = 0L
    var lastLon = 0.0
    var eventCount = 0
    var bufferSize = 0
    var averageDistance = 0.0
    var lastRsrq = 0.0
    var lastCellId2: Long = 0L
    var callback: a_2? = null
    var sampleCount3 = 0
    @Volatile
    var state: CellState? = null
    @Volatile
    var running = false
    var lastSnapshot: CellSnapshot3? = null
    var carrier: String? = null
    var started = false
    var lastChange: Long = 0L
    @Volatile
    var result: EventEntry? = null
    var lastLocationTime: Long = 0L
    val history = ArrayList<Long>()
    val locationManager: LocationManager
    val executor: Executor
    var carrierName2: String? = null
    val events = ArrayList<Any>()
    val cellRecords = ArrayList<TrackPoint>()
    var sites: List<CellSite> = emptyList()
    val cellCache = HashMap<Any, Any>()
    var minRsrp = Int.MAX_VALUE
    var maxRsrp = Int.MIN_VALUE
    val bandCounts2 = IntArray(5)
    val cellCounts = HashMap<String, Int>()
    val bandCounts3 = HashMap<String, Int>()
    val locationListener: KalmanLocationListener
    val cellHistory = HashMap<Pair<Int, Int>, DoubleArray>()
    var gridBins: List<HeatCell> = emptyList()

    fun snapshot(): CellSnapshot3 {
        val count = sampleCount2
        val carrierLabel = carrier ?: "-"
        val durationSeconds = (SystemClock.elapsedRealtime() - lastCellTime) / 1000
        val distanceKm = accuracy / 1000.0
        val avgRsrp = if (count > 0) (lastFixTime.toDouble() / count) else null
        // Without samples minRsrp and maxRsrp still hold Int.MAX_VALUE and Int.MIN_VALUE, so 0 is
        // reported instead.
        val minValue = if (count > 0) minRsrp else 0
        val maxValue = if (count > 0) maxRsrp else 0
        val avgRssi = if (sampleCount3 > 0) (lastCellId2.toDouble() / sampleCount3) else null
        // Each band is rounded on its own, so the five shares may not add up to 100, e.g. 1/3 each
        // gives 33+33+33.
        val bandDist: IntArray = IntArray(5) { band -> if (count > 0) (bandCounts2[band] * 100.0 / count).roundToInt() else 0 }
        val topOperators = topPercentages(cellCounts)
        val topNetworks = topPercentages(bandCounts3)
        val pingPong = cellKeyHash
        val outages = bestRsrp
        val caTimePct = if (count > 0) (caSamples * 100.0 / count).roundToInt() else 0
        val carrierConflicts = badCount
        // Share of cellIndex in count plus cellIndex, e.g. 90 samples and 10 cellIndex give 10%; 0
        // when both are zero.
        val conflictShare = (count + cellIndex).let { total -> if (total > 0) (cellIndex * 100.0 / total).roundToInt() else 0 }
        val score = computeQuality()
        val speedSamples = eventCount
        val avgDownload = if (speedSamples > 0) (averageDistance / speedSamples) else Double.NaN
        val pingMs = if (bufferSize > 0) (lastLon / bufferSize) else Double.NaN
        val jitterMs = if (cellSelection > 0) (averageSignal / cellSelection) else Double.NaN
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
        // Locale.US keeps a dot as the decimal separator.
        val distanceLabel = String.format(Locale.US, "%.2f", accuracy / 1000.0f)
        val avgFix = if (sampleCount2 > 0) (lastFixTime / sampleCount2) else 0L
        val lines = buildString {
            // Example: 125 s prints as "2 min 5 s".
            append("Duration: ${durationSeconds / 60} min ${durationSeconds % 60} s\n")
            append("Distance: $distanceLabel km\n")
            if (sampleCount2 > 0) {
                append("RSRP: avg $avgFix dBm (min $minRsrp, max $maxRsrp)\n")
                val bandLabels = listOf("≥-80", "-80..-90", "-90..-100", "-100..-110", "<-110")
                append("Time share: ")
                bandLabels.indices.forEach { band ->
                    val percent = bandCounts2[band] * 100 / sampleCount2
                    append("${bandLabels[band]}: $percent%  ")
                }
                append("\n")
            } else {
                append("RSRP: no data\n")
            }
            append("Handovers: $cellMonitor (ping-pong: $cellKeyHash)\n")
            append("Outages: $bestRsrp (total $lastAttempt s)\n")
            append("PCI conflict events (live, mod 3/6/30): $badCount\n")
            // A negative score is left out of the text.
            computeQuality().takeIf { it >= 0 }?.let { append("BrabeVik score: $it/100\n") }
            if (cellSelection > 0) {
                // Guarded by cellSelection, not bufferSize, so bufferSize is raised to at least 1
                // to avoid dividing by zero.
                append("Ping avg ${fmt(lastLon / bufferSize.coerceAtLeast(1), 1)} ms, jitter avg ${fmt(averageSignal / cellSelection, 1)} ms\n")
            }
            if (sampleCount2 > 0) {
                append("Time in CA: ${caSamples * 100 / sampleCount2}%\n")
            }
            if (eventCount > 0) {
                append("Speed tests: $eventCount (avg DL ${fmt(averageDistance / eventCount, 1)} / UL ${fmt(lastRsrq / eventCount, 1)} Mbps)\n")
            }
        }
        // Removes the trailing newline of the last line.
        return lines.trim()
    }

    /** Пересчитывает ячейки RSRP-карты: центр ячейки сетки и среднее значение по накопленным суммам. */
    fun buildGrid() {
        gridBins = cellHistory.map { (pos, sums) ->
            val samples = sums[1]
            // Cell centre is the index plus half a step times the step size, e.g. pos (10, 20)
            // gives 0.001575 and 0.00369. sums[0] is the running total and sums[1] the sample
            // count.
            HeatCell(0.00015 * (pos.first.toDouble() + 0.5), (pos.second.toDouble() + 0.5) * 0.00018, sums[0] / samples, samples.toInt())
        }
        notifyChanged()
    }

    /** Анализ соседних сот по точкам трека с известным уровнем сигнала. */
    fun analyze(): EventEntry? {
        val cells = sites
        val samples = cellRecords
            .filter { it.cellCacheSize != Int.MAX_VALUE && it.cellCacheSize != -201 && it.lat != 0.0 }
            .map { t ->
                CellScan(
                    lat = t.lat, lon = t.lon,
                    servingPci = t.pci,
                    servingEarfcn = t.neigh.firstOrNull { tsSuffix -> tsSuffix.pci == t.pci }?.earfcn ?: -1,
                    servingRsrp = t.cellCacheSize,
                    neighbors = t.neigh.map { tsSuffix -> Triple(tsSuffix.pci, tsSuffix.earfcn, tsSuffix.cellCacheSize) },
                )
            }
        // Stored in the volatile field so that other threads see the latest result.
        return CellAnalysis2.analyzeCells(cells, samples).also { result = it }
    }

    fun restartLocationUpdates() {
        val locManager = locationManager
        try {
            // Removing the listener first keeps it from being registered twice when this is called
            // again.
            locManager.removeUpdates(locationListener)
            if (locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS reports every 1 s and the network provider every 2 s, with no minimum
                // distance.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0f, locationListener)
            }
            if (locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2_000L, 0f, locationListener)
            }
        } catch (_: SecurityException) {
        }
        // Set even when a SecurityException skipped registration.
        lastLocationTime = SystemClock.elapsedRealtime()
    }
}
