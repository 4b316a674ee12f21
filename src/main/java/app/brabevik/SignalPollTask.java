/*
 * Runs one of three self-rescheduling jobs on the monitor's handler, picked by the mode passed to
 * the constructor: a periodic ping, a periodic speed test, or the signal poll. The signal poll
 * keeps location updates and pending writes fresh. When the modem is not active, it builds a
 * signal-only LiveSnap, a rolling sample and a text report from SignalStrength. When the modem is
 * active, it asks TelephonyManager for a cell info update delivered to CellInfoListener. Every job
 * shares state through the CellMonitor fields and re-posts this same Runnable, so a job stops as
 * soon as its guard fails.
 */
package app.brabevik;

import android.location.Location;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import kotlin.Triple;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

public final class SignalPollTask implements Runnable {
    /**
     * Selects the job in run(): 0 is the ping loop, 1 is the speed-test loop, and any other value
     * is the signal poll.
     */
    public final int mode;
    /**
     * Shared state holder that every job reads and writes; it also supplies the handler used for
     * rescheduling.
     */
    public final CellMonitor monitor;

    public SignalPollTask(CellMonitor monitor, int i) {
        this.mode = i;
        this.monitor = monitor;
    }

    private final void signalPoll() {
        // An inactive monitor returns before re-posting, which ends the poll loop until something
        // posts it again.
        if (!this.monitor.active) {
            return;
        }
        this.monitor.lastPollTime = SystemClock.elapsedRealtime();
        CellMonitor cellMonitor = this.monitor;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        Location location = cellMonitor.lastLocation;
        // Restarts location updates when no fix exists or the fix is older than 30 s
        // (30,000,000,000 ns), but only if the last restart time is also more than 30 s old, so a
        // missing fix does not trigger a restart on every poll.
        if ((location == null || SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos() > 30000000000L) && elapsedRealtime - cellMonitor.lastLocationTime > 30000L) {
            cellMonitor.restartLocationUpdates();
        }
        // At most once per 60 s, compares the combined count of cell records and events with the
        // stored count and flushes only on change; for example, 10 records plus 2 events gives 12,
        // and no flush happens if 12 was stored.
        if (elapsedRealtime - cellMonitor.lastWriteTime > 60000L) {
            cellMonitor.lastWriteTime = elapsedRealtime;
            int size = cellMonitor.cellRecords.size() + cellMonitor.events.size();
            if (size != cellMonitor.lastBandSeen) {
                cellMonitor.lastBandSeen = size;
                cellMonitor.flushPending(true);
            }
        }
        // Gap between this poll and the last time the signal-only branch below ran; that branch
        // refreshes lastSaveTime, so the gap grows only while the other branch is taken.
        long lastPollTime = this.monitor.lastPollTime - this.monitor.lastSaveTime;
        // The cell callback has gone quiet: read the cells directly instead
        if (this.monitor.countConflicts && this.monitor.lastSaveTime > 0L && lastPollTime > 8000L) {
            // The diagnostic line is written only while updating is false; this class only ever
            // sets it to true.
            if (!this.monitor.updating) {
                this.monitor.updating = true;
                this.monitor.appendDiagLog("CELL callback silent for " + (lastPollTime / 1000) + " s: reading cells directly");
            }
            // Any failure of the direct read is ignored, and the poll goes on with whatever state
            // it already has.
            try {
                List<CellInfo> allCellInfo = this.monitor.telephonyManager.getAllCellInfo();
                if (allCellInfo != null) {
                    this.monitor.handleCellInfo(allCellInfo);
                }
            } catch (Exception unused) {
            }
        }
        if (!this.monitor.isModemActive()) {
            CellMonitor cellMonitor2 = this.monitor;
            // Prefers the cached SignalStrength and queries TelephonyManager only when none is
            // cached; a failing query leaves it null.
            SignalStrength signalStrength = cellMonitor2.signalStrength;
            if (signalStrength == null) {
                try {
                    signalStrength = cellMonitor2.telephonyManager.getSignalStrength();
                } catch (Exception unused2) {
                    signalStrength = null;
                }
            }
            cellMonitor2.lastSaveTime = SystemClock.elapsedRealtime();
            cellMonitor2.updateDownlinkRate();
            String dataNetworkName = "-";
            try {
                dataNetworkName = cellMonitor2.getDataNetworkName();
            } catch (SecurityException unused3) {
            }
            cellMonitor2.activeTech = dataNetworkName;
            // Defaults to an empty list so the four searches below find nothing when no strengths
            // are available.
            Iterable signal = CollectionsKt.emptyList();
            try {
                Iterable strengths = signalStrength != null ? signalStrength.getCellSignalStrengths() : null;
                if (strengths != null) {
                    signal = strengths;
                }
            } catch (Exception unused4) {
            }
            CellSignalStrengthLte cellSignalStrengthLte2 = null;
            // Takes the first LTE entry whose RSRP is not Integer.MAX_VALUE, the Android value for
            // an unavailable reading.
            for (Object next : signal) {
                if (next instanceof CellSignalStrengthLte && ((CellSignalStrengthLte) next).getRsrp() != Integer.MAX_VALUE) {
                    cellSignalStrengthLte2 = (CellSignalStrengthLte) next;
                    break;
                }
            }
            CellSignalStrengthNr cellSignalStrengthNr2 = null;
            // NR is filtered the same way, on SS-RSRP.
            for (Object next : signal) {
                if (next instanceof CellSignalStrengthNr && ((CellSignalStrengthNr) next).getSsRsrp() != Integer.MAX_VALUE) {
                    cellSignalStrengthNr2 = (CellSignalStrengthNr) next;
                    break;
                }
            }
            // WCDMA and GSM entries take the first of their type with no availability filter; GSM
            // availability is checked later on its dBm.
            ArrayList wcdmaList = new ArrayList<>();
            for (Object next : signal) {
                if (next instanceof CellSignalStrengthWcdma) {
                    wcdmaList.add(next);
                }
            }
            CellSignalStrengthWcdma cellSignalStrengthWcdma2 = (CellSignalStrengthWcdma) CollectionsKt.firstOrNull(wcdmaList);
            ArrayList gsmList = new ArrayList<>();
            for (Object next : signal) {
                if (next instanceof CellSignalStrengthGsm) {
                    gsmList.add(next);
                }
            }
            CellSignalStrengthGsm cellSignalStrengthGsm2 = (CellSignalStrengthGsm) CollectionsKt.firstOrNull(gsmList);
            // 1 when the modem capture holds a number that is under 6 s old; only then are its PCI
            // and EARFCN shown instead of the location-off notice.
            int i = !Double.isNaN(SignallingCapture.modemValue) && SystemClock.elapsedRealtime() - SignallingCapture.modemTime < 6000L ? 1 : 0;
            String str = i != 0 ? ViewUtilsKt.concatMixedFive("PCI ", SignallingCapture.modemPci, " · EARFCN ", SignallingCapture.modemEarfcn, " (modem)")
                    : "Location off: no PCI/band from Android";
            int sinr;
            int rsrp;
            LiveSnap liveSnap;
            // Chooses one serving technology in the order LTE, NR, WCDMA, GSM; the branch taken
            // sets rsrp and sinr for the history sample and builds the snapshot, or leaves it
            // null.
            if (cellSignalStrengthLte2 != null) {
                sinr = CellMonitor.clampRsrp(cellSignalStrengthLte2.getRssnr());
                rsrp = cellSignalStrengthLte2.getRsrp();
                LiveCell nrCell = null;
                // With an RSRP-bearing NR entry next to LTE, a second live cell is added for the
                // 5G leg, labelled with the NR PCI when NrCellReport has one.
                if (cellSignalStrengthNr2 != null) {
                    Triple triple = NrCellReport.currentCell();
                    Integer num = triple != null ? (Integer) triple.getFirst() : null;
                    String strStringPlus = num != null ? "5G PCI " + num : "5G";
                    int iSsRsrp = cellSignalStrengthNr2.getSsRsrp();
                    int nrRsrq = CellMonitor.nrRsrq(cellSignalStrengthNr2);
                    int nrSinr = CellMonitor.nrSinr(cellSignalStrengthNr2);
                    nrCell = new LiveCell(strStringPlus, iSsRsrp, 4, nrRsrq, nrSinr);
                }
                // The data network name decides 4 or 5, so LTE carrying 5G NSA data is shown as
                // generation 5.
                int iGenerationOf = CellMonitor.generationOf(dataNetworkName) == 5 ? 5 : 4;
                int rsrp2 = cellSignalStrengthLte2.getRsrp();
                String strConcatThree = ViewUtilsKt.concatThree("LTE", cellSignalStrengthNr2 != null ? " · 5G NSA" : "", " · signal only");
                LiveTile[] liveTileArr = new LiveTile[3];
                // Each tile bar is scaled over a fixed range: RSRQ -20..-3 dB, SINR -5..30 dB,
                // RSSI -110..-50 dBm.
                liveTileArr[0] = new LiveTile("RSRQ", CellMonitor.formatIntOrDash(cellSignalStrengthLte2.getRsrq()), "dB", CellMonitor.scaleSignal(cellSignalStrengthLte2.getRsrq(), -20, -3));
                liveTileArr[1] = new LiveTile("SINR", CellMonitor.formatIntOrDash(sinr), "dB", CellMonitor.scaleSignal(sinr, -5, 30));
                liveTileArr[2] = new LiveTile("RSSI", CellMonitor.formatIntOrDash(cellSignalStrengthLte2.getRssi()), "dBm", CellMonitor.scaleSignal(cellSignalStrengthLte2.getRssi(), -110, -50));
                List tiles = CollectionsKt.listOf(liveTileArr);
                String strValueOf = i != 0 ? String.valueOf(SignallingCapture.modemPci) + " f" + SignallingCapture.modemEarfcn : "serving";
                // The list may hold a null second entry when no NR cell was found.
                ArrayList cellsLive = CollectionsKt.arrayListOf(new LiveCell[]{new LiveCell(strValueOf, cellSignalStrengthLte2.getRsrp(), 0, cellSignalStrengthLte2.getRsrq(), sinr), nrCell});
                List textLegend = CollectionsKt.listOf(new String[]{"RSRP", "RSRQ", "SINR"});
                liveSnap = new LiveSnap(iGenerationOf, "RSRP", rsrp2, -130, -70, strConcatThree, str, tiles, cellsLive, textLegend, 512);
            } else if (cellSignalStrengthNr2 != null) {
                sinr = CellMonitor.clampRsrp(cellSignalStrengthNr2.getSsSinr());
                rsrp = cellSignalStrengthNr2.getSsRsrp();
                int ssRsrp2 = cellSignalStrengthNr2.getSsRsrp();
                // The DL tile shows "-" with an empty bar when the rate is NaN; otherwise the bar
                // is Mbps/100 clamped to 0..1, so 45.0 Mbps shows "45.0" at 0.45 and 250 Mbps
                // fills the bar.
                List tiles = CollectionsKt.listOf(new LiveTile[]{new LiveTile("SS-RSRQ", CellMonitor.formatIntOrDash(cellSignalStrengthNr2.getSsRsrq()), "dB", CellMonitor.scaleSignal(cellSignalStrengthNr2.getSsRsrq(), -20, -3)), new LiveTile("SS-SINR", CellMonitor.formatIntOrDash(sinr), "dB", CellMonitor.scaleSignal(sinr, -5, 30)), new LiveTile("DL", Double.isNaN(cellMonitor2.downlinkMbps) ? "-" : String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(cellMonitor2.downlinkMbps)}, 1)), "Mbps", Double.isNaN(cellMonitor2.downlinkMbps) ? 0.0f : kotlin.ranges.RangesKt.coerceIn((float) (cellMonitor2.downlinkMbps / 100.0d), 0.0f, 1.0f))});
                int ssRsrp3 = cellSignalStrengthNr2.getSsRsrp();
                int ssRsrq = cellSignalStrengthNr2.getSsRsrq();
                List cellsLive2 = CollectionsKt.listOf(new LiveCell("serving", ssRsrp3, 0, ssRsrq, sinr));
                List textLegend = CollectionsKt.listOf(new String[]{"SS-RSRP", "SS-RSRQ", "SS-SINR"});
                liveSnap = new LiveSnap(5, "SS-RSRP", ssRsrp2, -130, -70, "NR · signal only", "Location off: no PCI/band from Android", tiles, cellsLive2, textLegend, 512);
            } else if (cellSignalStrengthWcdma2 != null) {
                rsrp = cellMonitor2.getDbm2(cellSignalStrengthWcdma2);
                int ecNo2 = cellMonitor2.getEcNo2(cellSignalStrengthWcdma2);
                // Keeps EcNo only in -40..-1; for example, -12 stays, while 0, 3 or -45 become
                // Integer.MAX_VALUE.
                if (ecNo2 == Integer.MAX_VALUE || ecNo2 >= 0 || ecNo2 < -40) {
                    ecNo2 = Integer.MAX_VALUE;
                }
                List tiles2 = CollectionsKt.listOf(new LiveTile[]{new LiveTile("EcNo", CellMonitor.formatIntOrDash(ecNo2), "dB", CellMonitor.scaleSignal(ecNo2, -24, 0)), new LiveTile("UARFCN", "-", "", -1.0f), new LiveTile("PSC", "-", "", -1.0f)});
                List cellsLive3 = CollectionsKt.listOf(new LiveCell("serving", rsrp, 0, ecNo2, 16, 0));
                List textLegend2 = CollectionsKt.listOf(new String[]{"RSCP", "EcNo"});
                liveSnap = new LiveSnap(3, "RSCP", rsrp, -115, -60, "WCDMA · signal only", "Location off: no PCI/band from Android", tiles2, cellsLive3, textLegend2, 512);
                // WCDMA has no SINR, so the sample records Integer.MAX_VALUE.
                sinr = Integer.MAX_VALUE;
            } else if (cellSignalStrengthGsm2 != null) {
                int dbm = cellSignalStrengthGsm2.getDbm();
                sinr = Integer.MAX_VALUE;
                // A GSM entry with no dBm reading produces no snapshot and an unavailable rsrp in
                // the sample.
                if (dbm != Integer.MAX_VALUE) {
                    rsrp = cellSignalStrengthGsm2.getDbm();
                    int dbm1 = cellSignalStrengthGsm2.getDbm();
                    List tiles3 = CollectionsKt.listOf(new LiveTile[]{new LiveTile("BER", CellMonitor.formatOptionalInt(cellSignalStrengthGsm2.getBitErrorRate()), "", -1.0f), new LiveTile("ARFCN", "-", "", -1.0f), new LiveTile("BSIC", "-", "", -1.0f)});
                    int dbm2 = cellSignalStrengthGsm2.getDbm();
                    List cellsLive4 = CollectionsKt.listOf(new LiveCell("serving", dbm2, 0, 0, 24, 0));
                    liveSnap = new LiveSnap(2, "RSSI", dbm1, -110, -50, "GSM · signal only", "Location off: no PCI/band from Android", tiles3, cellsLive4, null, 1536);
                } else {
                    rsrp = Integer.MAX_VALUE;
                    liveSnap = null;
                }
            } else {
                sinr = Integer.MAX_VALUE;
                rsrp = Integer.MAX_VALUE;
                liveSnap = null;
            }
            cellMonitor2.liveSnapshot2 = liveSnap;
            // Rolling history capped at 120 samples: adding the 121st drops the oldest at index 0.
            cellMonitor2.cellInfos.add(new Sample2(cellMonitor2.downlinkMbps, rsrp, sinr));
            if (cellMonitor2.cellInfos.size() > 120) {
                cellMonitor2.cellInfos.remove(0);
            }
            String networkOperatorName = cellMonitor2.telephonyManager.getNetworkOperatorName();
            // A null operator name becomes "", which the report below prints as "-".
            if (networkOperatorName == null) {
                networkOperatorName = "";
            }
            cellMonitor2.lastText = networkOperatorName;
            StringBuilder sb2 = new StringBuilder();
            sb2.append("Network: " + dataNetworkName + "\nOperator: " + (cellMonitor2.lastText.length() == 0 ? "-" : cellMonitor2.lastText) + "\n\n");
            // The text report mirrors the snapshot; the NR section is added as well when LTE is
            // present.
            if (cellSignalStrengthLte2 != null) {
                sb2.append("[LTE serving]\n");
                if (i != 0) {
                    sb2.append(ViewUtilsKt.concatMixedFive("PCI    : ", SignallingCapture.modemPci, "\nEARFCN : ", SignallingCapture.modemEarfcn, "\n"));
                }
                sb2.append("RSRP   : " + CellMonitor.formatIntOrDash(cellSignalStrengthLte2.getRsrp()) + " dBm\n");
                sb2.append("RSRQ   : " + CellMonitor.formatIntOrDash(cellSignalStrengthLte2.getRsrq()) + " dB\n");
                sb2.append("SINR   : " + CellMonitor.formatIntOrDash(CellMonitor.clampRsrp(cellSignalStrengthLte2.getRssnr())) + " dB\n");
                ViewUtilsKt.appendStringGroup("RSSI   : ", CellMonitor.formatIntOrDash(cellSignalStrengthLte2.getRssi()), " dBm\n", sb2);
            }
            if (cellSignalStrengthNr2 != null) {
                // The NR heading marks NSA when LTE is present and serving otherwise.
                sb2.append(cellSignalStrengthLte2 != null ? "\n[5G NSA]\n" : "[5G serving]\n");
                Triple triple2 = NrCellReport.currentCell();
                if (triple2 != null) {
                    sb2.append("PCI    : " + ((Number) triple2.getFirst()).intValue() + "\n");
                }
                sb2.append("RSRP   : " + CellMonitor.formatIntOrDash(cellSignalStrengthNr2.getSsRsrp()) + " dBm\n");
                sb2.append("RSRQ   : " + CellMonitor.formatIntOrDash(CellMonitor.nrRsrq(cellSignalStrengthNr2)) + " dB\n");
                ViewUtilsKt.appendStringGroup("SINR   : ", CellMonitor.formatIntOrDash(CellMonitor.nrSinr(cellSignalStrengthNr2)), " dB\n", sb2);
            }
            // The 3G and 2G sections appear only when no higher technology was found, matching the
            // priority used for the snapshot.
            if (cellSignalStrengthLte2 == null && cellSignalStrengthNr2 == null && cellSignalStrengthWcdma2 != null) {
                sb2.append(ViewUtilsKt.concatFourStrings("[3G serving]\nRSCP   : ", CellMonitor.formatIntOrDash(cellMonitor2.getDbm2(cellSignalStrengthWcdma2)), " dBm\nEcNo   : ", CellMonitor.formatIntOrDash(cellMonitor2.getEcNo2(cellSignalStrengthWcdma2)), " dB\n"));
            }
            if (cellSignalStrengthLte2 == null && cellSignalStrengthNr2 == null && cellSignalStrengthWcdma2 == null && cellSignalStrengthGsm2 != null) {
                ViewUtilsKt.appendStringGroup("[2G serving]\nRSSI   : ", CellMonitor.formatIntOrDash(cellSignalStrengthGsm2.getDbm()), " dBm\n", sb2);
            }
            // Passes -1 when the capture holds no rank.
            sb2.append(LteCellInfo.buildReport(SignallingCapture.hasRank() ? SignallingCapture.rank : -1));
            sb2.append("\nLocation off: Android hides PCI, band and neighbours");
            if (i != 0) {
                sb2.append(" (PCI/EARFCN above come from the modem capture)");
            }
            cellMonitor2.carrierName2 = ViewUtilsKt.buildChecked(sb2, ".\n", "toString(...)");
            // Listeners are notified after every shared field above is updated, then the poll is
            // re-posted after the monitor's lastTime delay.
            cellMonitor2.notifyChanged();
            this.monitor.handler.postDelayed(this, this.monitor.lastTime);
            // Returning here skips the modem-active path below.
            return;
        }
        try {
            CellMonitor cellMonitor3 = this.monitor;
            TelephonyManager telephonyManager = cellMonitor3.telephonyManager;
            Executor executor = cellMonitor3.executor;
            // The result is delivered asynchronously to CellInfoListener on the monitor's executor
            // rather than in this call.
            telephonyManager.requestCellInfoUpdate(executor, new CellInfoListener(this.monitor));
        } catch (SecurityException unused5) {
            this.monitor.carrierName2 = "Permission missing";
            this.monitor.notifyChanged();
        }
        this.monitor.handler.postDelayed(this, this.monitor.lastTime);
    }

    private final void autoTestLoop() {
        // Runs and re-posts only while the flag is set, the interval is positive and the licence
        // check passes; otherwise the loop stops. An interval of 15 minutes re-posts after 900,000
        // ms.
        if (this.monitor.countConflicts && this.monitor.autoTestMin > 0 && CellAnalysis2.isLicensed(this.monitor.context)) {
            this.monitor.startSpeedTest();
            this.monitor.handler.postDelayed(this, this.monitor.autoTestMin * 60000L);
        }
    }

    private final void autoPingLoop() {
        // Same guards as the speed-test loop; autoPingSec of 30 re-posts after 30,000 ms, and the
        // loop ends once a guard fails.
        if (this.monitor.countConflicts && this.monitor.autoPingSec > 0 && CellAnalysis2.isLicensed(this.monitor.context)) {
            // active4 stops a new ping thread from starting while it is true; this class only sets
            // it, so each later tick merely re-posts until it is cleared.
            if (!this.monitor.active4) {
                this.monitor.active4 = true;
                CellMonitor cellMonitor = this.monitor;
                // Uses a recent location when one exists, otherwise the last stored one, which may
                // be null.
                Location lastLocation = cellMonitor.getRecentLocation();
                if (lastLocation == null) {
                    lastLocation = cellMonitor.lastLocation;
                }
                // Takes any one cell record from the map's values, or null when the map is empty.
                CellRecord cellRecord = (CellRecord) CollectionsKt.firstOrNull(cellMonitor.cellsByRat.values());
                new Thread(new UiDispatch(cellMonitor, lastLocation, cellRecord, 9)).start();
            }
            this.monitor.handler.postDelayed(this, this.monitor.autoPingSec * 1000L);
        }
    }

    @Override
    public final void run() {
        // Each call runs one step of the chosen job; that step posts the next one itself.
        switch (this.mode) {
            case 0:
                autoPingLoop();
                return;
            case 1:
                autoTestLoop();
                return;
            default:
                signalPoll();
                return;
        }
    }
}
