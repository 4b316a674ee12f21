package app.brabevik;

/**
 * Chart value of a sample's download speed: mbps divided by the chart's top speed, so the top
 * speed is drawn at 1. A sample without a measured speed (NaN) gives null and no point.
 */
public final class DividingMapper extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final double max;

    public DividingMapper(double max) {
        super(1);
        this.max = max;
    }

    @Override
    public final Object invoke(Object value) {
        Sample2 sample = (Sample2) value;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sample, "it");
        if (Double.isNaN(sample.mbps)) {
            return null;
        }
        return Double.valueOf(sample.mbps / this.max);
    }
}
