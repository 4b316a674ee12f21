package app.brabevik

import java.util.Locale

/** The plain-text overview of one recording (Analysis menu). */
object SummaryReport {
    /** The overview text. */
    class Summary(@JvmField val text: String)

    private fun f1(v: Double) = CellAnalysis2.formatOneDecimal(v)

    private fun intOrDash(v: Int?) = if (v == null || v == Int.MAX_VALUE) "-" else v.toString()

    /**
     * Duration, distance, network shares by readings, RSRP / RSRQ / SINR figures, mobility,
     * interruptions, LTE exits, calls, speed tests and the rule-based observations.
     */
    @JvmStatic
    fun build(d: DriveTestReport): Summary {
        val sb = StringBuilder()
        @Suppress("UNCHECKED_CAST") val readings = d.readings as List<CellSnapshot2>
        sb.append("RECORDING SUMMARY  ").append(d.sessionId).append("\n")
        if (d.operator.isNotEmpty()) sb.append("Operator: ").append(d.operator).append("\n")
        sb.append(String.format(Locale.US, "Duration %d min %02d s,  distance %s km,  %d readings",
            d.durationS / 60, d.durationS % 60, f1(d.getDistanceMeters() / 1000.0), readings.size)).append("\n\n")

        sb.append("NETWORK (share of readings)").append("\n")
        val byNet = readings.groupingBy { it.net.ifEmpty { "?" } }.eachCount().entries.sortedByDescending { it.value }
        for ((net, n) in byNet) sb.append(String.format(Locale.US, "  %-10s %5.1f%%", net, n * 100.0 / readings.size)).append("\n")
        sb.append("\n")

        sb.append("SIGNAL").append("\n")
        sb.append("  RSRP avg ").append(f1(d.avgRsrp)).append(" dBm, min ").append(intOrDash(d.minRsrp))
            .append(", max ").append(intOrDash(d.maxRsrp)).append(", 10% ").append(intOrDash(d.p10Rsrp)).append("\n")
        val labels = arrayOf(">= -80", "-80..-90", "-90..-100", "-100..-110", "< -110")
        for (i in labels.indices) {
            sb.append(String.format(Locale.US, "    %-11s %5.1f%%", labels[i], d.rsrpBucketShare(i))).append("\n")
        }
        sb.append("  RSRQ avg ").append(f1(d.avgRsrq)).append(" dB").append("\n")
        sb.append("  SINR avg ").append(f1(d.avgSinr)).append(" dB, below 0 dB ").append(f1(d.pctSinrBelow0)).append("%").append("\n\n")

        sb.append("MOBILITY").append("\n")
        sb.append("  Cell changes ").append(d.cellChanges.size).append(" (same PCI, other carrier: ")
            .append(d.countSamePciChanges()).append("),  ping-pong ").append(d.pingPongs.size).append("\n")
        var outageSeconds = 0
        for (o in d.outages) outageSeconds += (o as Outage).durationS
        sb.append("  Service lost ").append(d.outages.size).append(" time(s), ").append(outageSeconds).append(" s").append("\n")
        if (d.fallbacks.isNotEmpty()) sb.append("  Left LTE for 3G/2G ").append(d.fallbacks.size).append(" time(s), ")
            .append(d.totalFallbackSeconds()).append(" s").append("\n")
        if (d.calls.isNotEmpty()) sb.append("  Calls ").append(d.calls.size).append("\n")
        @Suppress("UNCHECKED_CAST") val tests = d.speedTests as List<SpeedResult2>
        if (tests.isNotEmpty()) {
            val dl = tests.map { it.dlMbps }.filter { !it.isNaN() }
            val ul = tests.map { it.ulMbps }.filter { !it.isNaN() }
            sb.append("  Speed tests ").append(tests.size).append(": DL avg ")
                .append(if (dl.isEmpty()) "-" else f1(dl.average())).append(" Mbps, UL avg ")
                .append(if (ul.isEmpty()) "-" else f1(ul.average())).append(" Mbps").append("\n")
        }
        sb.append("\n").append("OBSERVATIONS").append("\n")
        for (o in d.buildObservations()) sb.append("  - ").append(o as String).append("\n")
        return Summary(sb.toString())
    }
}
