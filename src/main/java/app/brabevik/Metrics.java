package app.brabevik;

import android.graphics.Color;

/**
 * Immutable holder of five doubles; only first, second and fifth have component accessors.
 */
public final class Metrics {
    public final double first;
    public final double second;
    public final double third;
    public final double fourth;
    public final double fifth;

    public Metrics(double first, double second, double third, double fourth, double fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * componentN accessors let Kotlin destructure in declaration order.
     */
    public final double component1() {
        return this.first;
    }

    public final double component2() {
        return this.second;
    }

    public final double component5() {
        return this.fifth;
    }

    /**
     * Track colour (RGB) of a sample for the metric shown, as the KML export draws it: RSRP on the
     * track's RSRP steps, RSRQ, SINR and Ec/No on their quality levels, the network by generation
     * (5G purple, 4G blue), the band from the monitor's palette. A missing value is grey.
     */
    public static int levelOf(Metric metric, TrackPoint sample) {
        Integer color;
        switch (metric) {
            case RSRP:
                return CellAnalysis2.rsrpColor(sample.rsrp);
            case RSRQ:
                color = CellAnalysis2.getMetricColor(sample.rsrq, "RSRQ");
                break;
            case SINR:
                color = CellAnalysis2.getMetricColor(sample.sinr, "SINR");
                break;
            case ECNO:
                color = CellAnalysis2.getMetricColor(sample.ecNo, "ECNO");
                break;
            case NETWORK:
                color = sample.gen >= 5 ? Integer.valueOf(CellMonitor.COLOR_PURPLE) : sample.gen == 4 ? Integer.valueOf(CellMonitor.COLOR_BLUE) : null;
                break;
            default:
                int[] palette = CellMonitor.PALETTE;
                color = sample.band > 0 ? Integer.valueOf(palette[sample.band % palette.length]) : null;
                break;
        }
        return color != null ? color : Color.GRAY;
    }
}
