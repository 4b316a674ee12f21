/*
 * Runs one of many main-screen actions, picked by an integer taskId, as a no-argument Kotlin
 * function object that menus and dialogs can hold and call later. invoke switches on taskId. Some
 * cases run root shell commands and return status or diagnostic text. Several build a list of
 * label/action pairs for MainActivity.showMenu. Others change static CoverageModel state and then
 * rerun the simulation or redraw the map. Cases that touch CellMonitor throw the
 * uninitialized-property error while the activity's monitor is still null; cases 0, 1 and 12
 * return a String, case 2 returns what buildChecked makes of its report, and the rest return
 * Unit.INSTANCE.
 */
package app.brabevik;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.example.brabevik.MainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

// Actions of the main screen's menus, chosen by taskId.
public final class MenuTask extends Lambda implements Function0 {
    /**
     * The activity whose monitor, map view, preferences and menus every case works on. It is fixed
     * at construction and read again inside each case.
     */
    public final MainActivity activity;
    /**
     * Selects the branch of invoke. The values 0 to 18 each have their own case. Any other value,
     * such as 19 or a negative number, falls to the default branch, which clears the simulation
     * scenario.
     */
    public final int taskId;

    /**
     * Only stores the id and the activity; no work happens until invoke is called. One instance
     * can therefore be built now and run later, as cases 5 and 7 do with new instances for cases 4
     * and 6.
     */
    public MenuTask(int i, MainActivity mainActivity) {
        // The arity of 0 given to Lambda matches Function0, whose invoke takes no arguments.
        super(0);
        this.taskId = i;
        this.activity = mainActivity;
    }

    // Per-sector reach / overlap / overshoot report of the recording matched to the tower file.
    private Object buildSectorReport() {
        // A monitor that is still null is turned into the uninitialized-property exception named
        // "mon". That call always throws, so the throw null after it is never reached.
        CellMonitor cellMonitor = this.activity.monitor;
        if (cellMonitor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mon");
            throw null;
        }
        // analyzeSectors supplies the whole result: the sector list, a summary note, the matched
        // and located counts, and whether neighbour cells were measured. This method only formats
        // that result.
        EventEntry report = cellMonitor.analyzeSectors();
        List sectors = report.sectors;
        String text = report.note;
        // With no sectors, the note is returned unchanged. The caller then shows whatever
        // explanation analyzeSectors put there instead of an empty report.
        if (!sectors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // The counts are printed as they come. For example, matched 180 and located 240 give
            // "Matched 180 of 240 points to your sectors."
            sb.append("Matched " + report.matched + " of " + report.located + " points to your sectors.\n");
            // The report-wide measured flag chooses the header and footer. Each sector's own
            // measuredCi chooses the form of that sector's block, so the two are read separately.
            boolean measured = report.measured;
            sb.append(measured ? "Mode: MEASURED (real C/I from neighbour cells).\n\n"
                    : "Mode: estimate (older recording without neighbour cells).\n\n");
            // Sectors print in the order analyzeSectors returned them. Each block ends with a
            // blank line that is added after the loop body.
            for (SectorPoint sector : (List<SectorPoint>) sectors) {
                sb.append(sector.name);
                Integer pci = sector.pci;
                // The PCI is optional; a null value leaves the name line without it.
                if (pci != null) {
                    sb.append("  PCI " + pci);
                }
                // The azimuth is cast to int, which drops the fraction toward zero, so 127.9
                // prints as 127.
                sb.append("  az " + (int) sector.azimuth + "\u00b0\n");
                sb.append("  samples " + sector.samples + " \u00b7 avg RSRP " + sector.avgRsrp + " dBm\n");
                // reachKm() is computed by SectorPoint, while typicalReach is printed as stored,
                // labelled in metres.
                sb.append("  reach " + sector.reachKm() + " km (typical " + sector.typicalReach + " m)\n");
                int weakPercent = sector.weakPercent;
                // At 0 the weak-signal line is left out entirely rather than printed as 0%.
                if (weakPercent > 0) {
                    sb.append("  weak (<-110): " + weakPercent + "%\n");
                }
                boolean hasMeasuredCi = sector.measuredCi;
                // warning is set back to empty for every sector, so one sector's warning never
                // carries into the next. It only gets text when overshootWarning is set and an
                // overshoot line is actually being written.
                String warning = "";
                boolean overshootWarning = sector.overshootWarning;
                int overshootPercent = sector.overshootPercent;
                // Sectors with measured C/I get the full block: C/I, overlap, pollution and
                // overshoot. The other sectors only get the estimated overshoot line, and only
                // when it is above zero.
                if (hasMeasuredCi) {
                    int ciMedian = sector.ciMedian;
                    // A median of 999 or more means no value and prints as a dash. Any other
                    // median goes through concatIntAndString with a " dB" suffix.
                    sb.append("  C/I median " + (ciMedian >= 999 ? "-" : ViewUtilsKt.concatIntAndString(ciMedian, " dB")));
                    // A median under 3 adds the low flag, so 2 is flagged and 3 is not. The
                    // no-value case (999 or more) is never flagged.
                    if (ciMedian < 3) {
                        sb.append("  \u26a0 low");
                    }
                    sb.append("\n");
                    // Overlap is always printed for measured sectors, even at 0%. Pollution and
                    // overshoot, by contrast, are hidden when they are zero.
                    sb.append("  overlap " + sector.overlapPercent + "% (co-channel within 6 dB)");
                    String overlapPartner = sector.overlapPartner;
                    // The partner name is only added when analyzeSectors found one. Otherwise the
                    // overlap line ends after the percentage.
                    if (overlapPartner != null) {
                        sb.append(", mostly with ".concat(overlapPartner));
                    }
                    sb.append("\n");
                    int pollutionPercent = sector.pollutionPercent;
                    if (pollutionPercent > 0) {
                        sb.append("  pilot pollution: " + pollutionPercent + "%\n");
                    }
                    // overshootWarning only has an effect inside this check. A sector with the
                    // warning set but an overshootPercent of 0 prints nothing about overshoot.
                    if (overshootPercent > 0) {
                        sb.append("  overshoot (reaches past a closer cell): " + overshootPercent + "%");
                        if (overshootWarning) {
                            warning = " \u26a0 check azimuth/tilt";
                        }
                        sb.append(warning);
                        sb.append("\n");
                    }
                } else if (overshootPercent > 0) {
                    // Without measured C/I, the overshoot figure is labelled as an estimate of
                    // service behind the azimuth. The warning text then mentions only the azimuth,
                    // not tilt.
                    sb.append("  served behind azimuth (overshoot est.): " + overshootPercent + "%");
                    if (overshootWarning) {
                        warning = " \u26a0 check azimuth";
                    }
                    sb.append(warning);
                    sb.append("\n");
                }
                sb.append("\n");
            }
            // After all sector blocks come a summary heading, the note from analyzeSectors, and
            // then a footer chosen by the report-level measured flag.
            sb.append("\u2500\u2500 Summary \u2500\u2500\n");
            sb.append(text);
            if (measured) {
                sb.append("\n\nC/I = serving RSRP minus the sum of co-channel interferers (dB). Overlap/pollution/overshoot are measured from the neighbour cells recorded at each point.");
            } else {
                sb.append("\n\nThis recording has no neighbour-cell data; figures are geometric estimates. Record a drive with v66+ for measured C/I.");
            }
            // text now holds the full report. In the early-return path it stays the plain note.
            text = sb.toString();
        }
        return text;
    }

    /**
     * Each case is independent and runs entirely on the thread that calls invoke. That includes
     * the cases that call runSu and read its text before returning.
     */
    @Override
    public final Object invoke() {
        switch (this.taskId) {
            case 0:
                Context context = this.activity;
                // Runs diagCommand plus the qmi_lte_unlock argument as root through runSu with a
                // 20000 limit. lastOkAnswer then picks the answer from the output, and only an
                // answer starting with "OK" counts as success.
                String lastOkAnswer = BandLocker.lastOkAnswer(BandLocker.runSu(BandLocker.diagCommand(context) + " qmi_lte_unlock", 20000L).text);
                boolean startsWith = lastOkAnswer.startsWith("OK");
                if (startsWith) {
                    // On success, the lock_cell_active flag is removed from the "brabevik"
                    // preferences with apply. On failure the flag is left as it was.
                    context.getSharedPreferences("brabevik", 0).edit().remove("lock_cell_active").apply();
                }
                StringBuilder sb = new StringBuilder();
                // The result is a success or failure mark, followed by either the cleared message
                // or "Unlock failed: " plus the answer text, so the user sees the reply itself.
                sb.append(startsWith ? "\u2714 " : "\u2718 ");
                sb.append(startsWith ? "LTE cell lock cleared" : "Unlock failed: ".concat(lastOkAnswer));
                return sb.toString();
            case 1:
                Context context2 = this.activity;
                // Same flow as case 0 for NR, using the qmi_nr_unlock argument and the
                // lock_nrcell_active preference key.
                String lastOkAnswer2 = BandLocker.lastOkAnswer(BandLocker.runSu(BandLocker.diagCommand(context2) + " qmi_nr_unlock", 20000L).text);
                boolean startsWith2 = lastOkAnswer2.startsWith("OK");
                if (startsWith2) {
                    context2.getSharedPreferences("brabevik", 0).edit().remove("lock_nrcell_active").apply();
                }
                StringBuilder sb2 = new StringBuilder();
                sb2.append(startsWith2 ? "\u2714 " : "\u2718 ");
                sb2.append(startsWith2 ? "NR cell lock cleared" : "Unlock failed: ".concat(lastOkAnswer2));
                return sb2.toString();
            case 2:
                MainActivity diagActivity = this.activity;
                // Collects a text report from a fixed series of shell commands. Each appendSection
                // call gets a section title, a command and a limit: 3000, or 8000 for the
                // telephony debug dump and the radio log. Sections appear in call order.
                StringBuilder report = new StringBuilder();
                // Echoes one key=value line for each data, roaming and airplane-mode global
                // setting, then one line for multi_sim_data_call.
                BandLocker.appendSection(report, "Mobile data switches",
                        "for k in mobile_data mobile_data1 mobile_data2 data_roaming data_roaming1 airplane_mode_on; do echo \"$k=$(settings get global $k)\"; done; echo \"multi_sim_data_call=$(settings get global multi_sim_data_call)\"",
                        3000);
                // Keeps only data and service-state lines from the telephony registry dump; head
                // -20 caps the section at 20 lines.
                BandLocker.appendSection(report, "Data connection state",
                        "dumpsys telephony.registry | grep -iE 'mDataConnectionState|mDataConnectionNetworkType|mDataActivity|mServiceState|PreciseDataConnectionState' | head -20",
                        3000);
                // Shows the active default network and any mobile agents from the connectivity
                // dump, capped at 8 lines.
                BandLocker.appendSection(report, "Default network",
                        "dumpsys connectivity | grep -iE 'Active default network|NetworkAgentInfo.*(MOBILE|CELLULAR)' | head -8",
                        3000);
                // The 2>&1 sends query errors into the captured output, so a refused or failed
                // query still shows its message.
                BandLocker.appendSection(report, "Preferred APN",
                        "content query --uri content://telephony/carriers/preferapn --projection name:apn:type:numeric 2>&1",
                        3000);
                // Lists only APN rows whose numeric column equals 60301, capped at 20 lines.
                BandLocker.appendSection(report, "Mobilis APNs (603 01)",
                        "content query --uri content://telephony/carriers --projection _id:name:apn:type:numeric:edited --where \"numeric='60301'\" 2>&1 | head -20",
                        3000);
                // wc -l counts every line the query prints, including any error text, so the
                // figure is lines of output and not strictly rows.
                BandLocker.appendSection(report, "APN count (all)",
                        "content query --uri content://telephony/carriers --projection _id 2>&1 | wc -l", 3000);
                BandLocker.appendSection(report, "Disabled SYSTEM packages (all)", "pm list packages -d -s 2>&1", 3000);
                // Subscription id and data-default lines, with stderr discarded so a missing
                // service prints nothing.
                BandLocker.appendSection(report, "Subscriptions (subId)",
                        "dumpsys isub 2>/dev/null | grep -iE 'subId|mSubId|id=|displayName|isOpportunistic|default.*data' | head -20",
                        3000);
                BandLocker.appendSection(report, "All data settings",
                        "settings list global 2>/dev/null | grep -iE 'mobile_data|data_roaming|user_preferred|multi_sim|data_' | head -30",
                        3000);
                // Background restriction, data limit and metered lines from the network policy
                // dump, capped at 25 lines.
                BandLocker.appendSection(report, "Data usage limit / restriction (netpolicy)",
                        "dumpsys netpolicy 2>/dev/null | grep -iE 'restrictBackground|limitBytes|limit=|Network policies|NetworkPolicy\\{|mobile|Metered|blocked' | head -25",
                        3000);
                // Greps the telephony debug dump for data-enable and refusal reasons, capped at 50
                // lines and given the longer 8000 limit.
                BandLocker.appendSection(report, "Why Android refuses data (telephony dump)",
                        "dumpsys activity service TelephonyDebugService 2>/dev/null | grep -iE 'disallow|DataSettingsManager|isDataEnabled|mIsDataEnabled|userDataEnabled|policyDataEnabled|carrierDataEnabled|thermal|DataEvaluation|NO_SUITABLE|DATA_DISABLED|preferred data profile|mPreferredDataProfile|Unsatisfied' | head -50",
                        8000);
                // -d dumps the radio buffer and exits, -t 80 keeps its last 80 entries, and tail
                // -60 then keeps the last 60 lines of that.
                BandLocker.appendSection(report, "Radio log (last lines)", "logcat -b radio -d -t 80 2>&1 | tail -60", 8000);
                // For each listed package, grep -c with the anchored "^package:name$" pattern
                // counts exact matches among disabled packages. A 1 means that package is disabled
                // and 0 means it is not.
                BandLocker.appendSection(report, "Telephony / settings packages",
                        "for p in com.android.providers.telephony com.android.phone com.android.settings com.samsung.android.app.telephonyui; do echo \"$p: $(pm list packages -d | grep -c \"^package:$p$\") disabled\"; done",
                        3000);
                // Lists the module directories, then prints a DISABLED line for each one holding a
                // disable file.
                BandLocker.appendSection(report, "Magisk modules",
                        "ls /data/adb/modules 2>&1; for m in /data/adb/modules/*; do [ -f $m/disable ] && echo \"$m DISABLED\"; done",
                        3000);
                // Reads the current LTE and NR locks with the get arguments, using lastAnswer
                // rather than the lastOkAnswer of the unlock cases. Both run after every section
                // above.
                String lteLock = BandLocker.lastAnswer(BandLocker.runSu(BandLocker.diagCommand(diagActivity) + " qmi_lte_get", 20000L).text);
                String nrLock = BandLocker.lastAnswer(BandLocker.runSu(BandLocker.diagCommand(diagActivity) + " qmi_nr_get", 20000L).text);
                // The lock lines come last in the report. The finished builder goes through
                // buildChecked together with "\n".
                return ViewUtilsKt.buildChecked(report.append("== BrabeVik cell locks ==\nLTE: ").append(lteLock).append("\nNR: ").append(nrLock),
                        "\n", "toString(...)");
            case 3:
                MainActivity mainActivity = this.activity;
                // Entries are added in display order as label/action pairs. Each action carries
                // its own MenuAction or SettingsAction id, so a label must move together with its
                // action when the list is reordered.
                ArrayList arrayList = new ArrayList();
                CellMonitor cellMonitor = mainActivity.monitor;
                if (cellMonitor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // The first entry depends on the monitor's enabled flag: set offers closing the
                // opened recording (MenuAction 19), clear offers opening a CSV (MenuAction 21).
                // Its label is chosen directly on arabicUi.
                if (cellMonitor.enabled) {
                    arrayList.add(new Pair(CellAnalysis2.arabicUi ? "\u063a\u0644\u0642 \u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0645\u0641\u062a\u0648\u062d" : "Close the opened recording", new MenuAction(19, mainActivity)));
                } else {
                    arrayList.add(new Pair(CellAnalysis2.arabicUi ? "\u0641\u062a\u062d \u062a\u0633\u062c\u064a\u0644 (CSV) \u0639\u0644\u0649 \u0627\u0644\u062e\u0631\u064a\u0637\u0629" : "Open a recording (CSV) on the map", new MenuAction(21, mainActivity)));
                }
                arrayList.add(new Pair(CellAnalysis2.pickLocalized("Create PDF report from a recording", "\u0625\u0646\u0634\u0627\u0621 \u062a\u0642\u0631\u064a\u0631 PDF \u0645\u0646 \u062a\u0633\u062c\u064a\u0644"), new MenuAction(23, mainActivity)));
                // The same monitor field is read and null-checked again before alertUri is used.
                CellMonitor cellMonitor2 = mainActivity.monitor;
                if (cellMonitor2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // The open and share PDF entries are added only while the monitor's alertUri is
                // non-null. Otherwise both are missing from the menu.
                if (cellMonitor2.alertUri != null) {
                    arrayList.add(new Pair(CellAnalysis2.pickLocalized("Open last report (PDF)", "\u0641\u062a\u062d \u0622\u062e\u0631 \u062a\u0642\u0631\u064a\u0631 (PDF)"), new MenuAction(25, mainActivity)));
                    arrayList.add(new Pair(CellAnalysis2.pickLocalized("Share last report (PDF)", "\u0645\u0634\u0627\u0631\u0643\u0629 \u0622\u062e\u0631 \u062a\u0642\u0631\u064a\u0631 (PDF)"), new MenuAction(27, mainActivity)));
                }
                arrayList.add(new Pair(CellAnalysis2.pickLocalized("Send a recording to an AI app", "\u0625\u0631\u0633\u0627\u0644 \u062a\u0633\u062c\u064a\u0644 \u0625\u0644\u0649 \u062a\u0637\u0628\u064a\u0642 AI"), new MenuAction(29, mainActivity)));
                arrayList.add(new Pair(CellAnalysis2.pickLocalized("Google Drive upload", "\u0631\u0641\u0639 \u0625\u0644\u0649 Google Drive"), new SettingsAction(1, mainActivity)));
                arrayList.add(new Pair(CellAnalysis2.pickLocalized("Report settings (PDF / AI provider)", "\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u062a\u0642\u0631\u064a\u0631 (PDF / \u0645\u0632\u0648\u0651\u062f AI)"), new SettingsAction(3, mainActivity)));
                arrayList.add(new Pair(CellAnalysis2.pickLocalized("Data quality check of a recording", "\u0641\u062d\u0635 \u062c\u0648\u062f\u0629 \u0628\u064a\u0627\u0646\u0627\u062a \u062a\u0633\u062c\u064a\u0644"), new SettingsAction(5, mainActivity)));
                arrayList.add(new Pair(CellAnalysis2.pickLocalized("Clear the track and marks on screen", "\u0645\u0633\u062d \u0627\u0644\u0645\u0633\u0627\u0631 \u0648\u0627\u0644\u0639\u0644\u0627\u0645\u0627\u062a \u0645\u0646 \u0627\u0644\u0634\u0627\u0634\u0629"), new MenuAction(18, mainActivity)));
                // showMenu receives the title, the finished list and true.
                mainActivity.showMenu(CellAnalysis2.pickLocalized("Recordings & reports", "\u0627\u0644\u062a\u0633\u062c\u064a\u0644\u0627\u062a \u0648\u0627\u0644\u062a\u0642\u0627\u0631\u064a\u0631"), arrayList, true);
                return Unit.INSTANCE;
            case 4:
                MainActivity mainActivity2 = this.activity;
                CellMonitor cellMonitor3 = mainActivity2.monitor;
                if (cellMonitor3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // The string held in pickLocalized is empty unless the monitor's enabled flag is
                // set. In that case it is the opened-recording note in the language arabicUi
                // selects.
                String pickLocalized = cellMonitor3.enabled ? CellAnalysis2.arabicUi ? " (\u0627\u0644\u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u0645\u0641\u062a\u0648\u062d)" : " (opened recording)" : "";
                // The suffix is appended to the first five labels (KML 2D, KML 3D, events KML,
                // GeoJSON and track CSV) but not to the last two. MenuAction ids 0 to 6 follow
                // list order.
                mainActivity2.showMenu(CellAnalysis2.pickLocalized("Export", "\u062a\u0635\u062f\u064a\u0631"), (List) CollectionsKt.listOf((Object[]) new Pair[]{
                        new Pair(CellAnalysis2.pickLocalized("KML 2D: coloured track + marks", "KML 2D: \u0645\u0633\u0627\u0631 \u0645\u0644\u0648\u0651\u0646 + \u0639\u0644\u0627\u0645\u0627\u062a") + pickLocalized, new MenuAction(0, mainActivity2)),
                        new Pair(CellAnalysis2.pickLocalized("KML 3D: wall height = signal", "KML 3D: \u0627\u0631\u062a\u0641\u0627\u0639 \u0627\u0644\u062c\u062f\u0627\u0631 = \u0627\u0644\u0625\u0634\u0627\u0631\u0629") + pickLocalized, new MenuAction(1, mainActivity2)),
                        new Pair(CellAnalysis2.pickLocalized("Events KML: one folder per kind", "KML \u0644\u0644\u0623\u062d\u062f\u0627\u062b: \u0645\u062c\u0644\u0651\u062f \u0644\u0643\u0644 \u0646\u0648\u0639") + pickLocalized, new MenuAction(2, mainActivity2)),
                        new Pair("GeoJSON" + pickLocalized, new MenuAction(3, mainActivity2)),
                        new Pair(CellAnalysis2.pickLocalized("Track CSV: lat / lon / signal", "Track CSV: lat / lon / signal") + pickLocalized, new MenuAction(4, mainActivity2)),
                        new Pair(CellAnalysis2.pickLocalized("Atoll drive-test CSV (RF planning import)", "Atoll drive-test CSV (\u0627\u0633\u062a\u064a\u0631\u0627\u062f \u062a\u062e\u0637\u064a\u0637 RF)"), new MenuAction(5, mainActivity2)),
                        new Pair(CellAnalysis2.pickLocalized("Cells CSV, OpenCellID style (from recordings)", "Cells CSV\u060c \u0646\u0645\u0637 OpenCellID (\u0645\u0646 \u0627\u0644\u062a\u0633\u062c\u064a\u0644\u0627\u062a)"), new MenuAction(6, mainActivity2))}), true);
                return Unit.INSTANCE;
            case 5:
                MainActivity mainActivity3 = this.activity;
                // Wraps case 4, the export menu, in a new MenuTask and hands it to
                // showLicenseDialog. That method decides whether and when it runs.
                MenuTask menuTask = new MenuTask(4, mainActivity3);
                mainActivity3.showLicenseDialog(menuTask);
                return Unit.INSTANCE;
            case 6:
                MainActivity mainActivity4 = this.activity;
                // Labels come from pickLocalized with an English text and an alternative. The
                // actions mix ActionDialogHandler and MenuAction2 ids that do not follow display
                // order: ActionDialogHandler 0 to 2 appear after the MenuAction2 entries. Keep
                // each id with its own label when editing.
                mainActivity4.showMenu(CellAnalysis2.pickLocalized("Analysis & planning", "\u0627\u0644\u062a\u062d\u0644\u064a\u0644 \u0648\u0627\u0644\u062a\u062e\u0637\u064a\u0637"), (List) CollectionsKt.listOf((Object[]) new Pair[]{
                        new Pair(CellAnalysis2.pickLocalized("KPI scorecard: pass / fail of a recording", "\u0628\u0637\u0627\u0642\u0629 KPI: \u0646\u062c\u0627\u062d / \u0641\u0634\u0644 \u062a\u0633\u062c\u064a\u0644"), new ActionDialogHandler(3, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Ask a question about a recording (AI)", "\u0627\u0637\u0631\u062d \u0633\u0624\u0627\u0644\u0627\u064b \u0639\u0644\u0649 \u062a\u0633\u062c\u064a\u0644 (AI)"), new ActionDialogHandler(16, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Before / after: compare two recordings (pick both)", "\u0642\u0628\u0644 / \u0628\u0639\u062f: \u0642\u0627\u0631\u0646 \u062a\u0633\u062c\u064a\u0644\u064a\u0646 (\u0627\u062e\u062a\u0631 \u0627\u0644\u0627\u062b\u0646\u064a\u0646)"), new ActionDialogHandler(21, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Problem finder: holes, pollution, overshoot, late HO", "\u0643\u0627\u0634\u0641 \u0627\u0644\u0645\u0634\u0627\u0643\u0644: \u062b\u0642\u0648\u0628\u060c \u062a\u0644\u0648\u062b pilot\u060c overshoot\u060c HO \u0645\u062a\u0623\u062e\u0651\u0631"), new ActionDialogHandler(22, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Model check: prediction vs measurement (finds wrong azimuth / tilt)", "\u0641\u062d\u0635 \u0627\u0644\u0646\u0645\u0648\u0630\u062c: \u0627\u0644\u062a\u0646\u0628\u0624 \u0636\u062f \u0627\u0644\u0642\u064a\u0627\u0633 (\u064a\u0643\u0634\u0641 azimuth / tilt \u062e\u0627\u0637\u0626)"), new ActionDialogHandler(23, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Worst cells + distributions (CDF, per band)", "\u0623\u0633\u0648\u0623 \u0627\u0644\u062e\u0644\u0627\u064a\u0627 + \u0627\u0644\u062a\u0648\u0632\u064a\u0639\u0627\u062a (CDF\u060c \u0644\u0643\u0644 band)"), new ActionDialogHandler(24, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Uplink-limited map (from PUSCH Tx power, root capture)", "\u062e\u0631\u064a\u0637\u0629 \u0645\u062d\u062f\u0648\u062f \u0628\u0627\u0644\u0631\u0641\u0639 (\u0645\u0646 \u0642\u062f\u0631\u0629 PUSCH\u060c \u0627\u0644\u062a\u0642\u0627\u0637 \u0628\u0627\u0644\u062c\u0630\u0631)"), new ActionDialogHandler(25, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Best-band suggestion: which band to lock, and where each wins", "\u0627\u0642\u062a\u0631\u0627\u062d \u0623\u062d\u0633\u0646 band: \u0623\u064a\u0651 \u0648\u0627\u062d\u062f \u062a\u0642\u0641\u0644\u0647\u060c \u0648\u0648\u064a\u0646 \u064a\u0631\u0628\u062d \u0643\u0644 \u0648\u0627\u062d\u062f"), new ActionDialogHandler(26, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Anomaly vs baseline: what got worse since earlier drives (pick 2+)", "\u0627\u0644\u0634\u0630\u0648\u0630 \u0636\u062f \u062e\u0637 \u0623\u0633\u0627\u0633: \u0648\u0627\u0634 \u062a\u062f\u0647\u0648\u0631 \u0645\u0646\u0630 \u062c\u0648\u0644\u0627\u062a \u0633\u0627\u0628\u0642\u0629 (\u0627\u062e\u062a\u0631 2+)"), new ActionDialogHandler(27, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("2G / 3G from a capture (.pcap or raw_*.bin): RSCP, Ec/No, BSIC", "2G / 3G \u0645\u0646 \u0627\u0644\u062a\u0642\u0627\u0637 (.pcap \u0623\u0648 raw_*.bin): RSCP\u060c Ec/No\u060c BSIC"), new MenuAction2(22, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Log-code survey for 2G / 3G (root, 75 s)", "\u0645\u0633\u062d log-code \u0644\u0640 2G / 3G (\u062c\u0630\u0631\u060c 75 \u062b)"), new MenuAction2(23, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Raw capture: 3G / 2G / VoLTE / 4G/5G CQI+Rank (root)", "\u0627\u0644\u062a\u0642\u0627\u0637 \u062e\u0627\u0645: 3G / 2G / VoLTE / 4G/5G CQI+Rank (\u062c\u0630\u0631)"), new MenuAction2(24, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Tilt advisor (downtilt / uptilt per sector)", "\u0645\u0633\u062a\u0634\u0627\u0631 \u0627\u0644\u0640tilt (downtilt / uptilt \u0644\u0643\u0644 \u0642\u0637\u0627\u0639)"), new MenuAction2(25, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Review unusual places: mark real problem / not a problem", "\u0645\u0631\u0627\u062c\u0639\u0629 \u0627\u0644\u0623\u0645\u0627\u0643\u0646 \u0627\u0644\u063a\u0631\u064a\u0628\u0629: \u0639\u0644\u0651\u0645 \u0645\u0634\u0643\u0644 \u062d\u0642\u064a\u0642\u064a / \u0644\u064a\u0633 \u0645\u0634\u0643\u0644\u0627\u064b"), new MenuAction2(26, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Handover audit + A3 advisor (late / early / wrong cell)", "\u062a\u062f\u0642\u064a\u0642 handover + \u0645\u0633\u062a\u0634\u0627\u0631 A3 (\u0645\u062a\u0623\u062e\u0651\u0631 / \u0645\u0628\u0643\u0651\u0631 / \u062e\u0644\u064a\u0629 \u062e\u0627\u0637\u0626\u0629)"), new MenuAction2(27, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Mod 3 + A3 map (where on the route)", "\u062e\u0631\u064a\u0637\u0629 Mod 3 + A3 (\u0623\u064a\u0646 \u0639\u0644\u0649 \u0627\u0644\u0645\u0633\u0627\u0631)"), new MenuAction2(28, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Drive PCI audit + interferer ranking: mod 3 / 6 / 4 / 30 clashes + PCI to test", "\u062a\u062f\u0642\u064a\u0642 PCI \u0645\u0646 \u062c\u0648\u0644\u0629 + \u062a\u0631\u062a\u064a\u0628 \u0627\u0644\u0645\u0634\u0648\u0651\u0634\u0627\u062a: \u062a\u0636\u0627\u0631\u0628 mod 3 / 6 / 4 / 30 + PCI \u0644\u0644\u0627\u062e\u062a\u0628\u0627\u0631"), new ActionDialogHandler(0, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("RRC pcap: handover time, RRC connections, 5G NSA", "RRC pcap: \u0632\u0645\u0646 handover\u060c \u0627\u062a\u0635\u0627\u0644\u0627\u062a RRC\u060c 5G NSA"), new ActionDialogHandler(1, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Timing Advance: distance from the serving cell (CSV)", "Timing Advance: \u0627\u0644\u0645\u0633\u0627\u0641\u0629 \u0645\u0646 \u0627\u0644\u062e\u0644\u064a\u0629 \u0627\u0644\u062e\u0627\u062f\u0645\u0629 (CSV)"), new ActionDialogHandler(2, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Operator A vs B: two recordings on one route (pick both)", "\u0645\u0634\u063a\u0651\u0644 A \u0636\u062f B: \u062a\u0633\u062c\u064a\u0644\u0627\u0646 \u0639\u0644\u0649 \u0637\u0631\u064a\u0642 \u0648\u0627\u062d\u062f (\u0627\u062e\u062a\u0631 \u0627\u0644\u0627\u062b\u0646\u064a\u0646)"), new ActionDialogHandler(5, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Excel report (.xlsx) from a recording", "\u062a\u0642\u0631\u064a\u0631 Excel (.xlsx) \u0645\u0646 \u062a\u0633\u062c\u064a\u0644"), new ActionDialogHandler(7, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("PCI audit of the tower file (collisions, mod 3/6/30, NR mod 3/4/30)", "\u062a\u062f\u0642\u064a\u0642 PCI \u0644\u0645\u0644\u0641 \u0627\u0644\u0623\u0628\u0631\u0627\u062c (\u062a\u0635\u0627\u062f\u0645\u0627\u062a\u060c mod 3/6/30\u060c NR mod 3/4/30)"), new ActionDialogHandler(8, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("PCI re-plan suggestion (fewer clashes, fewest changes)", "\u0627\u0642\u062a\u0631\u0627\u062d \u0625\u0639\u0627\u062f\u0629 \u062a\u062e\u0637\u064a\u0637 PCI (\u062a\u0636\u0627\u0631\u0628 \u0623\u0642\u0644\u060c \u0623\u0642\u0644 \u062a\u063a\u064a\u064a\u0631\u0627\u062a)"), new ActionDialogHandler(9, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Azimuth overlap audit of the tower file (overshoot, pilot pollution, no drive needed)", "\u062a\u062f\u0642\u064a\u0642 \u062a\u062f\u0627\u062e\u0644 azimuth \u0644\u0645\u0644\u0641 \u0627\u0644\u0623\u0628\u0631\u0627\u062c (overshoot\u060c \u062a\u0644\u0648\u062b pilot\u060c \u0628\u0644\u0627 \u062c\u0648\u0644\u0629)"), new ActionDialogHandler(10, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Coverage gap / overlap prediction (map overlay, no drive needed)", "\u062a\u0648\u0642\u0651\u0639 \u062b\u063a\u0631\u0627\u062a / \u062a\u062f\u0627\u062e\u0644 \u0627\u0644\u062a\u063a\u0637\u064a\u0629 (\u0637\u0628\u0642\u0629 \u062e\u0631\u064a\u0637\u0629\u060c \u0628\u0644\u0627 \u062c\u0648\u0644\u0629)"), new ActionDialogHandler(11, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Missing neighbour candidates (from a recording)", "\u062c\u064a\u0631\u0627\u0646 \u0645\u0641\u0642\u0648\u062f\u0648\u0646 \u0645\u064f\u062d\u062a\u0645\u0644\u0648\u0646 (\u0645\u0646 \u062a\u0633\u062c\u064a\u0644)"), new ActionDialogHandler(12, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("KPI targets (edit the pass / fail limits)", "\u0623\u0647\u062f\u0627\u0641 KPI (\u0639\u062f\u0651\u0644 \u062d\u062f\u0648\u062f \u0627\u0644\u0646\u062c\u0627\u062d / \u0627\u0644\u0641\u0634\u0644)"), new ActionDialogHandler(13, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Sector analysis: reach, overlap, overshoot", "\u062a\u062d\u0644\u064a\u0644 \u0627\u0644\u0642\u0637\u0627\u0639\u0627\u062a: \u0627\u0644\u0645\u062f\u0649\u060c \u0627\u0644\u062a\u062f\u0627\u062e\u0644\u060c overshoot"), new ActionDialogHandler(14, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Sector simulator: add a tower, tilt, height, carriers", "\u0645\u062d\u0627\u0643\u064a \u0627\u0644\u0642\u0637\u0627\u0639\u0627\u062a: \u0623\u0636\u0641 \u0628\u0631\u062c\u0627\u064b\u060c tilt\u060c \u0627\u0631\u062a\u0641\u0627\u0639\u060c \u062d\u0648\u0627\u0645\u0644"), new ActionDialogHandler(15, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Antenna direction check (cross-feeder)", "\u0641\u062d\u0635 \u0627\u062a\u062c\u0627\u0647 \u0627\u0644\u0647\u0648\u0627\u0626\u064a (cross-feeder)"), new ActionDialogHandler(17, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Reselection policy: band priorities", "\u0633\u064a\u0627\u0633\u0629 reselection: \u0623\u0648\u0644\u0648\u064a\u0627\u062a \u0627\u0644\u0640band"), new ActionDialogHandler(18, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Priority vs signal mismatch report (for Atoll)", "\u062a\u0642\u0631\u064a\u0631 \u0639\u062f\u0645 \u062a\u0637\u0627\u0628\u0642 \u0627\u0644\u0623\u0648\u0644\u0648\u064a\u0629 \u0645\u0639 \u0627\u0644\u0625\u0634\u0627\u0631\u0629 (\u0644\u0640 Atoll)"), new ActionDialogHandler(19, mainActivity4)),
                        new Pair(CellAnalysis2.pickLocalized("Site sheet: eNB / band / PCI summary (for Atoll)", "\u0648\u0631\u0642\u0629 \u0627\u0644\u0645\u0648\u0642\u0639: \u0645\u0644\u062e\u0651\u0635 eNB / band / PCI (\u0644\u0640 Atoll)"), new ActionDialogHandler(20, mainActivity4))}), true);
                return Unit.INSTANCE;
            case 7:
                MainActivity mainActivity5 = this.activity;
                // Same gate as case 5, but the MenuTask passed to showLicenseDialog opens case 6,
                // the analysis menu.
                MenuTask menuTask2 = new MenuTask(6, mainActivity5);
                mainActivity5.showLicenseDialog(menuTask2);
                return Unit.INSTANCE;
            case 8:
                MainActivity mainActivity6 = this.activity;
                CellMonitor cellMonitor4 = mainActivity6.monitor;
                if (cellMonitor4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // The toggle labels are read from monitor flags while the list is built. gpsReady
                // picks the heatmap hide or show text, enabled4 the sector reach text, and
                // autoPing the interference text. The simulation label joins its name, ": " and
                // describeValueKind(). The analysis label shows OverlayData.summary only while
                // OverlayData.loaded is set.
                mainActivity6.showMenu(CellAnalysis2.pickLocalized("Map layers", "\u0637\u0628\u0642\u0627\u062a \u0627\u0644\u062e\u0631\u064a\u0637\u0629"), (List) CollectionsKt.listOf((Object[]) new Pair[]{
                        new Pair(cellMonitor4.gpsReady ? CellAnalysis2.arabicUi ? "\u062e\u0631\u064a\u0637\u0629 \u062d\u0631\u0627\u0631\u064a\u0629: \u0625\u062e\u0641\u0627\u0621" : "Coverage heatmap: hide" : CellAnalysis2.arabicUi ? "\u062e\u0631\u064a\u0637\u0629 \u062d\u0631\u0627\u0631\u064a\u0629: \u0625\u0638\u0647\u0627\u0631" : "Coverage heatmap: show", new MenuAction(9, mainActivity6)),
                        new Pair(CellAnalysis2.pickLocalized("Heatmap: add recordings", "\u062e\u0631\u064a\u0637\u0629 \u062d\u0631\u0627\u0631\u064a\u0629: \u0623\u0636\u0641 \u062a\u0633\u062c\u064a\u0644\u0627\u062a"), new MenuAction(10, mainActivity6)),
                        new Pair(CellAnalysis2.pickLocalized("Heatmap: clear", "\u062e\u0631\u064a\u0637\u0629 \u062d\u0631\u0627\u0631\u064a\u0629: \u0645\u0633\u062d"), new MenuAction(11, mainActivity6)),
                        new Pair(CellAnalysis2.pickLocalized(cellMonitor4.enabled4 ? "Sector reach: hide" : "Sector reach: show", cellMonitor4.enabled4 ? "\u0645\u062f\u0649 \u0627\u0644\u0642\u0637\u0627\u0639\u0627\u062a: \u0625\u062e\u0641\u0627\u0621" : "\u0645\u062f\u0649 \u0627\u0644\u0642\u0637\u0627\u0639\u0627\u062a: \u0625\u0638\u0647\u0627\u0631"), new MenuAction(12, mainActivity6)),
                        new Pair(CellAnalysis2.pickLocalized(cellMonitor4.autoPing ? "Interference & antenna direction: hide" : "Interference & antenna direction: show", cellMonitor4.autoPing ? "\u0627\u0644\u062a\u0634\u0648\u064a\u0634 \u0648\u0627\u062a\u062c\u0627\u0647 \u0627\u0644\u0647\u0648\u0627\u0626\u064a: \u0625\u062e\u0641\u0627\u0621" : "\u0627\u0644\u062a\u0634\u0648\u064a\u0634 \u0648\u0627\u062a\u062c\u0627\u0647 \u0627\u0644\u0647\u0648\u0627\u0626\u064a: \u0625\u0638\u0647\u0627\u0631"), new MenuAction(13, mainActivity6)),
                        new Pair(ViewUtilsKt.joinThree(CellAnalysis2.pickLocalized("Simulation layer", "\u0637\u0628\u0642\u0629 \u0627\u0644\u0645\u062d\u0627\u0643\u0627\u0629"), ": ", MainActivity.describeValueKind()), new MenuAction(14, mainActivity6)),
                        new Pair(OverlayData.loaded ? CellAnalysis2.pickLocalized("Analysis layer", "\u0637\u0628\u0642\u0629 \u0627\u0644\u062a\u062d\u0644\u064a\u0644") + " (" + OverlayData.summary + "): " + CellAnalysis2.pickLocalized("hide", "\u0625\u062e\u0641\u0627\u0621") : CellAnalysis2.pickLocalized("Analysis layer: show last result", "\u0637\u0628\u0642\u0629 \u0627\u0644\u062a\u062d\u0644\u064a\u0644: \u0623\u0638\u0647\u0631 \u0622\u062e\u0631 \u0646\u062a\u064a\u062c\u0629"), new MenuAction(15, mainActivity6)),
                        new Pair(CellAnalysis2.pickLocalized("Predefined route: load (KML/CSV)", "\u0645\u0633\u0627\u0631 \u0645\u064f\u0639\u0631\u0651\u0641 \u0645\u0633\u0628\u0642\u0627\u064b: \u062a\u062d\u0645\u064a\u0644 (KML/CSV)"), new MenuAction(16, mainActivity6)),
                        new Pair(CellAnalysis2.pickLocalized("Predefined route: clear", "\u0645\u0633\u0627\u0631 \u0645\u064f\u0639\u0631\u0651\u0641 \u0645\u0633\u0628\u0642\u0627\u064b: \u0645\u0633\u062d"), new MenuAction(17, mainActivity6)),
                        new Pair(CellAnalysis2.pickLocalized("Save current screen layout as a workspace...", "\u062d\u0641\u0638 \u062a\u062e\u0637\u064a\u0637 \u0627\u0644\u0634\u0627\u0634\u0629 \u0627\u0644\u062d\u0627\u0644\u064a \u0643\u0645\u0633\u0627\u062d\u0629 \u0639\u0645\u0644..."), new MenuAction(7, mainActivity6)),
                        new Pair(CellAnalysis2.pickLocalized("Load a saved workspace", "\u062a\u062d\u0645\u064a\u0644 \u0645\u0633\u0627\u062d\u0629 \u0639\u0645\u0644 \u0645\u062d\u0641\u0648\u0638\u0629"), new MenuAction(8, mainActivity6))}), true);
                return Unit.INSTANCE;
            case 9:
                MainActivity mainActivity7 = this.activity;
                CellMonitor cellMonitor5 = mainActivity7.monitor;
                if (cellMonitor5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // Both counts are taken once, before the menu is built. missingCount adds the
                // collectTopCells result size to the namelessFills size.
                int unknownCount = cellMonitor5.discoveredCells.size();
                int cacheSize = cellMonitor5.namelessFills.size();
                int missingCount = cellMonitor5.collectTopCells().size() + cacheSize;
                // The counts are printed in parentheses after their labels. For example,
                // unknownCount 3 and missingCount 6 give "(3)" and "(6)", and the last entry shows
                // the current sites size.
                mainActivity7.showMenu(CellAnalysis2.pickLocalized("Towers", "\u0627\u0644\u0623\u0628\u0631\u0627\u062c"), (List) CollectionsKt.listOf((Object[]) new Pair[]{
                        new Pair(CellAnalysis2.pickLocalized("Import towers (CSV, KML/KMZ, GeoJSON)", "\u0627\u0633\u062a\u064a\u0631\u0627\u062f \u0627\u0644\u0623\u0628\u0631\u0627\u062c (CSV, KML/KMZ, GeoJSON)"), new MenuAction2(8, mainActivity7)),
                        new Pair(CellAnalysis2.pickLocalized("Add a tower: long-press its place on the map", "\u0625\u0636\u0627\u0641\u0629 \u0628\u0631\u062c: \u0627\u0636\u063a\u0637 \u0645\u0637\u0648\u0651\u0644\u0627\u064b \u0639\u0644\u0649 \u0645\u0643\u0627\u0646\u0647 \u0641\u064a \u0627\u0644\u062e\u0631\u064a\u0637\u0629"), new MenuAction2(9, mainActivity7)),
                        new Pair(CellAnalysis2.pickLocalized("Unknown cells -> sites file", "\u062e\u0644\u0627\u064a\u0627 \u0645\u062c\u0647\u0648\u0644\u0629 -> \u0645\u0644\u0641 \u0627\u0644\u0645\u0648\u0627\u0642\u0639") + " (" + unknownCount + ")", new MenuAction2(10, mainActivity7)),
                        new Pair(CellAnalysis2.pickLocalized("Fill missing PCI/CI from recording", "\u0645\u0644\u0621 PCI/CI \u0627\u0644\u0646\u0627\u0642\u0635 \u0645\u0646 \u062a\u0633\u062c\u064a\u0644") + " (" + missingCount + ")", new MenuAction2(11, mainActivity7)),
                        new Pair(CellAnalysis2.pickLocalized("Save towers as CSV (Downloads/BrabeVik)", "\u062d\u0641\u0638 \u0627\u0644\u0623\u0628\u0631\u0627\u062c \u0643\u0640 CSV (Downloads/BrabeVik)"), new MenuAction2(12, mainActivity7)),
                        new Pair(CellAnalysis2.pickLocalized("Sites CSV format: help", "\u0635\u064a\u063a\u0629 \u0645\u0644\u0641 \u0627\u0644\u0645\u0648\u0627\u0642\u0639 CSV: \u0645\u0633\u0627\u0639\u062f\u0629"), new MenuAction2(13, mainActivity7)),
                        new Pair(CellAnalysis2.pickLocalized("Remove all tower sites", "\u0625\u0632\u0627\u0644\u0629 \u0643\u0644 \u0645\u0648\u0627\u0642\u0639 \u0627\u0644\u0623\u0628\u0631\u0627\u062c") + " (" + cellMonitor5.sites.size() + ")", new MenuAction2(14, mainActivity7))}), true);
                return Unit.INSTANCE;
            case 10:
                MainActivity mainActivity8 = this.activity;
                // sig_rec defaults to false when it is absent. Its value is also passed to
                // TestToolAction, so the action receives the state the label shows.
                boolean z = mainActivity8.getSharedPreferences("brabevik", 0).getBoolean("sig_rec", false);
                CellMonitor cellMonitor6 = mainActivity8.monitor;
                if (cellMonitor6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // autoTestMin and autoPingSec of 0 show OFF. Any other value goes through
                // concatStringIntString, so 15 minutes becomes "every 15 min". Indoor mode reads
                // autoStart, alerts read enabled3, and voice announcements read cellsReady.
                mainActivity8.showMenu(CellAnalysis2.pickLocalized("Test tools", "\u0623\u062f\u0648\u0627\u062a \u0627\u0644\u0627\u062e\u062a\u0628\u0627\u0631"), (List) CollectionsKt.listOf((Object[]) new Pair[]{
                        new Pair(CellAnalysis2.pickLocalized("Auto speed test: ", "\u0627\u062e\u062a\u0628\u0627\u0631 \u0633\u0631\u0639\u0629 \u062a\u0644\u0642\u0627\u0626\u064a: ") + (cellMonitor6.autoTestMin == 0 ? CellAnalysis2.pickLocalized("OFF", "\u0625\u064a\u0642\u0627\u0641") : CellAnalysis2.pickLocalized(ViewUtilsKt.concatStringIntString(cellMonitor6.autoTestMin, "every ", " min"), "\u0643\u0644 " + cellMonitor6.autoTestMin + " \u062f")), new SettingsAction(28, mainActivity8)),
                        new Pair(CellAnalysis2.pickLocalized("Auto ping test (light, almost no data): ", "\u0627\u062e\u062a\u0628\u0627\u0631 ping \u062a\u0644\u0642\u0627\u0626\u064a (\u062e\u0641\u064a\u0641\u060c \u0628\u0644\u0627 \u062a\u0642\u0631\u064a\u0628\u0627\u064b \u0623\u064a \u062f\u0627\u062a\u0627): ") + (cellMonitor6.autoPingSec == 0 ? CellAnalysis2.pickLocalized("OFF", "\u0625\u064a\u0642\u0627\u0641") : CellAnalysis2.pickLocalized(ViewUtilsKt.concatStringIntString(cellMonitor6.autoPingSec, "every ", " s"), "\u0643\u0644 " + cellMonitor6.autoPingSec + " \u062b")), new MenuAction2(0, mainActivity8)),
                        new Pair(CellAnalysis2.pickLocalized(cellMonitor6.autoStart ? "Indoor mode: ON (tap the map where you are)" : "Indoor mode: OFF", cellMonitor6.autoStart ? "\u0627\u0644\u0648\u0636\u0639 \u0627\u0644\u062f\u0627\u062e\u0644\u064a: \u062a\u0634\u063a\u064a\u0644 (\u0627\u0646\u0642\u0631 \u0627\u0644\u062e\u0631\u064a\u0637\u0629 \u0623\u064a\u0646 \u0623\u0646\u062a)" : "\u0627\u0644\u0648\u0636\u0639 \u0627\u0644\u062f\u0627\u062e\u0644\u064a: \u0625\u064a\u0642\u0627\u0641"), new MenuAction2(1, mainActivity8)),
                        new Pair(CellAnalysis2.pickLocalized(cellMonitor6.enabled3 ? "Alerts: ON" : "Alerts: OFF", cellMonitor6.enabled3 ? "\u0627\u0644\u062a\u0646\u0628\u064a\u0647\u0627\u062a: \u062a\u0634\u063a\u064a\u0644" : "\u0627\u0644\u062a\u0646\u0628\u064a\u0647\u0627\u062a: \u0625\u064a\u0642\u0627\u0641"), new MenuAction2(2, mainActivity8)),
                        new Pair(CellAnalysis2.pickLocalized(cellMonitor6.cellsReady ? "Voice announcements: ON" : "Voice announcements: OFF", cellMonitor6.cellsReady ? "\u0625\u0639\u0644\u0627\u0646\u0627\u062a \u0635\u0648\u062a\u064a\u0629: \u062a\u0634\u063a\u064a\u0644" : "\u0625\u0639\u0644\u0627\u0646\u0627\u062a \u0635\u0648\u062a\u064a\u0629: \u0625\u064a\u0642\u0627\u0641"), new MenuAction2(3, mainActivity8)),
                        new Pair(CellAnalysis2.pickLocalized(z ? "Signalling (RRC, root) with REC: ON" : "Signalling (RRC, root) with REC: OFF", z ? "\u0627\u0644\u0625\u0634\u0627\u0631\u0629 (RRC\u060c \u062c\u0630\u0631) \u0645\u0639 REC: \u062a\u0634\u063a\u064a\u0644" : "\u0627\u0644\u0625\u0634\u0627\u0631\u0629 (RRC\u060c \u062c\u0630\u0631) \u0645\u0639 REC: \u0625\u064a\u0642\u0627\u0641"), new TestToolAction(mainActivity8, z)),
                        new Pair(CellAnalysis2.pickLocalized("Lock network type / LTE band (root)", "\u0642\u0641\u0644 \u0646\u0648\u0639 \u0627\u0644\u0634\u0628\u0643\u0629 / LTE band (\u062c\u0630\u0631)"), new MenuAction2(5, mainActivity8)),
                        new Pair(CellAnalysis2.pickLocalized("SIM / network filter", "\u0641\u0644\u062a\u0631 SIM / \u0627\u0644\u0634\u0628\u0643\u0629"), new MenuAction2(6, mainActivity8)),
                        new Pair(CellAnalysis2.pickLocalized("Open network settings (choose 2G/3G/4G/5G yourself)", "\u0641\u062a\u062d \u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0627\u0644\u0634\u0628\u0643\u0629 (\u0627\u062e\u062a\u0631 2G/3G/4G/5G \u0628\u0646\u0641\u0633\u0643)"), new MenuAction2(7, mainActivity8)),
                        new Pair(CellAnalysis2.pickLocalized("Compare two phones live (same code, any location)", "\u0642\u0627\u0631\u0646 \u0647\u0627\u062a\u0641\u064a\u0646 \u0645\u0628\u0627\u0634\u0631\u0629 (\u0646\u0641\u0633 \u0627\u0644\u0631\u0645\u0632\u060c \u0623\u064a \u0645\u0643\u0627\u0646)"), new SettingsAction(23, mainActivity8)),
                        new Pair(CellAnalysis2.pickLocalized("Call test: dial + auto hang up (root)", "\u0627\u062e\u062a\u0628\u0627\u0631 \u0645\u0643\u0627\u0644\u0645\u0629: \u0627\u062a\u0635\u0627\u0644 + \u0625\u0646\u0647\u0627\u0621 \u062a\u0644\u0642\u0627\u0626\u064a (\u062c\u0630\u0631)"), new SettingsAction(25, mainActivity8)),
                        new Pair(CellAnalysis2.pickLocalized("Attach/Detach test: toggle airplane mode (root)", "\u0627\u062e\u062a\u0628\u0627\u0631 Attach/Detach: \u062a\u0628\u062f\u064a\u0644 \u0648\u0636\u0639 \u0627\u0644\u0637\u064a\u0631\u0627\u0646 (\u062c\u0630\u0631)"), new SettingsAction(27, mainActivity8))}), true);
                return Unit.INSTANCE;
            case 11:
                MainActivity mainActivity9 = this.activity;
                CellMonitor cellMonitor7 = mainActivity9.monitor;
                if (cellMonitor7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // These three values are read fresh each time case 11 runs, so each label shows
                // the current stored state.
                boolean showMeasure = mainActivity9.getSharedPreferences("brabevik", 0).getBoolean("show_measure", false);
                boolean darkMode = mainActivity9.isDarkMode();
                boolean keepOn = mainActivity9.getSharedPreferences("brabevik", 0).getBoolean("keep_on", false);
                // isBlank is true for an empty or whitespace-only URL. In that case the URL entry
                // gets the not-set suffix.
                String serverNotSet = StringsKt.isBlank(CellAnalysis2.getLicenseBaseUrl(mainActivity9)) ? CellAnalysis2.pickLocalized(" (not set)", " (\u063a\u064a\u0631 \u0645\u062d\u062f\u0651\u062f)") : "";
                String licenseStatus;
                // A blank server URL means the free status. Otherwise the status is licensed, days
                // left in the trial, or trial ended.
                if (StringsKt.isBlank(CellAnalysis2.getLicenseBaseUrl(mainActivity9))) {
                    licenseStatus = "free (no license server set)";
                } else {
                    // The stored expiry defaults to 0 when absent, so with no stored value the
                    // check below never passes.
                    long validUntil = mainActivity9.getSharedPreferences("brabevik", 0).getLong("license_valid_until", 0L);
                    long now = System.currentTimeMillis();
                    boolean licensed = false;
                    if (validUntil > now) {
                        // a valid license also needs a successful server check within the last three days
                        long sinceLastOk = now - mainActivity9.getSharedPreferences("brabevik", 0).getLong("license_last_ok", 0L);
                        // The bound 259200001 is exclusive, so up to 259,200,000 ms (3 × 24 ×
                        // 3,600,000) passes. A negative difference, with license_last_ok later
                        // than the clock, fails.
                        licensed = 0L <= sinceLastOk && sinceLastOk < 259200001L;
                    }
                    // When not licensed, isWithinTwoWeeks chooses the trial text with
                    // getTrialDaysLeft (5 gives "free trial: 5 day(s) left"). Otherwise the text
                    // asks for a key.
                    licenseStatus = licensed ? "licensed" : CellAnalysis2.isWithinTwoWeeks(mainActivity9) ? ViewUtilsKt.concatStringIntString(CellAnalysis2.getTrialDaysLeft(mainActivity9), "free trial: ", " day(s) left") : "trial ended - activate a key";
                }
                // The language label is picked directly on arabicUi. The ping-pong label uses
                // integer division, so a lastUpdateMillis of 45999 shows 45 s. The satellite label
                // shows getSatMax and baseZoom.
                mainActivity9.showMenu(CellAnalysis2.pickLocalized("Settings & system", "\u0627\u0644\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0648\u0627\u0644\u0646\u0638\u0627\u0645"), (List) CollectionsKt.listOf((Object[]) new Pair[]{
                        new Pair(CellAnalysis2.arabicUi ? "Language: \u0627\u0644\u0639\u0631\u0628\u064a\u0629 (tap for English)" : "\u0627\u0644\u0644\u063a\u0629: English (\u0627\u0636\u063a\u0637 \u0644\u0644\u0639\u0631\u0628\u064a\u0629)", new SettingsAction(12, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized("Refresh rate, weak-signal alert", "\u0645\u0639\u062f\u0651\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b\u060c \u062a\u0646\u0628\u064a\u0647 \u0627\u0644\u0625\u0634\u0627\u0631\u0629 \u0627\u0644\u0636\u0639\u064a\u0641\u0629"), new SettingsAction(13, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized("Ping-pong window", "\u0646\u0627\u0641\u0630\u0629 ping-pong") + ": " + (cellMonitor7.lastUpdateMillis / 1000) + " s", new SettingsAction(14, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized("Min distance between points", "\u0623\u062f\u0646\u0649 \u0645\u0633\u0627\u0641\u0629 \u0628\u064a\u0646 \u0627\u0644\u0646\u0642\u0627\u0637") + ": " + cellMonitor7.scale + " m", new SettingsAction(15, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized("Marker size", "\u062d\u062c\u0645 \u0627\u0644\u0639\u0644\u0627\u0645\u0629") + ": " + mainActivity9.getMarkerPercent() + "%", new SettingsAction(16, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized("Satellite max zoom", "\u0623\u0642\u0635\u0649 \u062a\u0643\u0628\u064a\u0631 \u0644\u0644\u0642\u0645\u0631 \u0627\u0644\u0635\u0646\u0627\u0639\u064a") + ": " + mainActivity9.getSatMax() + " (+" + mainActivity9.baseZoom + " overzoom)", new SettingsAction(17, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized(showMeasure ? "Measure tool: hide the buttons" : "Measure tool: show the buttons", showMeasure ? "\u0623\u062f\u0627\u0629 \u0627\u0644\u0642\u064a\u0627\u0633: \u0625\u062e\u0641\u0627\u0621 \u0627\u0644\u0623\u0632\u0631\u0627\u0631" : "\u0623\u062f\u0627\u0629 \u0627\u0644\u0642\u064a\u0627\u0633: \u0625\u0638\u0647\u0627\u0631 \u0627\u0644\u0623\u0632\u0631\u0627\u0631"), new SettingsAction(18, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized(darkMode ? "Light mode" : "Dark mode", darkMode ? "\u0627\u0644\u0648\u0636\u0639 \u0627\u0644\u0641\u0627\u062a\u062d" : "\u0627\u0644\u0648\u0636\u0639 \u0627\u0644\u062f\u0627\u0643\u0646"), new SettingsAction(19, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized(keepOn ? "Keep screen on: ON" : "Keep screen on: OFF", keepOn ? "\u0625\u0628\u0642\u0627\u0621 \u0627\u0644\u0634\u0627\u0634\u0629 \u0645\u0636\u064a\u0626\u0629: \u062a\u0634\u063a\u064a\u0644" : "\u0625\u0628\u0642\u0627\u0621 \u0627\u0644\u0634\u0627\u0634\u0629 \u0645\u0636\u064a\u0626\u0629: \u0625\u064a\u0642\u0627\u0641"), new SettingsAction(20, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized("Battery & background check", "\u0641\u062d\u0635 \u0627\u0644\u0628\u0637\u0627\u0631\u064a\u0629 \u0648\u0627\u0644\u062e\u0644\u0641\u064a\u0629"), new SettingsAction(6, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized("Diagnostic log (recording events)", "\u0633\u062c\u0644 \u0627\u0644\u062a\u0634\u062e\u064a\u0635 (\u0623\u062d\u062f\u0627\u062b \u0627\u0644\u062a\u0633\u062c\u064a\u0644)"), new SettingsAction(7, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized("Delete all local data (keeps Downloads files)", "\u062d\u0630\u0641 \u0643\u0644 \u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a \u0627\u0644\u0645\u062d\u0644\u064a\u0629 (\u064a\u064f\u0628\u0642\u064a \u0645\u0644\u0641\u0627\u062a Downloads)"), new SettingsAction(8, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized("License server URL", "\u0631\u0627\u0628\u0637 \u062e\u0627\u062f\u0645 \u0627\u0644\u062a\u0631\u062e\u064a\u0635").concat(serverNotSet), new SettingsAction(9, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized("License", "\u0627\u0644\u062a\u0631\u062e\u064a\u0635") + ": " + licenseStatus + CellAnalysis2.pickLocalized(" (tap to activate / renew)", " (\u0627\u0636\u063a\u0637 \u0644\u0644\u062a\u0641\u0639\u064a\u0644 / \u0627\u0644\u062a\u062c\u062f\u064a\u062f)"), new SettingsAction(10, mainActivity9)),
                        new Pair(CellAnalysis2.pickLocalized("About BrabeVik", "\u0639\u0646 BrabeVik"), new SettingsAction(11, mainActivity9))}), true);
                return Unit.INSTANCE;
            case 12:
                // Returns the formatted sector report, or the bare note when no sectors matched.
                return buildSectorReport();
            case 13:
                // Cases 13 and 14 always set calibrated and updating as opposites, so after either
                // one exactly one of the two is true. Both then switch to tab 1 so the next map
                // tap can be taken.
                // Case 13 places a new tower (updating, as TowerTapHandler reads it) and case 14
                // edits an existing antenna (calibrated), as their toasts say.
                CoverageModel.calibrated = false;
                CoverageModel.updating = true;
                this.activity.selectTab(1);
                // Toast duration 1 is Toast.LENGTH_LONG. The default branch uses 0, LENGTH_SHORT.
                Toast.makeText(this.activity, CellAnalysis2.arabicUi ? "\u0627\u0646\u0642\u0631 \u0627\u0644\u062e\u0631\u064a\u0637\u0629 \u0641\u064a \u0645\u0643\u0627\u0646 \u0627\u0644\u0628\u0631\u062c \u0627\u0644\u062c\u062f\u064a\u062f" : "Tap the map where the new tower goes", 1).show();
                return Unit.INSTANCE;
            case 14:
                CoverageModel.calibrated = true;
                CoverageModel.updating = false;
                this.activity.selectTab(1);
                Toast.makeText(this.activity, CellAnalysis2.arabicUi ? "\u0627\u0646\u0642\u0631 \u0639\u0644\u0649 \u0627\u0644\u0628\u0631\u062c \u0623\u0648 \u0628\u062c\u0627\u0646\u0628\u0647" : "Tap on or near the tower", 1).show();
                return Unit.INSTANCE;
            case 15:
                // Reruns the simulation with the current CoverageModel settings; nothing is reset
                // first.
                this.activity.runSimulation();
                return Unit.INSTANCE;
            case 16:
                // siteFilter cycles through 0, 1, 2, 3 and back, so 3 becomes (3 + 1) % 4 = 0.
                CoverageModel.siteFilter = (CoverageModel.siteFilter + 1) % 4;
                // A non-zero filter with no lastResult runs the simulation, for example 0 to 1 on
                // a fresh scenario. Otherwise the map is only redrawn and tab 1 selected, as when
                // 3 wraps to 0.
                if (CoverageModel.siteFilter != 0 && CoverageModel.lastResult == null) {
                    this.activity.runSimulation();
                } else {
                    View view = this.activity.mapView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mapView");
                        throw null;
                    }
                    view.invalidate();
                    this.activity.selectTab(1);
                }
                return Unit.INSTANCE;
            case 17:
                CoverageModel.strictBand = !CoverageModel.strictBand;
                // lastResult is cleared before the rerun, so no result computed under the old
                // strictBand value stays stored.
                CoverageModel.lastResult = null;
                this.activity.runSimulation();
                return Unit.INSTANCE;
            case 18:
                MainActivity mainActivity13 = this.activity;
                CellMonitor cellMonitor8 = mainActivity13.monitor;
                if (cellMonitor8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mon");
                    throw null;
                }
                // Bands are taken from the samples of the monitor's sites, and null bands are
                // skipped.
                ArrayList collectSamples = CoverageModel.collectSamples(cellMonitor8.sites);
                ArrayList<Integer> arrayList2 = new ArrayList<>();
                Iterator it2 = collectSamples.iterator();
                while (it2.hasNext()) {
                    Integer num = ((CellInfo2) it2.next()).band;
                    if (num != null) {
                        arrayList2.add(num);
                    }
                }
                // distinct, then sorted ascending. For example, bands 300, null, 100 and 300 give
                // [100, 300].
                List carriers = CollectionsKt.sorted(CollectionsKt.distinct(arrayList2));
                // With no carriers, a long toast is shown and no dialog opens.
                if (carriers.isEmpty()) {
                    Toast.makeText(mainActivity13, CellAnalysis2.arabicUi ? "\u0645\u0644\u0641 \u0627\u0644\u0623\u0628\u0631\u0627\u062c \u0644\u064a\u0633 \u0641\u064a\u0647 \u062d\u0648\u0627\u0645\u0644 (EARFCN). \u0623\u0636\u0641 \u0648\u0627\u062d\u062f\u0627\u064b \u0644\u0642\u0637\u0627\u0639 \u0623\u0648\u0644\u0627\u064b." : "Your tower file has no carriers (EARFCN). Add one to a sector first.", 1).show();
                } else {
                    // The label list is presized to the carrier count and filled in the same order
                    // as carriers.
                    ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(carriers, 10));
                    Iterator it3 = carriers.iterator();
                    while (it3.hasNext()) {
                        int intValue = ((Number) it3.next()).intValue();
                        // A negative bandIndexOf prints as "-" instead of a priority number.
                        int bandIndexOf = CoverageModel.bandIndexOf(intValue);
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append(CoverageModel.bandName(intValue));
                        sb3.append(" ");
                        sb3.append(intValue);
                        sb3.append("   ");
                        sb3.append(CellAnalysis2.arabicUi ? "\u0627\u0644\u0623\u0648\u0644\u0648\u064a\u0629" : "priority");
                        sb3.append(" ");
                        sb3.append(bandIndexOf < 0 ? "-" : String.valueOf(bandIndexOf));
                        // "(changed)" marks a carrier that has a key in indexByCell.
                        sb3.append(CoverageModel.indexByCell.containsKey(Integer.valueOf(intValue)) ? "  ".concat(CellAnalysis2.arabicUi ? "(\u0645\u064f\u063a\u064a\u0651\u0631)" : "(changed)") : "");
                        arrayList3.add(sb3.toString());
                    }
                    String[] array = (String[]) arrayList3.toArray(new String[0]);
                    // ChoiceDialogListener receives the same sorted carriers list, so a tapped row
                    // index matches the carrier it labels. The Close button has a null listener
                    // and only dismisses the dialog.
                    new AlertDialog.Builder(mainActivity13).setTitle(CellAnalysis2.arabicUi ? "\u0623\u0648\u0644\u0648\u064a\u0629 \u0627\u0644\u062d\u0627\u0645\u0644 (\u0627\u0644\u0623\u0639\u0644\u0649 \u064a\u0631\u0628\u062d)" : "Carrier priority (higher wins)").setItems((CharSequence[]) array, new ChoiceDialogListener(carriers, mainActivity13, 3)).setNegativeButton(CellAnalysis2.arabicUi ? "\u0625\u063a\u0644\u0627\u0642" : "Close", null).show();
                }
                return Unit.INSTANCE;
            default:
                // Resets the whole scenario: antenna parameters, extra sites, the indexByCell
                // changes, counter and the cached result. siteFilter returns to 0, the first state
                // of case 16's cycle.
                CoverageModel.antennaParams.clear();
                CoverageModel.extraSites.clear();
                CoverageModel.indexByCell.clear();
                CoverageModel.counter = 0;
                CoverageModel.lastResult = null;
                CoverageModel.siteFilter = 0;
                View view5 = this.activity.mapView;
                if (view5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mapView");
                    throw null;
                }
                // Redraws the map so the cleared scenario disappears, then shows a short toast.
                view5.invalidate();
                Toast.makeText(this.activity, CellAnalysis2.arabicUi ? "\u062a\u0645 \u0645\u0633\u062d \u0627\u0644\u0633\u064a\u0646\u0627\u0631\u064a\u0648" : "Scenario cleared", 0).show();
                return Unit.INSTANCE;
        }
    }
}
