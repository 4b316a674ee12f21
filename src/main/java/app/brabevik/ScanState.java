/*
 * Mutable state for one scan: counters and ranks, lists of cells, carriers and log lines, and an
 * untyped map keyed by some value.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.HashMap;

public final class ScanState {
    public int lastIndex;
    public int rankCount;
    public int servingCount;
    public int lowRank;
    public int highRank;
    public final ArrayList cells = new ArrayList<>();
    public final ArrayList carriersSeen = new ArrayList<>();
    public final ArrayList logLines = new ArrayList<>();
    /**
     * Raw HashMap with no declared key or value types.
     */
    public final HashMap byKey = new HashMap<>();
}
