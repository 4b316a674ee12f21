/*
 * Defines a zero-argument task whose behaviour is chosen by kind. Kind 0 fits CoverageModel's
 * path-loss parameters to a measured track, then builds coverage grids for the cells from
 * buildSamples and from selectEnabled. It stores the outcome in CoverageModel.lastResult and
 * returns a text report comparing the two. Any other kind formats a waiting message from an IntRef
 * and hands it to a callback. Kind 0 reads and writes CoverageModel's static fields. The fit runs
 * first, and its values are still in those fields when computeGrid and the report read them.
 */
package app.brabevik;

import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

public final class SimulationTask extends Lambda implements Function0 {
    /**
     * 0 selects the simulation, and any other value selects the waiting-message branch.
     */
    public final int kind;
    /**
     * Holds the list of sites for kind 0, or otherwise a Function1 that receives the message.
     */
    public final Object source;
    /**
     * Holds the list of TrackPoints for kind 0, or otherwise a Ref.IntRef whose element is placed
     * in the message.
     */
    public final Object resolve;

    public SimulationTask(Object first, Object second, int kind) {
        super(0);
        this.kind = kind;
        this.source = first;
        this.resolve = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                List sites = (List) this.source;
                List track = (List) this.resolve;
                Intrinsics.checkNotNullParameter(sites, "sites");
                Intrinsics.checkNotNullParameter(track, "track");
                // Only samples with a non-null channel can be matched, because channel is compared
                // with each track point's pci below.
                ArrayList buildSamples = CoverageModel.buildSamples(sites);
                ArrayList withChannel = new ArrayList();
                for (Object obj : buildSamples) {
                    if (((CellInfo2) obj).channel != null) {
                        withChannel.add(obj);
                    }
                }
                // Per matched track point: log-distance term, measured minus predicted RSRP, and the cell's frequency.
                ArrayList logDistances = new ArrayList();
                ArrayList residuals = new ArrayList();
                ArrayList frequencies = new ArrayList();
                if (!withChannel.isEmpty()) {
                    for (TrackPoint point : (List<TrackPoint>) track) {
                        // A point is skipped when rsrp is Integer.MAX_VALUE or -201, when lat is
                        // exactly 0.0, or when pci is Integer.MAX_VALUE.
                        if (point.rsrp != Integer.MAX_VALUE && point.rsrp != -201 && point.lat != 0.0d && point.pci != Integer.MAX_VALUE) {
                            ArrayList candidates = new ArrayList<>();
                            for (Object obj2 : withChannel) {
                                Integer channel = ((CellInfo2) obj2).channel;
                                if (channel != null && channel.intValue() == point.pci) {
                                    candidates.add(obj2);
                                }
                            }
                            if (!candidates.isEmpty()) {
                                CellInfo2 nearest = null;
                                double nearestDistance = Double.MAX_VALUE;
                                // The constant converts degrees to radians. Scaling longitude
                                // differences by cos(latitude) puts both axes in metres at 111320
                                // m per degree. At latitude 60, 0.001 degrees of longitude
                                // therefore counts as about 55.7 m.
                                double cos = Math.cos(point.lat * 0.017453292519943295d);
                                Iterator it = candidates.iterator();
                                // The nearest cell sharing the point's pci wins. On equal distance
                                // the earlier cell in list order is kept, because the comparison
                                // is strict.
                                while (it.hasNext()) {
                                    CellInfo2 cell = (CellInfo2) it.next();
                                    double distance = Math.hypot((point.lon - cell.lon) * 111320.0d * cos, (point.lat - cell.lat) * 111320.0d);
                                    if (distance < nearestDistance) {
                                        nearest = cell;
                                        nearestDistance = distance;
                                    }
                                }
                                // Matches closer than 60 m or farther than 6000 m add nothing to
                                // the fit.
                                if (!(nearest == null || nearestDistance < 60.0d || nearestDistance > 6000.0d)) {
                                    // Evaluate the model with intercept and slope cleared, then restore the fitted values.
                                    double savedExponent = CoverageModel.pathLossExponent;
                                    double savedTxPower = CoverageModel.txPower;
                                    double savedFrequency = CoverageModel.referenceFrequency;
                                    CoverageModel.txPower = 0.0d;
                                    CoverageModel.pathLossExponent = 0.0d;
                                    CoverageModel.referenceFrequency = Double.isNaN(nearest.score()) ? 1800.0d : nearest.score();
                                    double predicted = CoverageModel.predictRsrp(nearest, (point.lon - nearest.lon) * 111320.0d * cos, (point.lat - nearest.lat) * 111320.0d);
                                    // All three fields are restored right after the call. Each
                                    // point is therefore predicted from the same zeroed txPower
                                    // and exponent, and the fitted model is left as it was.
                                    CoverageModel.txPower = savedTxPower;
                                    CoverageModel.pathLossExponent = savedExponent;
                                    CoverageModel.referenceFrequency = savedFrequency;
                                    // The x term is -10·log10(distance in km): 2000 m gives about
                                    // -3.01, and 500 m gives +3.01. The three lists grow together,
                                    // so index i refers to the same point in each.
                                    logDistances.add(Double.valueOf(-10.0d * Math.log10(nearestDistance / 1000.0d)));
                                    residuals.add(Double.valueOf(((double) point.rsrp) - predicted));
                                    frequencies.add(Double.valueOf(nearest.score()));
                                }
                            }
                        }
                    }
                }
                // The match count is recorded even when it is too small to fit, because the report
                // reads it later.
                CoverageModel.sampleCount = logDistances.size();
                // With fewer than 40 matches the regression is skipped and fixed defaults are
                // installed, with rmsError set to NaN.
                if (logDistances.size() < 40) {
                    CoverageModel.txPower = -92.0d;
                    CoverageModel.pathLossExponent = 3.6d;
                    CoverageModel.referenceFrequency = 1800.0d;
                    CoverageModel.rmsError = Double.NaN;
                } else {
                    ArrayList knownFrequencies = new ArrayList<>();
                    for (Object obj3 : frequencies) {
                        if (!Double.isNaN(((Number) obj3).doubleValue())) {
                            knownFrequencies.add(obj3);
                        }
                    }
                    // The reference is the element at index size/2 of the sorted known
                    // frequencies, or 1800 if none are known. [800, 1800, 2600] gives 1800, and
                    // [800, 1800, 2100, 2600] gives 2100.
                    List sortedFrequencies = CollectionsKt.sorted(knownFrequencies);
                    CoverageModel.referenceFrequency = sortedFrequencies.isEmpty() ? 1800.0d : ((Number) sortedFrequencies.get(sortedFrequencies.size() / 2)).doubleValue();
                    int size = residuals.size();
                    // Each residual with a known frequency gains 20·log10(f / reference), so 2600
                    // against 1800 adds about 3.19 dB. Residuals whose frequency is NaN are left
                    // unchanged.
                    for (int i3 = 0; i3 < size; i3++) {
                        if (!Double.isNaN(((Number) frequencies.get(i3)).doubleValue())) {
                            residuals.set(i3, Double.valueOf(((Number) residuals.get(i3)).doubleValue() + (20.0d * Math.log10(((Number) frequencies.get(i3)).doubleValue() / CoverageModel.referenceFrequency))));
                        }
                    }
                    // Least-squares fit of the residuals against the log-distance term.
                    double w = CollectionsKt.averageOfDouble(logDistances);
                    double meanResidual = CollectionsKt.averageOfDouble(residuals);
                    double sxx = 0.0d;
                    double sxy = 0.0d;
                    int count = logDistances.size();
                    for (int i = 0; i < count; i++) {
                        double dx = ((Number) logDistances.get(i)).doubleValue() - w;
                        sxx += (((Number) logDistances.get(i)).doubleValue() - w) * dx;
                        sxy += (((Number) residuals.get(i)).doubleValue() - meanResidual) * (((Number) logDistances.get(i)).doubleValue() - w);
                    }
                    // The slope is sxy/sxx clamped to [2.2, 5.0], so a raw 6.1 becomes 5.0. When
                    // sxx is at most 1e-6, because the x terms are nearly equal, the slope falls
                    // back to 3.6.
                    double slope = sxx > 1.0E-6d ? RangesKt.coerceIn(sxy / sxx, 2.2d, 5.0d) : 3.6d;
                    CoverageModel.pathLossExponent = slope;
                    // The intercept puts the line through the two means. With mean residual -80,
                    // slope 3.5 and mean x 2, txPower becomes -87.
                    CoverageModel.txPower = meanResidual - (slope * w);
                    double sumSquares = 0.0d;
                    // rmsError is the root mean square of each adjusted residual's distance from
                    // the fitted line, taken over all matched points.
                    for (int i4 = 0; i4 < logDistances.size(); i4++) {
                        double error = ((Number) residuals.get(i4)).doubleValue() - (CoverageModel.txPower + (CoverageModel.pathLossExponent * ((Number) logDistances.get(i4)).doubleValue()));
                        sumSquares += error * error;
                    }
                    CoverageModel.rmsError = Math.sqrt(sumSquares / ((double) logDistances.size()));
                }
                // The before set holds every sample from buildSamples, not only those with a
                // channel. The after set comes from selectEnabled, and its visible cells are
                // treated as added.
                ArrayList cellsBefore = CoverageModel.buildSamples(sites);
                ArrayList cellsAfter = CoverageModel.selectEnabled(sites);
                ArrayList addedCells = new ArrayList();
                Iterator it8 = cellsAfter.iterator();
                while (it8.hasNext()) {
                    CellInfo2 cellInfo2 = (CellInfo2) it8.next();
                    if (cellInfo2.visible) {
                        addedCells.add(cellInfo2);
                    }
                }
                // The bounds cover the before cells plus the visible after cells. A null grid
                // yields a null result and, at the end, the fallback message.
                Grid grid = CoverageModel.computeGridBounds(CollectionsKt.plus(cellsBefore, addedCells));
                Settings2 result;
                if (grid == null) {
                    result = null;
                } else {
                    ChartData before = CoverageModel.computeGrid(grid, cellsBefore);
                    ChartData after = CoverageModel.computeGrid(grid, cellsAfter);
                    // Both grids share one Grid, so their values line up cell by cell. delta is
                    // after minus before, so -108 becoming -101 gives 7.
                    int length = before.values.length;
                    float[] delta = new float[length];
                    for (int i = 0; i < length; i++) {
                        delta[i] = after.values[i] - before.values[i];
                    }
                    StringBuilder builder = new StringBuilder();
                    CoverageStats statsBefore = CoverageModel.summarize(before);
                    CoverageStats statsAfter = CoverageModel.summarize(after);
                    // The product of cols and rows is the divisor that turns per-carrier cell
                    // counts into area percentages.
                    double pixelCount = grid.cols * grid.rows;
                    builder.append(ViewUtilsKt.concatMixedFive("SECTOR SIMULATION  (", cellsBefore.size(), " cells before, ", cellsAfter.size(),
                            " after)"));
                    builder.append("\n");
                    // Width and height in km are cell counts times cellSize in metres, so 120
                    // columns of 50 m gives 6.0.
                    String widthKm = CoverageModel.formatOneDecimal(grid.cols * grid.cellSize / 1000.0d);
                    String heightKm = CoverageModel.formatOneDecimal(grid.rows * grid.cellSize / 1000.0d);
                    int cellSizeM = (int) grid.cellSize;
                    builder.append(ViewUtilsKt.newBuilderStrings("Area ", widthKm, " x ", heightKm, " km, cell ").append(cellSizeM).append(" m").toString());
                    builder.append("\nPhone picks: ");
                    builder.append(CoverageModel.strictBand ? "the network priorities (idle reselection)" : "the strongest signal");
                    builder.append("\n");
                    if (CoverageModel.bandFilter != 0) {
                        builder.append("Carrier filter: " + CoverageModel.bandFilter);
                        builder.append("\n");
                    }
                    builder.append("\n");
                    int samples = CoverageModel.sampleCount;
                    // The 40-sample test matches the fit above, so this line tells the reader
                    // whether fitted or default parameters were used.
                    if (samples >= 40) {
                        builder.append("Model fitted to your track: " + samples + " samples, n=" + CoverageModel.formatOneDecimal(CoverageModel.pathLossExponent)
                                + ", ref " + (int) CoverageModel.referenceFrequency + " MHz, error " + CoverageModel.formatOneDecimal(CoverageModel.rmsError) + " dB (rms).");
                    } else {
                        builder.append("[!] Only " + samples
                                + " usable track samples (need 40, with PCIs in your tower file): default urban model used, so absolute values are rough.");
                    }
                    builder.append("\n\n                    before   after   change\n");
                    CoverageModel.appendRow(builder, "covered >= -105", statsBefore.covered105, statsAfter.covered105, "%");
                    CoverageModel.appendRow(builder, "covered >= -110", statsBefore.covered110, statsAfter.covered110, "%");
                    CoverageModel.appendRow(builder, "mean RSRP", statsBefore.meanRsrp, statsAfter.meanRsrp, "dB");
                    CoverageModel.appendRow(builder, "median C/I", statsBefore.medianCi, statsAfter.medianCi, "dB");
                    CoverageModel.appendRow(builder, "pilot pollution", statsBefore.pollution, statsAfter.pollution, "%");
                    builder.append("C/I and pollution count same-carrier cells only.");
                    builder.append("\n");
                    builder.append("\n");
                    // Carrier ids are the union of keys from both grids' byId and byName maps. Id
                    // 0 is then left out of the table.
                    Iterable allCarriers = SetsKt.plus(SetsKt.plus(SetsKt.plus(before.byId.keySet(), after.byId.keySet()),
                            before.byName.keySet()), after.byName.keySet());
                    ArrayList nonZeroCarriers = new ArrayList<>();
                    for (Object obj4 : allCarriers) {
                        if (((Number) obj4).intValue() != 0) {
                            nonZeroCarriers.add(obj4);
                        }
                    }
                    List carriers = CollectionsKt.sorted(nonZeroCarriers);
                    // The table is shown with two or more non-zero carriers. With only one, it is
                    // shown only if either grid's byId also has key 0.
                    if (carriers.size() > 1 || carriers.size() == 1 && (before.byId.containsKey(0) || after.byId.containsKey(0))) {
                        builder.append("PER CARRIER                 covered>=-105     share of area (phone camps)");
                        builder.append("\n");
                        for (Number number : (List<Number>) carriers) {
                            int carrier = number.intValue();
                            int priority = CoverageModel.bandIndexOf(carrier);
                            Locale locale = Locale.US;
                            String carrierText = CoverageModel.bandName(carrier) + " " + carrier;
                            String priorityText = priority < 0 ? "-" : String.valueOf(priority);
                            Integer coveredBefore = (Integer) before.byId.get(carrier);
                            // A carrier missing from a map counts as 0. Otherwise the count
                            // becomes a percent of grid cells, so 300 of 2400 gives 12.5.
                            Double coveredBeforeShare = (coveredBefore != null ? coveredBefore.intValue() : 0) * 100 / pixelCount;
                            Integer coveredAfter = (Integer) after.byId.get(carrier);
                            Double coveredAfterShare = (coveredAfter != null ? coveredAfter.intValue() : 0) * 100 / pixelCount;
                            Integer campedBefore = (Integer) before.byName.get(carrier);
                            Double campedBeforeShare = (campedBefore != null ? campedBefore.intValue() : 0) * 100 / pixelCount;
                            Integer campedAfter = (Integer) after.byName.get(carrier);
                            ViewUtilsKt.appendFormatted(new Object[]{carrierText, priorityText, coveredBeforeShare, coveredAfterShare, campedBeforeShare,
                                    (campedAfter != null ? campedAfter.intValue() : 0) * 100 / pixelCount}, 6, locale,
                                    "%-13s p%-2s %5.1f -> %5.1f %%    %5.1f -> %5.1f %%", builder);
                            builder.append("\n");
                        }
                        builder.append("Map colours (layer 3): ");
                        ArrayList colourLabels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(carriers, 10));
                        Iterator carrierIterator = carriers.iterator();
                        int index = 0;
                        while (carrierIterator.hasNext()) {
                            int carrier = ((Number) carrierIterator.next()).intValue();
                            // Colours follow sorted carrier order and wrap around with index %
                            // size when there are more carriers than colours.
                            List colours = CoverageModel.colors;
                            colourLabels.add(colours.get(index % colours.size()) + "=" + carrier);
                            index++;
                        }
                        builder.append(CollectionsKt.joinToString(colourLabels, ", ", "", "", -1, "...", null));
                        builder.append("\n");
                        builder.append("\n");
                    }
                    double cellSize = grid.cellSize;
                    // Gives the area of one grid cell in km², so 50 m cells give 0.0025.
                    double cellAreaKm2 = cellSize * cellSize / 1E06;
                    HashMap pixelsBefore = new HashMap<>();
                    HashMap pixelsAfter = new HashMap<>();
                    // Each entry of colors is an index into the matching cell list, and a negative
                    // entry is skipped. HashMap.merge stores 1 for a new key and otherwise
                    // combines the stored count with 1 through the given function.
                    for (int serving : before.colors) {
                        if (serving >= 0) {
                            String id = ((CellInfo2) cellsBefore.get(serving)).key;
                            pixelsBefore.merge(id, 1, new OpDispatcher(15));
                        }
                    }
                    // These indices refer to cellsAfter, because after.colors comes from the grid
                    // built with that list.
                    for (int serving : after.colors) {
                        if (serving >= 0) {
                            String id = ((CellInfo2) cellsAfter.get(serving)).key;
                            pixelsAfter.merge(id, 1, new OpDispatcher(16));
                        }
                    }
                    builder.append("EFFECT ON EACH CELL (area served, km2)");
                    builder.append("\n");
                    Set idsBefore = pixelsBefore.keySet();
                    Set idsAfter = pixelsAfter.keySet();
                    Iterable cellIds = CollectionsKt.toList(SetsKt.plus(idsBefore, idsAfter));
                    HashMap labels = new HashMap<>();
                    for (CellInfo2 cell : (ArrayList<CellInfo2>) cellsBefore) {
                        labels.put(cell.key, cell.label());
                    }
                    // After-set labels overwrite before-set labels for the same key, and visible
                    // cells gain a [NEW] suffix.
                    for (CellInfo2 cell : (ArrayList<CellInfo2>) cellsAfter) {
                        labels.put(cell.key, cell.label() + (cell.visible ? "  [NEW]" : ""));
                    }
                    ArrayList areas = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(cellIds, 10));
                    for (String id : (Iterable<String>) cellIds) {
                        Integer countBefore = (Integer) pixelsBefore.get(id);
                        if (countBefore == null) {
                            countBefore = 0;
                        }
                        // A key found in only one map gets area 0 on the other side.
                        Double areaBefore = countBefore.intValue() * cellAreaKm2;
                        Integer countAfter = (Integer) pixelsAfter.get(id);
                        if (countAfter == null) {
                            countAfter = 0;
                        }
                        Double areaAfter = countAfter.intValue() * cellAreaKm2;
                        areas.add(new Triple(id, areaBefore, areaAfter));
                    }
                    // Keep cells whose area changes by at least 3% (or 0.02 km2), plus new ones.
                    ArrayList changed = new ArrayList<>();
                    for (Object obj5 : areas) {
                        Triple entry = (Triple) obj5;
                        // At 1.0 km² before, the threshold is max(0.02, 0.03) = 0.03, so a change
                        // to 1.04 is kept and one to 1.02 is not. At 0.2 km² the 0.02 floor
                        // applies.
                        if (Math.abs(((Number) entry.getThird()).doubleValue() - ((Number) entry.getSecond()).doubleValue())
                                >= Math.max(0.02, ((Number) entry.getSecond()).doubleValue() * 0.03)
                                || ((String) entry.getFirst()).startsWith("NEW")) {
                            changed.add(obj5);
                        }
                    }
                    // KeyComparator(18) sets the row order, and at most 14 rows are printed.
                    List sortedChanges = CollectionsKt.sortedWith(changed, new KeyComparator(18));
                    if (sortedChanges.isEmpty()) {
                        builder.append("  no cell changes by more than 3%");
                        builder.append("\n");
                    }
                    for (Triple entry : (List<Triple>) CollectionsKt.take(sortedChanges, 14)) {
                        String name = (String) entry.getFirst();
                        double areaBefore = ((Number) entry.getSecond()).doubleValue();
                        double areaAfter = ((Number) entry.getThird()).doubleValue();
                        // Zero area before prints "new" rather than dividing by zero. Otherwise
                        // the percent change is signed, so 1.0 to 1.25 prints +25%.
                        String changeText = areaBefore > 0.0
                                ? String.format(Locale.US, "%+.0f%%",
                                Arrays.copyOf(new Object[]{Double.valueOf((areaAfter - areaBefore) * 100
                                / areaBefore)}, 1)) : "new";
                        Locale locale = Locale.US;
                        String label = (String) labels.get(name);
                        // The raw key is used when no label exists, and names are cut to 30
                        // characters to fit the column.
                        if (label != null) {
                            name = label;
                        }
                        ViewUtilsKt.appendFormatted(new Object[]{StringsKt.take(name, 30), areaBefore, areaAfter, changeText}, 4, locale,
                                "  %-30s %5.2f -> %5.2f  %s", builder);
                        builder.append("\n");
                    }
                    StringBuilder summary = builder.append("\n");
                    int improved = 0;
                    // Counts grid cells whose delta is at least +3 or at most -3, each taken as a
                    // share of all length cells. 120 of 2400 gives 5.0, and with length 0 both
                    // shares are NaN.
                    for (int i = 0; i < length; i++) {
                        if (delta[i] >= 3.0F) {
                            improved++;
                        }
                    }
                    int worse = 0;
                    for (int i = 0; i < length; i++) {
                        if (delta[i] <= -3.0F) {
                            worse++;
                        }
                    }
                    double total = length;
                    String report = summary.append("Area improved by 3 dB or more: "
                            + CoverageModel.formatOneDecimal(improved * 100.0 / total) + "%").append("\n")
                            .append("Area made worse by 3 dB or more: " + CoverageModel.formatOneDecimal(worse * 100.0 / total) + "%").append("\n")
                            .toString();
                    // The report text becomes the result's d field, which is read back and
                    // returned below.
                    result = new Settings2(grid, after.values, delta, report, before, after);
                }
                // lastResult is overwritten on every run, with null when no grid could be built.
                CoverageModel.lastResult = result;
                if (result != null) {
                    String text = (String) result.d;
                    // A result without text falls through to the fallback message.
                    if (text != null) {
                        return text;
                    }
                }
                // When CellAnalysis2.arabicUi is set, a different fixed string replaces the English
                // one.
                if (CellAnalysis2.arabicUi) {
                    return "\u0644\u0627 \u0634\u064a\u0621 \u0644\u0644\u0645\u062d\u0627\u0643\u0627\u0629: \u0644\u0627 \u0642\u0637\u0627\u0639\u0627\u062a.";
                }
                return "Nothing to simulate: no sectors.";
            }
            default: {
                // Any other kind: resolve's element is wrapped in "Detached, waiting " and "s..." and
                // passed to source.
                String line = ViewUtilsKt.concatStringIntString(((Ref.IntRef) this.resolve).element, "Detached, waiting ", "s...");
                ((Function1) this.source).invoke(line);
                // This branch returns Unit, so its only effect is the callback.
                return Unit.INSTANCE;
            }
        }
    }
}
