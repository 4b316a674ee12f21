/*
 * Holds one speed test outcome: download, upload and ping values, plus a summary text that must
 * not be null.
 */
package app.brabevik;

public final class SpeedResult {
    public final double download;
    public final double upload;
    public final double ping;
    public final String text;

    public SpeedResult(double d, double d2, double d3, String str) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str, "text");
        this.download = d;
        this.upload = d2;
        this.ping = d3;
        this.text = str;
    }
}
