package app.brabevik

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.PowerManager
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellSignalStrengthNr
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class CellMonitor(
    val context: Context
) {

    @Volatile var running = false
    var enabled2 = false
    var active = false
    var active3 = false
    var lastCellId2 = 0L
    var lastCellTime = 0L
    var intervalMs = 0L
    var statusText: String? = null
    @Volatile var callback2: LiveSnap? = null
    var dirty = false
    var eventEventCount = 0
    @Volatile var bandCounts2: IntArray? = null
    var cellCount2 = 0
    var averageDistance = 0.0
    var minRsrp = 0
    var carrierName2 = "off"
    var cachedLocation: Location? = null
    var accuracy = 0f
    @Volatile var cachedCell: Triple<String, String, String>? = null
    var cellLocked = false
    var lastCellKey: String? = null
    var bufferSize = 0
    var lastAlertTime = 0L
    var hangCount = 0

    val timeFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US)
    val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)
    val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val powerManager: PowerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val executor: Executor = Executors.newSingleThreadExecutor()
    val bandCounts: HashMap<String, Int> = HashMap()
    val sites = ArrayList<SiteSector>()
    val counters = IntArray(5)

    companion object {

        /** Whether a signal level is worth an alert in the given mode. */
        @JvmStatic
        fun shouldAlert(mode: AlertMode, level: Int): Boolean = when (mode.ordinal) {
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
            val range = BandTable.bands.firstOrNull {
                (band == null || it.band == band) && earfcn >= it.firstChannel && earfcn <= it.lastChannel
            } ?: BandTable.bands.firstOrNull { earfcn >= it.firstChannel && earfcn <= it.lastChannel }
                ?: return null
            val offset = (earfcn - range.firstChannel) * 0.1
            return BandFrequency(range.downlinkStart + offset, range.uplinkStart + offset, range.band)
        }

        @JvmStatic
        fun recordFlagged(monitor: CellMonitor, text: String) {
            monitor.recordEvent(text, true)
        }

        @JvmStatic
        fun generationLabel(generation: Int): String =
            if (generation != 2) (if (generation != 3) "gen$generation" else "") else ""

        /** NR RSRQ, falling back to the last modem report when the cell gives none. */
        @JvmStatic
        fun nrRsrq(strength: CellSignalStrengthNr): Int {
            val ssRsrq = strength.ssRsrq
            var result = Int.MAX_VALUE
            if (ssRsrq != Int.MAX_VALUE) {
                result = strength.ssRsrq
            } else if (ModemReport.latest() != null && !ModemReport.rsrq.isNaN()) {
                result = Math.round(ModemReport.rsrq).toInt()
            }
            return result
        }

        @JvmStatic
        fun formatParts(value: String, suffix: String): String =
            if (value.isEmpty()) "-" else value.split("/").joinToString("/") { "$it$suffix" }

        /** NR SINR, falling back to the last modem report when the cell gives none. */
        @JvmStatic
        fun nrSinr(strength: CellSignalStrengthNr): Int {
            val sinr = clampRsrp(strength.ssSinr).takeIf { it != Int.MAX_VALUE }
            var result = Int.MAX_VALUE
            if (sinr != null) {
                result = sinr
            } else if (ModemReport.latest() != null && !ModemReport.sinr.isNaN()) {
                result = Math.round(ModemReport.sinr).toInt()
            }
            return result
        }

        @JvmStatic
        fun formatValue(value: Int): String = if (value == Int.MAX_VALUE) "-" else value.toString()

        @JvmStatic
        fun formatLevel(value: Int): String =
            if (value != 99 && value != Int.MAX_VALUE) value.toString() else "-"

        @JvmStatic
        fun fieldAt(list: List<String>, index: Int): String =
            if (index >= 0 && index < list.size) list[index].trim() else ""

        @JvmStatic
        fun stripMarkup(text: String): String =
            text.replace("&", "").replace("<", "").replace(">", "")

        /** LTE and NR neighbours with a valid PCI and RSRP, one per PCI and channel. */
        @JvmStatic
        fun neighbourCells(cells: List<CellInfo>): ArrayList<NeighbourCell> {
            val found = ArrayList<NeighbourCell>(8)
            for (info in cells) {
                if (info is CellInfoLte) {
                    val pci = info.cellIdentity.pci
                    val earfcn = info.cellIdentity.earfcn
                    val rsrp = info.cellSignalStrength.rsrp
                    if (pci != Int.MAX_VALUE && rsrp != Int.MAX_VALUE && rsrp < 0) {
                        found.add(NeighbourCell(pci, earfcn, rsrp, 4))
                    }
                    continue
                }
                if (info is CellInfoNr) {
                    val identity = info.cellIdentity as? CellIdentityNr ?: continue
                    val strength = info.cellSignalStrength as? CellSignalStrengthNr
                    val ssRsrp = strength?.ssRsrp ?: Int.MAX_VALUE
                    if (identity.pci != Int.MAX_VALUE && ssRsrp != Int.MAX_VALUE && ssRsrp < 0) {
                        found.add(NeighbourCell(identity.pci, identity.nrarfcn, ssRsrp, 5))
                    }
                }
            }
            val seen = HashSet<Pair<Any?, Any?>>()
            val result = ArrayList<NeighbourCell>()
            for (cell in found.sortedByDescending { it.rsrp }) {
                if (seen.add(Pair(cell.pci, cell.arfcn))) {
                    result.add(cell)
                }
            }
            return result
        }

        /** Adds one sector per azimuth found in a site's name and description. */
        @JvmStatic
        fun addSitesFromText(sites: ArrayList<SiteSector>, name: String, description: String, lat: Double, lon: Double) {
            val text = "$name $description"
            val pcis: List<Int> = Regex("").find(text)?.groupValues?.get(1)
                ?.split(*charArrayOf())
                ?.mapNotNull { it.trim().toIntOrNull() }
                ?.filter { it >= 0 && it < 1008 }
                ?: emptyList()
            val firstPci = pcis.firstOrNull()
            val cellNumber = Regex("").find(text)?.groupValues?.get(1)?.toIntOrNull()
            val cellIds: List<Long> = Regex("").find(text)?.groupValues?.get(1)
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
            var siteName = name.trim()
            if (siteName.isEmpty()) {
                siteName = "Site ${sites.size + 1}"
            }
            if (azimuths.isEmpty()) {
                sites.add(SiteSector(siteName, lat, lon, Double.NaN, firstPci, firstCellId, cellNumber, null))
            } else {
                azimuths.forEachIndexed { index, azimuth ->
                    sites.add(
                        SiteSector(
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
            val total = counts.values.sum()
            if (total == 0) return emptyList()
            return counts.entries.sortedByDescending { it.value }.take(5)
                .map { Pair(it.key, (it.value.toDouble() * 100.0 / total).roundToInt()) }
        }

        /** Reads site sectors from CSV text whose header names the columns. */
        @JvmStatic
        fun parseSitesCsv(text: String): List<SiteSector> {
            val lines = text.removePrefix("").lines().filterNot { it.isBlank() }
            if (lines.size < 2) return emptyList()
            // The header line decides between ';' and ',' as delimiter.
            val semicolons = lines[0].count { it == ';' }
            val commas = lines[0].count { it == ',' }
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
            if (latIdx < 0 || lonIdx < 0) return emptyList()
            val sites = ArrayList<SiteSector>()
            for (row in 1 until lines.size) {
                val fields = splitCsvLine(lines[row], delimiter)
                val lat = parseDoubleAt(fields, latIdx) ?: continue
                val lon = parseDoubleAt(fields, lonIdx) ?: continue
                if (lat < -90.0 || lat > 90.0 || lon < -180.0 || lon > 180.0) continue
                val siteName = if (nameIdx >= 0 && nameIdx < fields.size && !fields[nameIdx].isBlank()) {
                    fields[nameIdx]
                } else {
                    "Site ${sites.size + 1}"
                }
                val azimuth = parseDoubleAt(fields, azimuthIdx) ?: Double.NaN
                val beamwidth = (parseDoubleAt(fields, beamIdx) ?: 65.0).coerceIn(10.0, 360.0)
                val pci = parseDoubleAt(fields, pciIdx)?.toInt()
                val channel = parseDoubleAt(fields, channelIdx)?.toInt()
                val cellId = parseDoubleAt(fields, cellIdIdx)?.toLong()
                val enbId = parseDoubleAt(fields, enbIdx)?.toInt()
                val localCell = parseDoubleAt(fields, localCellIdx)?.toInt()
                val radius = (parseDoubleAt(fields, radiusIdx) ?: 250.0).coerceIn(30.0, 20000.0)
                val height = parseDoubleAt(fields, heightIdx)?.takeIf { it > 0.0 }?.coerceIn(1.0, 300.0)
                sites.add(
                    SiteSector(
                        siteName, lat, lon, azimuth, beamwidth, pci, channel, cellId, enbId,
                        localCell, radius, height
                    )
                )
            }
            return sites
        }
    }
}
