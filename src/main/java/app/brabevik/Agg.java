package app.brabevik;

/**
 * Accumulator of one 45 m square in the trip comparison: number and sum of the RSRP values
 * (enbHits, enbSum) and of the SINR values (rssiHits, rssiSum).
 */
public final class Agg {
    public int enbHits;
    public double enbSum;
    public int rssiHits;
    public double rssiSum;
}
