/*
 * One timestamped network reading: a required non-null network name plus optional signal and
 * quality values that may be null.
 */
package app.brabevik;

public final class NetSample {
    public final long time;
    public final String net;
    public final Double signal;
    public final Double quality;

    public NetSample(long j, Double d, Double d2, String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "net");
        this.time = j;
        this.net = str;
        this.signal = d;
        this.quality = d2;
    }
}
