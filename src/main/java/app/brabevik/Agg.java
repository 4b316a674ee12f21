package app.brabevik;

/**
 * Accumulator of one 45 m square in the trip comparison: number and sum of the RSRP values
 * (rsrpHits, rsrpSum) and of the SINR values (sinrHits, sinrSum).
 */
public final class Agg {
    public int rsrpHits;
    public double rsrpSum;
    public int sinrHits;
    public double sinrSum;
}
