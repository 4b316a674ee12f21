/*
 * Groups results for one technology name: an index, its cells, CellMeasure pairs and samples. The
 * group's total sample count comes from the pairs.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TechGroup {
    public final String tech;
    public final int index;
    public final List cells;
    public final List pairs;
    public final List samples;

    public TechGroup(String str, int i, List list, List list2, ArrayList arrayList) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "tech");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list2, "pairs");
        this.tech = str;
        this.index = i;
        this.cells = list;
        this.pairs = list2;
        this.samples = arrayList;
    }

    /**
     * Adds up each CellMeasure's count. For example, counts 10 and 4 give 14, and an empty pairs
     * list gives 0. Every element of pairs must be a CellMeasure or the cast fails.
     */
    public final int sampleCount() {
        Iterator it = this.pairs.iterator();
        int i = 0;
        while (it.hasNext()) {
            i += ((CellMeasure) it.next()).count;
        }
        return i;
    }
}
