package app.brabevik;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.ranges.RangesKt;

/** Maps a number onto a vertical position between two edges: unit 0 uses the RSRP scale, any other unit a -10 to 30 scale. */
public final class ValueMapper extends Lambda implements Function1 {
    public final int unit;
    public final float min;
    public final float max;

    public ValueMapper(float min, float max, int unit) {
        super(1);
        this.unit = unit;
        this.min = min;
        this.max = max;
    }

    @Override
    public final Object invoke(Object mul) {
        // The argument must be a Number or the cast fails.
        Object apply = switch (unit) {
        case 0:
            // RSRP scale
            yield PdfReportWriter.rsrpToY(min, max, ((Number) mul).intValue());
        default:
        // The value is clamped to -10..30; -10 maps to min, 30 to max and 10 to the midpoint.
        yield (min - (min - max) * ((RangesKt.coerceIn(((Number) mul).intValue(), -10, 30) + 10) / 40f));
        };
        return apply;
    }
}
