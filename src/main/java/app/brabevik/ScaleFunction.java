/*
 * Maps a numeric value to a float drawing coordinate, with the formula chosen by index.
 */
package app.brabevik;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// 값을 좌표로 바꾸는 스케일 함수 — index 0은 (upper - 값) * scale + offset, 그 외는 PdfReportWriter.valueToY
public final class ScaleFunction extends Lambda implements Function1 {
    public final int index;
    public final double offset;
    public final double scale;
    public final double upper;

    public ScaleFunction(double offset, double upper, double scale, int index) {
        super(1);
        this.index = index;
        this.offset = offset;
        this.upper = upper;
        this.scale = scale;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.index) {
            case 0: {
                double xValue = ((Number)p1).doubleValue();
                // Larger values give smaller coordinates when scale is positive; with upper 0,
                // scale 2 and offset 10, the value -5 maps to (0 + 5) * 2 + 10 = 20.
                return (float)((this.upper - xValue) * this.scale + offset);
            }
            default: {
                double value = ((Number)p1).doubleValue();
                return PdfReportWriter.valueToY(offset, upper, scale, value);
            }
        }
    }
}
