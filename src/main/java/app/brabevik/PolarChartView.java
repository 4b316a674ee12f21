/*
 * Draws a circular chart for one CellSpec: range rings, compass letters, and for each tower a
 * histogram of 36 ten-degree wedges, its configured azimuth as a line with a dot, and an optional
 * estimated-azimuth line, with a two-column legend beneath. set stores the spec and repaints.
 * onMeasure makes the view as tall as it is wide, plus room for the legend rows. The paints are
 * shared across draws, so each step sets the colours, widths and alignment it needs.
 */
package app.brabevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.Pair;

public final class PolarChartView extends View {
    public final float density;
    /**
     * Tower colours are picked by index modulo six, so a seventh tower reuses the first colour.
     */
    public final int[] palette;
    public final Paint arcPaint;
    public final Paint strokePaint;
    public final Paint textPaint;
    public CellSpec data;

    public PolarChartView(Context ctx) {
        super(ctx);
        this.density = getResources().getDisplayMetrics().density;
        this.arcPaint = new Paint(1);
        Paint stroke = new Paint(1);
        stroke.setStyle(Paint.Style.STROKE);
        this.strokePaint = stroke;
        Paint text = new Paint(1);
        text.setTextAlign(Paint.Align.CENTER);
        this.textPaint = text;
        this.palette = new int[]{Color.rgb(64, 160, 255), Color.rgb(255, 170, 60), Color.rgb(90, 210, 140), Color.rgb(230, 110, 200), Color.rgb(255, 110, 110), Color.rgb(140, 200, 255)};
    }

    public final void set(CellSpec r) {
        this.data = r;
        invalidate();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        CellSpec spec = data;
        List towers;
        int count;
        if (spec != null && (towers = spec.towers) != null) {
            count = towers.size();
        } else {
            count = 0;
        }
        // Legend rows are the tower count halved and rounded up, at 20 dp each, plus 34 dp. Five
        // towers give 3 rows and 94 dp, which are added to the width for the chart square.
        int legendH = (int) ((((float) (34 + (20 * ((count + 1) / 2)))) * this.density) + ((float) w));
        setMeasuredDimension(w, legendH);
    }

    @Override
    public final void onDraw(Canvas c) {
        CellSpec d = data;
        // Nothing is drawn until set supplies a spec.
        if (d == null) {
            return;
        }
        float cx = ((float) getWidth()) / 2.0f;
        float chartR = Math.min((float) getWidth(), (float) getHeight()) / 2.0f;
        // The radius leaves 26 dp inside the half-size for the compass letters. cy places the
        // centre r + 20 dp from the top rather than at mid-height, which keeps the legend space
        // below the circle.
        float r = chartR - (26.0f * this.density);
        float cy = r + (20.0f * this.density);
        strokePaint.setColor(Color.argb(70, 160, 180, 210));
        strokePaint.setStrokeWidth(1.0f * this.density);
        int i = 1;
        while (i < 4) {
            // Draws three rings at one, two and three thirds of the radius.
            c.drawCircle(cx, cy, (((float) i) * r) / ((float) 3), this.strokePaint);
            i++;
        }
        textPaint.setColor(Color.argb(190, 190, 205, 225));
        textPaint.setTextSize(11.0f * this.density);
        for (Pair it : (List<Pair>) CollectionsKt.listOf(new Pair[]{new Pair(0, "N"), new Pair(90, "E"), new Pair(180, "S"), new Pair(270, "W")})) {
            // Subtracting 90° turns compass bearings into canvas angles, so 0° points up and
            // angles grow clockwise because the canvas y axis points down. Wedges and azimuth
            // lines use the same shift.
            double rad = Math.toRadians(((double) ((Number) it.getFirst()).intValue()) - 90.0d);
            c.drawText((String) it.getSecond(), (((float) Math.cos(rad)) * (r + (13.0f * this.density))) + cx, ((float) Math.sin(rad)) * (r + (13.0f * this.density)) + cy + (4.0f * this.density), this.textPaint);
        }
        RectF oval = new RectF(cx - r, cy - r, cx + r, cy + r);
        List towers = d.towers;
        Iterator it2 = towers.iterator();
        int ti = 0;
        while (it2.hasNext()) {
            SectorSample tw = (SectorSample) it2.next();
            int ti2 = ti + 1;
            int col = this.palette[ti % this.palette.length];
            // An empty histogram throws here. The wedge loop below also reads indices 0 to 35, so
            // each histogram needs at least 36 bins.
            if (tw.histogram.length == 0) {
                throw new NoSuchElementException();
            }
            int maxC = tw.histogram[0];
            IntIterator indices = new IntRange(1, tw.histogram.length - 1).iterator();
            while (indices.hasNext()) {
                maxC = Math.max(maxC, tw.histogram[indices.nextInt()]);
            }
            // Forced to at least 1, so an all-zero histogram does not divide by zero; such a
            // histogram draws no wedges anyway.
            int maxC2 = Math.max(1, maxC);
            this.arcPaint.setColor(Color.argb(110, Color.red(col), Color.green(col), Color.blue(col)));
            for (int i2 = 0; i2 < 36; i2++) {
                int cnt = tw.histogram[i2];
                if (cnt != 0) {
                    float fr = ((float) cnt) / ((float) maxC2);
                    // Wedge length runs from 18% of r for the smallest count to the full radius
                    // for the largest count, so half the maximum count gives 0.59 r.
                    float rr = ((fr * 0.82f) + 0.18f) * r;
                    Path wedge = new Path();
                    wedge.moveTo(cx, cy);
                    // Bin i2 covers bearings i2*10 to i2*10+10, so bin 9 spans 90° to 100°.
                    wedge.arcTo(new RectF(cx - rr, cy - rr, cx + rr, cy + rr), (((float) i2) * 10.0f) - 90.0f, 10.0f);
                    wedge.close();
                    c.drawPath(wedge, this.arcPaint);
                }
            }
            this.strokePaint.setColor(col);
            this.strokePaint.setStrokeWidth(2.6f * this.density);
            double rad2 = Math.toRadians(((double) tw.azimuth) - 90.0d);
            c.drawLine(cx, cy, (((float) Math.cos(rad2)) * r) + cx, (((float) Math.sin(rad2)) * r) + cy, this.strokePaint);
            this.arcPaint.setColor(col);
            c.drawCircle((((float) Math.cos(rad2)) * r) + cx, (((float) Math.sin(rad2)) * r) + cy, 4.0f * this.density, this.arcPaint);
            // The estimated-azimuth line is thinner and reaches only 92% of the radius, which
            // keeps it distinct from the configured line.
            if (tw.hasEstimate()) {
                double ta = Math.toRadians(((double) tw.estimatedAzimuth) - 90.0d);
                this.strokePaint.setStrokeWidth(1.6f * this.density);
                c.drawLine(cx, cy, (((float) Math.cos(ta)) * (0.92f * r)) + cx, (r * 0.92f * ((float) Math.sin(ta))) + cy, this.strokePaint);
            }
            ti = ti2;
        }
        this.arcPaint.setColor(Color.rgb(230, 238, 250));
        c.drawCircle(cx, cy, 3.0f * this.density, this.arcPaint);
        c.drawText("site", cx, cy + (16.0f * this.density), this.textPaint);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        this.textPaint.setTextSize(11.5f * this.density);
        // The legend starts 30 dp below the bottom of the circle.
        float ly = (cy + r) + (30.0f * this.density);
        Iterator it3 = towers.iterator();
        int i3 = 0;
        while (it3.hasNext()) {
            SectorSample tw2 = (SectorSample) it3.next();
            int i_plus1 = i3 + 1;
            int col2 = this.palette[i3 % this.palette.length];
            // Even indices go in the left column and odd ones start at the centre; ly advances
            // after each odd index so each pair shares a row.
            float lx = i3 % 2 == 0 ? 6.0f * this.density : cx;
            this.arcPaint.setColor(col2);
            c.drawCircle((5.0f * this.density) + lx, ly - (4.0f * this.density), 4.0f * this.density, this.arcPaint);
            // Red marks a suspected swap or an off-azimuth tower; all other towers get a light
            // text colour.
            this.textPaint.setColor(tw2.swapPartner == null && !tw2.isOffAzimuth() ? Color.argb(220, 210, 222, 240) : Color.rgb(255, 120, 120));
            // The suffix is chosen in order: swap partner first, then the off-azimuth offset in
            // degrees, then "ok" when an estimate exists, otherwise "?".
            c.drawText(tw2.label + " az " + tw2.azimuth + "°" + (tw2.swapPartner != null ? " swap?" : tw2.isOffAzimuth() ? " " + tw2.offsetDegrees + '°' : tw2.hasEstimate() ? " ok" : " ?"), (14.0f * this.density) + lx, ly, this.textPaint);
            if (i3 % 2 == 1) {
                ly += 20.0f * this.density;
            }
            i3 = i_plus1;
        }
        // Restores centred alignment because the next draw's compass letters and "site" label rely
        // on it.
        this.textPaint.setTextAlign(Paint.Align.CENTER);
    }
}
