/*
 * Pairs a list of columns with an ArrayList of records as a FloatValueBase result.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.List;

public final class TestBatch extends FloatValueBase {
    public final List cols;
    public final List records;

    public TestBatch(List list, ArrayList arrayList) {
        this.cols = list;
        this.records = arrayList;
    }
}
