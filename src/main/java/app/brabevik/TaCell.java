package app.brabevik;

import java.util.ArrayList;
import java.util.List;

/**
 * One cell (PCI and channel) of the timing-advance section of the report: its label, the TA
 * distances in metres, how many samples had an RSRP (withRsrp) and how many of those were far and
 * weak (edge), and how many had a site distance (withSiteDistance) and how many of those
 * overshot it (overshoot).
 */
public final class TaCell {
    public final String label;
    public final List<Double> distances = new ArrayList<>();
    public int withRsrp;
    public int edge;
    public int withSiteDistance;
    public int overshoot;

    public TaCell(String label) {
        this.label = label;
    }
}
