package app.brabevik;

import java.util.List;

/**
 * Result of the drive PCI audit: count is the number of seconds checked and limit the number
 * skipped (no neighbours or no level); conflicts holds the conflicting pairs (CellMeasure),
 * cells the serving cells worst first (TechGroup), markers the "C" discs for the route map.
 */
public final class PciAuditResult {
    public final int count;
    public final int limit;
    public final List conflicts;
    public final List cells;
    public final List<MapMarker> markers;

    public PciAuditResult(int count, int limit, List conflicts, List cells, List<MapMarker> markers) {
        this.count = count;
        this.limit = limit;
        this.conflicts = conflicts;
        this.cells = cells;
        this.markers = markers;
    }
}
