package app.brabevik;

import java.util.List;

/**
 * A run of neighbouring 50 m squares with the same coverage problem. kind is the cause
 * (CoverageProblemFinder.problemName/suggestion), squareCount the number of squares, lat/lon the
 * centre, avgRsrp/worstRsrp/meanSinr the levels (meanSinr NaN without SINR), servingPci the most
 * frequent serving PCI (-1 if none), competingPcis up to three other PCIs heard there, and score
 * the rank (squares x cause weight x depth below -100 dBm).
 */
public final class WorstArea {
    public final int kind;
    public final int squareCount;
    public final double lat;
    public final double lon;
    public final double avgRsrp;
    public final int worstRsrp;
    public final double meanSinr;
    public final int servingPci;
    public final List competingPcis;
    public final double score;

    public WorstArea(int kind, int squareCount, double lat, double lon, double avgRsrp, int worstRsrp, double meanSinr,
            int servingPci, List competingPcis, double score) {
        this.kind = kind;
        this.squareCount = squareCount;
        this.lat = lat;
        this.lon = lon;
        this.avgRsrp = avgRsrp;
        this.worstRsrp = worstRsrp;
        this.meanSinr = meanSinr;
        this.servingPci = servingPci;
        this.competingPcis = competingPcis;
        this.score = score;
    }

    public final int getKind() {
        return this.kind;
    }

    public final int getServingPci() {
        return this.servingPci;
    }

    public final List getCompetingPcis() {
        return this.competingPcis;
    }
}
