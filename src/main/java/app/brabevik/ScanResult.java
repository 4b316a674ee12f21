/*
 * Result of a scan: a score with a band and channel and the list of cells, stored as passed in.
 */
package app.brabevik;

import java.util.ArrayList;
import java.util.List;

public final class ScanResult {
    public final double score;
    public final int band;
    public final int channel;
    public final List cells;

    public ScanResult(double score, int band, int channel, ArrayList cells) {
        this.score = score;
        this.band = band;
        this.channel = channel;
        this.cells = cells;
    }
}
