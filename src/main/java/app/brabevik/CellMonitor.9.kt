package app.brabevik

import android.location.LocationManager
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import java.text.SimpleDateFormat
import java.util.Locale

class CellMonitor {

    var enabled = false
    var lastUpdateMs = 0L
    var monitorState: MonitorState? = null
    var ready = false
    var level = 0
    var lastRssi = 0
    var lastChange = 0L
    var lastSeen = 0L
    var inCall = false
    var churnCount = 0
    var silentCount = 0
    var lockCount = 0
    var bestRssi = Int.MIN_VALUE
    var neighborCount = 0
    var seq = 0
    var approxDlKbpsCount = Double.NaN
    @Volatile var running = false
    var statusText: String? = null
    val history = ArrayList<Any>()
    lateinit var telephonyManager: TelephonyManager
    lateinit var locationManager: LocationManager
    lateinit var timeFormat: SimpleDateFormat
    lateinit var dateFormat: SimpleDateFormat
    lateinit var rfTimeFmt: SimpleDateFormat
    val events = ArrayList<Any>()
    var speed = 0f
    lateinit var servingCells: List<*>
    @Volatile var signalLevels: IntArray? = null

    // ── Carrier aggregation ───────────────────────────────────────────────────
    lateinit var lteCaLevel: String
    var overrideLabel: String? = null
    var hidden = false
    val cellTable = LinkedHashMap<Any, Any>()
    var lastCellKey: String? = null

    // ── DL throughput estimate ────────────────────────────────────────────────
    var mbps = Double.NaN
    var cellCount = 0
    lateinit var counts: IntArray
    val cache = HashMap<Any, Any>()

    /** NR/LTE band numbers operated as TDD. */
    lateinit var tddBands: Set<Int>
    val seenCells = HashSet<Any>()

    // ─────────────────────────────────────────────────────────────────────────
    // Live refresh
    // ─────────────────────────────────────────────────────────────────────────

    // Strongest first; unavailable levels sort last.
    private val claritySorter = Comparator<CandidateCell> { a, b ->
        (b.clarity.takeIf { it != Int.MAX_VALUE } ?: Int.MIN_VALUE)
            .compareTo(a.clarity.takeIf { it != Int.MAX_VALUE } ?: Int.MIN_VALUE)
    }

    /**
     * Picks one serving technology in a fixed order: NR standalone (a registered NR cell and no
     * registered LTE cell), then LTE, WCDMA and GSM. Neighbour rows come only from unregistered
     * cells of that same type. Returns null when no registered cell of these four types is
     * present, including for an empty list.
     */
    fun calculateStats(cells: List<CellInfo>, rat: String): CellSummary? {
        val reg = cells.filter { it.isRegistered }
        val ratCode = techCode(rat)

        // Only the first registered cell of each type is used. If several cells of the same type
        // report as registered, the rest are ignored for the serving row.
        val nrCell  = reg.filterIsInstance<CellInfoNr>().firstOrNull()
        val lteCell = reg.filterIsInstance<CellInfoLte>().firstOrNull()
        val wcdCell = reg.filterIsInstance<CellInfoWcdma>().firstOrNull()
        val gsmCell = reg.filterIsInstance<CellInfoGsm>().firstOrNull()

        // ── 5G SA: no LTE serving ─────────────────────────────────────────────
        if (nrCell != null && lteCell == null) {
            val id  = nrCell.cellIdentity      as CellIdentityNr
            val sig = nrCell.cellSignalStrength as CellSignalStrengthNr
            val n = id.bands.joinToString("/")

            val described = cells.filterIsInstance<CellInfoNr>().filter { !it.isRegistered }.mapNotNull { c ->
                val s = c.cellSignalStrength as CellSignalStrengthNr
                val rss = s.ssRsrp
                val pci = (c.cellIdentity as CellIdentityNr).pci
                if (rss == CellInfo.UNAVAILABLE || pci == CellInfo.UNAVAILABLE) return@mapNotNull null
                CandidateCell("$pci", rss, 4, s.ssRsrq, clampRsrp(s.ssSinr))
            }.sortedWith(claritySorter).take(6)

            val bandLabel = formatSlashValues(n, "n")
            val bandNumber = n.substringBefore('/').toIntOrNull()
            // tddBands must be initialised before this path runs, or the lateinit read throws. If
            // the NR bands list is empty, the joined string is "" and bandNumber is null, so
            // duplex shows "-".
            val duplex = if (bandNumber == null) "-" else if (tddBands.contains(bandNumber)) "TDD" else "FDD"
            val dl = if (!mbps.isNaN()) String.format(Locale.US, "%.1f", mbps) else "-"
            // 100 Mbps fills the bar. For example, 42.5 Mbps gives 0.425 and 250 Mbps is clamped
            // to 1.0. With no estimate (NaN) the bar is 0 and the text is "-".
            val dlFraction = if (!mbps.isNaN()) (mbps / 100.0).toFloat().coerceIn(0.0f, 1.0f) else 0.0f

            return CellSummary(
                primaryTech     = 5,
                clarityLabel    = "SS-RSRP",
                signalLevel    = sig.ssRsrp, clarityMin = -130, clarityMax = -70,
                techInfo     = "NR \u00b7 " + bandLabel + " \u00b7 " + duplex,
                cellInfo    = "PCI ${fmtHex(id.pci)} \u00b7 NR-ARFCN ${fmtHex(id.nrarfcn)} \u00b7 TAC ${fmtHex(id.tac)}",
                signalMetrics = listOf(
                    SignalMetric("SS-RSRQ", fmtHex(sig.ssRsrq), "dB", normalize(sig.ssRsrq, -20, -3)),
                    SignalMetric("SS-SINR", fmtHex(sig.ssSinr), "dB", normalize(sig.ssSinr, -5, 30)),
                    SignalMetric("DL", dl, "Mbps", dlFraction)
                ),
                otherCells   = listOf(
                    CandidateCell(fmtHex(id.pci), sig.ssRsrp, 0, sig.ssRsrq, clampRsrp(sig.ssSinr))
                ) + described,
                overrideLabel = overrideLabel,
                headers        = listOf("SS-RSRP","SS-RSRQ","SS-SINR")
            )
        }

        if (lteCell != null) {
            val id  = lteCell.cellIdentity
            val sig = lteCell.cellSignalStrength
            val bandName = id.bands.joinToString("/")

            // Declared var because it is filled from the channel table further down when the band
            // list gives no number.
            var bandNumber = bandName.substringBefore('/').toIntOrNull()
            val channel = lookupChannel(id.earfcn, bandNumber)
            val bwMhz  = bandwidthMhz(id.bandwidth)
            val bwLabel = if (bwMhz.isNaN()) "" else " \u00b7 ${"%.0f".format(Locale.US, bwMhz)} MHz"

            // ── Neighbour cells (unregistered) ────────────────────────────────
            val low = cells.filterIsInstance<CellInfoLte>().filter { !it.isRegistered }.mapNotNull { c ->
                val rss = c.cellSignalStrength.rsrp
                val pci = c.cellIdentity.pci
                if (rss == CellInfo.UNAVAILABLE || pci == CellInfo.UNAVAILABLE) return@mapNotNull null
                // A neighbour without a reported EARFCN is treated as being on the serving
                // carrier, so it ranks 1 or 2 rather than 3.
                val earfcn = c.cellIdentity.earfcn.takeIf { it != CellInfo.UNAVAILABLE } ?: id.earfcn
                // 1 = same PCI, 2 = same EARFCN, 3 = other carrier
                val rank   = if (pci == id.pci) 1 else if (earfcn == id.earfcn) 2 else 3
                // The list is then ordered by rank, with the strongest RSRP first within each rank
                // and unavailable RSRP last. It is cut to six.
                CandidateCell("$pci f${fmtHex(earfcn)}", rss, rank, c.cellSignalStrength.rsrq, clampRsrp(c.cellSignalStrength.rssnr))
            }.sortedWith(compareBy<CandidateCell>(
                { it.family },
                { if (it.clarity == CellInfo.UNAVAILABLE) Int.MAX_VALUE else -it.clarity }
            )).take(6)

            val tacStr  = if (id.tac  == CellInfo.UNAVAILABLE) "" else " \u00b7 TAC ${id.tac}"
            // The 28-bit LTE cell identity is the eNB ID followed by an 8-bit cell number. For
            // example, ci 0x1A2B3C05 gives eNB 0x1A2B3C.
            val enbStr  = if (id.ci   == CellInfo.UNAVAILABLE) "" else " \u00b7 eNB ${id.ci shr 8}"
            val chStr   = if (channel != null) {
                val freq = channel.frequencyMhz
                if (freq.isNaN()) "" else " (${"%.0f".format(Locale.US, freq)})"
            } else ""

            // Timing advance, reported CQI and SINR
            val extras = lteExtras(sig)
            val ta = extras.first
            val cqi = extras.second
            val sinrObj = extras.third

            val taDistStr = if (ta != CellInfo.UNAVAILABLE) {
                " \u00b7 TA $ta (~${TimingAdvance.distanceMeters(ta, bandLabel(bandNumber ?: channel?.band))} m)"
            } else ""

            // CQI derived from SINR when not reported directly
            val cqiStr = if (cqi != CellInfo.UNAVAILABLE) {
                " \u00b7 CQI $cqi"
            } else {
                val cqiDerived = sinrByte(sinrObj)
                // The "~" marks a CQI estimated from SINR, not one reported by the modem.
                if (cqiDerived == CellInfo.UNAVAILABLE) "" else " \u00b7 CQI ~$cqiDerived"
            }

            val layerStr = if (SignallingCapture.hasRank()) " \u00b7 Rank ${SignallingCapture.rank}" else ""

            // ── 5G NSA secondary cell ─────────────────────────────────────────
            val nrLine: String
            val nrCandidate: CandidateCell?
            if (nrCell != null) {
                val nrId  = nrCell.cellIdentity      as CellIdentityNr
                val nrSig = nrCell.cellSignalStrength as CellSignalStrengthNr
                val nrBandStr = formatSlashValues(nrId.bands.joinToString("/"), "n")
                nrLine = " \u00b7 5G NSA $nrBandStr PCI ${fmtHex(nrId.pci)} SS-RSRP ${fmtHex(nrSig.ssRsrp)}"
                nrCandidate = if (nrSig.ssRsrp != CellInfo.UNAVAILABLE) {
                    CandidateCell("5G PCI ${fmtHex(nrId.pci)}", nrSig.ssRsrp, 4, nrSig.ssRsrq, clampRsrp(nrSig.ssSinr))
                } else null
            } else {
                // Without a registered NR cell, the NR signal and the anchor details are looked up
                // separately. The NSA flag comes from the RAT string.
                val nrSig = findNrSignal(cells, rat.contains("NSA"))
                if (nrSig != null) {
                    val anchor = nrAnchorInfo(rat.contains("NSA"))
                    if (anchor != null) {
                        val pci = anchor.first
                        val band = anchor.second
                        val arfcn = anchor.third
                        // A band or ARFCN of zero or below is left out of the text, not shown as a
                        // number.
                        val bandStr = if (band > 0) " n$band" else ""
                        val arfcnStr = if (arfcn > 0) " ARFCN $arfcn" else ""
                        nrLine = " \u00b7 5G NSA$bandStr PCI $pci$arfcnStr SS-RSRP ${fmtHex(nrSig.ssRsrp)}"
                        nrCandidate = CandidateCell("5G PCI $pci", nrSig.ssRsrp, 4, nrRsrq(nrSig), nrSinr(nrSig))
                    } else {
                        nrLine = " \u00b7 5G NSA SS-RSRP ${fmtHex(nrSig.ssRsrp)}"
                        nrCandidate = CandidateCell("5G", nrSig.ssRsrp, 4, nrRsrq(nrSig), nrSinr(nrSig))
                    }
                } else {
                    nrLine = ""
                    nrCandidate = null
                }
            }

            // The RAT code can mark the connection as 5G while the serving cell is LTE. In that
            // case the summary is tagged 5 but keeps the LTE layout.
            val primaryTech = if (ratCode == 5) 5 else 4
            val signalLevel = sig.rsrp
            val bid = formatSlashValues(bandName, "B")
            // This runs after the TA string is built, so only the duplex label and later steps see
            // the channel fallback.
            if (bandNumber == null) {
                bandNumber = channel?.band
            }
            val duplex = bandLabel(bandNumber)
            // lteCaLevel must be initialised. An empty value means no CA. "CA" alone shows no
            // level, and any other value is appended after it.
            val caStr = if (lteCaLevel.isEmpty()) "" else if (lteCaLevel == "CA") " \u00b7 CA" else " \u00b7 CA $lteCaLevel"

            // ── Primary Cell info line ────────────────────────────────────────
            val title = StringBuilder()
                .append("LTE \u00b7 ").append(bid).append(chStr).append(bwLabel)
                .append(" \u00b7 ").append(duplex).append(caStr)
                .append(nrLine)

            // Highest-priority bearer other than QCI 5 (IMS signalling)
            val qciObj = QciTable.table.values.filter { it.qci != 5 }.minByOrNull { it.priority }
            // When the table is empty or holds only QCI 5 bearers, no QCI is shown.
            val qciSuffix = qciObj?.qci?.let { " \u00b7 QCI $it" } ?: ""
            val bearerStr  = if (QciTable.label.isNotEmpty()) " \u00b7 ${QciTable.formatQci(QciTable.label)}" else ""

            val info = StringBuilder()
                .append("PCI ").append(fmtHex(id.pci))
                .append(" \u00b7 EARFCN ").append(fmtHex(id.earfcn)).append(enbStr)
                .append(tacStr)
                .append(taDistStr)
                .append(cqiStr)
                .append(layerStr)
                .append(qciSuffix).append(bearerStr)

            val primaryEntry = CandidateCell(
                "${fmtHex(id.pci)} f${fmtHex(id.earfcn)}", sig.rsrp, 0, sig.rsrq, sinrObj
            )

            return CellSummary(
                primaryTech      = primaryTech,
                clarityLabel     = "RSRP",
                signalLevel      = signalLevel, clarityMin = -130, clarityMax = -70,
                techInfo      = title.toString(),
                cellInfo      = info.toString(),
                signalMetrics = listOf(
                    SignalMetric("RSRQ", fmtHex(sig.rsrq), "dB", normalize(sig.rsrq, -20, -3)),
                    SignalMetric("SINR", fmtHex(sinrObj), "dB", normalize(sinrObj, -5, 30)),
                    SignalMetric("RSSI", fmtHex(sig.rssi), "dBm", normalize(sig.rssi, -110, -50))
                ),
                otherCells    = listOfNotNull(primaryEntry, nrCandidate) + low,
                overrideLabel = overrideLabel,
                headers       = listOf("RSRP","RSRQ","SINR")
            )
        }

        // ── 3. WCDMA ──────────────────────────────────────────────────────────
        if (wcdCell != null) {
            val id  = wcdCell.cellIdentity
            val sig = wcdCell.cellSignalStrength

            var ecNoValue = getEcNo2(sig)
            // Readings of zero or above, or below -40 dB, are treated as unavailable. They then
            // fall through to the captured value.
            if (ecNoValue == CellInfo.UNAVAILABLE || ecNoValue >= 0 || ecNoValue < -40) {
                ecNoValue = CellInfo.UNAVAILABLE
            }

            // Fall back to the EcNo recorded by SignallingCapture for this PSC.
            if (ecNoValue == CellInfo.UNAVAILABLE) {
                // The first captured entry with the serving PSC wins. Its EcNo is rounded to the
                // nearest whole dB.
                ecNoValue = SignallingCapture.recentCells()
                    .firstOrNull { it.first == id.psc }
                    ?.let { Math.round(it.second.toDouble()).toInt() } ?: CellInfo.UNAVAILABLE
            }

            val wires = cells.filterIsInstance<CellInfoWcdma>().filter { !it.isRegistered }.mapNotNull { c ->
                val rss = c.cellSignalStrength.dbm
                // A dBm of -24 or above is shown as unavailable, but the cell is still listed by
                // its PSC.
                val rssiValue = if (rss != CellInfo.UNAVAILABLE && rss < -24) rss else CellInfo.UNAVAILABLE
                val psc = c.cellIdentity.psc
                if (psc == CellInfo.UNAVAILABLE) return@mapNotNull null
                CandidateCell("PSC $psc", rssiValue)
            }.sortedWith(claritySorter).take(6)

            val signalLevel = resolveBand(id.psc, rscpDbm2(sig))

            val techInfo = "WCDMA \u00b7 UARFCN " + fmtHex(id.uarfcn)
            val info = StringBuilder()
                .append("PSC ").append(fmtHex(id.psc))
                .append(" \u00b7 LAC ").append(fmtHex(id.lac))
                .append(" \u00b7 CID ").append(fmtHex(id.cid))

            val metrics = listOf(
                SignalMetric("EcNo", fmtHex(ecNoValue), "dB", normalize(ecNoValue, -24, 0)),
                SignalMetric("UARFCN", fmtHex(id.uarfcn), "", -1.0f),
                SignalMetric("PSC", fmtHex(id.psc), "", -1.0f)
            )

            // ── UMTS neighbour cells from SignallingCapture ──────────────
            val psc = id.psc
            val rscp = rscpDbm2(sig)
            val recent = SignallingCapture.recentCells()
            // The serving row's EcNo comes only from the capture, even when the modem reported one
            // above.
            val servingEcNo = recent.firstOrNull { it.first == psc }?.second?.toDouble()
            val serving = CandidateCell(
                "PSC $psc",
                resolveBand(psc, rscp),
                0,
                if (servingEcNo != null) Math.round(servingEcNo).toInt() else CellInfo.UNAVAILABLE
            )

            // Captured cells come first. Each PSC appears once and the serving PSC is excluded,
            // with at most six entries. Unregistered cells not already captured then top the list
            // up to six.
            val otherCands = if (recent.isNotEmpty()) {
                val seen = HashSet<Int>()
                seen.add(psc)
                val arfcn = ArrayList<CandidateCell>()
                for (entry in recent) {
                    val entryPsc = entry.first
                    val quality = entry.second.toDouble()
                    // seen.add returns false for a PSC already listed, so only the first
                    // occurrence of a PSC is kept.
                    if (!seen.add(entryPsc)) continue
                    val rssiValue = SignallingCapture.getCachedValue(entryPsc) ?: CellInfo.UNAVAILABLE
                    arfcn.add(CandidateCell("PSC $entryPsc", rssiValue, 4, Math.round(quality).toInt()))
                    if (arfcn.size >= 6) break
                }
                // Top up with unregistered cells not already reported by SignallingCapture
                for (cand in wires) {
                    val candPsc = cand.label.removePrefix("PSC ").toIntOrNull()
                    if (candPsc != null && seen.add(candPsc) && arfcn.size < 6) {
                        arfcn.add(cand)
                    }
                }
                listOf(serving) + arfcn
            } else {
                // Without captured cells the list is the serving cell plus the unregistered cells,
                // which are already capped at six.
                listOf(serving) + wires
            }

            return CellSummary(
                primaryTech     = 3,
                clarityLabel    = "RSCP",
                signalLevel    = signalLevel, clarityMin = -115, clarityMax = -60,
                techInfo    = techInfo,
                cellInfo    = info.toString(),
                signalMetrics = metrics,
                otherCells   = otherCands,
                headers = listOf("RSCP","EcNo")
            )
        }

        // ── 4. GSM ────────────────────────────────────────────────────────────
        if (gsmCell != null) {
            val id  = gsmCell.cellIdentity
            val sig = gsmCell.cellSignalStrength

            // Neighbour cells (unregistered GSM cells)
            val bts = cells.filterIsInstance<CellInfoGsm>().filter { !it.isRegistered }.mapNotNull { c ->
                val rss = c.cellSignalStrength.dbm
                val cid = c.cellIdentity.cid
                val arfcn = c.cellIdentity.arfcn
                // A neighbour with no signal reading is dropped. Its label is the CID when known,
                // otherwise "f" plus the ARFCN. A cell with neither is dropped.
                if (rss == CellInfo.UNAVAILABLE) return@mapNotNull null
                val label = when {
                    cid  != CellInfo.UNAVAILABLE -> "$cid"
                    arfcn != CellInfo.UNAVAILABLE -> "f$arfcn"
                    else -> return@mapNotNull null
                }
                CandidateCell(label, rss)
            }.sortedWith(claritySorter).take(6)

            val dbmVal = sig.dbm
            val techInfo = "GSM \u00b7 ARFCN " + fmtHex(id.arfcn)
            val info   = StringBuilder()
                .append("CID ").append(fmtHex(id.cid))
                .append(" \u00b7 LAC ").append(fmtHex(id.lac))
                .append(" \u00b7 BSIC ").append(fmtHex(id.bsic))

            return CellSummary(
                primaryTech     = 2,
                clarityLabel    = "RSSI",
                signalLevel    = dbmVal, clarityMin = -110, clarityMax = -50,
                techInfo    = techInfo,
                cellInfo    = info.toString(),
                signalMetrics = listOf(
                    SignalMetric("BER", formatOptionalInt(sig.bitErrorRate), "", -1.0f),
                    SignalMetric("ARFCN", fmtHex(id.arfcn), "", -1.0f),
                    SignalMetric("BSIC", fmtHex(id.bsic), "", -1.0f)
                ),
                otherCells   = listOf(CandidateCell(fmtHex(id.cid), sig.dbm, 0)).plus(bts)
            )
        }

        return null
    }

    // ─────────────────────────────────────────────────────────────────────────
}
