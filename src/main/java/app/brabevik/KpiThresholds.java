package app.brabevik;

/**
 * KPI targets set in the app (preferences kpi_rsrp, kpi_rsrp_pct, kpi_sinr, kpi_sinr_pct, kpi_ho,
 * kpi_pp, kpi_ping): RSRP and SINR levels with the share of samples that must reach them, the
 * most handovers per minute, the largest ping-pong share and the largest average ping.
 */
public final class KpiThresholds {
    public final int rsrpDbm;
    public final int rsrpPct;
    public final int sinrDb;
    public final int sinrPct;
    public final int handoversPerMin;
    public final int pingPongPct;
    public final int pingMs;

    public KpiThresholds(int rsrpDbm, int rsrpPct, int sinrDb, int sinrPct, int handoversPerMin, int pingPongPct, int pingMs) {
        this.rsrpDbm = rsrpDbm;
        this.rsrpPct = rsrpPct;
        this.sinrDb = sinrDb;
        this.sinrPct = sinrPct;
        this.handoversPerMin = handoversPerMin;
        this.pingPongPct = pingPongPct;
        this.pingMs = pingMs;
    }

    public final int getRsrpDbm() {
        return this.rsrpDbm;
    }

    public final int getRsrpPct() {
        return this.rsrpPct;
    }

    public final int getSinrDb() {
        return this.sinrDb;
    }

    public final int getSinrPct() {
        return this.sinrPct;
    }

    public final int getHandoversPerMin() {
        return this.handoversPerMin;
    }

    public final int getPingPongPct() {
        return this.pingPongPct;
    }

    public final int getPingMs() {
        return this.pingMs;
    }
}
