/*
 * Sorts the app's records with one Comparator class whose mode, fixed at construction, picks both
 * the record type each argument is cast to and the value compared. Every branch calls Kotlin's
 * compareValues, which puts null before any value. Passing right before left reverses that, so
 * those branches sort largest first and put nulls last. Modes 5, 9, 10, 16 and 17 pass left first
 * and sort smallest first. A record of another type in the sort fails with ClassCastException.
 */
package app.brabevik;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// One comparator per mode; each orders records of one type by one of their values.
public final class RecordComparator implements Comparator {
    /**
     * Chooses the branch in compare; values above 28 all fall to the double-array comparison at
     * the end.
     */
    public final int mode;

    public RecordComparator(int i) {
        this.mode = i;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.mode) {
            case 0:
                return kotlin.comparisons.ComparisonsKt.compareValues(((LabeledValue2) right).rsrpDbm, ((LabeledValue2) left).rsrpDbm);
            case 1:
                // Entries with larger Integer values come first; modes 2, 7 and 22 repeat this
                // exact rule.
                return kotlin.comparisons.ComparisonsKt.compareValues((Integer) ((Map.Entry) right).getValue(), (Integer) ((Map.Entry) left).getValue());
            case 2:
                return kotlin.comparisons.ComparisonsKt.compareValues((Integer) ((Map.Entry) right).getValue(), (Integer) ((Map.Entry) left).getValue());
            case 3:
                // Each comparison sorts new copies of both distance lists and takes their 0.9
                // percentile, so that work is redone for every pair the sort compares; larger
                // values come first.
                return kotlin.comparisons.ComparisonsKt.compareValues(CellAnalysis2.percentileValue(kotlin.collections.CollectionsKt.sorted(((TaCell) right).distances), 0.9d), CellAnalysis2.percentileValue(kotlin.collections.CollectionsKt.sorted(((TaCell) left).distances), 0.9d));
            case 4:
                return kotlin.comparisons.ComparisonsKt.compareValues(((TaCell) right).edge, ((TaCell) left).edge);
            case 5:
                // Ascending by rank, so a lower rank sorts first.
                return kotlin.comparisons.ComparisonsKt.compareValues(((SectorSample) left).rank, ((SectorSample) right).rank);
            case 6: {
                // Weight the count by severity: critical 3, major 2, otherwise 1
                CellInterferer cellInterferer = (CellInterferer) right;
                // E.g. a critical interferer seen 4 times scores 12 and a major one seen 5 times
                // scores 10, so the critical one sorts first; critical wins over major when both
                // are set.
                int weight = cellInterferer.critical ? 3 : cellInterferer.major ? 2 : 1;
                Integer product = cellInterferer.count * weight;
                CellInterferer cellInterferer2 = (CellInterferer) left;
                int weight2 = cellInterferer2.critical ? 3 : cellInterferer2.major ? 2 : 1;
                return kotlin.comparisons.ComparisonsKt.compareValues(product, cellInterferer2.count * weight2);
            }
            case 7:
                return kotlin.comparisons.ComparisonsKt.compareValues((Integer) ((Map.Entry) right).getValue(), (Integer) ((Map.Entry) left).getValue());
            case 8:
                return kotlin.comparisons.ComparisonsKt.compareValues(((Sample) right).level, ((Sample) left).level);
            case 9:
                return kotlin.comparisons.ComparisonsKt.compareValues(((ThresholdEntry) left).low, ((ThresholdEntry) right).low);
            case 10: {
                CellSnapshot2 leftLast = (CellSnapshot2) kotlin.collections.CollectionsKt.firstOrNull(((DriveTestReport) left).readings);
                // A report with no first reading counts as timestamp 0.
                Long l = leftLast != null ? leftLast.timestamp : 0L;
                CellSnapshot2 rightLast = (CellSnapshot2) kotlin.collections.CollectionsKt.firstOrNull(((DriveTestReport) right).readings);
                // Taking 0 for a report with no readings puts it before any report whose first
                // reading has a positive timestamp, since this branch sorts ascending.
                return kotlin.comparisons.ComparisonsKt.compareValues(l, rightLast != null ? rightLast.timestamp : 0L);
            }
            case 11:
                return kotlin.comparisons.ComparisonsKt.compareValues(((ProbeState) right).state, ((ProbeState) left).state);
            case 12:
                // Entries whose list holds more items come first; the next mode repeats the same
                // rule.
                return kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(((List) ((Map.Entry) right).getValue()).size()), Integer.valueOf(((List) ((Map.Entry) left).getValue()).size()));
            case 13:
                return kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(((List) ((Map.Entry) right).getValue()).size()), Integer.valueOf(((List) ((Map.Entry) left).getValue()).size()));
            case 14:
                return kotlin.comparisons.ComparisonsKt.compareValues(((SectorStats) right).count, ((SectorStats) left).count);
            case 15:
                // Each record is ranked by the larger of its two gains, highest first.
                return kotlin.comparisons.ComparisonsKt.compareValues(Double.valueOf(Math.max(((SectorStats) right).azimuthGain, ((SectorStats) right).tiltGain)), Double.valueOf(Math.max(((SectorStats) left).azimuthGain, ((SectorStats) left).tiltGain)));
            case 16: {
                // A missing distance sorts last
                SiteMatch site = (SiteMatch) left;
                // Positive infinity stands in for NaN, so every real distance goes before a missing
                // one.
                double d = !Double.isNaN(site.distanceM) ? site.distanceM : Double.POSITIVE_INFINITY;
                SiteMatch site2 = (SiteMatch) right;
                // Two missing distances both become infinity and compare equal.
                return kotlin.comparisons.ComparisonsKt.compareValues(Double.valueOf(d), Double.valueOf(!Double.isNaN(site2.distanceM) ? site2.distanceM : Double.POSITIVE_INFINITY));
            }
            case 17:
                // Nearest reading to the site first (CellStats2.minValue is that distance).
                return kotlin.comparisons.ComparisonsKt.compareValues(Float.valueOf(((CellStats2) ((Map.Entry) left).getValue()).minValue), Float.valueOf(((CellStats2) ((Map.Entry) right).getValue()).minValue));
            case 18:
                return kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(((LiveCell) right).value), Integer.valueOf(((LiveCell) left).value));
            case 19: {
                // An unknown value (Integer.MAX_VALUE) sorts last
                int i = ((LiveCell) right).value;
                // E.g. values -90, MAX_VALUE and -100 sort as -90, -100, then the unknown one,
                // because it is compared as MIN_VALUE and this branch sorts largest first.
                if (i == Integer.MAX_VALUE) {
                    i = Integer.MIN_VALUE;
                }
                int i2 = ((LiveCell) left).value;
                return kotlin.comparisons.ComparisonsKt.compareValues(i, Integer.valueOf(i2 != Integer.MAX_VALUE ? i2 : Integer.MIN_VALUE));
            }
            case 20:
                return kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(((LiveCell) right).value), Integer.valueOf(((LiveCell) left).value));
            case 21:
                return kotlin.comparisons.ComparisonsKt.compareValues(((VisibleCell) right).rsrp, ((VisibleCell) left).rsrp);
            case 22:
                return kotlin.comparisons.ComparisonsKt.compareValues((Integer) ((Map.Entry) right).getValue(), (Integer) ((Map.Entry) left).getValue());
            case 23:
                return kotlin.comparisons.ComparisonsKt.compareValues(((TrackPoint) right).rsrp, ((TrackPoint) left).rsrp);
            case 24:
                // Pairs are ordered by their Integer second element, largest first.
                return kotlin.comparisons.ComparisonsKt.compareValues((Integer) ((kotlin.Pair) right).getSecond(), (Integer) ((kotlin.Pair) left).getSecond());
            case 25:
                // Ordered by the count of the StatsAccumulator held as the first element of each
                // entry's Pair, largest first.
                return kotlin.comparisons.ComparisonsKt.compareValues(((StatsAccumulator) ((kotlin.Pair) ((Map.Entry) right).getValue()).getFirst()).count, ((StatsAccumulator) ((kotlin.Pair) ((Map.Entry) left).getValue()).getFirst()).count);
            case 26:
                return kotlin.comparisons.ComparisonsKt.compareValues(((StatsAccumulator) ((Map.Entry) right).getValue()).count, ((StatsAccumulator) ((Map.Entry) left).getValue()).count);
            case 27:
                // compareValues on Booleans ranks true above false, so stable measures come first.
                return kotlin.comparisons.ComparisonsKt.compareValues(((CellMeasure) right).isStable(), ((CellMeasure) left).isStable());
            case 28: {
                // Order by the number of stable measures, most first
                List list = ((TechGroup) right).pairs;
                int leftCount = 0;
                int rightCount;
                // An empty collection skips the iterator and counts zero.
                if ((list instanceof Collection) && list.isEmpty()) {
                    rightCount = 0;
                } else {
                    Iterator it = list.iterator();
                    int counted = 0;
                    while (it.hasNext()) {
                        if (((CellMeasure) it.next()).isStable()) {
                            counted++;
                            // The counter turns negative only if it wraps past Integer.MAX_VALUE;
                            // the Kotlin helper then throws instead of returning a wrong count.
                            if (counted < 0) {
                                kotlin.collections.CollectionsKt.throwCountOverflow();
                                throw null;
                            }
                        }
                    }
                    rightCount = counted;
                }
                Integer boxedRightCount = Integer.valueOf(rightCount);
                List list2 = ((TechGroup) left).pairs;
                if (!(list2 instanceof Collection) || !list2.isEmpty()) {
                    Iterator it2 = list2.iterator();
                    while (it2.hasNext()) {
                        if (((CellMeasure) it2.next()).isStable()) {
                            leftCount++;
                            if (leftCount < 0) {
                                kotlin.collections.CollectionsKt.throwCountOverflow();
                                throw null;
                            }
                        }
                    }
                }
                // The right group's count goes first, so groups with more stable measures sort
                // earlier; e.g. 3 stable against 1 puts the group with 3 first.
                return kotlin.comparisons.ComparisonsKt.compareValues(boxedRightCount, leftCount);
            }
            default:
                // Each record must be a double array of at least three elements; arrays are
                // ordered by the third element, largest first.
                return kotlin.comparisons.ComparisonsKt.compareValues(Double.valueOf(((double[]) right)[2]), Double.valueOf(((double[]) left)[2]));
        }
    }
}
