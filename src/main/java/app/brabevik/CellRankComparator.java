package app.brabevik;

import java.util.ArrayList;
import java.util.Comparator;

public final class CellRankComparator implements Comparator {
    public final int[] order;
    public final int[] weights;
    public final ArrayList[] buckets;

    public CellRankComparator(int[] order, int[] weights, ArrayList[] buckets) {
        this.order = order;
        this.weights = weights;
        this.buckets = buckets;
    }

    /**
     * Each index's gain is its scorePairs result at order[i] minus its result at weights[i]. The
     * gain for b goes to compareValues first and the gain for a second.
     */
    @Override
    public final int compare(Object a, Object b) {
        int bi = ((Number) b).intValue();
        Double bScore = Double.valueOf(CellAnalysis2.scorePairs(buckets, weights, bi, order[bi])
                - CellAnalysis2.scorePairs(buckets, weights, bi, weights[bi]));
        int ai = ((Number) a).intValue();
        return kotlin.comparisons.ComparisonsKt.compareValues(bScore,
                Double.valueOf(CellAnalysis2.scorePairs(buckets, weights, ai, order[ai])
                        - CellAnalysis2.scorePairs(buckets, weights, ai, weights[ai])));
    }
}
