package app.brabevik;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.List;

/**
 * Map overlay drawing each grid bin as a filled rectangle coloured by its
 * signal value.
 */
public final class CellOverlay3 extends I.h_2 {
    public final CellMonitor mon;
    public final Paint paint;
    // Preallocated scratch state reused for every bin each frame so
    // draw doesn't allocate.
    public final Point topLeft;
    public final Point bottomRight;
    public final G.f_2 geoPoint;

    /**
     * A single anti-aliased fill paint is shared by every bin.
     */
    public CellOverlay3(CellMonitor mon) {
        m.g_2.e(mon, "mon");
        this.mon = mon;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        this.paint = p;
        this.topLeft = new Point();
        this.bottomRight = new Point();
        this.geoPoint = new G.f_2(0.0, 0.0);
    }

    @Override
    public final void a(Canvas canvas, H.m_2 mapView) {
        m.g_2.e(canvas, "canvas");
        m.g_2.e(mapView, "mapView");
        CellMonitor mon = this.mon;
        // Nothing is drawn until gpsReady is set.
        if (!mon.gpsReady) return;

        H.o projection = mapView.getProjection_2();
        List<HeatCell> bins = (List<HeatCell>) mon.gridBins;
        Point topLeft = this.topLeft;
        Point bottomRight = this.bottomRight;
        G.f_2 geoPoint = this.geoPoint;

        for (HeatCell cell : bins) {
            // Reproject the small physical rect into the current view and
            // draw a solid fill.
            double gridSnapLatCenter = cell.lat;
            double gridSnapLonCenter = cell.lon;
            // Each bin is a fixed box, plus or minus 7.5e-05 degrees of latitude (about 16.7 m
            // tall in total) and plus or minus 9e-05 degrees of longitude around its centre.
            double gridSnapLatTop = gridSnapLatCenter + 7.5e-05;
            geoPoint.b = gridSnapLatTop;
            geoPoint.a = gridSnapLonCenter - 9e-05;
            // topLeft and bottomRight are overwritten for each bin, so their values are valid only
            // inside this iteration.
            projection.o(geoPoint, topLeft);

            double gridSnapLatBot = gridSnapLatCenter - 7.5e-05;
            geoPoint.b = gridSnapLatBot;
            geoPoint.a = gridSnapLonCenter + 9e-05;
            projection.o(geoPoint, bottomRight);

            // The colour comes from rsrp truncated to int. Alpha is fixed at 170 of 255 so the map
            // stays visible underneath.
            int col = CellMonitorCompanion.rsrpColor((int) cell.rsrp);
            this.paint.setColor(Color.argb(170, Color.red(col),
                    Color.green(col), Color.blue(col)));
            canvas.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y,
                    this.paint);
        }
    }
}
