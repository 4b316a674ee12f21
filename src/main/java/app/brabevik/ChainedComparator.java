/*
 * Implements several sort orders in one Comparator class, chosen by type. For types 0 to 8,
 * argument is a primary Comparator, and type picks a tie-breaker that runs only when that
 * comparator returns 0. Any other type treats argument as a list of MapMark and compares Integer
 * indices into it by their labels. The casts in each branch fix which element types a given type
 * accepts, and other objects throw ClassCastException.
 */
package app.brabevik;

import java.util.Comparator;
import java.util.List;

public final class ChainedComparator implements Comparator {
    /**
     * Selects the branch in compare and never changes after construction.
     */
    public final int type;
    /**
     * Holds a Comparator for types 0 to 8, or a List of MapMark for any other type.
     */
    public final Object argument;

    public ChainedComparator(int type, Object argument) {
        this.type = type;
        this.argument = argument;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        int compare;
        switch (this.type) {
            case 0:
                compare = ((Comparator) this.argument).compare(obj, obj2);
                if (compare == 0) {
                    // Ties are broken in ascending order of value, so 1.5 sorts before 2.0.
                    compare = kotlin.comparisons.ComparisonsKt.compareValues(Double.valueOf(((CellPair3) obj).value), Double.valueOf(((CellPair3) obj2).value));
                }
                return compare;
            case 1:
                compare = ((Comparator) this.argument).compare(obj, obj2);
                if (compare == 0) {
                    // obj2 is passed first, so ties sort in descending order of the Triple's
                    // second component. Cases 2 to 7 use the same swap on their own keys, so a
                    // weight of 9 sorts before 4.
                    compare = kotlin.comparisons.ComparisonsKt.compareValues((Comparable) ((kotlin.Triple) obj2).getSecond(), (Comparable) ((kotlin.Triple) obj).getSecond());
                }
                return compare;
            case 2:
                compare = ((Comparator) this.argument).compare(obj, obj2);
                if (compare == 0) {
                    compare = kotlin.comparisons.ComparisonsKt.compareValues((String) obj2, (String) obj);
                }
                return compare;
            case 3:
                compare = ((Comparator) this.argument).compare(obj, obj2);
                if (compare == 0) {
                    compare = kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(((CellInterferer) obj2).weight), Integer.valueOf(((CellInterferer) obj).weight));
                }
                return compare;
            case 4:
                compare = ((Comparator) this.argument).compare(obj, obj2);
                if (compare == 0) {
                    compare = kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(((Sample) obj2).count), Integer.valueOf(((Sample) obj).count));
                }
                return compare;
            case 5:
                compare = ((Comparator) this.argument).compare(obj, obj2);
                if (compare == 0) {
                    compare = kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(((ProbeState) obj2).state), Integer.valueOf(((ProbeState) obj).state));
                }
                return compare;
            case 6:
                compare = ((Comparator) this.argument).compare(obj, obj2);
                if (compare == 0) {
                    compare = kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(((CellMeasure) obj2).count), Integer.valueOf(((CellMeasure) obj).count));
                }
                return compare;
            case 7:
                compare = ((Comparator) this.argument).compare(obj, obj2);
                if (compare == 0) {
                    compare = kotlin.comparisons.ComparisonsKt.compareValues(Integer.valueOf(((TechGroup) obj2).sampleCount()), Integer.valueOf(((TechGroup) obj).sampleCount()));
                }
                return compare;
            case 8:
                compare = ((Comparator) this.argument).compare(obj, obj2);
                if (compare == 0) {
                    // Unlike cases 1 to 7, obj is passed first here, so ties sort in ascending
                    // timeMillis with the earlier note first.
                    compare = kotlin.comparisons.ComparisonsKt.compareValues(Long.valueOf(((TimedNote) obj).timeMillis), Long.valueOf(((TimedNote) obj2).timeMillis));
                }
                return compare;
            default:
                List list = (List) this.argument;
                // Here obj and obj2 are Integer indices into the list, not the marks themselves.
                int intValue = ((Number) obj2).intValue();
                // Kotlin orders false before true, and obj2's flag is passed first. Indices whose
                // label starts with the given prefix therefore sort ahead of those that don't. No
                // primary comparator or further tie-break applies in this branch.
                return kotlin.comparisons.ComparisonsKt.compareValues(kotlin.text.StringsKt.startsWith(((MapMark) list.get(intValue)).label, "\u00d7", false), kotlin.text.StringsKt.startsWith(((MapMark) list.get(((Number) obj).intValue())).label, "\u00d7", false));
        }
    }
}
