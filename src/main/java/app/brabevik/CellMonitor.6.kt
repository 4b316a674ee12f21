package app.brabevik

import android.location.Location
import android.os.SystemClock
import android.telephony.CellIdentityNr
import android.telephony.CellInfo
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellSignalStrengthNr
import s.j_2
import java.util.Date
import java.util.HashMap
import java.util.Locale
import kotlin.math.max

fun CellMonitor.detectPciConflict(cells: List<CellInfo>) {
        // ---- 1. Snapshot serving + neighbour list ------------------------------
        val neighbors = ArrayList<NbCell>()

        var servPci: Int; var servEarfcn: Int; var servRsrp: Int; var isLte: Boolean
        val servLte = cells.filterIsInstance<CellInfoLte>().firstOrNull { it.isRegistered }
        // NR is examined only when no LTE cell is registered, so an LTE anchor takes precedence.
        val servNr  = if (servLte == null)
            cells.filterIsInstance<CellInfoNr>().firstOrNull { it.isRegistered } else null

        when {
            servLte != null -> {
                isLte = true
                servPci   = servLte.cellIdentity.pci
                servEarfcn= servLte.cellIdentity.earfcn
                servRsrp  = servLte.cellSignalStrength.rsrp
                cells.filterIsInstance<CellInfoLte>().filter { !it.isRegistered }.forEach {
                    neighbors.add(NbCell(it.cellIdentity.pci, it.cellIdentity.earfcn,
                        it.cellSignalStrength.rsrp,
                        it.cellIdentity.ci, it.cellIdentity.tac, -1L))
                }
            }
            servNr != null -> {
                isLte = false
                val id = servNr.cellIdentity as CellIdentityNr
                servPci   = id.pci
                servEarfcn= id.nrarfcn
                servRsrp  = (servNr.cellSignalStrength as CellSignalStrengthNr).ssRsrp
                cells.filterIsInstance<CellInfoNr>().filter { !it.isRegistered }.forEach {
                    val ni = it.cellIdentity as CellIdentityNr
                    val nci = runCatching { ni.nci }.getOrDefault(-1L)
                    // NR neighbours carry no ci. An nci of -1 marks an unread NCI, and nbId only
                    // shows NCI when it is >= 0.
                    neighbors.add(NbCell(ni.pci, ni.nrarfcn,
                        (it.cellSignalStrength as CellSignalStrengthNr).ssRsrp,
                        Int.MAX_VALUE, ni.tac, nci))
                }
            }
            else -> { bandLabel = ""; return }
        }
        // Int.MAX_VALUE is the platform's "unavailable" value. Without a serving PCI or RSRP
        // nothing can be compared, so the label is cleared.
        if (servPci == Int.MAX_VALUE || servRsrp == Int.MAX_VALUE) { bandLabel = ""; return }

        // ---- 1b. wrong-cell check ----------------------------------------------
        // If the user set a "Monitor PCI" and the PCI currently being served
        // isn't it, the handset has camped on another cell.
        val monPci = monitorPci
        // 0..1007 covers the NR PCI range. A negative or larger monitorPci disables the check.
        if (monPci in 0..1007 && servPci != monPci) {
            val wfKey   = "watch-${servPci}"
            val now0    = SystemClock.elapsedRealtime()
            val lastW   = pciConflictSeenAt[wfKey]
            // The timestamp is refreshed on every sighting, even when the event is suppressed. A
            // camp on the wrong cell that never stops therefore alerts once and alerts again only
            // after 60 s without a sighting.
            pciConflictSeenAt[wfKey] = now0
            // 60-second per-PCI cooldown so the log isn't spammed.
            if (lastW == null || now0 - lastW > 60_000L) {
                recordEvent("⚠ Serving PCI $servPci ≠ watched PCI $monitorPci",
                            true)
                playTone(CellEvent.WRONGCELL)
            }
        }

        // ---- 2. Detect PCI confusion (two co-channel cells, same PCI) ----------
        // i.e. two cells share the same PCI and are on the same channel —
        // the handset can't tell them apart.
        // Build a small map of pci→count to scan quickly.

        val pciCount = HashMap<Int, Int>()
        // Serving counts as 1, so a single co-channel neighbour with the serving PCI reaches 2.
        pciCount[servPci] = 1
        for (nb in neighbors) {
            if (nb.pci == Int.MAX_VALUE || nb.rsrp == Int.MAX_VALUE) continue
            // An unknown channel on either side counts as the same channel.
            if (nb.earfcn != Int.MAX_VALUE && servEarfcn != Int.MAX_VALUE &&
                nb.earfcn != servEarfcn) continue     // different freq → not confusion
            pciCount.merge(nb.pci, 1, Int::plus)
        }
        // HashMap iteration order is not defined. If two PCIs both reach 2, which one is reported
        // is unspecified.
        val confusedPci = pciCount.entries.firstOrNull { it.value >= 2 }?.key

        if (confusedPci != null) {
            // A different physical cell is broadcasting the same PCI on the same
            // channel. This takes precedence over a mod conflict.
            bandLabel = if (confusedPci == servPci)
                "confusion: neighbour reuses serving PCI $confusedPci"
            else
                "confusion: PCI $confusedPci seen on 2 cells"
            val cKey = "confuse-$confusedPci"
            val now = SystemClock.elapsedRealtime()
            val prev = pciConflictSeenAt[cKey]
            // The timestamp is refreshed even inside the cooldown, so the 120 s counts from the
            // last sighting, not from the last event.
            pciConflictSeenAt[cKey] = now
            if (prev == null || now - prev > 120_000L) {
                recordEvent("PCI confusion: PCI $confusedPci on two co-channel cells", true)
                if (conflictCountMode) badCount++
            }
            return   // skip mod-conflict check; more severe
        }

        // ---- 3. Scan for mod3 / mod6 / mod30 conflicts ------------------------
        // Conflict conditions (all must hold):
        //   • same EARFCN (or unknown)
        //   • neighbor PCI mod N == serving PCI mod N
        //   • neighbor PCI != serving PCI  (else it's PCI confusion, handled above)
        //   • neighbor RSRP ≥ serving RSRP − 6 dB  (meaningful signal)
        //
        // At each modulus level pick the co-modulus neighbour with the highest
        // RSRP. mod6 and mod30 are only checked on LTE.
        //
        // Priority when multiple conflicts exist: mod30 > mod6 > mod3.
        //

        // Per-modulus best neighbor.
        var mod3Nb:  NbCell? = null
        var mod6Nb:  NbCell? = null
        var mod30Nb: NbCell? = null

        for (nb in neighbors) {
            if (nb.pci  == Int.MAX_VALUE) continue
            if (nb.rsrp == Int.MAX_VALUE) continue
            if (nb.pci  == servPci)       continue   // same pci → PCI confusion, not mod conflict
            if (nb.earfcn != Int.MAX_VALUE && servEarfcn != Int.MAX_VALUE &&
                nb.earfcn != servEarfcn)  continue   // different frequency
            // For example, with serving at -100 dBm, a neighbour at -106 passes and one at -107 is
            // skipped.
            if ((nb.rsrp - servRsrp) < -6)  continue   // too weak to matter

            if ((nb.pci % 3)  == (servPci % 3))  { if ((mod3Nb?.rsrp  ?: Int.MIN_VALUE) < nb.rsrp) mod3Nb  = nb }
            // A mod6 match implies a mod3 match, and a mod30 match implies a mod6 match. One
            // neighbour can fill all three slots, and the priority below reports the most
            // specific.
            if (isLte && (nb.pci % 6)  == (servPci % 6))  { if ((mod6Nb?.rsrp  ?: Int.MIN_VALUE) < nb.rsrp) mod6Nb  = nb }
            if (isLte && (nb.pci % 30) == (servPci % 30)) { if ((mod30Nb?.rsrp ?: Int.MIN_VALUE) < nb.rsrp) mod30Nb = nb }
        }

        // Priority: mod30 > mod6 > mod3 (stop at first match).
        val pick: Pair<String, NbCell>? = when {
            isLte && mod30Nb != null -> "mod30" to mod30Nb
            // mod6Nb is only set on LTE, so on NR only mod3 can be picked.
            mod6Nb  != null          -> "mod6"  to mod6Nb
            mod3Nb  != null          -> "mod3"  to mod3Nb
            else                     -> null
        }
        if (pick == null) { bandLabel = ""; return }

        val (conflictType, nb) = pick

        // ---- 4. Format band-label and event text, fire event at most every 2 min
        val drsrp = nb.rsrp - servRsrp   // positive = neighbour stronger
        val drsrpStr = if (drsrp >= 0) "+$drsrp" else "$drsrp"

        val tacStr  = if (nb.tac != Int.MAX_VALUE) " TAC ${nb.tac}" else ""
        val nbId = when {
            // Splits the cell id into eNB and sector. For example, ci 25601 gives eNB 100/Sec 1.
            isLte          -> if (nb.ci != Int.MAX_VALUE)
                " [eNB ${nb.ci shr 8}/Sec ${nb.ci and 0xFF}$tacStr]" else ""
            nb.nci >= 0L   -> " [NCI ${nb.nci}$tacStr]"
            else           -> ""
        }
        bandLabel = "$conflictType PCI ${nb.pci} ($drsrpStr dB)$nbId"

        // Deduplicate per conflict signature. The neighbor PCI is part of the
        // key, so a different winning neighbour fires a fresh event.
        val key = "$servPci-${nb.pci}-$conflictType"
        val now = SystemClock.elapsedRealtime()
        val last = pciConflictSeenAt[key]
        // The timestamp is stored before the cooldown check, so a conflict that keeps showing up
        // stays silent until it has been absent for over 2 min.
        pciConflictSeenAt[key] = now
        // Trim cache so neighbor rotations don't grow it without bound.
        if (pciConflictSeenAt.size > 200) {
            // Only entries older than 1 h are dropped, so the map can stay above 200 while all its
            // entries are recent.
            pciConflictSeenAt.entries.removeIf { now - it.value > 3_600_000L }
        }
        val cooldownMs = 2 * 60_000L   // 2 min
        if (last == null || now - last > cooldownMs) {
            recordEvent("PCI conflict $conflictType: PCI $servPci / ${nb.pci} (nb $drsrpStr dB)$nbId", true)
            if (conflictCountMode) badCount++
            val loc = getRecentLocation() ?: lastLocation
            addSample(loc, 5,
                "$servPci/${nb.pci}",
                "PCI conflict $conflictType",
                "${timeFmt.format(Date())}\n" +
                "Serving PCI $servPci, neighbor PCI ${nb.pci} same channel, $drsrpStr dB$nbId")
        }
    }

// Stores a cell reading. Without a fresh, accurate location fix the reading is
// buffered; once a fix is back, the buffered readings are spread over the gap.
fun CellMonitor.recordReading(cell: CellReading?, label: String) {
        if (cell == null || cell.rsrp == Int.MAX_VALUE) return
        // A band that does not parse as an integer is stored as 0.
        val bandNumber = j_2.Q(cell.band, '/').toIntOrNull() ?: 0
        val reading = PendingReading(System.currentTimeMillis(), cell.channel, cell.rsrp, cell.rsrq, cell.sinr,
            CellMonitor.generationOf(label), bandNumber,
            if (cell.tech == "3G") umtsMetric else Int.MAX_VALUE, neighborList, cell.extras, cell.label)
        if (bufferReadings) {
            pendingReadings.add(reading)
            // Capped at 3000 readings, oldest dropped first.
            if (pendingReadings.size > 3000) {
                pendingReadings.removeAt(0)
            }
            return
        }

        // Only use a fix younger than 10 s.
        val location = lastLocation
        val fix = if (location == null) {
            null
        } else if (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos >= 10_000_000_000L) {
            null
        } else {
            location
        }

        // A fix with no accuracy is accepted. Otherwise the accuracy must be ≤ 30 m.
        if (fix != null && (!fix.hasAccuracy() || !(fix.accuracy > 30.0f))) {
            if (pendingReadings.isNotEmpty()) {
                val lastPoint = history.lastOrNull()
                // With no earlier track point there is nothing to interpolate from, so the buffer
                // is discarded.
                if (lastPoint == null) {
                    pendingReadings.clear()
                } else {
                    val dist = FloatArray(1)
                    Location.distanceBetween(lastPoint.latitude, lastPoint.longitude, fix.latitude, fix.longitude, dist)
                    val nowMs = System.currentTimeMillis()
                    // Fill the gap only if it is at most 20 min and 5 km.
                    if (nowMs - lastPoint.time <= 1_200_000L && !(dist[0] > 5000.0f)) {
                        // The count is taken before interpolation, so the log reports how many
                        // readings were buffered.
                        val count = pendingReadings.size
                        addInterpolatedSamples(lastPoint.latitude, lastPoint.longitude, lastPoint.time,
                            fix.latitude, fix.longitude, nowMs, false)
                        appendDiagLog("GPS gap filled: $count readings over " +
                            String.format(Locale.US, "%.0f", dist[0]) + " m")
                    } else {
                        pendingReadings.clear()
                    }
                }
            }

            val prevPoint = history.lastOrNull()
            var gap = prevPoint == null
            if (prevPoint != null) {
                val dist = FloatArray(1)
                Location.distanceBetween(prevPoint.latitude, prevPoint.longitude, fix.latitude, fix.longitude, dist)
                // For example, with accuracy 20 m and minDistanceM 5, points closer than 10 m are
                // skipped.
                val minDist = if (fix.hasAccuracy()) max(minDistanceM, fix.accuracy * 0.5f) else minDistanceM
                if (dist[0] < minDist) {
                    // A reading this close is dropped, not buffered.
                    return
                }
                // The first point and any jump over 300 m are marked as a gap.
                if (dist[0] > 300.0f) {
                    gap = true
                }
            }
            val altitude = if (fix.hasAltitude()) fix.altitude else Double.NaN
            history.add(TrackPoint(fix.latitude, fix.longitude, altitude, System.currentTimeMillis(), cell.channel,
                cell.rsrp, cell.rsrq, cell.sinr, CellMonitor.generationOf(label), bandNumber, gap,
                if (cell.tech == "3G") umtsMetric else Int.MAX_VALUE, neighborList, cell.extras, cell.label))
            // Dropping 2000 at once means the trim runs only once per 2000 points rather than on
            // every add.
            if (history.size > 20000) {
                history.subList(0, 2000).clear()
            }
            return
        }

        // Reached when there is no fix, or the fix is stale or coarser than 30 m.
        pendingReadings.add(reading)
        if (pendingReadings.size > 3000) {
            pendingReadings.removeAt(0)
        }
    }

// Builds an NR reading from the NR signal strength and the primary cell values.
fun CellMonitor.buildNrReading(cells: List<CellInfo>, primary: Boolean): CellReading? {
        val nr = getNrSignalStrength(cells, primary) ?: return null
        val primaryCell = getPrimaryCell(primary)
        // primaryCell holds channel, band number and bandwidth, in that order.
        val channel = if (primaryCell != null) (primaryCell.first as Number).toInt() else Int.MAX_VALUE
        var bandwidth = Int.MAX_VALUE
        if (primaryCell != null) {
            val value = (primaryCell.third as Number).toInt()
            // A bandwidth of zero or less stays unavailable.
            if (value > 0) {
                bandwidth = value
            }
        }
        var band = ""
        if (primaryCell != null) {
            val bandNumber = (primaryCell.second as Number).toInt()
            if (bandNumber > 0) {
                band = "n$bandNumber"
            }
        }
        return CellReading("NR", channel, bandwidth, band, Int.MAX_VALUE, "", nr.ssRsrp, nr.ssRsrq, nr.ssSinr,
            Int.MAX_VALUE, "", "", Double.NaN, "", Double.NaN, Double.NaN)
    }
