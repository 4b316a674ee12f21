/*
 * Builds drive-test recommendations from four checks: A3 handover pairs that repeat, PCI mod-3
 * places in the serving data, mod-3 clashes between sectors in the tower file, and repeated
 * outages. Each check adds at most one Recommendation per finding, with event rows followed by
 * nearby RRC lines from evidenceAround. A failing handover or mod-3 analysis is caught and only
 * skips its own section. The shared TIME_FMT formats every timestamp.
 */
package app.brabevik

import android.location.Location
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

// Builds drive-test recommendations from handover, PCI mod-3 and outage analyses.
object HandoverAnalyzer {

    // RRC messages reported as evidence near an event.
    val RRC_EVENT_LABELS = setOf(
        "RRCConnectionReestablishmentRequest",
        "RRCConnectionReestablishment",
        "RRCConnectionReestablishmentReject",
        "RRCConnectionReconfiguration",
        "RRCConnectionReject",
        "SecurityModeFailure",
        "MeasurementReport")
    /**
     * Window in milliseconds on each side of the event, bounds included.
     */
    private val EVIDENCE_WINDOW_MS = 4000L
    /**
     * Uses a 24-hour clock in the device's default time zone.
     */
    val TIME_FMT = SimpleDateFormat("HH:mm:ss", Locale.US)

    // Up to two RRC events within EVIDENCE_WINDOW_MS of t, already formatted for display, or
    // empty when there are no samples or t is not positive.
    fun evidenceAround(samples: List<SignalSample2>, t: Long): List<String> {
        if (samples.isEmpty() || t <= 0L) return emptyList()
        // Keeps only labels from RRC_EVENT_LABELS and puts the nearest ones first. With t = 10000,
        // a sample at 12500 gives "+2.5 s" and one at 8800 gives "-1.2 s", because the format
        // supplies the minus sign itself.
        return samples
            .filter { abs(it.time - t) <= EVIDENCE_WINDOW_MS && it.label in RRC_EVENT_LABELS }
            .sortedBy { abs(it.time - t) }
            .take(2)
            .map { m ->
                val delta = (m.time - t) / 1000.0
                val time = TIME_FMT.format(Date(m.time))
                // Active samples are shown as uplink and all others as downlink.
                val dir = if (m.active) "UL" else "DL"
                val sign = if (delta >= 0) "+" else ""
                String.format(Locale.US, "RRC evidence: %s %s (%s, %s%.1f s from the event)", time, m.label, dir, sign, delta)
            }
    }

    // Turns the loaded analyses into prioritized recommendations with evidence rows and a
    // concrete next step.
    fun buildFindings(report: DriveTestReport, towers: List<Site>, samples: List<SignalSample2>): List<Recommendation> {
        val out = ArrayList<Recommendation>()

        // 1) A3 handovers repeated between the same pair of cells.
        val ho = try { CellAnalysis2.analyzeHandovers(report).first } catch (e: Exception) { emptyList() }
        // When the analysis throws or finds nothing, this section adds no recommendation.
        if (ho.isNotEmpty()) {
            // Events with index 0 are ignored. The min/max key merges both directions, so 12->45
            // and 45->12 fall in one group, while the title uses the first event's direction.
            ho.filter { it.index != 0 }
                .groupBy { Triple(minOf(it.technology.fromPci, it.technology.toPci), maxOf(it.technology.fromPci, it.technology.toPci), it.index) }
                .entries.sortedBy { -it.value.size }.take(5)
                .forEach { (_, events) ->
                    if (events.size < 2) return@forEach
                    val first = events.first()
                    val a = first.technology.fromPci
                    val b = first.technology.toPci
                    val kind = first.index
                    // Four or more events give HIGH and two or three give MEDIUM.
                    val level = if (events.size >= 4) Level.HIGH else Level.MEDIUM
                    // Branch order matters: kind 1 wins over the too-early check, and too early
                    // (kind 2) wins over kinds 4 and 3.
                    val next = when {
                        kind == 1 -> "Lower the A3 time-to-trigger (320 -> 160 ms) or offset (-1 dB) for PCI $a -> $b, or add/strengthen the neighbour relation if it is missing."
                        first.isTooEarly() -> "Raise hysteresis (+1 dB) or time-to-trigger (320 -> 480 ms) for PCI $a -> $b."
                        kind == 4 -> "Raise hysteresis and/or time-to-trigger between PCI $a and $b to stop the back-and-forth."
                        kind == 3 -> "Check the neighbour relation PCI $a -> $b: a third cell (${first.text ?: "?"}) was consistently stronger afterwards - likely missing or badly ranked as a neighbour."
                        else -> "Review the neighbour relation PCI $a -> $b."
                    }
                    val ev = events.take(3).map { e ->
                        val t = TIME_FMT.format(Date(e.technology.timeMs))
                        // Margins of 2 and -1 show as "+2 dB" and "-1 dB", and a null margin shows
                        // as "-".
                        val margin = e.number?.let { m -> "${if (m >= 0) "+" else ""}${m} dB" } ?: "-"
                        "$t  PCI ${e.technology.fromPci} f${e.technology.fromEarfcn} -> PCI ${e.technology.toPci} f${e.technology.toEarfcn}  margin $margin  delay ${String.format(Locale.US, "%.1f", e.value)} s"
                    }.toMutableList()
                    // Up to two RRC lines for each of the first three events are added after the
                    // event rows, so there can be six at most.
                    events.take(3).forEach { e -> ev.addAll(evidenceAround(samples, e.technology.timeMs)) }
                    out.add(Recommendation(
                        "A3 handover: PCI $a -> $b (${first.bandName}, ${events.size}x)",
                        "${first.bandName.replaceFirstChar { it.uppercase() }} handovers repeated ${events.size} times between these two cells during this drive.",
                        ev, next, level))
                }
        }

        // 2) PCI mod 3 in the serving data (field result).
        (try { Mod3Report.buildReportKeepingState(report) } catch (e: Exception) { null })?.let { mod3 ->
            @Suppress("UNCHECKED_CAST")
            val places = (mod3.places as List<TimedNote>).filter { it.count == 0 }
            // Only places whose count is 0 are reported.
            if (places.isNotEmpty()) {
                val ev = places.take(4).map {
                    // A time of 0 or less shows as "-", and evidenceAround also returns nothing
                    // for it.
                    val t = if (it.timeMillis > 0) TIME_FMT.format(Date(it.timeMillis)) else "-"
                    "$t  ${String.format(Locale.US, "%.5f, %.5f", it.lat, it.lon)}  ${it.title}"
                }.toMutableList()
                places.take(2).forEach { e -> ev.addAll(evidenceAround(samples, e.timeMillis)) }
                out.add(Recommendation(
                    "PCI mod-3 interference (${places.size} place${if (places.size > 1) "s" else ""} on this drive)",
                    "${places.size} place(s) on the route where the serving cell and a close neighbour share the same PCI mod 3 (same reference-signal subcarriers), hurting RSRQ/SINR.",
                    ev,
                    "Re-plan the PCI of one of the two cells so they fall in different mod-3 groups (Analysis & planning > PCI re-plan suggestion gives a concrete, minimal-change plan).",
                    if (places.size >= 4) Level.HIGH else Level.MEDIUM))
            }
        }

        // 3) PCI mod 3 in the tower file itself (planning risk independent of this drive).
        if (towers.size >= 2) {
            val clashes = ArrayList<Clash>()
            // distanceBetween writes the distance in metres into dr[0], and this one buffer is
            // reused for every pair.
            val dr = FloatArray(2)
            // Sites without a PCI are dropped first, so the later !! calls see only non-null
            // values.
            val usable = towers.filter { it.pci != null }
            // j starts after i, so each unordered pair is checked once: five sites give ten pairs.
            for (i in usable.indices) for (j in i + 1 until usable.size) {
                val a = usable[i]
                val b = usable[j]
                // A missing EARFCN on either side counts as the same frequency, so the pair is
                // still checked.
                val sameFreq = (a.earfcn == null || b.earfcn == null || a.earfcn == b.earfcn)
                // Equal coordinates and azimuth mark the same sector, which is never compared with
                // itself.
                val sameSector = a.lat == b.lat && a.lon == b.lon && a.azimuth == b.azimuth
                if (!sameFreq || sameSector) continue
                Location.distanceBetween(a.lat, a.lon, b.lat, b.lon, dr)
                // A pair counts only within 1000 m, with different PCIs and the same remainder.
                // PCIs 12 and 45 clash because both leave 0, while 12 and 13 do not.
                if (dr[0] > 1000 || a.pci == b.pci || a.pci!! % 3 != b.pci!! % 3) continue
                clashes.add(Clash(a, b, dr[0].toDouble()))
            }
            if (clashes.isNotEmpty()) {
                // Only the four closest pairs are shown, while the title counts all of them.
                val ev = clashes.sortedBy { it.d }.take(4).map {
                    "${it.a.name} (PCI ${it.a.pci}) <-> ${it.b.name} (PCI ${it.b.pci})   ${it.d.toInt()} m apart, both mod 3 = ${it.a.pci!! % 3}"
                }
                out.add(Recommendation(
                    "PCI plan: ${clashes.size} mod-3 clash${if (clashes.size > 1) "es" else ""} in the tower file",
                    "${clashes.size} sector pair(s) within 1 km share a PCI mod-3 value - a standing risk, independent of this one drive.",
                    ev,
                    "Run PCI re-plan (Analysis & planning > PCI re-plan suggestion) for the smallest set of PCI changes that clears these clashes.",
                    if (clashes.size >= 5) Level.HIGH else Level.MEDIUM))
            }
        }

        // 4) Repeated no-service.
        @Suppress("UNCHECKED_CAST") val outages = report.outages as List<Outage>
        // A single outage produces no recommendation.
        if (outages.size >= 2) {
            val ev = outages.take(4).map {
                val t = TIME_FMT.format(Date(it.timeMs))
                val loc = if (it.lat != null && it.lon != null) String.format(Locale.US, "%.5f, %.5f", it.lat, it.lon) else "-"
                "$t  ${it.durationS}s  $loc"
            }.toMutableList()
            // RRC evidence is added only for the first two outages.
            outages.take(2).forEach { e -> ev.addAll(evidenceAround(samples, e.timeMs)) }
            out.add(Recommendation(
                "Repeated loss of service (${outages.size}x, ${outages.sumOf { it.durationS }} s total)",
                "Service was lost ${outages.size} times during this drive, ${outages.sumOf { it.durationS }} s in total.",
                ev,
                "Check coverage and neighbour relations at these locations. With an RRC capture, confirm whether each loss is a radio link failure (RRCConnectionReestablishmentRequest nearby) or a true coverage hole (no RRC activity at all).",
                if (report.outages.size >= 4) Level.HIGH else Level.MEDIUM))
        }

        // sortedBy is stable, so entries with equal ordinals keep the section order: handovers,
        // field mod-3, tower mod-3, then outages.
        return out.sortedBy { it.source.ordinal }
    }
}
