/*
 * Maps a numeric value to a float coordinate, using a linear formula in mode 0 and the PDF report
 * writer's time mapping otherwise.
 */
package app.brabevik;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class LinearMapFunction extends Lambda implements Function1 {
    public final int mode;
    public final double drawH;
    public final double top;
    public final double scale;
    public final double step;

    public LinearMapFunction(double drawH, double top, double scale, double step, int mode) {
        super(1);
        this.mode = mode;
        this.drawH = drawH;
        this.top = top;
        this.scale = scale;
        this.step = step;
    }

    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                // Linear map: with top 10, scale 2, step 3 and drawH 5, a value of 12 gives
                // (12-10)*2*3+5 = 17.
                return Float.valueOf((float) (((((Number) obj).doubleValue() - top) * scale * step) + drawH));
            default:
                double dbValue = ((Number) obj).doubleValue();
                // Any mode other than 0 passes the same four parameters and the value to
                // PdfReportWriter.timeToX.
                return PdfReportWriter.timeToX(this.drawH, this.top, this.scale, this.step, dbValue);
        }
    }
}
