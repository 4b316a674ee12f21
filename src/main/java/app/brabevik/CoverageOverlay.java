/*
 * Map overlay that paints a coverage grid and then per-site coverage shapes onto an osmdroid map.
 * The grid comes from CoverageModel.lastResult, and CoverageModel.siteFilter chooses how each cell
 * is coloured: 0 skips the grid, 1 colours by signal level, 3 by the band of the cell's best
 * server, and any other value as a signed difference. Site shapes are drawn unless the model has
 * no data, is not updating and is not calibrated. Each enabled site that is visible or has antenna
 * parameters gets a translucent sector or circle with an outlined label. Reusable Point and
 * GeoPoint fields carry each projection, so no points are allocated per grid cell.
 */
package app.brabevik;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.internal.ProgressionUtilKt;
import kotlin.ranges.RangesKt;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public final class CoverageOverlay extends Overlay {
   public final CellMonitor mon;
   public final float density;
   public final Paint fillPaint;
   public final Paint strokePaint;
   public final Paint textStrokePaint;
   public final Paint textPaint;
   /**
    * These scratch objects are overwritten on every projection in draw.
    */
   public final Point pointA;
   public final Point pointB;
   public final GeoPoint geoPoint;

   /**
    * All sizes are scaled by density. The text outline paint is a 3 dp black stroke that is drawn
    * under the white text paint.
    */
   public CoverageOverlay(CellMonitor mon, float density) {
      super();
      this.mon = mon;
      this.density = density;
      Paint paint = new Paint(1);
      paint.setStyle(Paint.Style.FILL);
      this.fillPaint = paint;
      paint = new Paint(1);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2.5F * this.density);
      this.strokePaint = paint;
      paint = new Paint(1);
      paint.setTextSize(11.0F * this.density);
      paint.setColor(-16777216);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(3.0F * this.density);
      this.textStrokePaint = paint;
      paint = new Paint(1);
      paint.setTextSize(11.0F * this.density);
      paint.setColor(-1);
      this.textPaint = paint;
      this.pointA = new Point();
      this.pointB = new Point();
      this.geoPoint = new GeoPoint(0.0D, 0.0D);
   }

   @Override
   public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
      Projection projection = mapView.getProjection();
      Settings2 result = CoverageModel.lastResult;
      if (result != null && CoverageModel.siteFilter != 0) {
         // Fields of the result are read by position: a is the grid, b holds the per-cell values
         // for filter 1, and c holds them for every other filter.
         Grid grid = (Grid)result.a;
         float[] values;
         if (CoverageModel.siteFilter == 1) {
            values = (float[])result.b;
         } else {
            values = (float[])result.c;
         }

         // In band mode the chart data gives, for each grid cell, a best-server index in colors
         // and a level in values; points lists the sites those indices refer to.
         ChartData data = (ChartData)result.e;
         Iterable cells = (Iterable)data.points;
         // This collects the sites' non-null bands, removes duplicates and sorts them, so each
         // band keeps a fixed palette slot. For example, bands [20, 3, 7, 3] become [3, 7, 20],
         // and band 20 takes the third colour.
         ArrayList bands = new ArrayList();

         for(CellInfo2 cell : (Iterable<CellInfo2>)cells) {
            Integer band = cell.band;
            if (band != null) {
               bands.add(band);
            }
         }

         List sortedBands = CollectionsKt.sorted(CollectionsKt.distinct(bands));
         int[] palette = new int[]{Color.rgb(33, 150, 243), Color.rgb(255, 152, 0), Color.rgb(76, 175, 80), Color.rgb(156, 39, 176), Color.rgb(244, 67, 54), Color.rgb(0, 150, 136), Color.rgb(121, 85, 72), Color.rgb(233, 30, 99)};
         int rows = grid.rows;

         for(int row = 0; row < rows; ++row) {
            int cols = grid.cols;

            for(int col = 0; col < cols; ++col) {
               // Values are stored row by row, so cell (row, col) sits at cols*row + col; with 50
               // columns, row 2 and column 5 is index 105.
               float value = values[grid.cols * row + col];
               int argb;
               if (CoverageModel.siteFilter == 3) {
                  // colour by the band of the best server
                  int[] servers = data.colors;
                  int cellIndex = grid.cols * row + col;
                  int server = servers[cellIndex];
                  // Cells with no server (a negative index) or a level below -125 stay
                  // transparent.
                  if (server < 0 || data.values[cellIndex] < -125.0F) {
                     continue;
                  }

                  int bandIndex = sortedBands.indexOf(((CellInfo2)data.points.get(server)).band);
                  // A server whose band is null is not in the list, so it falls back to the first
                  // palette colour.
                  if (bandIndex < 0) {
                     bandIndex = 0;
                  }

                  // The modulo wraps the palette, so a ninth band reuses the first colour; alpha
                  // 150 keeps the map visible underneath.
                  int bandColor = palette[bandIndex % 8];
                  argb = Color.argb(150, Color.red(bandColor), Color.green(bandColor), Color.blue(bandColor));
               } else if (CoverageModel.siteFilter == 1) {
                  // Level mode truncates the value to an int and takes its colour from
                  // CellMonitor.rsrpColor, at the same alpha of 150.
                  int levelColor = CellMonitor.rsrpColor((int)value);
                  argb = Color.argb(150, Color.red(levelColor), Color.green(levelColor), Color.blue(levelColor));
               } else {
                  // Difference mode skips cells within ±3. Larger magnitudes get more opaque: 10
                  // gives min(110, 60) + 90 = 150, and anything above about 18.3 reaches 200.
                  // Positive values are green and negative values red.
                  if (Math.abs(value) < 3.0F) {
                     continue;
                  }

                  int alpha = (int)(Math.min(110.0F, Math.abs(value) * 6.0F) + 90.0F);
                  int red = 230;
                  int green = 60;
                  int blue = 70;
                  if (value > 0.0F) {
                     red = 30;
                     green = 200;
                     blue = 120;
                  }

                  argb = Color.argb(alpha, red, green, blue);
               }

               GeoPoint corner = this.geoPoint;
               // A cell runs from its north-west corner (north minus row steps, west plus column
               // steps) to the corner one row and one column further on. Both corners are
               // projected to pixels for the rectangle.
               corner.setLatitude(grid.north - (double)row * grid.latStep);
               corner.setLongitude((double)col * grid.lonStep + grid.west);
               projection.toPixels(corner, this.pointA);
               corner = this.geoPoint;
               corner.setLatitude(grid.north - (double)(row + 1) * grid.latStep);
               corner.setLongitude((double)(col + 1) * grid.lonStep + grid.west);
               projection.toPixels(corner, this.pointB);
               this.fillPaint.setColor(argb);
               Point topLeft = this.pointA;
               float x1 = (float)topLeft.x;
               float y1 = (float)topLeft.y;
               Point bottomRight = this.pointB;
               float x2 = (float)bottomRight.x;
               float y2 = (float)bottomRight.y;
               canvas.drawRect(x1, y1, x2, y2, this.fillPaint);
            }
         }
      }

      if (!CoverageModel.hasData() && !CoverageModel.updating && !CoverageModel.calibrated) {
         return;
      }

      for(CellInfo2 cell : (Iterable<CellInfo2>)CoverageModel.selectEnabled(this.mon.sites)) {
         // Sites with an entry in antennaParams count as tuned. Sites that are neither visible nor
         // tuned are skipped; visible sites are purple and the rest orange.
         boolean tuned = CoverageModel.antennaParams.containsKey(cell.key);
         boolean visible = cell.visible;
         if (!visible && !tuned) {
            continue;
         }

         int color;
         if (visible) {
            color = Color.rgb(170, 70, 230);
         } else {
            color = Color.rgb(255, 170, 0);
         }

         GeoPoint site = new GeoPoint(cell.lat, cell.lon);
         // The link budget is txPower plus the site's gain plus 110.
         double budget = CoverageModel.txPower + cell.gain + 110.0D;
         // The angle atan2(tilt, 500), converted to degrees, has the site's power field subtracted
         // and is then divided by 7. Its square times 12, capped at 20, is taken off the budget.
         double offAxis = (Math.atan2(cell.tilt, 500.0D) / 0.017453292519943295D - cell.power) / 7.0D;
         double two = 2;
         // estimated coverage radius in metres from the link budget
         double radius = RangesKt.coerceIn(Math.pow(10.0D, (budget - Math.min(20.0D, Math.pow(offAxis, two) * 12.0D)) / (CoverageModel.pathLossExponent * 10.0D)) * 1000.0D, 150.0D, 4000.0D);
         Path path = new Path();
         projection.toPixels(site, this.pointA);
         path.moveTo((float)this.pointA.x, (float)this.pointA.y);
         // A site with an azimuth gets a sector: points every 4 degrees from the azimuth minus
         // half of the height field up to the azimuth plus half of it. Azimuth 120 with height 60
         // gives bearings 90, 94, … 150. The path begins at the site, so closing it joins the arc
         // back to the centre.
         if (!Double.isNaN(cell.azimuth)) {
            double bearing = cell.azimuth - cell.height / two;

            while(bearing <= cell.height / two + cell.azimuth) {
               projection.toPixels(site.destinationPoint(radius, bearing), this.pointA);
               path.lineTo((float)this.pointA.x, (float)this.pointA.y);
               bearing += 4.0D;
            }
         } else {
            // Without an azimuth, a full ring is traced in 12-degree steps. The last bearing is
            // 360, the same direction as 0, so the ring meets its start.
            int lastBearing = ProgressionUtilKt.getProgressionLastElement(0, 360, 12);
            if (lastBearing >= 0) {
               int bearing = 0;

               while(true) {
                  projection.toPixels(site.destinationPoint(radius, (double)bearing), this.pointA);
                  path.lineTo((float)this.pointA.x, (float)this.pointA.y);
                  if (bearing == lastBearing) {
                     break;
                  }

                  bearing += 12;
               }
            }
         }

         path.close();
         // The shape is filled at alpha 45 in the site colour and then outlined in the full colour
         // with the 2.5 dp stroke.
         this.fillPaint.setColor(Color.argb(45, Color.red(color), Color.green(color), Color.blue(color)));
         canvas.drawPath(path, this.fillPaint);
         this.strokePaint.setColor(color);
         canvas.drawPath(path, this.strokePaint);
         // The label is drawn twice at one spot, 6 dp right of and above the site: first with the
         // black outline paint, then in white on top.
         projection.toPixels(site, this.pointA);
         String label = cell.label();
         float x = (float)this.pointA.x;
         float offset = this.density * 6.0F;
         canvas.drawText(label, x + offset, (float)this.pointA.y - offset, this.textStrokePaint);
         label = cell.label();
         x = (float)this.pointA.x;
         offset = this.density * 6.0F;
         canvas.drawText(label, x + offset, (float)this.pointA.y - offset, this.textPaint);
      }
   }
}
