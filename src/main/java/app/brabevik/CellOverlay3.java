/*
 * Draws the monitor's grid bins onto an osmdroid map. For each HeatCell it projects two corners of
 * a fixed box around the bin centre to screen pixels. It then fills that rectangle in a
 * half-transparent colour derived from the bin's rsrp. Nothing is drawn while the monitor's
 * gpsReady flag is false.
 */
package app.brabevik;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Map overlay drawing each grid bin as a filled rectangle coloured by its
 * signal value.
 */
public final class CellOverlay3 extends Overlay {
    public final CellMonitor mon;
    public final Paint paint;
    // Preallocated scratch state reused for every bin each frame so
    // draw doesn't allocate.
    public final Point topLeft;
    public final Point bottomRight;
    public final GeoPoint geoPoint;

    public CellOverlay3(CellMonitor mon) {
        Intrinsics.checkNotNullParameter(mon, "mon");
        this.mon = mon;
        // One anti-aliased fill paint serves every bin, because draw resets its colour before each
        // rectangle.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        this.paint = p;
        this.topLeft = new Point();
        this.bottomRight = new Point();
        this.geoPoint = new GeoPoint(0.0, 0.0);
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(mapView, "mapView");
        CellMonitor mon = this.mon;
        // The overlay stays empty until gpsReady is set, even if gridBins already holds bins.
        if (!mon.gpsReady) return;

        Projection projection = mapView.getProjection();
        List<HeatCell> bins = (List<HeatCell>) mon.gridBins;
        Point topLeft = this.topLeft;
        Point bottomRight = this.bottomRight;
        GeoPoint geoPoint = this.geoPoint;

        for (HeatCell cell : bins) {
            // Reproject the small physical rect into the current view and
            // draw a solid fill.
            double gridSnapLatCenter = cell.lat;
            double gridSnapLonCenter = cell.lon;
            // The box reaches 7.5e-05 degrees north and south and 9e-05 degrees west and east of
            // the centre. It is reprojected every frame, so its pixel size follows the zoom level.
            double gridSnapLatTop = gridSnapLatCenter + 7.5e-05;
            geoPoint.setLatitude(gridSnapLatTop);
            geoPoint.setLongitude(gridSnapLonCenter - 9e-05);
            projection.toPixels(geoPoint, topLeft);

            double gridSnapLatBot = gridSnapLatCenter - 7.5e-05;
            geoPoint.setLatitude(gridSnapLatBot);
            geoPoint.setLongitude(gridSnapLonCenter + 9e-05);
            projection.toPixels(geoPoint, bottomRight);

            // The cast truncates rsrp toward zero before the colour lookup, so -97.8 is looked up
            // as -97.
            int col = CellMonitor.rsrpColor((int) cell.rsrp);
            // Only the lookup's RGB is kept. Alpha is forced to 170 of 255 so the map shows
            // through the fill.
            this.paint.setColor(Color.argb(170, Color.red(col),
                    Color.green(col), Color.blue(col)));
            canvas.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y,
                    this.paint);
        }
    }
}
