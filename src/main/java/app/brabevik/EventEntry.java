package app.brabevik;

import java.util.List;

/**
 * Result of the sector analysis: sectors holds one SectorPoint per tower sector that readings were
 * matched to; matched of located readings were matched. measured is true when the recording had
 * neighbour cells, so C/I, overlap and pollution are measured rather than estimated. note is a
 * closing remark (may be empty).
 */
public final class EventEntry {
    public final List sectors;
    public final int matched;
    public final int located;
    public final boolean measured;
    public final String note;

    public EventEntry(List sectors, int matched, int located, boolean measured, String note) {
        this.sectors = sectors;
        this.matched = matched;
        this.located = located;
        this.measured = measured;
        this.note = note;
    }
}
