/*
 * Immutable record of one handover between two cells: a Pair key, source and target cell numbers,
 * an optional offset, RSRP before and after, a hysteresis value and a list of related events.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.List;

public final class HandoverEvent {
    public final kotlin.Pair key;
    public final int fromCell;
    public final int toCell;
    public final Integer offset;
    public final double rsrpBefore;
    public final double rsrpAfter;
    public final int hysteresis;
    public final List events;

    /**
     * The events list is stored as passed rather than copied, so later changes to that ArrayList
     * show through this field.
     */
    public HandoverEvent(kotlin.Pair key, int fromCell, int toCell, Integer offset, double rsrpBefore, double rsrpAfter, int hysteresis, ArrayList events) {
        this.key = key;
        this.fromCell = fromCell;
        this.toCell = toCell;
        this.offset = offset;
        this.rsrpBefore = rsrpBefore;
        this.rsrpAfter = rsrpAfter;
        this.hysteresis = hysteresis;
        this.events = events;
    }
}
