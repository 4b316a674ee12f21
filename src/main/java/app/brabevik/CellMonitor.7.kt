package app.brabevik

import android.content.Context
import android.location.Location
import android.media.ToneGenerator
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellSignalStrengthNr
import android.telephony.SignalStrength
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executor
import kotlin.math.abs

/**
 * LTE/5G NR cell monitor: matches the observed cells to the known site list, keeps per-site
 * statistics, plays alert tones and tracks the downlink rate.
 */
class CellMonitor(val context: Context) {

    var toneGenerator: ToneGenerator? = null

    var currentSite: SiteMatch? = null

    // Latest reported signal strength; @Volatile as it is updated off the main thread.
    @Volatile
    var signalStrength: SignalStrength? = null

    var historyCount = 0
    var enabledAt = 0L
    var startedAt = 0L
    var cellLocked = false
    var holeActive = false
    var roll = 0
    var streak = 0
    var track = 0
    var trackAt = 0L
    var nearbyCount = 0
    var lastSampleAt = 0L
    var session = 0
    var signalAverage = 0.0
    var lastEventAt = 0L

    @Volatile
    var lastSiteKey: Triple<String, Double, Double>? = null

    var ticks = 0

    @Volatile
    var readsActive = false

    // Enables logging of unlisted cells and per-sector samples.
    var siteLoggingEnabled = false

    var lastCellKey: String? = null
    var lastBand: String? = null

    val records = ArrayList<CellRecord>()
    val handler = Handler(Looper.getMainLooper())
    val executor: Executor
    val dateFormat: SimpleDateFormat

    var operatorName: String? = null

    // Alert tones and vibration are played only when this is set.
    var soundEnabled = false

    var attempt = 0

    var sites: List<Site> = emptyList()

    var siteText: String = ""

    var statusText: String? = null

    // Cells with no matching site, keyed by cell id (or "pci/arfcn"); bounded to 2000 entries.
    val unlistedCells = LinkedHashMap<String, UnlistedCell>()

    // Strongest sample per nearest unidentified site, keyed by "name|lat|lon".
    val nearestSiteSamples = LinkedHashMap<String, CellSample>()

    // Per-sector statistics, keyed by "name|lat|lon|azimuth|arfcn".
    val dailySaved = LinkedHashMap<String, CellStats>()

    var reportText: String? = null

    // Traffic-totals sample from the previous call, used to derive downlink Mbps over the
    // actual elapsed time.
    var firstSeenTime: Long = -1L

    var lastSampleTime2: Long = 0

    var downlinkMbps = Double.NaN

    val levelCounts: IntArray
    val connSaved = HashMap<Int, Int>()
    val logSaved = HashMap<Int, Int>()

    var eventCount = 0

    /**
     * Logs unlisted cells and per-sector samples (when site logging is on), then matches the
     * first history entry that has a known site and refreshes currentSite and siteText.
     */
    fun updateSiteMatches(history: ArrayList<CellRecord>) {
        // Cleared first, so a match from an earlier call never survives when nothing matches now.
        currentSite = null
        siteText = ""
        if (siteLoggingEnabled) {
            val location = currentLocation()
            if (location != null) {
                for (k in history) {
                    if (matchSite(k, location) == null) {
                        // Int.MAX_VALUE is the telephony value for an unavailable field, so cells
                        // without a PCI or RSRP are skipped.
                        if ((k.type == "LTE" || k.type == "NR") && k.pci != Int.MAX_VALUE && k.rsrp != Int.MAX_VALUE) {
                            val cellId = k.cellId.toLongOrNull()
                            val key = cellId?.toString() ?: "${k.pci}/${k.arfcn}"
                            val unlisted = unlistedCells[key]
                            if (unlisted == null) {
                                // An LTE cell id is eNB id (upper bits) + sector (low 8 bits).
                                val enb = if (k.type == "LTE" && cellId != null) (cellId shr 8).toInt() else null
                                // For example, cell id 25,000,705 gives eNB 97,659 and sector 1.
                                val sector = if (k.type == "LTE" && cellId != null) (cellId and 0xffL).toInt() else null
                                val label = if (enb != null) "Unknown eNB $enb-$sector" else "Unknown PCI ${k.pci}"
                                unlistedCells[key] = UnlistedCell(
                                    label, location.latitude, location.longitude,
                                    k.rsrp, k.pci, k.arfcn, cellId, enb, sector
                                )
                                // LinkedHashMap keeps insertion order, so the first key is the
                                // oldest entry. This keeps the map at 2,000 entries.
                                if (unlistedCells.size > 2000) {
                                    unlistedCells.remove(unlistedCells.keys.first())
                                }
                            } else if (k.rsrp > unlisted.rsrp) {
                                unlisted.rsrp = k.rsrp
                                unlisted.lat = location.latitude
                                unlisted.lon = location.longitude
                            }
                        }
                    }
                    if ((k.type == "LTE" || k.type == "NR") && k.pci != Int.MAX_VALUE && k.rsrp != Int.MAX_VALUE) {
                        val pci = k.pci
                        val rsrp = k.rsrp
                        if (k.type == "LTE") {
                            val cellId = k.cellId.toLongOrNull()
                            if (cellId != null) {
                                val enb = (cellId shr 8).toInt()
                                val candidates = sites.filter { extractCellId(it.name) == enb }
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
                                    // results[0] holds whichever group minByOrNull measured last,
                                    // so the distance to the chosen site is measured again.
                                    if (nearest != null) {
                                        Location.distanceBetween(
                                            nearest.key.second, nearest.key.third,
                                            location.latitude, location.longitude, results
                                        )
                                        val distance = results[0]
                                        // Only samples from 20 m to 10 km from the site count.
                                        if (!(distance < 20.0f) && !(distance > 10000.0f)) {
                                            val siteLocation = Location("t")
                                            siteLocation.latitude = nearest.key.second
                                            siteLocation.longitude = nearest.key.third
                                            // bearingTo returns -180..180, and this is shifted to
                                            // 0..360 to compare with azimuths.
                                            var bearing = siteLocation.bearingTo(location).toDouble()
                                            if (bearing < 0.0) {
                                                bearing += 360.0
                                            }
                                            // Sector whose azimuth points closest to the phone.
                                            val site = nearest.value
                                                .filter { !it.azimuth.isNaN() && it.pci == null }
                                                .minByOrNull {
                                                    // Angular difference folded into 0..180. For
                                                    // example, bearing 350 and azimuth 10 give 340,
                                                    // which becomes 20.
                                                    var diff = abs(bearing - it.azimuth) % 360.0
                                                    if (diff > 180.0) {
                                                        diff = 360.0 - diff
                                                    }
                                                    diff
                                                } ?: continue
                                            var offAxis = abs(bearing - site.azimuth) % 360.0
                                            if (offAxis > 180.0) {
                                                offAxis = 360.0 - offAxis
                                            }
                                            // Locale.US forces a dot decimal separator, so keys
                                            // stay the same under every device locale.
                                            val latText = String.format(Locale.US, "%.5f", site.lat)
                                            val lonText = String.format(Locale.US, "%.5f", site.lon)
                                            val key = "${site.name}|$latText|$lonText|${site.azimuth.toInt()}|${k.arfcn}"
                                            val stats = dailySaved.getOrPut(key) { CellStats(site) }
                                            stats.pciCounts[pci] = (stats.pciCounts[pci] ?: 0) + 1
                                            // The count only grows for samples within 50° of the
                                            // sector's azimuth and 20 to 3,000 m away. PCI counts,
                                            // nearest distance and largest off-axis are kept for
                                            // every sample.
                                            if (offAxis <= 50.0 && 20.0f <= distance && distance <= 3000.0f) {
                                                stats.count++
                                            }
                                            if (distance < stats.min) {
                                                stats.min = distance
                                            }
                                            if (offAxis > stats.max) {
                                                stats.max = offAxis
                                            }
                                            val existing = stats.bestSamples[pci]
                                            // Only the strongest RSRP per PCI is kept. An equal
                                            // reading does not replace the stored one.
                                            if (existing != null && rsrp <= existing.rsrp) {
                                                continue
                                            }
                                            stats.bestSamples[pci] = CellSample(
                                                site, k.rsrp, k.pci, k.arfcn,
                                                cellId, enb, (cellId and 0xffL).toInt()
                                            )
                                        }
                                    }
                                    // Once any site matches the eNB, the nearest-site fallback
                                    // below is skipped for this record, even when the distance
                                    // check or the sector filter rejected it.
                                    continue
                                }
                            }
                        }
                        // No eNB match: nearest site without any identifiers, within its radius.
                        val results = FloatArray(1)
                        var bestDistance = Float.MAX_VALUE
                        var nearestSite: Site? = null
                        for (candidate in sites) {
                            if (candidate.pci == null && candidate.ci == null && candidate.enb == null &&
                                extractCellId(candidate.name) == null
                            ) {
                                Location.distanceBetween(
                                    candidate.lat, candidate.lon,
                                    location.latitude, location.longitude, results
                                )
                                val distance = results[0]
                                // The site must be within its own radius. A strictly smaller
                                // distance is needed to replace the current best, so on a tie the
                                // earlier listed site wins.
                                if (distance <= candidate.radiusM && distance < bestDistance) {
                                    nearestSite = candidate
                                    bestDistance = distance
                                }
                            }
                        }
                        if (nearestSite != null) {
                            val latText = String.format(Locale.US, "%.5f", nearestSite.lat)
                            val lonText = String.format(Locale.US, "%.5f", nearestSite.lon)
                            // Unlike the sector key, this key has no azimuth or ARFCN, so one
                            // sample is kept per site.
                            val key = "${nearestSite.name}|$latText|$lonText"
                            val cellId = k.cellId.toLongOrNull()
                            val enb = if (k.type == "LTE" && cellId != null) (cellId shr 8).toInt() else null
                            val sector = if (k.type == "LTE" && cellId != null) (cellId and 0xffL).toInt() else null
                            val existing = nearestSiteSamples[key]
                            if (existing == null || rsrp > existing.rsrp) {
                                nearestSiteSamples[key] = CellSample(
                                    nearestSite, k.rsrp, k.pci, k.arfcn, cellId, enb, sector
                                )
                            }
                        }
                    }
                }
            }
        }
        // History order decides which record wins. The first record with a matching site sets
        // currentSite and the method returns.
        if (sites.isNotEmpty() && history.isNotEmpty()) {
            val location = currentLocation()
            for (k in history) {
                val site = matchSite(k, location) ?: continue
                // Without a location only the site name is known, so distance, bearing and
                // off-axis are NaN.
                if (location == null) {
                    currentSite = SiteMatch(site, Float.NaN, Double.NaN, Double.NaN, false)
                    siteText = "Site: ${site.name}"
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
                    // In beam means within half the beamwidth of the azimuth. For example, a 65°
                    // beamwidth allows up to 32.5° off-axis.
                    inBeam = diff <= site.beamwidth / 2.0
                } else {
                    offAxis = Double.NaN
                    inBeam = false
                }
                currentSite = SiteMatch(site, distance, bearing, offAxis, inBeam)
                // Metres shown as kilometres. For example, 1,234 m is shown as "1.23 km".
                siteText = "Site: ${site.name}  ${String.format(Locale.US, "%.2f", distance / 1000.0f)} km"
                // Sites without an azimuth get NaN off-axis and no beam text.
                if (!offAxis.isNaN()) {
                    val beamText = if (inBeam) "(in beam)" else "(outside beam)"
                    siteText = "$siteText  az ${azimuth.toInt()}\u00b0  off-axis ${offAxis.toInt()}\u00b0 $beamText"
                }
                return
            }
        }
    }

    fun playTone(alert: Alert) {
        if (!soundEnabled) {
            return
        }
        try {
            // The generator is created on the first alert and reused for later ones.
            if (toneGenerator == null) {
                toneGenerator = ToneGenerator(5, 80)
            }
            // Alerts are matched by ordinal, so reordering the Alert constants changes which tone
            // and pattern each one plays.
            when (alert.ordinal) {
                0 -> {
                    toneGenerator?.startTone(25, 150)
                    // Each pattern starts with a zero delay, so vibration begins immediately.
                    vibratePattern(longArrayOf(0L, 120L))
                }
                1 -> {
                    toneGenerator?.startTone(26, 400)
                    vibratePattern(longArrayOf(0L, 120L, 100L, 120L, 100L, 120L))
                }
                2 -> {
                    toneGenerator?.startTone(18, 500)
                    vibratePattern(longArrayOf(0L, 400L))
                }
                3 -> {
                    toneGenerator?.startTone(21, 800)
                    vibratePattern(longArrayOf(0L, 900L))
                }
                4 -> {
                    toneGenerator?.startTone(24, 120)
                    vibratePattern(longArrayOf(0L, 80L))
                }
                5 -> {
                    toneGenerator?.startTone(21, 600)
                    vibratePattern(longArrayOf(0L, 200L, 120L, 200L, 120L, 200L))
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
        if (!safe) {
            return null
        }
        // NR strength is only reported while a registered LTE cell is present.
        if (!cellInfos.any { it is CellInfoLte && it.isRegistered }) {
            return null
        }
        // An exception from the strength query is treated as no NR signal.
        val nr = try {
            signalStrength?.getCellSignalStrengths(CellSignalStrengthNr::class.java)?.firstOrNull()
        } catch (e: Exception) {
            null
        }
        if (nr == null) {
            return null
        }
        // An unavailable SS-RSRP makes the whole NR reading count as absent.
        if (nr.ssRsrp == Int.MAX_VALUE) {
            return null
        }
        return nr
    }

    fun updateDownlinkRate() {
        val nowMs = SystemClock.elapsedRealtime()
        val rxBytes = TrafficStats.getTotalRxBytes()
        // A negative total means the counter is unavailable. The stored sample is left as it is,
        // so the next valid reading still has a baseline.
        if (rxBytes < 0L) {
            downlinkMbps = Double.NaN
            return
        }
        // firstSeenTime holds the previous byte total, and -1 means there is no sample yet. So the
        // first call only records a baseline and leaves downlinkMbps unchanged.
        val previousBytes = firstSeenTime
        if (previousBytes >= 0L) {
            val previousTime = lastSampleTime2
            if (nowMs > previousTime) {
                // Bits over seconds, in Mbps. For example, 12,500,000 bytes received over 2,000 ms
                // gives 100,000,000 bits / 2 s / 1e6 = 50 Mbps. The nowMs > previousTime check
                // above keeps the divisor from being zero or negative.
                downlinkMbps = (rxBytes - previousBytes) * 8.0 / ((nowMs - previousTime) / 1000.0) / 1_000_000.0
                // A total lower than the previous one, as after a counter reset, would give a
                // negative rate, so it is clamped to 0.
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
}
