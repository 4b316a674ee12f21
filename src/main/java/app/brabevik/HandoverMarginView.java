/*
 * Draws a bar chart of handover margins. set stores the latest list and triggers a repaint, and
 * setDarkMode switches the label and grid colours. onDraw lays out one fixed-width slot per
 * handover around a horizontal zero line, keeping at most 60 entries with the newest at the right
 * edge. Each bar's length is its margin clamped to ±15 dB and scaled to half the plot height, and
 * its colour shows ping-pong, a negative margin or a non-negative margin.
 */
package app.brabevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Iterator;
import java.util.List;

public final class HandoverMarginView extends View {
    public boolean darkMode;
    /**
     * Starts empty so onDraw shows the "No handovers yet" text before the first set call.
     */
    public List handovers = kotlin.collections.CollectionsKt.emptyList();
    public final int maxHandovers = 60;
    public final int marginLimit = 15;
    /**
     * Read once at construction; every size in this view is a dp value multiplied by this factor.
     */
    public final float density = getResources().getDisplayMetrics().density;
    public final Paint gridPaint;
    public final Paint labelPaint;
    public final Paint upPaint;
    public final Paint downPaint;
    public final Paint alertPaint;

    public final boolean getDarkMode() {
        return this.darkMode;
    }

    public HandoverMarginView(Context context) {
        super(context);
        Paint grid = new Paint();
        grid.setColor(-7829368);
        grid.setStrokeWidth(1.5f * this.density);
        this.gridPaint = grid;
        Paint label = new Paint();
        label.setTextSize(11.0f * this.density);
        label.setAntiAlias(true);
        this.labelPaint = label;
        Paint up = new Paint();
        up.setColor(Color.rgb(25, 118, 210));
        up.setAntiAlias(true);
        this.upPaint = up;
        Paint down = new Paint();
        down.setColor(Color.rgb(239, 108, 0));
        down.setAntiAlias(true);
        this.downPaint = down;
        Paint alert = new Paint();
        alert.setColor(Color.rgb(200, 0, 0));
        alert.setAntiAlias(true);
        this.alertPaint = alert;
    }

    /** Push new data and repaint. */
    public final void set(List<HoMargin> list) {
        // takeLast keeps only the newest 60 items: with 75 items the first 15 are dropped, and a
        // list of fewer than 60 is kept whole.
        this.handovers = kotlin.collections.CollectionsKt.takeLast(list, this.maxHandovers);
        invalidate();
    }

    /** Tell the view whether the app is in dark mode so it picks the right colours. */
    public final void setDarkMode(boolean darkMode) {
        // Repaints so the new colours appear at once.
        this.darkMode = darkMode;
        invalidate();
    }

    /** Draws one bar per handover around the zero line, scaled to +/-15 dB. Red bars indicate ping-pong. */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Label and grid colours are chosen again on every draw, so the grid colour set in the
        // constructor matters only until the first onDraw.
        this.labelPaint.setColor(this.darkMode ? Color.rgb(154, 166, 194) : -12303292);
        this.gridPaint.setColor(this.darkMode ? Color.rgb(42, 52, 82) : -7829368);
        float padLeft = 36.0f * this.density;
        float right = ((float) getWidth()) - (8.0f * this.density);
        float top = 18.0f * this.density;
        float bottom = ((float) getHeight()) - (6.0f * this.density);
        // Vertical centre of the plot area; positive margins grow upward from here and negative
        // ones downward.
        float cy = (top + bottom) / 2.0f;
        canvas.drawText("HO margin dB  (blue >=0, orange <0, red ping-pong)", padLeft, 12.0f * this.density, this.labelPaint);
        canvas.drawText("+" + this.marginLimit, 4.0f * this.density, (4.0f * this.density) + top, this.labelPaint);
        canvas.drawText("0", 14.0f * this.density, cy + (4.0f * this.density), this.labelPaint);
        canvas.drawText("-" + this.marginLimit, 4.0f * this.density, bottom, this.labelPaint);
        canvas.drawLine(padLeft, cy, right, cy, this.gridPaint);
        if (this.handovers.isEmpty()) {
            canvas.drawText("No handovers yet", padLeft + (8.0f * this.density), cy - (6.0f * this.density), this.labelPaint);
            return;
        }
        // The width is always split into 60 slots, whatever the list size, so the bar width stays
        // the same as handovers accumulate.
        float barW = (right - padLeft) / ((float) this.maxHandovers);
        // Bars fill 70% of a slot, leaving 30% as the gap to the next bar.
        float barGap = barW * 0.7f;
        // Right-aligns the bars: with 10 handovers the offset is 50, so they occupy slots 50 to 59
        // and the newest sits at the right edge.
        int offset = this.maxHandovers - this.handovers.size();
        Iterator it = this.handovers.iterator();
        int i = 0;
        while (it.hasNext()) {
            Object obj = it.next();
            int i_plus1 = i + 1;
            if (i >= 0) {
                HoMargin h2 = (HoMargin) obj;
                float x = ((float) (offset + i)) * barW + padLeft;
                // Example: a 6 dB margin with a 120 px plot height gives a half-height of 60 px,
                // so barTop = cy - 60 * 6 / 15 = cy - 24. A margin of 40 is clamped to 15 and
                // reaches the top.
                float barTop = cy - (bottom - top) / 2.0f * ((float) kotlin.ranges.RangesKt.coerceIn(h2.margin, -this.marginLimit, this.marginLimit) / this.marginLimit);
                // Ping-pong takes precedence over the sign, and a margin of exactly 0 uses the up
                // paint.
                Paint paint = h2.pingPong ? this.alertPaint : h2.margin < 0 ? this.downPaint : this.upPaint;
                // min and max keep the rectangle's top above its bottom for both signs, so
                // negative bars draw below the zero line.
                canvas.drawRect(x, Math.min(cy, barTop), x + barGap, Math.max(cy, barTop), paint);
                i = i_plus1;
            } else {
                kotlin.collections.CollectionsKt.throwIndexOverflow();
                throw null;
            }
        }
    }
}
