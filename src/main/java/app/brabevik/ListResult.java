/*
 * Wraps a list of records as a FloatValueBase result.
 */
package app.brabevik;

import java.util.List;

public final class ListResult extends FloatValueBase {
    public final List records;

    public ListResult(List list) {
        this.records = list;
    }
}
