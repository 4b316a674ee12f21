/*
 * Finds short signal dips in a drive-test recording. For each metric, every reading is compared
 * with the median of its neighbours, and the deviations are scaled by their median absolute
 * deviation. Readings that fall far enough below their median are grouped into runs. Each run
 * becomes one SignalSample3 at its strongest point, tagged with a nearby cell change if there is
 * one. Candidates from all metrics are then sorted with KeyComparator and thinned to at most 8,
 * each at least 50 m, or 60 s when a position is missing, from every other kept one.
 */
package app.brabevik;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

public abstract class CellDetector {

    /** Metrics to scan: robust-z over a rolling median. */
    public static final List bands = CollectionsKt.listOf(
        new FunctionDescriptor("RSRP", 10, 2.0, FieldRenderer.CELL_ID),
        new FunctionDescriptor("SINR",  8, 2.0, FieldRenderer.CELL_PLMN),
        new FunctionDescriptor("RSRQ",  4, 1.0, FieldRenderer.CELL_TAC));

    /**
     * Minimum readings in the recording and also minimum usable deviations per metric; below this,
     * the recording or that metric yields nothing.
     */
    private static final int MIN_ROWS = 40;
    /**
     * Half-width of the neighbour window, and also the fewest valid neighbours a median needs: at
     * most 16 neighbours, at least 8.
     */
    private static final int WINDOW = 8;

    public static List detectCells(DriveTestReport recording) {
        Intrinsics.checkNotNullParameter(recording, "d");
        List readings = recording.readings;
        if (readings.size() < MIN_ROWS) {
            return EmptyList.INSTANCE;
        }
        ArrayList candidates = new ArrayList<>();

        // Each band supplies a name, a threshold floor (arity), a scale floor (weight) and a
        // transform that reads its metric as an int from a reading. For RSRP, a dip must reach at
        // least 10 and the scale never drops below 2.0.
        for (FunctionDescriptor band : (List<FunctionDescriptor>) bands) {

            // 1. to int[] once — Int.MAX_VALUE keeps its sentinel meaning below
            int valueCount = readings.size();
            int[] values = new int[valueCount];
            for (int i = 0; i < valueCount; i++) {
                values[i] = ((Number) band.transform.invoke(readings.get(i))).intValue();
            }

            // 2. rolling median of the *other* samples in the window:
            //    a one-cell spike inside the window cannot inflate it
            int medianCount = readings.size();
            double[] medians = new double[medianCount];
            Arrays.fill(medians, Double.NaN);
            ArrayList deviations = new ArrayList<>();

            int scanCount = readings.size();
            for (int i = 0; i < scanCount; i++) {
                if (values[i] != Integer.MAX_VALUE) {
                    ArrayList window = new ArrayList<>(16);
                    for (int j = i - CellDetector.WINDOW; j <= i + CellDetector.WINDOW; j++) {
                        if (j != i && j >= 0 && j < readings.size()) {
                            int v = values[j];
                            if (v != Integer.MAX_VALUE) {
                                window.add(Integer.valueOf(v));
                            }
                        }
                    }
                    // Near the ends fewer neighbours exist: at i = 0 only indices 1 to 8 count, so
                    // all eight must be valid. Readings without a median keep NaN and are skipped
                    // by the peak search.
                    if (window.size() >= CellDetector.WINDOW) {
                        List sorted = CollectionsKt.sorted(window);
                        int n = sorted.size();
                        if (n % 2 == 1) {
                            medians[i] = ((Number) sorted.get(n / 2)).doubleValue();
                        } else {
                            int half = n / 2;
                            medians[i] = (((Number) sorted.get(half - 1)).intValue()
                                + ((Number) sorted.get(half)).intValue()) / 2.0;
                        }
                        deviations.add(Double.valueOf(values[i] - medians[i]));
                    }
                }
            }
            // Too few medians to estimate a scale, so this metric is skipped while the others
            // still run.
            if (deviations.size() < MIN_ROWS) continue;

            // 3. robust scale of ALL deviations in this band's metric
            double center = median(deviations);
            int s = CollectionsKt.collectionSizeOrDefault(deviations, 10);
            ArrayList absDev = new ArrayList<>(s);
            for (Number number : (ArrayList<Number>) deviations) {
                absDev.add(Double.valueOf(Math.abs(number.doubleValue() - center)));
            }
            // 1.4826 scales the MAD to a standard deviation for normally distributed deviations.
            // The weight floor stops a very steady signal from making tiny dips count.
            double mad = median(absDev) * 1.4826;
            if (mad < band.weight) mad = band.weight;

            // 4. peak-pick: runs of dips past the threshold, continued while the next dip
            //    is within 6 s of the run's last one; peak = strongest deviation
            double threshold = Math.max(band.arity, 3.5 * mad);
            int i = 0;
            while (i < readings.size()) {
                double base = medians[i];
                if (Double.isNaN(base) || base - values[i] < threshold) {
                    i++;
                } else {
                    int end = i;
                    int peak = i;
                    // Readings between dips that do not qualify are passed over. The run ends only
                    // at a reading more than 6000 ms after the last qualifying one.
                    for (int j = i + 1;
                         j < readings.size()
                         && ((CellSnapshot2) readings.get(j)).timestamp - ((CellSnapshot2) readings.get(end)).timestamp <= 6000L;
                         j++) {
                        double m = medians[j];
                        if (!Double.isNaN(m) && m - values[j] >= threshold) {
                            end = j;
                            if (m - values[j] > medians[peak] - values[peak]) {
                                peak = j;
                            }
                        }
                    }

                    // 5. attach the first cell change within 5 s of the peak; key = session + time + metric
                    CellSnapshot2 peakSnap = (CellSnapshot2) readings.get(peak);
                    // Cell changes are searched in list order and the first within 5000 ms is
                    // used, even if a later one is closer.
                    Iterator iterator = recording.cellChanges.iterator();
                    Object next = null;
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        Object element = iterator.next();
                        CellChange candidateChange = (CellChange) element;
                        if (Math.abs(candidateChange.timeMs - peakSnap.timestamp) <= 5000) {
                            next = element;
                            break;
                        }
                    }
                    CellChange change = (CellChange) next;

                    // Duration is whole seconds from run start to run end, at least 1, so a
                    // one-reading run reports 1 s. The score is how many scales the peak sits
                    // below its median, so it is never under threshold / mad.
                    candidates.add(new SignalSample3(
                        peakSnap.timestamp,
                        peakSnap.lat,
                        peakSnap.lon,
                        peakSnap.pci,
                        band.name,
                        values[peak],
                        (int) Math.round(medians[peak]),
                        Math.max(1, (int) ((((CellSnapshot2) readings.get(end)).timestamp - ((CellSnapshot2) readings.get(i)).timestamp) / 1000)),
                        change != null ? "PCI " + change.fromPci + " -> " + change.toPci : null,
                        (medians[peak] - values[peak]) / mad,
                        recording.sessionId + "|" + peakSnap.timestamp + "|" + band.name));

                    i = end + 1;
                }
            }
        }

        ArrayList kept = new ArrayList<>();
        float[] fs = new float[1];
        // In KeyComparator(0) order, earlier candidates win: a later one is dropped if it is close
        // to any sample already kept.
        for (Object entry : CollectionsKt.sortedWith(candidates, new KeyComparator(0))) {
            SignalSample3 sample = (SignalSample3) entry;
            boolean isolated = true;
            Iterator keptIterator = kept.iterator();
            while (true) {
                if (!keptIterator.hasNext()) {
                    break;
                }
                SignalSample3 previous = (SignalSample3) keptIterator.next();
                // Distance decides only when both samples have coordinates; otherwise time closer
                // than 60 s decides. distanceBetween writes metres into fs[0], which is reused on
                // each call.
                if (sample.lat != null && sample.lon != null && previous.lat != null && previous.lon != null) {
                    Location.distanceBetween(previous.lat, previous.lon, sample.lat, sample.lon, fs);
                    if (fs[0] < 50.0f) {
                        isolated = false;
                        break;
                    }
                } else if (Math.abs(previous.t - sample.t) < 60000) {
                    isolated = false;
                    break;
                }
            }
            if (isolated) {
                kept.add(sample);
            }
            // Checked after each add, so the result never exceeds 8.
            if (kept.size() >= 8) {
                break;
            }
        }
        return kept;
    }

    /**
     * Returns the middle value, or the mean of the two middle values for an even count: {3, 1, 2}
     * gives 2 and {4, 1, 3, 2} gives 2.5. Callers pass at least 40 values; an empty list would
     * make get(-1) throw.
     */
    public static double median(ArrayList values) {
        List sorted = CollectionsKt.sorted(values);
        int size = sorted.size();
        if (size % 2 == 1) {
            return ((Number) sorted.get(size / 2)).doubleValue();
        }
        int idx = size / 2;
        return (((Number) sorted.get(idx - 1)).doubleValue()
            + ((Number) sorted.get(idx)).doubleValue()) / 2.0;
    }
}
