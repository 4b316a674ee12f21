package app.brabevik;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Order of the sectors (by index) in a PCI re-plan pass; kind 0 puts the sector whose current PCI
 * scores worst against its neighbours first.
 */
public final class IndexFilter implements Comparator {
    public final int[] pcis;
    public final ArrayList[] neighbours;
    public final int kind;

    public IndexFilter(int[] pcis, ArrayList[] neighbours, int kind) {
        this.pcis = pcis;
        this.neighbours = neighbours;
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
            default: {
                int l = ((Number) left).intValue();
                int r = ((Number) right).intValue();
                // The score is read from the plan as it is now, so PCIs changed earlier are seen.
                return kotlin.comparisons.ComparisonsKt.compareValues(Double.valueOf(CellAnalysis2.scorePairs(this.neighbours, this.pcis, r, this.pcis[r])),
                        Double.valueOf(CellAnalysis2.scorePairs(this.neighbours, this.pcis, l, this.pcis[l])));
            }
        }
    }
}
