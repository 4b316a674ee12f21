/*
 * Holds one labelled measurement series: raw items with total and valid counts, numeric values
 * with sample count, lost count, mean and deviation, and a stability test that combines them.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.List;

public final class CellMeasure {
    public final String label;
    public final List items;
    public final int total;
    public final int valid;
    public final List values;
    public final int count;
    public final int lost;
    public final double mean;
    public final double deviation;

    public CellMeasure(String str, List list, int i, int i2, ArrayList arrayList, int i3, int i4, double d, double d2) {
        this.label = str;
        this.items = list;
        this.total = i;
        this.valid = i2;
        this.values = arrayList;
        this.count = i3;
        this.lost = i4;
        this.mean = d;
        this.deviation = d2;
    }

    // Needs at least 10 samples; below a 30% share it also needs a measured deviation under 5
    public final boolean isStable() {
        // The share is computed with integer division and truncates. For example, lost 5 of count
        // 17 gives 500/17 = 29, so a NaN deviation makes it unstable. Lost 6 of count 20 gives
        // exactly 30 and passes whatever the deviation.
        return this.count >= 10 && ((this.lost * 100) / this.count >= 30 || (!Double.isNaN(this.deviation) && this.deviation < 5.0d));
    }
}
