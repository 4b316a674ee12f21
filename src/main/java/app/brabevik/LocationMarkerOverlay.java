/*
 * Map overlay that draws one marker per frame from CellMonitor state. While monitoring is enabled
 * it highlights the recorded sample at the selected index as an orange dot on a white halo.
 * Otherwise it draws a rounded-rectangle marker at the most recent location, coloured by the value
 * getBandIndex returns or by a fixed fallback colour. Every size is multiplied by scale. geoPoint,
 * screenPoint, rect and fillPaint are mutated during each draw call, so draw calls share that
 * state.
 */
package app.brabevik;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;

import kotlin.ranges.RangesKt;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public final class LocationMarkerOverlay extends Overlay {
    public final CellMonitor mon;
    /**
     * Multiplier applied to every radius, stroke width and offset in draw, which keeps the marker
     * the same relative size across screen densities.
     */
    public final float scale;
    public final Paint servingPaint; // orange – selected sample dot
    public final Paint whitePaint; // white halo behind the selected dot
    public final GeoPoint geoPoint; // reused per frame (no allocation)
    public final Point screenPoint; // reused per frame
    /**
     * One Paint whose style, colour and stroke width are reset before each shape, so the order of
     * those setter calls in draw decides how each shape looks.
     */
    public final Paint fillPaint;
    /**
     * Reused first for the outer marker body and then for the inner inset panel.
     */
    public final RectF rect;

    public LocationMarkerOverlay(CellMonitor mon, float scale) {
        this.mon = mon;
        this.scale = scale;

        var strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(6f * scale);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        var shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStrokeWidth(10f * scale);
            shadowPaint.setStrokeCap(Paint.Cap.ROUND);
            shadowPaint.setColor(Color.argb(200, 255, 255, 255));

        var faintFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            faintFillPaint.setColor(Color.rgb(25, 118, 210)); // #1976D2

        var outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            outerPaint.setColor(Color.WHITE);
            outerPaint.setStyle(Paint.Style.STROKE);
            outerPaint.setStrokeWidth(3f * scale);
        servingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            servingPaint.setColor(Color.rgb(255, 143, 0)); // #FF8F00

        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            whitePaint.setColor(Color.WHITE);

        geoPoint = new GeoPoint(0.0, 0.0);
        screenPoint = new Point();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rect = new RectF();
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow){
        Projection projection = mapView.getProjection();
        mapView.getWidth();
        mapView.getHeight();
        if (mon.enabled) {
            // Highlight the selected recorded sample.
            var pts = mon.cellSamples;
            if (!pts.isEmpty()) {
                // Clamps selectedIndex into the list bounds, so a stale index cannot go out of
                // range: with 4 samples, 10 becomes 3 and -1 becomes 0.
                int ci = RangesKt.coerceIn(mon.selectedIndex, 0, pts.size() - 1);
                TrackPoint sel = (TrackPoint) pts.get(ci);
                geoPoint.setLatitude(sel.lat);
                geoPoint.setLongitude(sel.lon);
                projection.toPixels(geoPoint, screenPoint);
                // The halo is drawn first with the larger radius (12 against 8), so the orange dot
                // sits on top with a 4*scale white ring around it.
                canvas.drawCircle(screenPoint.x, screenPoint.y, 12f * scale, whitePaint);
                canvas.drawCircle(screenPoint.x, screenPoint.y, 8f * scale, servingPaint);
            }
            // Returning here keeps the live-location marker off the map while recorded samples are
            // being browsed.
            return;
        }
        Location loc = mon.getRecentLocation();
        if (loc == null) return;
        var gx = loc.getLatitude();
        var gy = loc.getLongitude();
        geoPoint.setLatitude(gx);
        geoPoint.setLongitude(gy);
        projection.toPixels(geoPoint, screenPoint);
        var lx = screenPoint.x;
        var ly = screenPoint.y;
        Integer bandColor = mon.getBandIndex();
        // The value from getBandIndex is used directly as an ARGB colour; null falls back to
        // rgb(61, 214, 245).
        int color = bandColor != null ? bandColor : Color.rgb(61, 214, 245);
        float w = 8f * scale, h = 13f * scale; // multiplie pour bigger
        fillPaint.setStyle(Paint.Style.FILL);
        // Keeps the marker colour's RGB but sets alpha to 70, giving a translucent disc; the
        // fallback colour becomes argb(70, 61, 214, 245).
        fillPaint.setColor(Color.argb(70, color >> 16 & 0xFF,
                color >> 8 & 0xFF, color & 0xFF));
        canvas.drawCircle(lx, ly, 20f * scale, fillPaint);
        // The body is 2w by 2h, which is 16*scale by 26*scale, centred on the projected location.
        rect.set(lx - w, ly - h, lx + w, ly + h);
        fillPaint.setColor(color);
        canvas.drawRoundRect(rect, 4f * scale, 4f * scale, fillPaint);
        // Switches the same paint to a 2.2*scale white stroke and redraws the same rect, outlining
        // the filled body.
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(2.2f * scale);
        fillPaint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(rect, 4f * scale, 4f * scale, fillPaint);
        // Style must go back to FILL here, or the inner panel would be drawn as an outline by the
        // leftover stroke settings.
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(150, 11, 16, 32));
        // Inner panel inset 3*scale on each side, 4.5*scale from the top and 5*scale from the
        // bottom, leaving a strip at the bottom for the dot below.
        rect.set(lx - w + 3f * scale, ly - h + 4.5f * scale,
                lx + w - 3f * scale, ly + h - 5f * scale);
        canvas.drawRoundRect(rect, 1.5f * scale, 1.5f * scale, fillPaint);
        fillPaint.setColor(0xFFFFFFFF);
        // Small white dot of radius 1.3*scale, placed 2.6*scale above the body's bottom edge
        // inside the strip left under the panel.
        canvas.drawCircle(lx, ly + h - 2.6f * scale, 1.3f * scale, fillPaint);
    }
}
