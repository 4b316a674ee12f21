package app.brabevik

import android.content.Context
import android.location.Location
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class CellMonitor(val context: Context) {
    var taggedSampleCount = 0
    var showingImport = false
    var selectedImportIndex = 0
    var importedSummary: String? = null
    var distanceMeters = 0f
    var distanceAnchor: Location? = null
    var signalSum = 0L
    var signalCount = 0
    var lastTime = 0L
    var changed = false
    var level = 0
    var limit = 0
    var step = 0
    var position = 0
    var started = false
    var average = 0.0
    var lastLocation: Location? = null
    var qualitySum = 0L
    var qualityCount = 0
    var recorder: Recorder? = null
    var recording = false
    var tts: TextToSpeech? = null
    var statusText: String? = null
    var detailText: String? = null
    val executor: Executor = Executors.newSingleThreadExecutor()
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    val entries = ArrayList<Any>()
    var session: Session? = null
    var mode = 0
    var items: List<Any> = emptyList()
    var importedName: String? = null
    var importedSamples: List<SamplePoint> = emptyList()
    var importedEvents: List<MapEvent> = emptyList()
    var currentTag = ""
    val cache = HashMap<String, Any>()
    var signalMin = Int.MAX_VALUE
    var signalMax = Int.MIN_VALUE

    /** Signal histogram: >= -80, >= -90, >= -100, >= -110 and below. */
    val signalBuckets = IntArray(5)
    val cellCounts = HashMap<String, Int>()
    val bandCounts = HashMap<String, Int>()
    val techCounts = HashMap<String, Int>()
    val vibrator: Vibrator? by lazy { context.getSystemService(Vibrator::class.java) }
    var cursor = 0
    val seenKeys = HashSet<String>()

    fun recordSample(cell: CellReading?) {
        if (!recording) {
            return
        }
        val location = lastKnownLocation()
        if (location != null) {
            val previous = distanceAnchor
            if (previous == null) {
                distanceAnchor = location
            } else {
                val distance = location.distanceTo(previous)
                // Ignore jitter below 3 m and jumps of 300 m or more.
                if (distance >= 3f) {
                    if (distance < 300f) {
                        distanceMeters += distance
                    }
                    // The anchor also moves on jumps of 300 m or more, so the next reading is
                    // measured from the new place. Below 3 m it stays put, so slow drift adds up
                    // until it reaches 3 m from the anchor.
                    distanceAnchor = location
                }
            }
        }
        if (cell == null) {
            return
        }
        val tech = cell.tech
        techCounts[tech] = (techCounts[tech] ?: 0) + 1

        if (tech == "2G" || tech == "3G") {
            val is3g = tech == "3G"
            val arfcn = cell.arfcn
            val cid = cell.cid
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
                    bandCounts[bandKey] = (bandCounts[bandKey] ?: 0) + 1
                }
            }
            if (tech == "2G" && arfcn != Int.MAX_VALUE) {
                // Only ARFCN 512..885 counts as DCS1800. Every other known ARFCN is counted as
                // GSM900.
                val bandKey = if (arfcn in 512..885) "DCS1800" else "GSM900"
                bandCounts[bandKey] = (bandCounts[bandKey] ?: 0) + 1
            }
        }

        val signal = cell.signal
        // Int.MAX_VALUE marks a value the reading lacks. A reading without signal still counts
        // toward tech and 2G/3G cell and band counts, but returns here, before signal, quality,
        // PCI and LTE/NR band stats.
        if (signal == Int.MAX_VALUE) {
            return
        }
        // The sum is kept as a Long so long sessions cannot overflow the running total.
        signalSum += signal.toLong()
        signalCount++
        if (signal < signalMin) {
            signalMin = signal
        }
        if (signal > signalMax) {
            signalMax = signal
        }
        // For example, -95 falls in bucket 2 and -80 in bucket 0.
        val bucket = when {
            signal >= -80 -> 0
            signal >= -90 -> 1
            signal >= -100 -> 2
            signal >= -110 -> 3
            else -> 4
        }
        signalBuckets[bucket]++
        if (currentTag.isNotEmpty()) {
            taggedSampleCount++
        }
        val quality = cell.quality
        if (quality != Int.MAX_VALUE) {
            qualitySum += quality.toLong()
            qualityCount++
        }
        val pci = cell.pci
        if (pci != Int.MAX_VALUE) {
            val cellKey = "PCI $pci"
            cellCounts[cellKey] = (cellCounts[cellKey] ?: 0) + 1
        }
        val band = cell.band
        if (band.isNotEmpty()) {
            // For example, "3/20" becomes "3" and then "B3" on LTE, and "78" on NR becomes "n78".
            // Values already starting with a letter are kept as they are.
            var bandKey = band.substringBefore('/')
            // A bare band number gets the "n" (NR) or "B" (LTE) prefix.
            if (bandKey.first().isDigit()) {
                bandKey = (if (cell.tech == "NR") "n" else "B") + bandKey
            }
            bandCounts[bandKey] = (bandCounts[bandKey] ?: 0) + 1
        }
    }

    /** Imports a CSV log as samples and events; returns how many were read, 0 if none. */
    fun importLog(name: String, text: String): Int {
        val rows = parseCsv(text)
        // At least a header row and one data row are needed.
        if (rows.size < 2) {
            return 0
        }
        // Header names are trimmed and lowercased, so "RSRP " still matches "rsrp".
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
        // Only these four columns are required. The others may be absent.
        if (latIdx < 0 || lonIdx < 0 || rsrpIdx < 0 || eventIdx < 0) {
            return 0
        }
        val cellChangeRegex = Regex("pci=(\\d+) arfcn=(\\d+)")
        val pingPongRegex = Regex("PCI (\\d+) <-> (\\d+)")
        val samples = ArrayList<SamplePoint>()
        // Event types: 0 cell change, 1 ping-pong, 2 outage, 3 note, 4 speed test.
        val events = ArrayList<MapEvent>()
        // Reused as the output buffer for Location.distanceBetween.
        val distance = FloatArray(1)
        var lastSampleTime = ""
        var summary: String? = null
        var outageIndex = -1
        var lastPingPongTime = ""
        for (i in 1 until rows.size) {
            val row = rows[i]
            val event = column(row, eventIdx)
            val time = column(row, timeIdx)
            val lat = column(row, latIdx).toDoubleOrNull()
            val lon = column(row, lonIdx).toDoubleOrNull()
            val clock = time.substringAfter(' ')
            // The summary is read before the coordinate check, so a summary row without a position
            // still counts. The last one in the file wins.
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
                    if (last != null && last.type == 0) {
                        events[events.size - 1] = last.copy(type = 1, label = "$second\u2194$first", title = "Ping-pong")
                    }
                    events.add(MapEvent(lat, lon, clock, 1, "$first\u2194$second", event, clock))
                    lastPingPongTime = time
                }
                event.startsWith("Cell change:") -> {
                    // A cell change logged with the same timestamp as the last ping-pong is
                    // skipped, because the ping-pong marker already covers it.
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
                            // With the same PCI it is a frequency change, for example "12
                            // f100→300". Otherwise the label is "12→34".
                            val label = if (oldPci == newPci) {
                                "$newPci f$oldArfcn\u2192$newArfcn"
                            } else {
                                "$oldPci\u2192$newPci"
                            }
                            val title = "PCI $oldPci \u2192 $newPci"
                            val detail = "$clock\nEARFCN $oldArfcn \u2192 $newArfcn"
                            events.add(MapEvent(lat, lon, clock, 0, label, title, detail))
                        }
                    }
                }
                event == "Service lost" -> {
                    events.add(MapEvent(lat, lon, clock, 2, "No service", "Service lost", clock))
                    // Only the most recent "Service lost" is pending. An earlier one still open
                    // keeps its plain "No service" label.
                    outageIndex = events.size - 1
                }
                event.startsWith("Service restored after") -> {
                    if (outageIndex >= 0 && outageIndex < events.size) {
                        val duration = event.substringAfter("Service restored after ").trim()
                        val lost = events[outageIndex]
                        // The outage marker is rewritten in place. For example, "2 min" gives the
                        // label "2min".
                        events[outageIndex] = lost.copy(
                            label = duration.replace(" ", ""),
                            title = "Outage $duration",
                            detail = "${lost.time}\nService lost for $duration",
                        )
                    }
                    outageIndex = -1
                }
                event.startsWith("NOTE: ") -> {
                    val note = event.substringAfter("NOTE: ")
                    events.add(MapEvent(lat, lon, clock, 3, note, "Note", "$clock\n$note"))
                }
                event == "Speed test" -> {
                    val down = column(row, dlIdx)
                    val up = column(row, ulIdx)
                    val label = "\u2193$down \u2191$up"
                    val detail = "$clock\nDL $down / UL $up Mbps"
                    events.add(MapEvent(lat, lon, clock, 4, label, "Speed test", detail))
                }
            }
            val rsrp = column(row, rsrpIdx).toIntOrNull()
            // Event rows never become samples. A row with the same timestamp as the last kept
            // sample is dropped.
            if (event.isNotEmpty() || rsrp == null || time == lastSampleTime) {
                continue
            }
            val accuracy = column(row, accIdx).toFloatOrNull()
            // Fixes worse than 30 m are dropped. A row with no accuracy value is kept.
            if (accuracy != null && accuracy > 30f) {
                continue
            }
            val previous = samples.lastOrNull()
            // The first point and points after a jump of more than 300 m start a new segment.
            var gap = previous == null
            if (previous != null) {
                Location.distanceBetween(previous.lat, previous.lon, lat, lon, distance)
                // For example, accuracy 10 m needs a 5 m move, and 2 m accuracy or none needs 2 m.
                // Points closer than that are skipped without updating lastSampleTime.
                val minStep = if (accuracy != null) maxOf(2f, accuracy * 0.5f) else 2f
                if (distance[0] < minStep) {
                    continue
                }
                if (distance[0] > 300f) {
                    gap = true
                }
            }
            // An unparsable or missing time leaves 0.
            var timeMs = 0L
            try {
                val date = dateFormat.parse(time)
                if (date != null) {
                    timeMs = date.time
                }
            } catch (_: Exception) {
            }
            samples.add(
                SamplePoint(
                    lat,
                    lon,
                    Double.NaN,
                    timeMs,
                    column(row, pciIdx).toIntOrNull() ?: Int.MAX_VALUE,
                    rsrp,
                    column(row, rsrqIdx).toIntOrNull() ?: Int.MAX_VALUE,
                    column(row, sinrIdx).toIntOrNull() ?: Int.MAX_VALUE,
                    networkCode(column(row, networkIdx)),
                    column(row, bandIdx).substringBefore('/').toIntOrNull() ?: 0,
                    gap,
                    column(row, ecnoIdx).toIntOrNull() ?: Int.MAX_VALUE,
                ),
            )
            lastSampleTime = time
        }
        // When nothing was read, the previous import stays shown unchanged.
        if (samples.isEmpty() && events.isEmpty()) {
            return 0
        }
        importedSamples = samples
        importedEvents = events
        selectedImportIndex = 0
        importedName = name
        importedSummary = summary
        showingImport = true
        refresh()
        return events.size + samples.size
    }

    fun vibrate(pattern: LongArray) {
        // A repeat index of -1 plays the pattern once. Nothing happens without a vibrator.
        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }
}
