/*
 * One Comparator for many sorts, with kind choosing the key. compareValues sorts ascending, so the
 * cases that pass obj2 first sort descending. Kinds above 19 fall to the default branch.
 */
package app.brabevik;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import kotlin.Pair;
import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {this.kind = kind;}

    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // Descending by the Double second, so a pair with 0.9 comes before one with 0.5.
                return ComparisonsKt.compareValues((Double) ((Pair) obj2).getSecond(), (Double) ((Pair) obj).getSecond());
            case 1:
                // Ascending on count != 0: false sorts before true, so notes with count 0 come
                // first.
                return ComparisonsKt.compareValues(((TimedNote) obj).count != 0, ((TimedNote) obj2).count != 0);
            case 2:
                // Descending by the size of each map entry's list value; kind 9 is the same.
                return ComparisonsKt.compareValues(((List) ((Map.Entry) obj2).getValue()).size(), ((List) ((Map.Entry) obj).getValue()).size());
            case 3:
                // Descending by score.
                return ComparisonsKt.compareValues(((WorstArea) obj2).score, ((WorstArea) obj).score);
            case 4:
                // Descending by the Integer value; kind 5 is the same.
                return ComparisonsKt.compareValues((Integer) ((Map.Entry) obj2).getValue(), (Integer) ((Map.Entry) obj).getValue());
            case 5:
                return ComparisonsKt.compareValues((Integer) ((Map.Entry) obj2).getValue(), (Integer) ((Map.Entry) obj).getValue());
            case 6: {
                Map.Entry entry = (Map.Entry) obj2;
                // The key is the mean, sum divided by count, and the order is descending: sum 30
                // over count 3 gives 10.0, which comes before 5.0. Kind 7 is the same.
                Double first = ((RunningStats) entry.getValue()).sum / ((RunningStats) entry.getValue()).count;
                Double second = ((RunningStats) ((Map.Entry) obj).getValue()).sum / ((RunningStats) ((Map.Entry) obj).getValue()).count;
                return ComparisonsKt.compareValues(first, second);
            }
            case 7: {
                Map.Entry entry = (Map.Entry) obj2;
                Double first = ((RunningStats) entry.getValue()).sum / ((RunningStats) entry.getValue()).count;
                Double second = ((RunningStats) ((Map.Entry) obj).getValue()).sum / ((RunningStats) ((Map.Entry) obj).getValue()).count;
                return ComparisonsKt.compareValues(first, second);
            }
            case 8:
                // Ascending by d.
                return ComparisonsKt.compareValues(((Clash) obj).d, ((Clash) obj2).d);
            case 9:
                return ComparisonsKt.compareValues(((List) ((Map.Entry) obj2).getValue()).size(), ((List) ((Map.Entry) obj).getValue()).size());
            case 10:
                // Uses the enum position of source, so reordering the enum constants changes the
                // sort.
                return ComparisonsKt.compareValues(((Recommendation) obj2).source.ordinal(), ((Recommendation) obj).source.ordinal());
            case 11:
                // Descending by the Integer second, as kinds 13 and 14 are.
                return ComparisonsKt.compareValues((Integer) ((Pair) obj2).getSecond(), (Integer) ((Pair) obj).getSecond());
            case 12:
                // Ascending by the Long first.
                return ComparisonsKt.compareValues((Long) ((Pair) obj).getFirst(), (Long) ((Pair) obj2).getFirst());
            case 13:
                return ComparisonsKt.compareValues((Integer) ((Pair) obj2).getSecond(), (Integer) ((Pair) obj).getSecond());
            case 14:
                return ComparisonsKt.compareValues((Integer) ((Pair) obj2).getSecond(), (Integer) ((Pair) obj).getSecond());
            case 15:
                // Ascending by rsrp, so -110 comes before -90.
                return ComparisonsKt.compareValues(((CellSnapshot2) obj).rsrp, ((CellSnapshot2) obj2).rsrp);
            case 16:
                // Descending by count.
                return ComparisonsKt.compareValues(((SectorSample) obj2).count, ((SectorSample) obj).count);
            case 17:
                // Descending by weight.
                return ComparisonsKt.compareValues(((SectorPoint) obj2).weight, ((SectorPoint) obj).weight);
            case 18: {
                Triple triple2 = (Triple) obj2;
                // The key is the absolute gap between the triple's third and second; second=3 and third=-2 give 5.
                Double first = Math.abs(((Number) triple2.getThird()).doubleValue() - ((Number) triple2.getSecond()).doubleValue());
                Triple triple = (Triple) obj;
                Double second = Math.abs(((Number) triple.getThird()).doubleValue() - ((Number) triple.getSecond()).doubleValue());
                // The larger gap comes first: a gap of 5 sorts before a gap of 2.
                return ComparisonsKt.compareValues(first, second);
            }
            case 19:
                // Descending by centerY.
                return ComparisonsKt.compareValues(((LayerConfig) obj2).centerY, ((LayerConfig) obj).centerY);
            default:
                // The default is ascending by the Double first.
                return ComparisonsKt.compareValues((Double) ((Pair) obj).getFirst(), (Double) ((Pair) obj2).getFirst());
        }
    }
}
