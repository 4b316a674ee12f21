package app.brabevik;

import java.util.Locale;

/**
 * Statistics of one tower sector in the sector analysis. radiusM is the reach (90th-percentile
 * serving distance) and typicalReach the typical serving distance, both in metres. ciMedian is the
 * median C/I in dB (999 or more = none), overlapPercent the share with a co-channel cell within
 * 6 dB (mostly overlapPartner), pollutionPercent the share with 3+ such cells, overshootPercent the
 * share served past a closer cell. dense, cellCount and spread describe the surroundings for the map
 * colour; weight ranks the sectors.
 */
public final class SectorPoint {
    public final String name;
    public final Integer pci;
    public final double lat;
    public final double lon;
    public final double azimuth;
    public final int samples;
    public final int avgRsrp;
    public final int radiusM;
    public final int typicalReach;
    public final int weakPercent;
    public final boolean measuredCi;
    public final int ciMedian;
    public final int overlapPercent;
    public final String overlapPartner;
    public final int pollutionPercent;
    public final int overshootPercent;
    public final boolean overshootWarning;
    public final boolean dense;
    public final int cellCount;
    public final int spread;
    public final int weight;

    public SectorPoint(String name, Integer pci, double lat, double lon, double azimuth, int samples, int avgRsrp, int radiusM,
            int typicalReach, int weakPercent, boolean measuredCi, int ciMedian, int overlapPercent, String overlapPartner,
            int pollutionPercent, int overshootPercent, boolean overshootWarning, boolean dense, int cellCount, int spread,
            int weight) {
        this.name = name;
        this.pci = pci;
        this.lat = lat;
        this.lon = lon;
        this.azimuth = azimuth;
        this.samples = samples;
        this.avgRsrp = avgRsrp;
        this.radiusM = radiusM;
        this.typicalReach = typicalReach;
        this.weakPercent = weakPercent;
        this.measuredCi = measuredCi;
        this.ciMedian = ciMedian;
        this.overlapPercent = overlapPercent;
        this.overlapPartner = overlapPartner;
        this.pollutionPercent = pollutionPercent;
        this.overshootPercent = overshootPercent;
        this.overshootWarning = overshootWarning;
        this.dense = dense;
        this.cellCount = cellCount;
        this.spread = spread;
        this.weight = weight;
    }

    /** The reach in km with one decimal, for example 2350 m gives "2.4" (the unit is added by the caller). */
    public final String reachKm() {
        return String.format(Locale.US, "%.1f", this.radiusM / 1000.0d);
    }
}
