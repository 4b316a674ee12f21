/*
 * Draws three layers on an osmdroid map from a CellMonitor at each draw call: the recorded trail,
 * a dashed grey line to each non-serving carrier's site, and a bolder blue line to the serving
 * site. The neighbour lines carry a PCI label and the serving line a serving label. Paints are
 * built once in the constructor, with every size scaled by density. The Point and GeoPoint fields
 * are reused scratch objects, so draw allocates no coordinate objects per point. Without a recent
 * location only the trail is drawn.
 */
package app.brabevik;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import java.util.List;

/** Draws the recorded trail, a dashed line to each neighbour's site and the serving-cell line. */
public final class CellMapOverlay extends Overlay {

    public final CellMonitor monitor;
    /**
     * Multiplier applied to every stroke width, text size, padding and offset; for example, at
     * density 2.0 the serving stroke of 3f becomes 6 px.
     */
    public final float density;

    public final Paint servingPaint;
    public final Paint neighborPaint;
    public final Paint pathPaint;
    public final Paint labelBackgroundPaint;
    public final Paint labelTextPaint;
    /**
     * servingPoint is overwritten for each trail point and then for the phone position;
     * neighbourPoint receives each site end point, while the phone position is kept in the locals
     * cx and cy.
     */
    public final Point servingPoint = new Point();
    public final Point neighbourPoint = new Point();
    /**
     * Shared scratch coordinate: latitude and longitude are both set at every use in the draw
     * method.
     */
    public final GeoPoint geoPoint = new GeoPoint(0.0, 0.0);

    public CellMapOverlay(CellMonitor cellMonitor, float density) {
        this.monitor = cellMonitor;
        this.density = density;

        servingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        servingPaint.setColor(Color.rgb(25, 118, 210));
        servingPaint.setStyle(Paint.Style.STROKE);
        servingPaint.setStrokeWidth(3f * density);

        neighborPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        neighborPaint.setColor(Color.rgb(120, 120, 120));
        neighborPaint.setStyle(Paint.Style.STROKE);
        neighborPaint.setStrokeWidth(2f * density);
        // Dash pattern of 10 dp drawn and 8 dp gap, scaled like the stroke widths.
        neighborPaint.setPathEffect(new DashPathEffect(new float[]{10f * density, 8f * density}, 0f));

        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint.setColor(Color.rgb(156, 39, 176));
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeWidth(4f * density);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);

        Paint plainTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        plainTextPaint.setTextSize(11f * density);
        plainTextPaint.setColor(Color.rgb(40, 40, 40));

        labelBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelBackgroundPaint.setColor(Color.argb(215, 20, 27, 46));
        labelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelTextPaint.setTextSize(11f * density);
        labelTextPaint.setColor(Color.WHITE);
        labelTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Draws a rounded box behind text whose baseline starts at x, y. The box runs from padding
     * left of x to padding past the measured width, and from 12 dp above the baseline to padding
     * below it. The shared background colour is reset on every call, blue for major labels and
     * dark translucent otherwise, so no earlier call's colour leaks into the next.
     */
    public final void drawLabel(Canvas canvas, String text, float x, float y, boolean major) {
        float width = labelTextPaint.measureText(text);
        float padding = 4f * density;
        labelBackgroundPaint.setColor(major ? Color.argb(230, 25, 118, 210)
                : Color.argb(215, 20, 27, 46));
        canvas.drawRoundRect(x - padding, y - 12f * density,
                x + width + padding, y + padding, 5f * density, 5f * density, labelBackgroundPaint);
        canvas.drawText(text, x, y, labelTextPaint);
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Projection projection = mapView.getProjection();

        // recorded trail: one segment between each pair of consecutive points
        if (monitor.tickResults.size() >= 2) {
            // prevX and prevY hold real values only after the first point; the first flag stops a
            // segment being drawn from 0,0.
            float prevX = 0f;
            float prevY = 0f;
            boolean first = true;
            for (Pair<Double, Double> point : monitor.tickResults) {
                double lat = point.getFirst();
                double lon = point.getSecond();
                Intrinsics.checkNotNull(projection);
                geoPoint.setLatitude(lat);
                geoPoint.setLongitude(lon);
                projection.toPixels(geoPoint, servingPoint);
                float px = servingPoint.x;
                float py = servingPoint.y;
                if (!first) {
                    canvas.drawLine(prevX, prevY, px, py, pathPaint);
                }
                prevX = px;
                prevY = py;
                first = false;
            }
        }

        // Everything after the trail is placed relative to the phone, so a null location skips
        // both the neighbour lines and the serving line.
        Location recentLocation = monitor.getRecentLocation();
        if (recentLocation == null) {
            return;
        }

        double phoneLat = recentLocation.getLatitude();
        double phoneLon = recentLocation.getLongitude();
        // the phone's position on screen
        Intrinsics.checkNotNull(projection);
        geoPoint.setLatitude(phoneLat);
        geoPoint.setLongitude(phoneLon);
        projection.toPixels(geoPoint, servingPoint);
        float cx = servingPoint.x;
        float cy = servingPoint.y;

        // A null serving PCI means no carrier is skipped in the loop and no serving line is drawn.
        Integer servingPci = monitor.getLteSignal();
        Integer servingEnb = monitor.getLteEnbId();
        for (int pci : monitor.carrierList) {
            if (servingPci != null && pci == servingPci) {
                continue; // the serving line is drawn bolder below
            }
            // Neighbour positions are looked up with a null eNB; a carrier with no estimated
            // position gets neither a line nor a label.
            Pair<Double, Double> site = monitor.findCentroid(pci, null);
            if (site == null) {
                continue;
            }
            double latitude = site.getFirst();
            double longitude = site.getSecond();
            geoPoint.setLatitude(latitude);
            geoPoint.setLongitude(longitude);
            projection.toPixels(geoPoint, neighbourPoint);
            canvas.drawLine(cx, cy, neighbourPoint.x, neighbourPoint.y, neighborPaint);
            drawLabel(canvas, String.valueOf(pci),
                    neighbourPoint.x + 6f * density, neighbourPoint.y, false);
        }

        if (servingPci != null) {
            Integer enb = monitor.getLteEnbId();
            Integer pci = monitor.getLteSignal();
            Site servingSite;
            Pair<Double, Double> site = null;
            // Prefer a known site record: a lookup by eNB and location, then
            // the cached current site if it matches, then any site with this eNB.
            List<Site> byPci = enb != null ? monitor.neighboursForPci(enb, monitor.getRecentLocation()) : null;
            if (byPci != null && !byPci.isEmpty()) {
                servingSite = byPci.get(0);
            } else {
                servingSite = null;
                if (monitor.currentSite != null && monitor.currentSite.site != null) {
                    Site cached = monitor.currentSite.site;
                    // The cached site matches on an equal eNB or, when the cached record has no
                    // eNB, on an equal PCI. For example, a cached site with a null eNB and PCI 101
                    // matches a serving PCI of 101 even when the current eNB is known.
                    if ((enb != null && Intrinsics.areEqual(cached.enb, enb))
                            || (cached.enb == null && pci != null
                            && Intrinsics.areEqual(cached.pci, pci))) {
                        servingSite = cached;
                    }
                }
                if (servingSite == null && enb != null) {
                    // The first site in monitor.sites with the same eNB wins, so the order of that
                    // list decides between duplicates.
                    for (Site candidate : monitor.sites) {
                        if (Intrinsics.areEqual(candidate.enb, enb)) {
                            servingSite = candidate;
                            break;
                        }
                    }
                }
            }
            if (servingSite != null) {
                site = new Pair<>(servingSite.lat, servingSite.lon);
            } else {
                // no site record for this eNB: use the estimated position and
                // mark it on the label
                site = monitor.findCentroid(servingPci, servingEnb);
            }
            if (site != null) {
                double latitude = site.getFirst();
                double longitude = site.getSecond();
                geoPoint.setLatitude(latitude);
                geoPoint.setLongitude(longitude);
                projection.toPixels(geoPoint, neighbourPoint);
                canvas.drawLine(cx, cy, neighbourPoint.x, neighbourPoint.y, servingPaint);
                // The label grows part by part: serving PCI 101 alone gives "serving 101", a known
                // eNB appends its number, and a missing site record appends the estimated mark.
                String label = "serving " + servingPci;
                if (servingEnb != null) {
                    label += "  \u00B7  eNB " + servingEnb;
                }
                if (servingSite == null) {
                    label += "  \u00B7  ~estimated";
                }
                // Drawn with major set, so it gets the blue background that matches the serving
                // line.
                drawLabel(canvas, label, neighbourPoint.x + 6f * density, neighbourPoint.y, true);
            }
        }
    }
}
