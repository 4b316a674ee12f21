package app.brabevik

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.CellSignalStrengthWcdma
import java.io.BufferedWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class CellMonitor {

    companion object {
        // Colours given to the sectors of a site, in turn
        lateinit var SECTOR_COLORS: IntArray
    }

    var selfCheckOverlay = false
    var logCount = 0
    var lastLocation: Location? = null
    var statusText: String? = null
    var logUri: Uri? = null
    var operatorName: String? = null
    var networkType: String? = null
    var logWriter: BufferedWriter? = null
    var wakeLock: PowerManager.WakeLock? = null
    var toneGenerator: ToneGenerator? = null
    var selection: SiteSelection? = null
    var plainText = false
    var selectedIndex: Int = 0
    var recording = false
    var hasReadPhoneState = false
    var lastSampleTime = 0L
    var running = false
    var lastEvent: MapMark? = null
    var lastAccuracy = 0f
    var sampleCount = 0
    var lastPingTime = 0L
    var lastAlertTime = 0L
    var healed: Boolean = false
    var hasCoarseLocation = false
    var caSamples = 0
    var cellCountCache = 0
    var avgSinr = 0.0
    var autoStart = false
    var cachedLocation: Location? = null
    var intervalMs = 0L
    @Volatile
    var pendingTask: b.g_2? = null
    var startTime = 0L
    var bestRsrp = 0
    var autoPing = false
    @Volatile
    var stopRequested = false
    var started = false
    var lastMessage: String? = null
    @Volatile
    var coverage: CoverageMap? = null
    var showCoverage = false
    var intervalMs2 = 0L
    lateinit var context: Context
    lateinit var history: ArrayList<String>
    lateinit var locationManager: LocationManager
    lateinit var powerManager: PowerManager
    lateinit var handler: Handler
    lateinit var executor: Executor
    lateinit var timeFormat: SimpleDateFormat
    lateinit var dateFormat: SimpleDateFormat
    lateinit var dateFormat2: SimpleDateFormat
    var deviceModel: String? = null
    lateinit var cellRecords: ArrayList<CellSample>
    lateinit var events: ArrayList<MapMark>
    lateinit var selectedMetric: Metric
    var simSlot = 0
    var operatorCode: String? = null
    lateinit var sites: List<Site>
    var lastCellKey: String? = null
    var lastBand: String? = null
    lateinit var filteredCells: List<CellSample>
    lateinit var selectedPlacemarks: List<MapMark>
    lateinit var cellCounts: HashMap<String, Int>
    lateinit var gpsBuffer: ArrayList<PendingPing>
    var lastCellId: String? = null
    var lastTac: String? = null
    lateinit var servingCells: LinkedHashMap<String, ServingCell>
    lateinit var cellIndex: LinkedHashMap<String, Int>
    var lastPlmn: String? = null
    lateinit var bandCounts: IntArray
    lateinit var cellIndex2: HashMap<String, Int>
    lateinit var bandCounts3: HashMap<String, Int>
    var selectedTab = 0
    var createdAt = 0L
    var neighbours: List<Any>? = null
    @Volatile
    var cachedSites: List<Site>? = null
    @Volatile
    var cachedCells: List<CellSample>? = null

    fun exportKml(threeD: Boolean): String? {
        // Nothing to export gives null and no file.
        if (getCells().isEmpty() && getPlacemarks().isEmpty() && sites.isEmpty()) {
            return null
        }
        val styles = LinkedHashMap<Int, String>()
        val body = StringBuilder()
        val level = Ref.IntRef()
        val coords = StringBuilder()
        val points = Ref.IntRef()
        var previous: CellSample? = null
        // One line string per run of samples with the same level
        for (sample in getCells()) {
            val value = Metrics.levelOf(selectedMetric, sample)
            // A sample that starts a segment, and the first sample, never joins the previous one,
            // so gaps in the track are not bridged by a line.
            if (previous != null && !sample.segmentStart) {
                // A new run begins with the previous sample's point, so adjacent lines of
                // different levels touch instead of leaving a gap.
                if (points.element == 0 || value != level.element) {
                    flushLine(points, body, level, threeD, coords, styles)
                    level.element = value
                    coords.append(kmlCoord(threeD, this, previous))
                    points.element = 1
                }
                coords.append(' ')
                coords.append(kmlCoord(threeD, this, sample))
                points.element++
            } else {
                // This ends any open line. The sample is kept as `previous`, so the next sample's
                // line starts from it.
                flushLine(points, body, level, threeD, coords, styles)
            }
            previous = sample
        }
        flushLine(points, body, level, threeD, coords, styles)
        for (mark in getPlacemarks()) {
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
            body.append("<Placemark><name>" + xmlEscape(icon + " " + mark.label) + "</name>")
            body.append("<description>" + xmlEscape(mark.detail + "\n" + mark.note) + "</description>")
            body.append("<Point><coordinates>" + mark.lon + "," + mark.lat + ",0</coordinates></Point></Placemark>\n")
        }
        // At most 3000 sites are written.
        for (site in sites.take(3000)) {
            var azimuthText = ""
            if (!site.azimuth.isNaN()) {
                azimuthText = "azimuth " + site.azimuth.toInt() + ", beamwidth " + site.beamWidth.toInt()
            }
            body.append("<Placemark><name>" + xmlEscape("\ud83d\uddfc " + site.text) + "</name>")
            body.append("<description>" + xmlEscape(azimuthText) + "</description>")
            body.append("<Point><coordinates>" + site.lon + "," + site.lat + ",0</coordinates></Point></Placemark>\n")
        }
        val kml = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n")
        kml.append("<name>BrabeVik " + selectedMetric.label + (if (threeD) " 3D" else "") + " " + dateFormat.format(Date()) + "</name>\n")
        kml.append("<description>" + xmlEscape("BrabeVik by Sample Author - \u00a9 2026 Sample Author. All rights reserved.")
                + "</description>\n")
        for ((color, id) in styles) {
            val lineColor = kmlColor(color, 255)
            val width = if (threeD) 3 else 5
            kml.append("<Style id=\"" + id + "\"><LineStyle><color>" + lineColor + "</color><width>").append(width)
                .append("</width></LineStyle>")
            if (threeD) {
                // Alpha 153 is 60% of 255, so the extruded walls show the ground through them.
                kml.append("<PolyStyle><color>" + kmlColor(color, 153) + "</color></PolyStyle>")
            }
            kml.append("</Style>\n")
        }
        kml.append(body).append("</Document></kml>\n")
        val fileName = "brabevik_" + dateFormat2.format(Date()) + (if (threeD) "_3d" else "") + ".kml"
        return saveExport(fileName, "application/vnd.google-earth.kml+xml", kml.toString())
    }

    fun distinctSectors(site: Site): ArrayList<Site> {
        val list = ArrayList<Site>()
        for (candidate in sectorsAt(site)) {
            // The first sector of each matching group wins, and order is kept, so colour indices
            // stay stable.
            if (list.none { sameSite(it, candidate) }) {
                list.add(candidate)
            }
        }
        return list
    }

    // eNodeB id taken from the LTE cell id
    fun lteEnodebId(): Int? {
        val cell = servingCells["LTE"] ?: return null
        val cellId = cell.cellId ?: return null
        val number = cellId.toLongOrNull() ?: return null
        // The low 8 bits of the LTE cell id are dropped to give the eNodeB part, e.g. 12345678 shr
        // 8 = 48225 (the remainder 78 is the local cell). A non-numeric id gives null.
        return (number shr 8).toInt()
    }

    fun ltePci(): Int? {
        val cell = servingCells["LTE"] ?: return null
        // Int.MAX_VALUE marks a PCI that is not reported.
        if (cell.pci != Int.MAX_VALUE) {
            return cell.pci
        }
        return null
    }

    fun setFiltering(z: Boolean) {
        if (z) {
            // The caches are filled before the flag is set, so observers notified below never see
            // the flag without data.
            val valid = TrackFilter.clean(cellRecords)
            cachedCells = TrackFilter.limit(valid, 400)
            cachedSites = TrackFilter.sitesNear(sites, valid)
        }
        selfCheckOverlay = z
        notifyChanged()
    }

    fun getRecentLocation(): Location? {
        val loc = if (autoStart) cachedLocation else lastLocation
        if (loc == null) return null
        if (autoStart) return loc
        // Outside autoStart, a fix older than 10 s counts as no location. In autoStart the cached
        // fix is returned at any age.
        if (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos < 10_000_000_000L) return loc
        return null
    }

    fun setCoverageVisible(visible: Boolean) {
        // Coverage is loaded once, on the first show.
        if (visible && coverage == null) {
            loadCoverage()
        }
        showCoverage = visible
        notifyChanged()
    }

    fun postMessage(msg: String, uri: Uri?) {
        handler.post(MainThreadTask(this, msg, uri, 10))
    }

    fun getPlacemarks(): List<MapMark> =
        if (plainText) selectedPlacemarks else events

    fun setMonitoring(z: Boolean) {
        running = z
        if (z) {
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "brabevik:monitor"
                )
            }
            // The lock is taken only if not already held, and it times out after 12 h even if
            // monitoring is never turned off.
            if (wakeLock?.isHeld != true) wakeLock?.acquire(12 * 60 * 60 * 1000L)
        } else if (wakeLock?.isHeld == true) wakeLock?.release()
        refreshState()
    }

    fun getCells(): List<CellSample> = if (plainText) filteredCells else cellRecords

    fun selectSample(index: Int) {
        // The index is clamped to the filtered list. An empty list always gives 0.
        selectedIndex = if (filteredCells.isNotEmpty()) index.coerceIn(0, filteredCells.size - 1) else 0
        notifyChanged()
    }

    // Colour of the selected sector, by its place among the distinct sectors of its site
    fun sectorColor(): Int? {
        val site = selection?.site ?: return null
        if (site.azimuth.isNaN()) {
            return null
        }
        // A site that matches none of the distinct sectors gets no colour.
        val index = distinctSectors(site).indexOfFirst { sameSite(it, site) }
        if (index < 0) {
            return null
        }
        val colors = SECTOR_COLORS
        // SECTOR_COLORS must be set and non-empty, or this throws. Indices wrap, e.g. index 5 with
        // 4 colours gives colour 1.
        return colors[(index % colors.size + colors.size) % colors.size]
    }

    fun gpsState(): String {
        val location = getRecentLocation()
        // An accuracy above 20 m counts as weak. A fix without accuracy counts as OK.
        return if (location == null) "NONE"
        else if (location.hasAccuracy() && location.accuracy > 20.0f) "WEAK"
        else "OK"
    }

    fun gpsStatusText(): String {
        val location = getRecentLocation()
        // Without accuracy the value read is 0, so the text shows "+-0 m".
        return if (location == null) "GPS: NONE (indoor?)"
        else if (location.hasAccuracy() && location.accuracy > 20.0f)
            "GPS: WEAK +-" + String.format(Locale.US, "%.0f", location.accuracy) + " m (indoor?)"
        else
            "GPS: OK +-" + String.format(Locale.US, "%.0f", location.accuracy) + " m"
    }

    fun isLocationAvailable(): Boolean {
        if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        val enabled = try {
            // Any failure reading the setting is treated as location off.
            locationManager.isLocationEnabled
        } catch (e: Exception) {
            false
        }
        return enabled
    }

    fun speedText(): String {
        val location = lastLocation ?: return "-"
        return if (location.hasSpeed())
            // The speed is in m/s, and times 3.6 gives km/h, e.g. 10 m/s shows "36 km/h".
            String.format(Locale.US, "%.0f km/h", location.speed * 3.6f)
        else "-"
    }

    // Imports sites from KML, GeoJSON or CSV text and returns how many were read
    fun importSites(text: String): Int {
        val found = ArrayList<Site>()
        // KML is tried first, then GeoJSON. CSV is parsed only when neither gave a site in range.
        if (text.contains("<kml", true) || text.contains("<Placemark", true)) {
            for (match in Regex("<Placemark[\\s\\S]*?</Placemark>").findAll(text)) {
                val placemark = match.value
                val point = Regex("<Point[\\s\\S]*?</Point>", RegexOption.IGNORE_CASE).find(placemark) ?: continue
                val parts = extractTagContent(point.value, "coordinates").split(',').map { it.trim() }
                // KML coordinates are lon,lat[,alt], so the longitude comes first.
                val lon = parts.getOrNull(0)?.toDoubleOrNull() ?: continue
                val lat = parts.getOrNull(1)?.toDoubleOrNull() ?: continue
                addPlacemark(found, extractTagContent(placemark, "name"), extractTagContent(placemark, "description"), lat, lon)
            }
        } else if (text.trim().startsWith("{")) {
            try {
                val features = JSONObject(text).optJSONArray("features")
                if (features != null) {
                    for (i in 0 until features.length()) {
                        val feature = features.getJSONObject(i)
                        val geometry = feature.optJSONObject("geometry")
                        if (geometry != null && geometry.optString("type") == "Point") {
                            val coordinates = geometry.getJSONArray("coordinates")
                            val properties = feature.optJSONObject("properties")
                            val name = properties?.optString("name")?.takeIf { it.isNotEmpty() }
                                ?: properties?.optString("Title")?.takeIf { it.isNotEmpty() }
                                ?: properties?.optJSONObject("location")?.optString("name")
                                ?: ""
                            val description = properties?.optString("description") ?: ""
                            // GeoJSON positions are [lon, lat], hence index 1 for latitude.
                            addPlacemark(found, name, description, coordinates.getDouble(1), coordinates.getDouble(0))
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
        // Sites outside valid latitude and longitude ranges are dropped silently.
        val list = found.filter { it.lat in -90.0..90.0 && it.lon in -180.0..180.0 }
        if (list.isNotEmpty()) {
            // An existing site is replaced by an imported one with the same name and position
            val imported = list.map {
                // Rounding to 5 decimals (about a metre) makes near-identical positions compare
                // equal.
                it.text + "|" + String.format(Locale.US, "%.5f", it.lat) + "|" + String.format(Locale.US, "%.5f", it.lon)
            }.toSet()
            val kept = sites.filter {
                !imported.contains(
                    it.text + "|" + String.format(Locale.US, "%.5f", it.lat) + "|" + String.format(Locale.US, "%.5f", it.lon)
                )
            }
            saveSites(kept + list)
            // The count is of distinct name and latitude pairs, so it can be lower than the number
            // of sites saved.
            return list.map { Pair(it.text, it.lat) }.distinct().size
        }
        // CSV input replaces the whole site list instead of merging into it.
        val parsed = parseSiteCsv(text)
        if (parsed.isEmpty()) {
            return 0
        }
        try {
            // A failed write is ignored. The parsed sites are still used for this session.
            File(context.filesDir, "sites.csv").writeText(text)
        } catch (e: Exception) {
        }
        sites = parsed
        // The old selection may point at a site that is no longer in the list.
        selection = null
        notifyChanged()
        return parsed.size
    }

    // Places the samples buffered while waiting for a fix between two known positions
    fun flushPending(
        fromLat: Double,
        fromLon: Double,
        fromTime: Long,
        toLat: Double,
        toLon: Double,
        toTime: Long,
        newSegment: Boolean
    ) {
        var segmentStart = newSegment
        val elapsed = toTime - fromTime
        // The span is at least 1 ms, so equal times do not divide by zero.
        val span = (if (elapsed < 1L) 1L else elapsed).toDouble()
        for (pending in gpsBuffer) {
            // The position is interpolated linearly in time. With fromTime 0, toTime 10000 and a
            // sample at 2500, t = 0.25. Times outside the window are clamped to the end points.
            val t = ((pending.timeMillis - fromTime) / span).coerceIn(0.0, 1.0)
            val lat = (toLat - fromLat) * t + fromLat
            val lon = (toLon - fromLon) * t + fromLon
            cellRecords.add(
                CellSample(
                    lat, lon, Double.NaN, pending.timeMillis,
                    pending.rsrp, pending.rsrq, pending.sinr, pending.rssi, pending.pci, pending.earfcn,
                    segmentStart, pending.networkType, pending.neighbours, pending.level, pending.operator
                )
            )
            // Only the first flushed sample may start a segment. The rest continue it.
            segmentStart = false
        }
        gpsBuffer.clear()
        // Once over 20000 samples, the oldest 2000 are dropped in one step rather than one per
        // add.
        if (cellRecords.size > 20000) {
            cellRecords.subList(0, 2000).clear()
        }
    }

    fun getEcNo2(cs: CellSignalStrengthWcdma): Int {
        val r = try {
            getWcdmaSignal()?.ecNo
        } catch (_: Throwable) {
            null
        }
        // Only Ec/No values from -40 to -1 are accepted here. Anything else falls back to the
        // given strength.
        if (r != null && r != CellInfo.UNAVAILABLE && r < 0 && r >= -40) return r
        return cs.ecNo
    }

    fun getSignalLabel(metric: Metric): String {
        // On 3G and 2G the RSRP slot holds RSCP and RSSI, so it is relabelled.
        if (metric == Metric.RSRP) {
            val generation = currentGeneration()
            if (generation == 3) {
                return "RSCP"
            }
            if (generation == 2) {
                return "RSSI"
            }
        }
        return metric.label
    }

    fun getDbm2(cs: CellSignalStrengthWcdma): Int {
        val r = try {
            getWcdmaSignal()?.dbm
        } catch (_: Throwable) {
            null
        }
        // A dBm value must lie from -121 to -25. The fallback is checked only against the upper
        // bound.
        if (r != null && r != CellInfo.UNAVAILABLE && r < -24 && r >= -121) return r
        val d = cs.dbm
        return if (d != CellInfo.UNAVAILABLE && d < -24) d else CellInfo.UNAVAILABLE
    }
}
