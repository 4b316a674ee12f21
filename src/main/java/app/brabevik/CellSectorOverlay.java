/*
 * Draws one translucent wedge per estimated sector on an osmdroid map, but only while the
 * monitor's enabled4 flag is set and it holds a result. Each sector takes its beamwidth from the
 * first Site in mon.sites whose name, latitude, longitude and azimuth all equal the sector's, or
 * else uses 65 degrees. The wedge runs from the centre along an arc of points 4 degrees apart at
 * the sector radius. Its colour follows the sector's warning and quality fields.
 */
package app.brabevik;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/** Estimated coverage sectors (center + azimuth + beamwidth + radius) drawn on the map. */
public final class CellSectorOverlay extends Overlay {
    public final CellMonitor mon;
    public final float density;
    public final Paint fillPaint, strokePaint, labelPaint, labelStrokePaint;
    /**
     * Reused scratch point for every toPixels call, so drawing must stay on one thread.
     */
    public final Point pt = new Point();

    public CellSectorOverlay(CellMonitor mon, float density) {
        this.mon = mon; this.density = density;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG); fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG); strokePaint.setStyle(Paint.Style.STROKE); strokePaint.setStrokeWidth(2.5f * density);
        labelStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG); labelStrokePaint.setTextSize(11 * density); labelStrokePaint.setColor(Color.BLACK); labelStrokePaint.setStyle(Paint.Style.STROKE); labelStrokePaint.setStrokeWidth(3 * density);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG); labelPaint.setTextSize(11 * density); labelPaint.setColor(Color.WHITE);
    }

    @Override public void draw(Canvas c, MapView mv, boolean shadow) {
        if (!mon.enabled4) return;
        EventEntry ar = mon.result;
        if (ar == null) return;
        Projection proj = mv.getProjection();
        Iterable<Site> recs = (Iterable<Site>) mon.sites;
        for (SectorPoint s : (List<SectorPoint>) ar.sectors) {
            // Sectors with a radius under 50 m are not drawn.
            if (s.radiusM < 50) continue;
            Site match = null;
            // The match uses exact double equality on coordinates and azimuth.
            for (Site r : recs) if (Intrinsics.areEqual(r.name, s.name) && r.lat == s.lat && r.lon == s.lon && r.azimuth == s.azimuth) { match = r; break; }
            double beamW = match != null ? match.beamwidth : 65.0;
            GeoPoint center = new GeoPoint(s.lat, s.lon);
            double half = beamW / 2.0, R = s.radiusM;
            Path path = new Path();
            proj.toPixels(center, pt); path.moveTo(pt.x, pt.y);
            // The arc may stop short of the far edge: azimuth 120 with beamwidth 65 gives bearings
            // 87.5, 91.5 and so on up to 151.5. path.close() then joins the last point back to the
            // centre.
            for (double bearing = s.azimuth - half; bearing <= s.azimuth + half; bearing += 4) {
                proj.toPixels(center.destinationPoint(R, bearing), pt); path.lineTo(pt.x, pt.y);
            }
            path.close();
            // Red for an overshoot warning or for a dense sector with fewer than 3 cells; green
            // when spread is under 25 and overlap under 40 percent; orange otherwise.
            int color = s.overshootWarning ? Color.rgb(255, 77, 94)
                : (s.dense && s.cellCount < 3) ? Color.rgb(255, 77, 94)
                : (s.spread < 25 && s.overlapPercent < 40) ? Color.rgb(43, 217, 159) : Color.rgb(255, 138, 61);
            // Alpha 55 out of 255 keeps the fill see-through while the stroke uses the full
            // colour.
            fillPaint.setColor(Color.argb(55, Color.red(color), Color.green(color), Color.blue(color)));
            strokePaint.setColor(color);
            c.drawPath(path, fillPaint); c.drawPath(path, strokePaint);
            // The label sits at 92 percent of the radius along the centre bearing.
            proj.toPixels(center.destinationPoint(R * 0.92, s.azimuth), pt);
            String txt = ViewUtilsKt.joinThree(s.reachKm(), "km", s.overshootWarning ? " \u26A0" : "");
            // Black stroked text is drawn first and the white fill on top, which gives outlined
            // labels.
            c.drawText(txt, pt.x + 4 * density, pt.y, labelStrokePaint); c.drawText(txt, pt.x + 4 * density, pt.y, labelPaint);
        }
    }
}
