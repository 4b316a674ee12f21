package app.brabevik;

import java.util.List;

/**
 * Result of the mod-3 / A3 analysis: the places for the map (TimedNote), the text report, the
 * number of mod-3 places, the number of A3 problem cell changes and the number of handovers
 * between two cells with equal PCI mod 3.
 */
public final class ReportResult {
    public final List<TimedNote> places;
    public final String text;
    public final int mod3Places;
    public final int a3Problems;
    public final int mod3Handovers;

    public ReportResult(List<TimedNote> places, String text, int mod3Places, int a3Problems, int mod3Handovers) {
        this.places = places;
        this.text = text;
        this.mod3Places = mod3Places;
        this.a3Problems = a3Problems;
        this.mod3Handovers = mod3Handovers;
    }

    public final int a3ProblemCount() {
        return this.a3Problems;
    }
}
