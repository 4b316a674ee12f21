/*
 * Custom view that plots the newest samples as up to three lines in a fixed-width window: RSRP, a
 * second series labelled SINR, and downlink throughput, under a legend row of the latest values.
 * Callers push data with set, which keeps the last pointCount samples and invalidates. The show
 * flags, gen and darkMode only take effect at the next onDraw, because their setters do not
 * invalidate. onDraw recolours the paints for the theme and draws the grid and a shaded band. It
 * then hands each series to drawSeries with a mapper that turns a sample into a 0..1 height or
 * null. Finally it lays out the legends left to right through a shared cursor.
 */
package app.brabevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.jvm.internal.Ref;

public final class SignalChart extends View {
   /**
    * Starts empty; after set it holds at most pointCount samples.
    */
   public List samples;
   public boolean showRsrp;
   public boolean showSinr;
   public boolean showDl;
   /**
    * gen picks the first series' label (2 gives RSSI, 3 gives RSCP, anything else RSRP); below 4
    * it hides the second series and its legend.
    */
   public int gen;
   public boolean darkMode;
   /**
    * pointCount fixes the horizontal scale. Positions are spaced as if the window were full, so a
    * shorter list fills only the left part: 30 samples use about a quarter of the width.
    */
   public final int pointCount;
   public final float density;
   public final Paint gridPaint;
   public final Paint textPaint;
   public final Paint areaPaint;
   public final Paint rsrpPaint;
   public final Paint sinrPaint;
   public final android.graphics.Paint dlPaint;
   public final int colorSinr;
   public final int colorDl;

   public SignalChart(Context context) {
      super(context);
      this.pointCount = 120;
      this.samples = CollectionsKt.emptyList();
      this.density = this.getResources().getDisplayMetrics().density;
      this.showRsrp = true;
      this.showSinr = true;
      this.showDl = true;
      this.gen = 4;
      int rsrpColor = Color.rgb(25, 118, 210);
      this.colorSinr = Color.rgb(46, 125, 50);
      this.colorDl = Color.rgb(239, 108, 0);
      Paint paint = this.gridPaint = new Paint();
      paint.setColor(-3355444);
      paint.setStrokeWidth(1.0F * this.density);
      Paint labelPaint = this.textPaint = new Paint();
      labelPaint.setColor(-12303292);
      labelPaint.setTextSize(11.0F * this.density);
      labelPaint.setAntiAlias(true);
      paint = this.areaPaint = new Paint();
      paint.setColor(Color.argb(40, 255, 0, 0));
      this.rsrpPaint = this.makePaint(rsrpColor);
      this.sinrPaint = this.makePaint(this.colorSinr);
      this.dlPaint = this.makePaint(this.colorDl);
   }

   public final void set(List<Sample2> list) {
      // keeps at most pointCount samples
      this.samples = CollectionsKt.takeLast(list, this.pointCount);
      this.invalidate();
   }

   public final boolean getShowRsrp() {
      return this.showRsrp;
   }

   public final void setShowRsrp(boolean showRsrp) {
      this.showRsrp = showRsrp;
   }

   public final boolean getShowSinr() {
      return this.showSinr;
   }

   public final void setShowSinr(boolean showSinr) {
      this.showSinr = showSinr;
   }

   public final boolean getShowDl() {
      return this.showDl;
   }

   public final void setShowDl(boolean showDl) {
      this.showDl = showDl;
   }

   public final int getGen() {
      return this.gen;
   }

   public final void setGen(int gen) {
      this.gen = gen;
   }

   public final boolean getDarkMode() {
      return this.darkMode;
   }

   public final void setDarkMode(boolean darkMode) {
      this.darkMode = darkMode;
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      Paint paint = this.textPaint;
      int textColor;
      if (this.darkMode) {
         textColor = Color.rgb(154, 166, 194);
      } else {
         textColor = -12303292;
      }

      paint.setColor(textColor);
      paint = this.gridPaint;
      int gridColor;
      if (this.darkMode) {
         gridColor = Color.rgb(35, 44, 69);
      } else {
         gridColor = -3355444;
      }

      paint.setColor(gridColor);
      paint = this.rsrpPaint;
      int red;
      int green;
      int blue;
      if (this.darkMode) {
         red = 61;
         green = 214;
         blue = 245;
      } else {
         red = 25;
         green = 118;
         blue = 210;
      }

      paint.setColor(Color.rgb(red, green, blue));
      // Plot margins in dp: 44 on the left for the level labels, 24 on top for the legend, 8 on
      // the right and 6 at the bottom.
      float left = 44.0F * this.density;
      float top = 24.0F * this.density;
      float right = (float)this.getWidth() - 8.0F * this.density;
      float bottom = (float)this.getHeight() - 6.0F * this.density;
      float plotHeight = bottom - top;
      // Levels map linearly from -40 at the top to -140 at the bottom, clamped to that range. The
      // shaded band starts at -110, 70% of the way down, so a 200 px plot puts it 140 px below the
      // top.
      float areaTop = top + plotHeight * ((float)(-40 - RangesKt.coerceIn(-110, -140, -40)) / 100.0F);
      canvas.drawRect(left, areaTop, right, bottom, this.areaPaint);
      // horizontal grid lines with their level labels
      Iterable levels = (Iterable)CollectionsKt.listOf(new Integer[]{-50, -70, -90, -110, -130});
      Iterator levelIterator = levels.iterator();

      while(levelIterator.hasNext()) {
         int level = ((Number)levelIterator.next()).intValue();
         // For example, -90 gives (-40 + 90) / 100 = 0.5, the middle of the plot. Labels sit 4 dp
         // from the left edge and 4 dp below their line.
         float y = top + plotHeight * ((float)(-40 - RangesKt.coerceIn(level, -140, -40)) / 100.0F);
         canvas.drawLine(left, y, right, y, this.gridPaint);
         String levelText = String.valueOf(level);
         float padding = 4.0F * this.density;
         canvas.drawText(levelText, padding, y + padding, this.textPaint);
      }

      // The peak throughput over the window counts NaN as 0. It is null only when there are no
      // samples, and that case then becomes 0.
      Iterator sampleIterator = this.samples.iterator();
      Double peak;
      if (!sampleIterator.hasNext()) {
         peak = null;
      } else {
         double first = ((Sample2)sampleIterator.next()).mbps;
         double best = first;
         if (Double.isNaN(first)) {
            best = 0.0D;
         }

         while(sampleIterator.hasNext()) {
            double value = ((Sample2)sampleIterator.next()).mbps;
            if (Double.isNaN(value)) {
               value = 0.0D;
            }

            best = Math.max(best, value);
         }

         peak = best;
      }

      double maxMbps;
      if (peak != null) {
         maxMbps = peak;
      } else {
         maxMbps = 0.0D;
      }

      // The throughput scale never goes below 5, so a peak of 2.3 still scales against 5. This
      // maximum is what DividingMapper receives.
      maxMbps = Math.max(5.0D, maxMbps);
      if (this.showRsrp) {
         this.drawSeries(canvas, this.rsrpPaint, left, top, right, bottom, SignalMetric.RSRP);
      }

      if (this.showSinr && this.gen >= 4) {
         this.drawSeries(canvas, this.sinrPaint, left, top, right, bottom, SignalMetric.RSRQ);
      }

      if (this.showDl) {
         this.drawSeries(canvas, this.dlPaint, left, top, right, bottom, new DividingMapper(maxMbps));
      }

      // The legends report the newest sample; an empty window shows - for every value.
      Sample2 last = (Sample2)CollectionsKt.lastOrNull(this.samples);
      Ref.FloatRef cursor = new Ref.FloatRef();
      cursor.element = left;
      float baseline = 14.0F * this.density;
      String text;
      if (this.showRsrp) {
         int color = this.rsrpPaint.getColor();
         String label;
         switch(this.gen) {
         case 2:
            label = "RSSI";
            break;
         case 3:
            label = "RSCP";
            break;
         default:
            label = "RSRP";
         }

         if (last != null) {
            String value;
            // Integer.MAX_VALUE marks a missing reading, which prints as -.
            if (last.rsrp == Integer.MAX_VALUE) {
               value = "-";
            } else {
               value = String.valueOf(last.rsrp);
            }

            text = value;
            if (value == null) {
               text = "-";
            }
         } else {
            text = "-";
         }

         drawLegend(canvas, cursor, this, baseline, color, ViewUtilsKt.concatThree(label, " ", text));
      }

      if (this.showSinr && this.gen >= 4) {
         if (last != null) {
            String value;
            if (last.sinr == Integer.MAX_VALUE) {
               value = "-";
            } else {
               value = String.valueOf(last.sinr);
            }

            text = value;
            if (value == null) {
               text = "-";
            }
         } else {
            text = "-";
         }

         drawLegend(canvas, cursor, this, baseline, this.colorSinr, "SINR ".concat(text));
      }

      if (this.showDl) {
         text = "-";
         if (last != null) {
            double current = last.mbps;
            if (!Double.isNaN(current)) {
               // The current rate keeps one decimal and the window maximum none, giving text such
               // as "DL 12.3 Mbps (max 40)"; a NaN rate stays as -.
               text = String.format("%.1f", Arrays.copyOf(new Object[]{current}, 1));
            }
         }

         String maxText = String.format("%.0f", Arrays.copyOf(new Object[]{maxMbps}, 1));
         text = ViewUtilsKt.concatFourStrings("DL ", text, " Mbps (max ", maxText, ")");
         drawLegend(canvas, cursor, this, baseline, this.colorDl, text);
      }

   }

   // draws a colored dot and label at the cursor, then moves the cursor past them
   public static final void drawLegend(Canvas canvas, Ref.FloatRef cursor, SignalChart chart, float baseline, int color, String label) {
      Paint dot = new Paint();
      dot.setColor(color);
      dot.setAntiAlias(true);
      float x = cursor.element;
      // The dot is centred one radius to the right of the cursor and one radius above the
      // baseline.
      float radius = chart.density * 4.0F;
      canvas.drawCircle(x + radius, baseline - radius, radius, dot);
      x = cursor.element;
      float gap = 12.0F * chart.density;
      canvas.drawText(label, x + gap, baseline, chart.textPaint);
      // For example, at density 2 a 60 px label starting at 88 moves the cursor to 88 + 24 + 60 +
      // 20 = 192.
      cursor.element = 10.0F * chart.density + (chart.textPaint.measureText(label) + gap) + x;
   }

   public final void drawSeries(Canvas canvas, Paint paint, float left, float top, float right, float bottom, Function1 mapper) {
      // Step spreads pointCount slots across the width, so sample i sits at left + i*step; 595 px
      // over 119 steps gives 5 px each.
      float step = (right - left) / (float)(this.pointCount - 1);
      Path path = new Path();
      boolean hasPoint = false;
      boolean drawing = false;
      int index = 0;
      float lastX = 0.0F;
      float lastY = 0.0F;

      for(Iterator iterator = this.samples.iterator(); iterator.hasNext(); ) {
         Sample2 sample = (Sample2)iterator.next();
         int nextIndex = index + 1;
         if (index < 0) {
            CollectionsKt.throwIndexOverflow();
            throw null;
         }

         // The mapper returns a fraction of the plot height, or null. Values outside 0..1 are
         // clamped to the bottom or top edge.
         Double value = (Double)mapper.invoke(sample);
         if (value == null) {
            // a missing value breaks the line
            drawing = false;
         } else {
            lastX = (float)index * step + left;
            lastY = bottom - (bottom - top) * (float)RangesKt.coerceIn(value.doubleValue(), 0.0D, 1.0D);
            if (drawing) {
               path.lineTo(lastX, lastY);
            } else {
               // The first point after a gap, or the very first point, starts a new subpath with
               // moveTo.
               path.moveTo(lastX, lastY);
            }

            hasPoint = true;
            drawing = true;
         }

         index = nextIndex;
      }

      canvas.drawPath(path, paint);
      // A dot marks the last non-null point; when every value was null, no dot is drawn.
      if (hasPoint) {
         // Copying the paint leaves the shared series paint in stroke style for later draws.
         Paint fill = new Paint(paint);
         fill.setStyle(Paint.Style.FILL);
         canvas.drawCircle(lastX, lastY, this.density * 3.5F, fill);
      }

   }

   /**
    * Series paints are 2 dp anti-aliased strokes in the given colour.
    */
   public final Paint makePaint(int color) {
      Paint paint = new Paint();
      paint.setColor(color);
      paint.setStrokeWidth(this.density * 2.0F);
      paint.setStyle(Paint.Style.STROKE);
      paint.setAntiAlias(true);
      return paint;
   }
}
