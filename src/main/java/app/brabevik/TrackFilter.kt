package app.brabevik

import android.location.Location
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * One interference spot of the track: the readings of serving cell [pci] inside one grid square
 * that had a usable signal but a poor SINR. [lat]/[lon] is their mean position, [level] how far
 * the worst SINR fell below the interference threshold (dB), [count] the number of readings, and
 * [flagged] marks a spot whose worst SINR was severe.
 */
class Sample(
    @JvmField val lat: Double,
    @JvmField val lon: Double,
    @JvmField val pci: Int,
    @JvmField val flagged: Boolean,
    @JvmField val level: Int,
    @JvmField val count: Int,
)

/**
 * Track filters of the interference and antenna-direction layer: the usable track points, the
 * interference spots among them, and per nearby site the bearing each sector was really heard on.
 */
object TrackFilter {
    /** A reading counts as interfered when its SINR is below this (dB)… */
    private const val INTERFERENCE_SINR = 3
    /** …while its RSRP is at least this (dBm), so the poor SINR is not just weak coverage. */
    private const val USABLE_RSRP = -100
    /** A spot whose worst SINR is below this (dB) is flagged. */
    private const val SEVERE_SINR = -3
    /** Spot grid square in degrees (about 50 m of latitude). */
    private const val SPOT_DEG = 0.0005
    /** Samples nearer than this to the site are mostly GPS error in bearing (m). */
    private const val MIN_DISTANCE_M = 80.0f
    /** Samples further than this are probably heard on a side lobe (m). */
    private const val MAX_DISTANCE_M = 3000.0f
    /** Share of the samples that the heard wedge holds around the estimated bearing. */
    private const val WEDGE_SHARE = 0.8

    /** Track points with a position and a serving cell: a fix, a PCI and an RSRP. */
    @JvmStatic
    fun clean(points: List<TrackPoint>): List<TrackPoint> =
        // The track is copied first: the monitor keeps adding points while this runs.
        ArrayList(points).filter {
            !it.lat.isNaN() && !it.lon.isNaN() && !(it.lat == 0.0 && it.lon == 0.0) &&
                it.lat in -90.0..90.0 && it.lon in -180.0..180.0 &&
                it.pci in 0..1007 && it.rsrp != Int.MAX_VALUE
        }

    /**
     * The interference spots of the points, worst first (by level, then by number of readings),
     * at most [max] of them.
     */
    @JvmStatic
    fun limit(points: List<TrackPoint>, max: Int): List<Sample> {
        val groups = LinkedHashMap<Triple<Long, Long, Int>, MutableList<TrackPoint>>()
        for (p in points) {
            if (p.sinr == Int.MAX_VALUE || p.sinr >= INTERFERENCE_SINR || p.rsrp < USABLE_RSRP) continue
            val key = Triple(floor(p.lat / SPOT_DEG).toLong(), floor(p.lon / SPOT_DEG).toLong(), p.pci)
            groups.getOrPut(key) { ArrayList() }.add(p)
        }
        val spots = groups.values.map { list ->
            val worst = list.minOf { it.sinr }
            Sample(
                list.sumOf { it.lat } / list.size, list.sumOf { it.lon } / list.size, list[0].pci,
                worst < SEVERE_SINR, INTERFERENCE_SINR - worst, list.size
            )
        }
        // RecordComparator(8): level, highest first; ChainedComparator(4): then count, highest first.
        return spots.sortedWith(ChainedComparator(4, RecordComparator(8))).take(max)
    }

    /**
     * Per site that the track passed, its sectors that have both an azimuth and a PCI, each with
     * the bearing it was heard on from the points served by its PCI 80 m to 3 km from the site.
     */
    @JvmStatic
    fun sitesNear(sites: List<Site>, points: List<TrackPoint>): List<CellSpec> {
        val byPci = points.groupBy { it.pci }
        // A site is one name at one position; its rows are the sectors.
        val bySite = LinkedHashMap<Triple<String?, Double, Double>, MutableList<Site>>()
        for (s in ArrayList(sites)) {
            if (s.azimuth.isNaN() || s.pci == null) continue
            val rows = bySite.getOrPut(Triple(s.name, s.lat, s.lon)) { ArrayList() }
            // A sector listed once per carrier is checked once: same PCI and azimuth hear the same.
            if (rows.none { it.pci == s.pci && it.azimuth.roundToInt() == s.azimuth.roundToInt() }) rows.add(s)
        }
        val result = ArrayList<CellSpec>()
        val out = FloatArray(2)
        for ((key, rows) in bySite) {
            // Rank orders the sectors clockwise from north by their filed azimuth.
            val ordered = rows.sortedBy { normalize(it.azimuth) }
            var used = 0
            val first = ordered.mapIndexed { rank, sector ->
                val azimuth = normalize(sector.azimuth).roundToInt() % 360
                val pci = sector.pci!!
                val histogram = IntArray(36)
                val bearings = ArrayList<Double>()
                for (p in byPci[pci].orEmpty()) {
                    Location.distanceBetween(sector.lat, sector.lon, p.lat, p.lon, out)
                    if (out[0] < MIN_DISTANCE_M || out[0] > MAX_DISTANCE_M) continue
                    val bearing = normalize(out[1].toDouble())
                    bearings.add(bearing)
                    histogram[(bearing / 10.0).toInt() % 36]++
                }
                used += bearings.size
                var estimated = azimuth
                var halfWidth = 180
                if (bearings.isNotEmpty()) {
                    // Circular mean of the bearings, so 350° and 10° average to 0°, not 180°.
                    val mean = normalize(Math.toDegrees(atan2(
                        bearings.sumOf { sin(Math.toRadians(it)) },
                        bearings.sumOf { cos(Math.toRadians(it)) }
                    )))
                    estimated = mean.roundToInt() % 360
                    // Half width of the wedge around the mean that holds WEDGE_SHARE of the samples.
                    val spread = bearings.map { abs(difference(it, mean)) }.sorted()
                    halfWidth = spread[((spread.size - 1) * WEDGE_SHARE).roundToInt()].roundToInt()
                }
                SectorSample(
                    "PCI $pci", pci, azimuth, estimated, halfWidth,
                    difference(estimated.toDouble(), azimuth.toDouble()).roundToInt(),
                    bearings.size, histogram, null, rank
                )
            }
            // The track did not pass this site: no sector was heard in range.
            if (used == 0) continue
            // Two sectors off their azimuth, each heard nearer the other's filed azimuth than its
            // own, are probably swapped (crossed feeders or swapped rows in the tower file).
            val towers = first.map { a ->
                val partner = if (!a.isOffAzimuth()) null else first.filter { b ->
                    b !== a && b.isOffAzimuth() &&
                        abs(difference(a.estimatedAzimuth.toDouble(), b.azimuth.toDouble())) < abs(a.offsetDegrees) &&
                        abs(difference(b.estimatedAzimuth.toDouble(), a.azimuth.toDouble())) < abs(b.offsetDegrees)
                }.minByOrNull { b ->
                    abs(difference(a.estimatedAzimuth.toDouble(), b.azimuth.toDouble())) +
                        abs(difference(b.estimatedAzimuth.toDouble(), a.azimuth.toDouble()))
                }
                if (partner == null) a else SectorSample(
                    a.label, a.pci, a.azimuth, a.estimatedAzimuth, a.halfWidth, a.offsetDegrees,
                    a.count, a.histogram, partner.label, a.rank
                )
            }.sortedWith(RecordComparator(5))
            val estimated = towers.count { it.hasEstimate() }
            val off = towers.count { it.isOffAzimuth() }
            val note = "$used samples 80 m - 3 km from the site; " +
                "$estimated of ${towers.size} sectors heard enough for a bearing, $off off their azimuth."
            result.add(CellSpec(key.first ?: "", key.second, key.third, towers, note))
        }
        return result
    }

    /** Degrees into 0 until 360. */
    private fun normalize(degrees: Double): Double = ((degrees % 360.0) + 360.0) % 360.0

    /** a minus b in degrees, into -180..180. */
    private fun difference(a: Double, b: Double): Double {
        val d = normalize(a - b)
        return if (d > 180.0) d - 360.0 else d
    }
}
