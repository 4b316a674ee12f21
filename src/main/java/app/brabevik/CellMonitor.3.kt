package app.brabevik

import android.content.ContentValues
import android.content.Context
import android.location.Location
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.math.abs

class CellMonitor(val context: Context) {
    var cellCountCache = 0
    var lastRatType = 0
    var exportName: String? = null
    var lastLocation: Location? = null
    var currentSite: SiteMatch? = null
    var enabled = false
    var lastSampleTime = 0L
    var selectedIndex = 0
    var lastUpdateTime = 0L
    var caSamples = 0
    var dirty = false
    var cellKeyHash = 0
    var startTime = 0L
    var sampleCount = 0
    var updateCount = 0
    var lastLevel = 0
    var previousLocation: Location? = null
    var lastSaveTime = 0L
    var lastPci = 0
    @Volatile
    var running = false
    var cellsReady = false
    var lastScan: CellScan? = null
    var countConflicts = false
    var tts: TextToSpeech? = null
    var operatorName: String? = null
    var lastMessage: String? = null
    var networkType: String? = null
    var ttsReady = false
    var lastChange = 0L
    val gpsBuffer = ArrayList<Location>()
    val executor: Executor = Executors.newSingleThreadExecutor()
    val dateFormat = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    val pendingEvents = ArrayList<Any?>()
    val cellRecords = ArrayList<CellRecord>()
    val trackPoints = ArrayList<Any?>()
    var networkState: NetworkState? = null
    var paused = false
    var lastLocationTime = 0L
    var displayMode = 0
    var sites: List<Site> = emptyList()
    var cellSamples: List<CellRecord> = emptyList()
    val cellIndex = HashMap<String, Int>()
    val events = ArrayList<Any?>()
    var loaded = false
    val cellCache = LinkedHashMap<String, ArrayList<Site>>()
    val cellsByEarfcn = LinkedHashMap<Int, CellStats>()
    var lastTech: String? = null
    var activeTech: String = ""
    val bandCounts = IntArray(19)
    val cellCounts = HashMap<String, Int>()
    lateinit var signalHistory: SignalHistory
    val seenCells = HashSet<String>()
    var cachedSize = -1
    var bandNames: Map<Pair<Int, Int>, Pair<Double, Double>> = emptyMap()

    companion object {
        fun indexOfAny(list: ArrayList<String>, vararg names: String): Int {
            // The order of names decides priority, not their position in the list.
            for (name in names) {
                val i = list.indexOf(name)
                if (i >= 0) return i
            }
            return -1
        }

        fun intToText(v: Int): String = if (v == Int.MAX_VALUE) "" else v.toString()

        fun parseDoubleAt(parts: ArrayList<String>, i: Int): Double? =
            if (i in parts.indices) {
                // A decimal comma is accepted.
                parts[i].replace(',', '.').trim().toDoubleOrNull()
            } else {
                null
            }

        // Сводит замеры из CSV-файлов в CSV по сотам: центр соты — среднее координат замеров,
        // range — наибольшее удаление замера от центра, averageSignal — средний RSRP.
        fun buildRadioCsv(texts: ArrayList<String>): String {
            // ключ «radio,mcc,net,area,cell» → замеры [lat, lon, rsrp]
            val cells = LinkedHashMap<String, MutableList<DoubleArray>>()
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
                // Files lacking lat, lon, tech or ci are skipped. A missing mcc, mnc, tac or rsrp
                // column yields empty text instead.
                if (lat < 0 || lon < 0 || tech < 0 || ci < 0) continue
                for (i in 1 until rows.size) {
                    val row = rows[i]
                    val cell = getTrimmedItem(row, ci)
                    val y = getTrimmedItem(row, lat).toDoubleOrNull()
                    val x = getTrimmedItem(row, lon).toDoubleOrNull()
                    if (cell.isEmpty() || y == null || x == null) continue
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
                    // A missing or unparsable RSRP is stored as NaN and excluded from the average
                    // later.
                    cells.getOrPut(key) { ArrayList() }
                        .add(doubleArrayOf(y, x, getTrimmedItem(row, rsrp).toDoubleOrNull() ?: Double.NaN))
                }
            }
            // Creation and update times are written in Unix seconds.
            val time = System.currentTimeMillis() / 1000
            val builder = StringBuilder(
                "radio,mcc,net,area,cell,unit,lon,lat,range,samples,changeable,created,updated,averageSignal\n",
            )
            for ((key, samples) in cells) {
                val parts = key.split(",")
                val lat = samples.map { it[0] }.average()
                val lon = samples.map { it[1] }.average()
                val result = FloatArray(1)
                var range = 0f
                for (p in samples) {
                    // The range is the largest distance in metres from the mean point, so a single
                    // sample gives 0.
                    Location.distanceBetween(lat, lon, p[0], p[1], result)
                    if (result[0] > range) range = result[0]
                }
                val signals = samples.map { it[2] }.filter { !it.isNaN() }
                val signal = if (signals.isEmpty()) "" else String.format(Locale.US, "%.1f", signals.average())
                builder.append(parts[0]).append(',')
                builder.append(parts[1]).append(',')
                builder.append(parts[2]).append(',')
                builder.append(parts[3]).append(',')
                // The double comma leaves the unit column empty.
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

        // For example, v = -100 with min -140 and max -44 gives 40 / 96 ≈ 0.42. Unknown values
        // give -1.
        fun scaleSignal(v: Int, min: Int, max: Int): Float =
            if (v == Int.MAX_VALUE) -1f else ((v - min) / (max - min).toFloat()).coerceIn(0f, 1f)

        fun getTrimmedItem(parts: List<String>, index: Int): String =
            if (index !in parts.indices) {
                ""
            } else {
                parts[index].trim()
            }

        // Разбор CSV: запись продолжается на следующих строках, пока число кавычек нечётно.
        fun parseCsvRows(text: String): ArrayList<List<String>> {
            val rows = ArrayList<List<String>>()
            val record = StringBuilder()
            var quotes = 0
            // A leading UTF-8 BOM would otherwise stick to the first header name.
            for (line in text.removePrefix("\uFEFF").lines()) {
                if (record.isNotEmpty()) record.append('\n')
                record.append(line)
                // A doubled quote inside a field adds two, so parity only tracks open quoted
                // fields.
                for (ch in line) if (ch == '"') quotes++
                if (quotes % 2 == 0) {
                    // Blank records are skipped. A record still open at the end of the text is
                    // never added.
                    if (record.isNotBlank()) rows.add(splitCsvLine(record.toString(), ','))
                    record.setLength(0)
                    quotes = 0
                }
            }
            return rows
        }

        fun sanitizeField(value: String): String =
            value.replace("\t", " ").replace("\r", "").replace("\n", "\\n")

        // Номер ступени: число порогов, которые значение достигает.
        fun signalBucket(v: Int): Int {
            if (v == Int.MAX_VALUE) return Int.MAX_VALUE
            val thresholds = doubleArrayOf(
                -6.7, -4.7, -2.3, 0.2, 2.4, 4.3, 5.9, 8.1, 10.3, 11.7, 14.1, 16.3, 18.7, 21.0, 22.7,
            )
            var bucket = 0
            for (i in 0 until 15) {
                // The thresholds ascend, so the last one reached wins. For v = 3 this is 0.2 at
                // index 3, giving bucket 4. The result runs from 0 to 15.
                if (v >= thresholds[i]) bucket = i + 1
            }
            return bucket
        }

        // Sites are compared with a 0.5 tolerance only when both values are present. Otherwise
        // they must be equal.
        fun sameSite(a: Site, b: Site): Boolean =
            if (!a.value.isNaN() && !b.value.isNaN()) abs(a.value - b.value) < 0.5 else a == b

        // Значения вне ±50 считаются переданными в десятых долях.
        fun clampRsrp(v: Int): Int {
            var x = v
            if (x == Int.MAX_VALUE) return Int.MAX_VALUE
            // Integer division truncates toward zero: 125 becomes 12 and -1050 becomes -105, which
            // then falls outside the range.
            if (x > 50 || x < -50) x /= 10
            // Anything outside -30..50 after scaling is reported as unknown (Int.MAX_VALUE).
            return if (x in -30..50) x else Int.MAX_VALUE
        }
    }

    fun logDiag(msg: String) {
        try {
            File(context.filesDir, "diag.log").appendText(dateFormat.format(Date()) + "  " + msg + "\n")
        } catch (e: Exception) {
        }
    }

    fun saveRecords(async: Boolean) {
        // While enabled, an empty save is skipped. Otherwise a save runs even with nothing
        // recorded.
        if (enabled && cellRecords.isEmpty() && trackPoints.isEmpty()) return
        // Snapshots are taken so the task works on fixed lists while recording continues.
        val records = cellRecords.toList()
        val points = trackPoints.toList()
        val task = BackgroundTask(this, records, points, 8)
        if (async) {
            Thread(task).start()
        } else {
            task.run()
        }
    }

    fun currentCellId(): Int {
        if (enabled) {
            val list = cellSamples
            // The index is clamped because selectedIndex may outlive a shorter list.
            if (list.isNotEmpty()) return list[selectedIndex.coerceIn(0, list.size - 1)].gen
        }
        return generationOf(activeTech)
    }

    fun saveSites(list: ArrayList<Site>) {
        sites = list
        // The current match may refer to the replaced list.
        currentSite = null
        try {
            File(context.filesDir, "sites.csv").writeText(toCsv(list))
        } catch (e: Exception) {
            // сохранение не удалось — список остаётся только в памяти
        }
        // Listeners are notified even when writing the file failed.
        notifyChanged()
    }

    fun buildExport(name: String, mime: String, content: String): String? {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/BrabeVik")
        }
        return try {
            val resolver = context.contentResolver
            // MediaStore.Downloads and RELATIVE_PATH need Android 10 or later.
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
            resolver.openOutputStream(uri)?.bufferedWriter()?.use {
                it.write(content)
            }
            name
        } catch (e: Exception) {
            null
        }
    }

    fun speak(message: String) {
        try {
            val engine = tts
            if (engine == null) {
                // The first call only starts the engine. The message goes to the init listener.
                tts = TextToSpeech(context, SpeechInitListener(this, message))
                return
            }
            // Messages arriving before initialization finishes are dropped.
            if (!ttsReady) return
            val now = SystemClock.elapsedRealtime()
            // A message within 2.5 s of the previous one flushes the queue, so stale speech does
            // not pile up.
            val mode = if (now - lastChange < 2500) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            lastChange = now
            engine.speak(message, mode, null, "nm")
        } catch (e: Exception) {
            // ошибки синтеза речи молча пропускаем
        }
    }

    // Медианный центр сот по ключу (pci, ci >> 8); индекс пересобирается при изменении числа записей.
    fun findCentroid(ci: Int, band: Int?): Pair<Double, Double>? {
        // The index is rebuilt only when the record count changes, so edits that keep the size
        // stay unseen.
        if (cellRecords.size != cachedSize) {
            cachedSize = cellRecords.size
            bandNames = cellRecords
                .filter { it.pci != Int.MAX_VALUE }
                .groupBy { it.pci to (it.ci.toLongOrNull()?.let { v -> (v shr 8).toInt() } ?: -1) }
                .mapNotNull { (key, list) ->
                    if (list.size < 3) return@mapNotNull null
                    // Keeps at least 3 records, or the first fifth in ListComparator(23) order
                    // when there are more. For example, 20 records keep 4.
                    val top = list.sortedWith(ListComparator(23))
                        .take(maxOf(3, list.size / 5))
                    // Median by index: with 4 kept points this takes element 2 of the sorted list,
                    // the upper middle.
                    key to (top.map { it.lat }.sorted()[top.size / 2] to
                        top.map { it.lon }.sorted()[top.size / 2])
                }
                .toMap(HashMap())
        }
        // The band argument is matched against the second key component.
        band?.let { bandNames[ci to it]?.let { c -> return c } }
        // Without a band match, the first entry whose first component equals ci is used. HashMap
        // order decides which one that is.
        return bandNames.entries.firstOrNull { it.key.first == ci }?.value
    }

    // Соты, где один вариант набрал не меньше 60% из минимум 5 замеров;
    // в пределах сайта — по одной на пару (pci, earfcn).
    fun collectTopCells(): ArrayList<CellSample> {
        val pcis = ArrayList<Pair<CellSample, Int>>()
        for (stats in cellsByEarfcn.values) {
            val total = stats.samples.values.sum()
            val feliz = stats.samples.maxByOrNull { it.value } ?: continue
            // Integer form of "at least 60%": 3 of 5 samples gives 30 vs 30 and passes, while 2 of
            // 5 fails.
            if (total < 5 || feliz.value * 10 < total * 6) continue
            val best = stats.bands[feliz.key] ?: continue
            pcis.add(best to feliz.value)
        }
        val result = ArrayList<CellSample>()
        // Sites are grouped by exact operator and coordinate equality.
        pcis.groupBy { Triple(it.first.site.operator, it.first.site.lat, it.first.site.lon) }
            .forEach { (_, list) ->
                val seen = HashSet<Pair<Int, Int>>()
                // Only the first sample in ListComparator(24) order is kept for each (pci,
                // earfcn).
                list.sortedWith(ListComparator(24)).forEach {
                    if (seen.add(it.first.pci to it.first.earfcn)) result.add(it.first)
                }
            }
        return result
    }
}
