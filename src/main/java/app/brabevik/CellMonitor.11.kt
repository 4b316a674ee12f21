package app.brabevik

import android.os.SystemClock
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import java.util.ArrayList
import java.util.Locale

/**
 * Turns one batch of CellInfo into the report text, per-technology records and derived fields;
 * each updateCells call overwrites the per-update fields.
 */
class CellMonitor {
    /** "MCC/MNC" the cell list is restricted to; empty keeps every cell. */
    lateinit var operatorFilter: String
    /**
     * EcNo of the registered WCDMA cell from the last update, or Int.MAX_VALUE when there was
     * none.
     */
    var lastEcNo = 0
    /**
     * PSC of the registered WCDMA cell from the last update, or -1 when there was none.
     */
    var lastPsc = 0
    var lastSaveTime = 0L
    var isUpdating = false
    var activeTech: String? = null
    var enabled = false
    lateinit var listener: MonitorListener
    var lastText: String? = null
    lateinit var telephonyManager: TelephonyManager

    // Header lines placed above each neighbour row.
    val HEADER_EUTRAN: String
    val HEADER_NR: String
    val HEADER_UMTS: String
    val HEADER_GSM: String

    val tddBands: Set<Int>
    var displayText: String? = null
    @Volatile var cellSummary: CellSummary? = null

    /** Strongest LTE neighbour as (PCI, EARFCN, RSRP). */
    var bestNeighbour: Triple<Int, Int, Int>? = null
    /**
     * PCIs of unregistered LTE cells, in list order, with unavailable PCIs dropped and duplicates
     * kept.
     */
    var neighbourPcis: List<Int>? = null
    var lastGpsMode: String? = null
    var lastCellSummary: String? = null
    var frozen = false
    var recording = false
    var recordedCount = 0
    val history: ArrayList<HistorySample>
    var carrierLoad = 0.0
    var lastNeighbourTime = 0L
    @Volatile var cellSnapshots: List<*>? = null

    /**
     * Rebuilds every derived field from one cell list. Later steps read lastPsc, lteRecords and
     * servingCell as filled by the loop, so the loop must run first.
     */
    @Suppress("DEPRECATION")
    fun updateCells(cellInfos: List<CellInfo>) {
        // Keep only cells whose MCC/MNC matches the operator filter.
        val filteredInfos = if (operatorFilter.isEmpty()) cellInfos else cellInfos.filter { info ->
            val mccMnc = when (info) {
                is CellInfoLte -> "${info.cellIdentity.mccString ?: ""}/${info.cellIdentity.mncString ?: ""}"
                is CellInfoNr -> {
                    val id = info.cellIdentity as CellIdentityNr
                    "${id.mccString ?: ""}/${id.mncString ?: ""}"
                }
                is CellInfoGsm -> "${info.cellIdentity.mccString ?: ""}/${info.cellIdentity.mncString ?: ""}"
                is CellInfoWcdma -> "${info.cellIdentity.mccString ?: ""}/${info.cellIdentity.mncString ?: ""}"
                else -> ""
            }
            // A null MCC or MNC leaves its side empty, e.g. "310/", so such a cell is kept only
            // when the filter has the same empty part. Cell types not listed give "" and are
            // dropped whenever a filter is set.
            mccMnc == operatorFilter
        }
        // Reset before the loop so a WCDMA serving cell from an earlier update does not carry over
        // when this list has none.
        lastEcNo = Int.MAX_VALUE
        lastPsc = -1
        lastSaveTime = SystemClock.elapsedRealtime()
        isUpdating = false
        val techLabel = describeCells(filteredInfos) ?: getDataNetworkName()
        activeTech = techLabel
        // Fall back to RSRP when the selected metric does not fit the network.
        if (!enabled && !isAcceptable(listener, generationOf(techLabel))) {
            listener = MonitorListener.RSRP
        }
        updateDownlinkRate()
        val report = StringBuilder("Network: ")
        report.append(techLabel)
        report.append("\nOperator: ")
        val networkOperatorName = telephonyManager.networkOperatorName ?: ""
        lastText = networkOperatorName
        report.append(if (networkOperatorName.isEmpty()) "-" else networkOperatorName)
        report.append("\n")

        val lteRecords = ArrayList<CellRecord>()
        val cellsLte = ArrayList<String>()
        val cells3g = ArrayList<String>()     // ARFCN:BSIC:dBm (2G) or PSC:UARFCN:dBm:EcNo (3G) neighbours
        var servingCell: CellRecord? = null   // registered 2G/3G serving cell

        for (info in filteredInfos) {
            when (info) {
                is CellInfoLte -> {
                    val id = info.cellIdentity
                    val ss = info.cellSignalStrength
                    if (!info.isRegistered) {
                        // A null band lets the lookup work from the EARFCN alone.
                        val channel = lookupChannel(id.earfcn, null)
                        val neiBand = channel?.let { "B${it.band}" } ?: "-"
                        // Every neighbour row carries its own header line above it.
                        cellsLte.add(HEADER_EUTRAN + "\n" + String.format(Locale.US, "LTE %4s %6s %-4s %5s %4s",
                            formatIntOrDash(id.pci), formatIntOrDash(id.earfcn), neiBand,
                            formatIntOrDash(ss.rsrp), formatIntOrDash(ss.rsrq)))
                    } else {
                        val eBands = id.bands.joinToString("/")
                        // Int.MAX_VALUE is the platform's value for an unavailable field, so it
                        // becomes "" and is shown as "-".
                        val ci = if (id.ci == Int.MAX_VALUE) "" else id.ci.toString()
                        val mcc = id.mccString ?: ""
                        val mnc = id.mncString ?: ""
                        // Only the first listed band is used. An empty band list gives "", and the
                        // lookup then falls back to the EARFCN.
                        val band = eBands.substringBefore('/').toIntOrNull()
                        val lteChan = lookupChannel(id.earfcn, band)
                        val bw = bandwidthMhz(id.bandwidth)
                        val (ta, cqi, sinr) = lteMetrics(ss)
                        // Duplex follows the reported band, or the band found from the EARFCN when
                        // none is reported.
                        val duplex = duplexMode(band ?: lteChan?.band)
                        val dfreq = lteChan?.downlinkMhz ?: Double.NaN
                        val ufreq = lteChan?.uplinkMhz() ?: Double.NaN
                        report.append("\n[LTE serving]\n")
                        report.append("MCC/MNC: $mcc/$mnc\n")
                        report.append("PCI    : ${formatIntOrDash(id.pci)}\n")
                        report.append("EARFCN : ${formatIntOrDash(id.earfcn)}\n")
                        report.append("Band   : ${formatSlashValues(eBands, "B")}\n")
                        val bwText = if (bw.isNaN()) "-" else String.format(Locale.US, "%.1f", bw)
                        report.append("BW     : $bwText MHz   Duplex: $duplex\n")
                        report.append("Freq   : ${formatOneDecimal(dfreq)} / ${formatOneDecimal(ufreq)} MHz (DL/UL)\n")
                        report.append("TAC    : ${formatIntOrDash(id.tac)}\n")
                        report.append("CI     : ${ci.ifEmpty { "-" }}\n")
                        if (id.ci != Int.MAX_VALUE) {
                            // The 28-bit E-UTRAN cell id is eNB id times 256 plus the local cell
                            // id, e.g. ci 1715004 (0x1A2B3C) gives eNB 6699 and Cell 60.
                            report.append("eNB    : ${id.ci shr 8}   Cell: ${id.ci and 0xFF}\n")
                        }
                        report.append("RSRP   : ${formatIntOrDash(ss.rsrp)} dBm\n")
                        report.append("RSRQ   : ${formatIntOrDash(ss.rsrq)} dB\n")
                        report.append("SINR   : ${formatIntOrDash(sinr)} dB\n")
                        report.append("RSSI   : ${formatIntOrDash(ss.rssi)} dBm\n")
                        // When the modem gives no CQI, a value estimated from SINR is shown with a
                        // "~" and marked as not measured.
                        val cqiText = if (cqi != Int.MAX_VALUE) "$cqi\n" else {
                            val estimated = signalBucket(sinr)
                            if (estimated == Int.MAX_VALUE) "-\n" else "~$estimated  (from SINR, not measured)\n"
                        }
                        report.append("CQI    : $cqiText")
                        if (ModemInfo.hasRank()) {
                            report.append("Rank   : ${ModemInfo.rank}  (modem)\n")
                        }
                        val antennas = ModemInfo.antennas()
                        if (antennas.isNotEmpty()) {
                            report.append("\n[Antennas \u00b7 modem]\n        RSRP   RSRQ   RSSI\n")
                            for (antenna in antennas) {
                                report.append(String.format(Locale.US, "Rx%-3d %6.1f %6.1f %6.1f\n",
                                    antenna.index, antenna.rsrp(), antenna.rsrq(), antenna.rssi()))
                            }
                            // The combined row appears only with two or more receive chains and
                            // uses the first carrier, the PCC.
                            if (antennas.size >= 2) {
                                val cellRsrp = ModemInfo.carriers().firstOrNull()?.rsrp ?: Double.NaN
                                val cellRsrq = ModemInfo.carriers().firstOrNull()?.rsrq ?: Double.NaN
                                val cellRssi = ModemInfo.carriers().firstOrNull()?.rssi ?: Double.NaN
                                report.append(String.format(Locale.US, "Cell  %6.1f %6.1f %6.1f  (chains combined)\n",
                                    cellRsrp, cellRsrq, cellRssi))
                            }
                        }
                        val carriers = ModemInfo.carriers()
                        if (carriers.isNotEmpty()) {
                            report.append("\n[Carriers \u00b7 modem]\n        EARFCN   PCI    RSRP   RSRQ   RSSI\n")
                            carriers.forEachIndexed { i, carrier ->
                                val role = if (i == 0) "PCC " else "SCC$i"
                                report.append(String.format(Locale.US, "%-4s %8d %5d  %6.1f %6.1f %6.1f\n",
                                    role, carrier.earfcn, carrier.pci, carrier.rsrp, carrier.rsrq, carrier.rssi))
                            }
                        }
                        // The distance is shown only when TA is available, and the duplex mode is
                        // passed along so TDD readings are converted differently.
                        report.append("TA     : ${formatIntOrDash(ta)}" + (if (ta == Int.MAX_VALUE) "\n"
                            else "  (~${TimingAdvance.distanceText(ta, duplex)} m${if (duplex == "TDD") ", TDD offset removed" else ""})\n"))
                        lteRecords.add(CellRecord("LTE", id.pci, id.earfcn, eBands, id.tac, ci, ss.rsrp, ss.rsrq,
                            sinr, ss.rssi, mcc, mnc, bw, duplex, dfreq, ufreq, ta, cqi))
                    }
                }
                is CellInfoNr -> {
                    val id = info.cellIdentity as CellIdentityNr
                    val ss = info.cellSignalStrength as CellSignalStrengthNr
                    if (!info.isRegistered) {
                        val band = id.bands.firstOrNull()
                        val neiBand = band?.let { "n$it" } ?: "-"
                        cellsLte.add(HEADER_NR + "\n" + String.format(Locale.US, "NR  %4s %6s %-4s %5s %4s",
                            formatIntOrDash(id.pci), formatIntOrDash(id.nrarfcn), neiBand,
                            formatIntOrDash(ss.ssRsrp), formatIntOrDash(ss.ssRsrq)))
                    } else {
                        val nBands = id.bands.joinToString("/")
                        val nci = if (id.nci == Long.MAX_VALUE) "" else id.nci.toString()
                        val mcc = id.mccString ?: ""
                        val mnc = id.mncString ?: ""
                        val bandNum = nBands.substringBefore('/').toIntOrNull()
                        // Duplex comes from the first listed band only. No band gives "-".
                        val duplex = if (bandNum == null) "-" else if (bandNum in tddBands) "TDD" else "FDD"
                        val arfcn = id.nrarfcn
                        // NR-ARFCN to downlink frequency in MHz
                        val dfreq = if (arfcn == Int.MAX_VALUE || arfcn < 0) Double.NaN else when {
                            arfcn < 600_000   ->  arfcn * 0.005
                            arfcn < 2_016_667 ->  3_000.0  + (arfcn - 600_000)   * 0.015
                            arfcn < 3_279_166 -> 24_250.08 + (arfcn - 2_016_667) * 0.06
                            else              -> Double.NaN
                        }
                        report.append(
                            "\n[NR serving]\n" +
                                "MCC/MNC  : $mcc/$mnc\n" +
                                "PCI      : ${formatIntOrDash(id.pci)}\n" +
                                "NRARFCN  : ${formatIntOrDash(id.nrarfcn)}\n" +
                                "Band     : ${formatSlashValues(nBands, "n")}\n" +
                                "Freq     : ${formatOneDecimal(dfreq)} MHz   Duplex: $duplex\n" +
                                "TAC      : ${formatIntOrDash(id.tac)}\n" +
                                "NCI      : ${nci.ifEmpty { "-" }}\n" +
                                "SS-RSRP  : ${formatIntOrDash(ss.ssRsrp)} dBm\n" +
                                "SS-RSRQ  : ${formatIntOrDash(ss.ssRsrq)} dB\n" +
                                "SS-SINR  : ${formatIntOrDash(ss.ssSinr)} dB\n")
                        // TDD shares one frequency for both directions. The FDD uplink is not
                        // derived, so it stays NaN.
                        val ufreq = if (duplex == "TDD") dfreq else Double.NaN
                        // NR cells report no RSSI, so that field is Int.MAX_VALUE.
                        lteRecords.add(CellRecord("NR", id.pci, id.nrarfcn, nBands, id.tac, nci, ss.ssRsrp, ss.ssRsrq,
                            ss.ssSinr, Int.MAX_VALUE, mcc, mnc, Double.NaN, duplex, dfreq, ufreq))
                    }
                }
                is CellInfoGsm -> {
                    val id = info.cellIdentity
                    val ss = info.cellSignalStrength
                    if (info.isRegistered) {
                        report.append(
                            "\n[GSM serving]\n" +
                                "CID    : ${formatIntOrDash(id.cid)}\n" +
                                "LAC    : ${formatIntOrDash(id.lac)}\n" +
                                "RSSI   : ${formatIntOrDash(ss.dbm)} dBm\n" +
                                "BER    : ${formatOptionalInt(ss.bitErrorRate)}\n" +
                                "ARFCN  : ${formatIntOrDash(id.arfcn)}\n" +
                                "BSIC   : ${formatIntOrDash(id.bsic)}\n")
                        formatIntOrDash(ss.dbm)
                        formatOptionalInt(ss.bitErrorRate)
                        servingCell = CellRecord("2G", Int.MAX_VALUE, Int.MAX_VALUE, "", Int.MAX_VALUE,
                            if (id.cid == Int.MAX_VALUE) "" else id.cid.toString(),
                            ss.dbm, Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, "", "",
                            Double.NaN, "", Double.NaN, Double.NaN,
                            lac = id.lac, bsic = id.bsic, arfcn = id.arfcn, dbm = ss.dbm,
                            bitErrorRate = ss.bitErrorRate)
                    } else {
                        // Neighbour entry format is ARFCN:BSIC:dBm, and the ARFCN is the key used
                        // for de-duplication below.
                        cells3g.add("${id.arfcn}:${id.bsic}:${ss.dbm}")
                        cellsLte.add(HEADER_GSM + "\n" + String.format(Locale.US, "2G  %6s %5s %4s %5s",
                            formatIntOrDash(id.cid), formatIntOrDash(id.arfcn), formatIntOrDash(id.bsic),
                            formatIntOrDash(ss.dbm)))
                    }
                }
                is CellInfoWcdma -> {
                    val id = info.cellIdentity
                    val ss = info.cellSignalStrength
                    if (info.isRegistered) {
                        report.append(
                            "\n[WCDMA serving]\n" +
                                "CID    : ${formatIntOrDash(id.cid)}\n" +
                                "LAC    : ${formatIntOrDash(id.lac)}\n" +
                                "PSC    : ${formatIntOrDash(id.psc)}\n")
                        val rscp = wcdmaRscp(ss)
                        val ecno = wcdmaEcNo(ss)
                        report.append("RSCP   : ${formatIntOrDash(rscp)} dBm\nEcNo   : ${formatEcNo(ecno)} dB\n")
                        lastEcNo = ecno
                        formatIntOrDash(rscp)
                        formatEcNo(ecno)
                        servingCell = CellRecord("3G", Int.MAX_VALUE, Int.MAX_VALUE, "", Int.MAX_VALUE,
                            if (id.cid == Int.MAX_VALUE) "" else id.cid.toString(),
                            resolveBand(id.psc, rscp), Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, "", "",
                            Double.NaN, "", Double.NaN, Double.NaN,
                            lac = id.lac, psc = id.psc, uarfcn = id.uarfcn, dbm = ss.dbm)
                        lastPsc = id.psc
                    } else {
                        cells3g.add("${id.psc}:${id.uarfcn}:${ss.dbm}:${ss.ecNo}")
                        var dbm = ss.dbm
                        // Readings of -24 dBm or more are shown as "-", like an unavailable one.
                        // The raw value stays in cells3g.
                        if (dbm == Int.MAX_VALUE || dbm >= -24) {
                            dbm = Int.MAX_VALUE
                        }
                        cellsLte.add(HEADER_UMTS + "\n" + String.format(Locale.US, "3G  %4s %6s %5s %5s",
                            formatIntOrDash(id.psc), formatIntOrDash(id.uarfcn), formatIntOrDash(dbm),
                            formatEcNo(ss.ecNo)))
                    }
                }
                else -> {}
            }
        }

        // Rank is passed as -1 when the modem does not report it.
        displayText = report.append(QciTable.summary(if (ModemInfo.hasRank()) ModemInfo.rank else -1)).toString()
        // A failure in either helper is swallowed so the rest of the update still runs.
        try {
            updateBandLabel(filteredInfos)
            detectPciConflict(filteredInfos)
        } catch (_: Exception) {}

        // A failed summary leaves null rather than a stale value. The field is volatile so other
        // threads see the new reference.
        cellSummary = try { buildSummary(filteredInfos, techLabel) } catch (_: Exception) { null }

        val neighLte = ArrayList<CellInfo>()
        for (info in filteredInfos) {
            if (info is CellInfoLte) neighLte.add(info)
        }
        val nei = ArrayList<CellInfo>()
        for (info in neighLte) {
            if (!(info as CellInfoLte).isRegistered) nei.add(info)
        }

        val options = ArrayList<Triple<Int, Int, Int>>()
        for (info in nei) {
            val ss = (info as CellInfoLte).cellSignalStrength
            val id = info.cellIdentity
            val rsrp = ss.rsrp
            val pci = id.pci
            val earfcn = id.earfcn
            if (rsrp != Int.MAX_VALUE && pci != Int.MAX_VALUE) options.add(Triple(pci, earfcn, rsrp))
        }

        // Strongest unregistered LTE cell by RSRP. Cells with no RSRP or PCI are skipped, and the
        // strict comparison keeps the earliest cell on a tie. The EARFCN may still be
        // Int.MAX_VALUE.
        bestNeighbour = if (options.isEmpty()) null else {
            var best = options[0]
            if (options.size > 1) {
                var key = best.third
                for (i in 1 until options.size) {
                    val candidate = options[i]
                    if (key < candidate.third) {
                        best = candidate
                        key = candidate.third
                    }
                }
            }
            best
        }

        run {
            val nei = ArrayList<CellInfo>()
            for (info in filteredInfos) {
                if (info is CellInfoLte) nei.add(info)
            }
            val nei2 = ArrayList<CellInfo>()
            for (info in nei) {
                if (!(info as CellInfoLte).isRegistered) nei2.add(info)
            }
            val nei3 = ArrayList<Int>()
            for (info in nei2) {
                val id = (info as CellInfoLte).cellIdentity
                val pci = id.pci
                nei3.add(pci)
            }
            val nei4 = ArrayList<Int>()
            for (pci in nei3) {
                if (pci != Int.MAX_VALUE) nei4.add(pci)
            }
            neighbourPcis = nei4
        }

        // Log GPS mode transitions and cell changes to diagnostics
        val gpsMode = getGpsStatus()
        // A log line is written only on a change. The first call logs whenever the mode is not
        // null.
        if (gpsMode != lastGpsMode) {
            lastGpsMode = gpsMode
            appendDiagLog("GPS mode -> $gpsMode")
        }
        val cellsStr = filteredInfos.joinToString(" ") { cell ->
            when (cell) {
                is CellInfoLte -> { val id = cell.cellIdentity; "LTE|PCI=${id.pci}|EARFCN=${id.earfcn}|TAC=${id.tac}|DBM=${cell.cellSignalStrength.rsrp}" }
                is CellInfoNr -> { val id = cell.cellIdentity as CellIdentityNr; "NR|PCI=${id.pci}|NRARFCN=${id.nrarfcn}|TAC=${id.tac}|DBM=${(cell.cellSignalStrength as CellSignalStrengthNr).ssRsrp}" }
                is CellInfoGsm -> { val id = cell.cellIdentity; "GSM|CID=${id.cid}|ARFCN=${id.arfcn}" }
                is CellInfoWcdma -> { val id = cell.cellIdentity; "WCDMA|PSC=${id.psc}|UARFCN=${id.uarfcn}" }
                else -> ""
            }
        }
        // Written only when the cell list text changes. Unknown cell types add an empty token.
        if (cellsStr != lastCellSummary) {
            lastCellSummary = cellsStr
            appendDiagLog("CELLS $cellsStr net=$techLabel")
        }

        // Without an NR serving record, let the cell list supply one.
        if (lteRecords.none { it.tech == "NR" }) {
            // The record is appended after any LTE serving record, so LTE stays primary below.
            buildNrCellInfo(filteredInfos, techLabel.contains("NSA"))?.let { lteRecords.add(it) }
        }

        // A SecurityException counts as no voice network. 0 is the unknown network type.
        val hasVoiceNetwork = try { telephonyManager.voiceNetworkType != 0 } catch (_: SecurityException) { false }
        if (servingCell?.tech == "3G") {
            // Add modem-reported 3G neighbours not already in the list.
            val known = cells3g.map { it.substringBefore(':') }.toHashSet()
            for ((psc, ecNo, isServing) in ModemInfo.umtsNeighbours()) {
                if (!isServing && psc != lastPsc && known.add(psc.toString())) {
                    val rscp = ModemInfo.rscpFor(psc) ?: ""
                    cells3g.add(String.format(Locale.US, "$psc:-:$rscp:%.1f", ecNo))
                }
            }
        }
        // Only the first eight neighbour entries are attached, joined with "|".
        val legacyCell = servingCell?.let { CellRecord.withNeighbours(it, cells3g.take(8).joinToString("|")) }

        // Any registered cell, any LTE/NR record, a 2G/3G serving cell or a voice network counts
        // as in service.
        updateServiceState(filteredInfos.any { it.isRegistered } || lteRecords.isNotEmpty() ||
            legacyCell != null || hasVoiceNetwork)

        if (frozen) {
            // Placeholder with RSRP -201 and every other field unavailable.
            val noneRecord = CellRecord("NONE", Int.MAX_VALUE, Int.MAX_VALUE, "", Int.MAX_VALUE, "", -201,
                Int.MAX_VALUE, Int.MAX_VALUE, Int.MAX_VALUE, "", "", Double.NaN, "", Double.NaN, Double.NaN)
            updateServingCell(noneRecord, "NONE")
            if (recording) {
                recordSample(noneRecord, "")
                recordedCount++
            }
        }

        // The first LTE/NR record wins over a 2G/3G serving cell.
        val primary = lteRecords.firstOrNull() ?: legacyCell
        val rsrp = primary?.rsrp ?: Int.MAX_VALUE
        val sinr = primary?.sinr ?: Int.MAX_VALUE
        history.add(HistorySample(carrierLoad, rsrp, sinr))
        // The history is capped at 120 samples, dropping the oldest.
        if (history.size > 120) history.removeAt(0)
        if (lteRecords.isNotEmpty()) {
            lteRecords.joinToString("\n") { it.tech }
        }
        updateSiteMatches(lteRecords)
        cellSnapshots = toCellSnapshots(filteredInfos)
        updateServingCell(primary, techLabel)
        onCellIdentity(primary)
        val elapsed = SystemClock.elapsedRealtime()
        // Read before the update, so the interval spans back to the last update that had records.
        // It is 0 until one has been seen.
        val previous = lastNeighbourTime
        if (lteRecords.isNotEmpty()) {
            lastNeighbourTime = elapsed
        }
        onNeighbourSamples(lteRecords, if (previous != 0L) elapsed - previous else 0L)
        updateLegacyCell(legacyCell)
        publishStatus(rsrp, techLabel, lteRecords.joinToString(" | ") { it.tech })
        if (recording) {
            // Both LTE/NR records and the 2G/3G serving cell are recorded.
            for (record in lteRecords + listOfNotNull(legacyCell)) {
                recordSample(record, "")
            }
        }
        notifyObservers()
    }
}
