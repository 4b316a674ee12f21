/*
 * Turns one recording into a single text made of two sections. The first is a PCI conflict audit
 * from CellAnalysis2.auditPci: counts, then up to ten serving cells with their conflicting
 * neighbours and PCIs to test. The second is an interferer ranking that
 * CellAnalysis2.analyzeInterference computes from the same readings. invoke parses the file again
 * on each call. If parsing fails, only a fixed message is returned and neither section is built.
 */
package app.brabevik;

import com.example.brabevik.MainActivity;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Builds the drive PCI audit and the interferer ranking for one recording. */
public final class PciAuditReport extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final String folder;
    public final String fileName;
    public final List   towerList;
    public final MainActivity activity;

    public PciAuditReport(String folder, String fileName, List list, MainActivity mainActivity) {
        // Passing 0 to the Lambda base sets the arity to zero, matching Function0.invoke, which
        // takes no arguments.
        super(0);
        this.folder    = folder;
        this.fileName = fileName;
        this.towerList     = list;
        this.activity      = mainActivity;
    }

    @Override
    public final Object invoke() {
        DriveTestReport  byFile   = CellAnalysis2.parseLog(this.folder, this.fileName);
        String result;
        if (byFile == null) {
            result = "This file is not a BrabeVik recording.";
        } else {
            // The tower list is passed in alongside the drive so the audit can also use it. The
            // fixed true flag selects a mode of auditPci that is not shown here.
            PciAuditResult audit = CellAnalysis2.auditPci(byFile, this.towerList, true);

            StringBuilder sb = new StringBuilder("DRIVE PCI AUDIT\n");
            // count and limit give the seconds checked and skipped, for example "3600 seconds
            // checked (120 skipped: ...)".
            sb.append(audit.count + " seconds checked (" + audit.limit
                    + " skipped: no neighbours or no level). ");
            sb.append("A conflict = neighbour on the same carrier within " + 6
                    + " dB of the serving cell for at least 3 s, sharing a PCI group"
                    + " (LTE mod 6 / 3 / 30, NR mod 3 / 4 / 30). Carriers of one cell"
                    + " are merged.\n\n");
            List pairs = audit.conflicts;
            String auditText;
            // With no conflict pair only a short note is written and the counts and cell list are
            // skipped. The interferer ranking is still appended below.
            if (pairs.isEmpty()) {
                sb.append("No PCI conflict found in this recording.\n"
                        + "Limit: neighbour cell identities are not visible to the phone,"
                        + " so PCI confusion cannot be judged here.\n");
                auditText = sb.toString();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(auditText, "toString(...)");
            } else {
                int size   = pairs.size();
                List servingCells = audit.cells;
                int servingCount  = servingCells.size();
                Iterator highIt   = pairs.iterator();
                // Each pair is counted as high when isStable is true and as medium otherwise, so
                // the two counts always add up to size. The ++count < 0 test can only be true
                // after the counter wraps past Integer.MAX_VALUE, and it then stops via
                // throwCountOverflow.
                int highCount = 0;
                while (highIt.hasNext()) {
                    if (((CellMeasure) highIt.next()).isStable() && ++highCount < 0) {
                        kotlin.collections.CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
                int mediumCount = 0;
                Iterator mediumIt = pairs.iterator();
                while (mediumIt.hasNext()) {
                    if (!((CellMeasure) mediumIt.next()).isStable() && ++mediumCount < 0) {
                        kotlin.collections.CollectionsKt.throwCountOverflow();
                        throw null;
                    }
                }
                sb.append(size + " conflicting pair(s) on " + servingCount
                        + " serving cell(s): " + highCount + " high, " + mediumCount
                        + " medium.");
                sb.append("\nHigh = at least 10 s and poor serving SINR (below 5 dB"
                        + " in 30% of them or on average). The map shows where"
                        + " (letter C).\n\n--- Serving cells, worst first ---\n");
                // At most 10 serving cells are listed, in the order audit.cells holds them, which
                // the heading calls worst first.
                List take = kotlin.collections.CollectionsKt.take(servingCells, 10);
                Iterator servingIt = take.iterator();
                while (servingIt.hasNext()) {
                    TechGroup telNetAuthority2 = (TechGroup) servingIt.next();
                    String tech = telNetAuthority2.tech;
                    int number      = telNetAuthority2.index;
                    // A limit of -1 means no truncation, so every carrier is joined; "..." would
                    // appear only if a limit were set.
                    String cells = kotlin.collections.CollectionsKt.joinToString(
                            telNetAuthority2.cells, ", ", "", "", -1, "...", null);
                    int pairCount = telNetAuthority2.pairs.size();
                    int seconds = telNetAuthority2.sampleCount();
                    sb.append(tech + " PCI " + number + " (carriers " + cells + "): "
                            + pairCount + " conflicting neighbour(s), " + seconds + " s");
                    sb.append("\n");
                    // At most 4 conflicting neighbours are printed per serving cell, while
                    // pairCount above still shows the full number.
                    Iterator pairIt = kotlin.collections.CollectionsKt.take(telNetAuthority2.pairs, 4).iterator();
                    while (pairIt.hasNext()) {
                        CellMeasure cellGroup = (CellMeasure) pairIt.next();
                        int neighbourPci = cellGroup.valid;
                        String carriers = kotlin.collections.CollectionsKt.joinToString(
                                cellGroup.values, " + ", "", "", -1, "...", null);
                        // The level text uses the same isStable test as the high and medium
                        // counts, so a line marked High here is one of those counted as high.
                        String level = cellGroup.isStable() ? "High" : "Medium";
                        double d = cellGroup.mean;
                        String gapText;
                        // NaN gaps and SINR print "-". Other values use one decimal in US locale,
                        // so 3.46 prints "3.5" with a dot on every device.
                        if (Double.isNaN(d)) {
                            gapText = "-";
                        } else {
                            gapText = String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(d)}, 1));
                        }
                        double sinr = cellGroup.deviation;
                        String sinrText;
                        if (Double.isNaN(sinr)) {
                            sinrText = "-";
                        } else {
                            sinrText = String.format(Locale.US, "%.1f", Arrays.copyOf(new Object[]{Double.valueOf(sinr)}, 1));
                        }
                        sb.append("   vs PCI " + neighbourPci + ": " + carriers + ", " + cellGroup.count + " s, " + level + ", level gap " + gapText + " dB, SINR " + sinrText + " dB");
                        sb.append("\n");
                    }
                    // The candidate PCIs come from samples; an empty list prints the "none free"
                    // line instead of numbers.
                    List candidates = telNetAuthority2.samples;
                    sb.append(candidates.isEmpty() ? "   PCI to test: none free in the allowed range" : "   PCI to test: ".concat(kotlin.collections.CollectionsKt.joinToString(candidates, ", ", "", "", -1, "...", null)));
                    sb.append("\n");
                }
                // This fixed text explains the rules for choosing test PCIs and the limits of the
                // audit. It is appended after all cells and does not depend on the data.
                sb.append("\nHow the PCIs to test are chosen: free on every carrier of that cell (drive + tower file), at least 10 from used ones, outside the groups of ALL neighbours that were close, nearest to the current number first (planners keep PCI blocks per cluster). One new PCI is not offered first to two cells. They know nothing about PCIs elsewhere in the network or the reuse distance: confirm with the planning database before any change.\n"
                        + "Limit: neighbour cell identities are not visible to the phone," + " so PCI confusion (a cell with two neighbours of the same PCI) is not" + " judged here; the tower-file PCI audit does that.\n");
                auditText = sb.toString();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(auditText, "toString(...)");
            }
            // The interference analysis reads the converted readings on its own, so its results do
            // not depend on the audit above.
            List cellSamples = CellAnalysis2.toCellSamples(byFile.readings);
            Annotation interferen   = CellAnalysis2.analyzeInterference(cellSamples);
            MainActivity mainActivity  = this.activity;
            int initialState   = MainActivity.INITIAL_STATE;
            mainActivity.getClass();
            // The payload is read as a list of CellInterferer; its order sets the printed rank
            // numbers.
            List interferers = (List) interferen.payload;

            // By default the section is only the analysis note. The full ranking replaces it when
            // at least one interferer exists, and it repeats the note under Summary.
            String noteToAnnotations = interferen.note;
            if (!interferers.isEmpty()) {
                StringBuilder rankingSb = new StringBuilder();
                rankingSb.append("From " + interferen.index + " samples that carry neighbour cells.");
                rankingSb.append("\nclose = within 6 dB of the serving cell on the SAME carrier.\n\n");
                int rank = 0;
                Iterator interfererIt = interferers.iterator();
                while (interfererIt.hasNext()) {
                    // Ranks start at 1 because the counter is raised before the first line is
                    // printed.
                    rank++;
                    CellInterferer interferer = (CellInterferer) interfererIt.next();
                    rankingSb.append(rank + ". PCI " + interferer.pci + " / f" + interferer.earfcn);
                    // A mod-3 clash is tested first, so an interferer with both clashes shows only
                    // the "[!] mod 3" tag.
                    if (interferer.mod3Clash) {
                        rankingSb.append("   [!] mod 3");
                    } else if (interferer.mod6Clash) {
                        rankingSb.append("   mod 6");
                    }
                    rankingSb.append("\n");
                    rankingSb.append("   close " + interferer.closePercent + "% of that carrier (" + interferer.closeCount + " of " + interferer.seenCount + " seen)");
                    rankingSb.append("\n");
                    int median = interferer.medianDelta;
                    // A "+" is added for zero and positive deltas, so 0 prints "+0" and -4 prints
                    // "-4".
                    rankingSb.append("   median " + (median >= 0 ? "+" : "") + median + " dB vs serving, best ");
                    int best = interferer.bestDelta;
                    rankingSb.append((best >= 0 ? "+" : "") + best + " dB");
                    rankingSb.append("\n");
                    int sinrClose = interferer.sinrWhileClose;
                    // Integer.MAX_VALUE marks that no SINR figure exists, so the line is skipped.
                    // Values below 3 get the degraded tag, so 2 is flagged and 3 is not.
                    if (sinrClose != Integer.MAX_VALUE) {
                        rankingSb.append("   serving SINR while close: " + sinrClose + " dB");
                        rankingSb.append(sinrClose < 3 ? "  [!] degraded" : "");
                        rankingSb.append("\n");
                    }
                    // Only the first three competing PCIs are listed.
                    List competitors = kotlin.collections.CollectionsKt.take(interferer.competitors, 3);
                    rankingSb.append("   competed with PCI ".concat(kotlin.collections.CollectionsKt.joinToString(competitors, ", ", "", "", -1, "...", null)));
                    rankingSb.append("\n");
                    rankingSb.append("   -> ".concat(interferer.recommendation()));
                    rankingSb.append("\n\n");
                }
                rankingSb.append("-- Summary --\n");
                rankingSb.append(interferen.note);
                rankingSb.append("\n\nTwo cells on one carrier whose PCI have the same value mod"
                        + " 3 put their reference signals on the same subcarriers, so they"
                        + " collide: good RSRP with negative SINR. Changing the PCI of"
                        + " either one removes it.");
                noteToAnnotations = rankingSb.toString();
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(noteToAnnotations, "toString(...)");
            }
            // The audit text comes first, then the ranking header, then either the ranking or the
            // bare analysis note.
            result = ViewUtilsKt.joinThree(auditText, "\n\n--- INTERFERER RANKING (same recording) ---\n\n", noteToAnnotations);
        }
        return result;
    }
}
