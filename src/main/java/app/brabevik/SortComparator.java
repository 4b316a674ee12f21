package app.brabevik;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * kind selects the key. Cases passing obj2 first (0, 2-7, 9-11, 13, 14, 16-19) order opposite to
 * those passing obj first (1, 8, 12, 15, default) for the same key. Objects of the wrong type for
 * the kind throw ClassCastException.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {this.kind = kind;}

    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                return D.d_2.b((Double) ((b.c_2) obj2).b, (Double) ((b.c_2) obj).b);
            case 1:
                // The key is only whether count is non-zero, so all zero counts tie, and so do all
                // non-zero ones.
                return D.d_2.b(((TimedNote) obj).count != 0, ((TimedNote) obj2).count != 0);
            case 2:
                return D.d_2.b(((List) ((Map.Entry) obj2).getValue()).size(), ((List) ((Map.Entry) obj).getValue()).size());
            case 3:
                return D.d_2.b(((WorstArea) obj2).score, ((WorstArea) obj).score);
            case 4:
                return D.d_2.b((Integer) ((Map.Entry) obj2).getValue(), (Integer) ((Map.Entry) obj).getValue());
            case 5:
                return D.d_2.b((Integer) ((Map.Entry) obj2).getValue(), (Integer) ((Map.Entry) obj).getValue());
            case 6: {
                Map.Entry entry = (Map.Entry) obj2;
                // The key is each entry's mean, sum divided by count.
                Double first = ((RunningStats) entry.getValue()).sum / ((RunningStats) entry.getValue()).count;
                Double second = ((RunningStats) ((Map.Entry) obj).getValue()).sum / ((RunningStats) ((Map.Entry) obj).getValue()).count;
                return D.d_2.b(first, second);
            }
            case 7: {
                Map.Entry entry = (Map.Entry) obj2;
                Double first = ((RunningStats) entry.getValue()).sum / ((RunningStats) entry.getValue()).count;
                Double second = ((RunningStats) ((Map.Entry) obj).getValue()).sum / ((RunningStats) ((Map.Entry) obj).getValue()).count;
                return D.d_2.b(first, second);
            }
            case 8:
                return D.d_2.b(((Clash) obj).distance, ((Clash) obj2).distance);
            case 9:
                return D.d_2.b(((List) ((Map.Entry) obj2).getValue()).size(), ((List) ((Map.Entry) obj).getValue()).size());
            case 10:
                // Uses the enum position of severity, so reordering the enum constants changes the
                // sort.
                return D.d_2.b(((Recommendation) obj2).severity.ordinal(), ((Recommendation) obj).severity.ordinal());
            case 11:
                return D.d_2.b((Integer) ((b.c_2) obj2).b, (Integer) ((b.c_2) obj).b);
            case 12:
                return D.d_2.b((Long) ((b.c_2) obj).a, (Long) ((b.c_2) obj2).a);
            case 13:
                return D.d_2.b((Integer) ((b.c_2) obj2).b, (Integer) ((b.c_2) obj).b);
            case 14:
                return D.d_2.b((Integer) ((b.c_2) obj2).b, (Integer) ((b.c_2) obj).b);
            case 15:
                return D.d_2.b(((CellSnapshot2) obj).enb, ((CellSnapshot2) obj2).enb);
            case 16:
                return D.d_2.b(((CellSample) obj2).count, ((CellSample) obj).count);
            case 17:
                return D.d_2.b(((SectorPoint) obj2).weight, ((SectorPoint) obj).weight);
            case 18: {
                b.g_2 triple2 = (b.g_2) obj2;
                // The key is the absolute gap between the triple's c and b; b=3 and c=-2 give 5.
                Double first = Math.abs(((Number) triple2.c).doubleValue() - ((Number) triple2.b).doubleValue());
                b.g_2 triple = (b.g_2) obj;
                Double second = Math.abs(((Number) triple.c).doubleValue() - ((Number) triple.b).doubleValue());
                return D.d_2.b(first, second);
            }
            case 19:
                return D.d_2.b(((LayerConfig) obj2).priority, ((LayerConfig) obj).priority);
            default:
                return D.d_2.b((Double) ((b.c_2) obj).a, (Double) ((b.c_2) obj2).a);
        }
    }
}
