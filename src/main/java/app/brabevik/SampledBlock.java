/*
 * Immutable record of a timed block: time, rate, declared length, payload bytes and a compressed
 * flag. The length is stored apart from payload.length, and the payload array reference is kept as
 * passed.
 */
package app.brabevik;

public final class SampledBlock {
    public final double time;
    public final int rate;
    public final int length;
    public final byte[] payload;
    public final boolean compressed;

    public SampledBlock(double time, int rate, int blockLen, byte[] payload, boolean compressed) {
        this.time = time;
        this.rate = rate;
        this.length = blockLen;
        this.payload = payload;
        this.compressed = compressed;
    }

    public final double getTime() {
        return this.time;
    }
}
