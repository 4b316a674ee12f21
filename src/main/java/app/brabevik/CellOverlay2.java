/*
 * Draws cell-site diagnostics on an osmdroid map, but only while the monitor's autoPing is true.
 * Each cached cell sample becomes a dot with a short arrow toward the nearest site sharing its
 * PCI. Each sector of each cached site then gets a thick arrow along its configured azimuth, plus
 * a PCI label. When an estimate exists, a translucent wedge and a dashed line along the estimated
 * azimuth are added. pointA, pointB and geoPoint are scratch objects overwritten during drawing,
 * so draw must not run on two threads at once.
 */
package app.brabevik;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public final class CellOverlay2 extends Overlay {

    /**
     * Source of samples, sites and the autoPing switch, read on every draw so changes show at the
     * next redraw.
     */
    public final CellMonitor monitor;

    /** Display density; sizes, stroke widths and dash gaps are multiplied by it. */
    public final float scale;

    /**
     * Red marks flagged samples and sectors with a swap partner or an off azimuth. Orange marks
     * other samples, and green marks sectors with an estimate and neither problem.
     */
    public final int colorRed;
    public final int colorOrange;
    public final int colorGreen;

    /**
     * Paint(1) turns on anti-aliasing for each paint. This one fills sample dots and gets its
     * colour per sample.
     */
    public final Paint fillPaint;
    /**
     * Thin pointer from a sample toward its matching site.
     */
    public final Paint linePaint;
    public final Paint thickPaint;
    /**
     * Dashed line along the estimated azimuth; dash 9 and gap 7 are scaled by density.
     */
    public final Paint dashPaint;
    /**
     * Fill for the estimated-beam wedge.
     */
    public final Paint sectorPaint;
    /**
     * Black outline drawn under textPaint's white fill so labels stay readable on any base map.
     */
    public final Paint textStrokePaint;
    public final Paint textPaint;

    /**
     * Screen position of the current sample or site, where every line starts.
     */
    public final Point pointA = new Point();
    /**
     * Far end of a line (site, wedge edge, azimuth tip or dashed-line end), overwritten in that
     * order.
     */
    public final Point pointB = new Point();

    /** Reused for projecting coordinates while drawing. */
    public final GeoPoint geoPoint = new GeoPoint(0.0, 0.0);

    public CellOverlay2(CellMonitor mon, float scale) {
        Intrinsics.checkNotNullParameter(mon, "mon");
        this.monitor = mon;
        this.scale = scale;

        colorRed = Color.rgb(230, 57, 70);
        colorOrange = Color.rgb(240, 150, 40);
        colorGreen = Color.rgb(32, 180, 120);

        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.FILL);
        fillPaint = paint;

        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeWidth(1.6f * scale);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        linePaint = paint2;

        // azimuth lines
        Paint paint3 = new Paint(1);
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setStrokeWidth(3.4f * scale);
        paint3.setStrokeCap(Paint.Cap.ROUND);
        thickPaint = paint3;

        Paint paint4 = new Paint(1);
        paint4.setStyle(Paint.Style.STROKE);
        paint4.setStrokeWidth(3.0f * scale);
        paint4.setStrokeCap(Paint.Cap.ROUND);
        paint4.setPathEffect(new DashPathEffect(new float[]{9.0f * scale, 7.0f * scale}, 0.0f));
        dashPaint = paint4;

        Paint paint5 = new Paint(1);
        paint5.setStyle(Paint.Style.FILL);
        sectorPaint = paint5;

        Paint paint6 = new Paint(1);
        paint6.setTextSize(11.0f * scale);
        paint6.setColor(-16777216);
        paint6.setStyle(Paint.Style.STROKE);
        paint6.setStrokeWidth(3.5f * scale);
        textStrokePaint = paint6;

        Paint paint7 = new Paint(1);
        paint7.setTextSize(11.0f * scale);
        paint7.setColor(-1);
        textPaint = paint7;
    }

    /**
     * Draws two strokes back from the tip at (x2, y2), each turned 2.6 rad (about 149°) from the
     * line's direction, forming a V that opens toward the start; each stroke is 8 × scale long.
     */
    public final void drawArrowHead(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        double atan2 = Math.atan2(y2 - y1, x2 - x1);
        float len = 8.0f * this.scale;
        int[] signs = {-1, 1};
        for (int i = 0; i < 2; i++) {
            double angle = atan2 + (signs[i] * 2.6d);
            canvas.drawLine(x2, y2, x2 + ((float) (Math.cos(angle) * len)), y2 + ((float) (Math.sin(angle) * len)), paint);
        }
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(mapView, "mapView");
        if (!this.monitor.autoPing) {
            return;
        }
        // shadow is ignored; everything draws in one pass.
        Projection projection = mapView.getProjection();
        CellMonitor monitor = this.monitor;
        List sites = monitor.sites;
        List cells = monitor.cachedCells;
        if (!cells.isEmpty()) {
            for (Sample sample : (List<Sample>) cells) {
                double lat = sample.lat;
                double lon = sample.lon;
                Intrinsics.checkNotNull(projection);
                Point dst = this.pointA;
                geoPoint.setLatitude(lat);
                geoPoint.setLongitude(lon);
                projection.toPixels(geoPoint, dst);
                // Alpha 200 of 255 leaves the map faintly visible through the dot.
                int color = sample.flagged ? colorRed : colorOrange;
                fillPaint.setColor(Color.argb(200,
                    Color.red(color), Color.green(color), Color.blue(color)));
                Point center = this.pointA;
                canvas.drawCircle((float) center.x, (float) center.y, (sample.flagged ? 4.5f : 3.2f) * this.scale, fillPaint);
                double minDist = Double.MAX_VALUE;
                Site nearest = null;
                // Only sites whose PCI equals the sample's are candidates, so a sample without a
                // match gets a dot but no arrow.
                for (Site site : (List<Site>) sites) {
                    Integer pci = site.pci;
                    int samplePci = sample.pci;
                    if (pci != null && pci.intValue() == samplePci) {
                        double dLat = site.lat - sample.lat;
                        double dLon = (site.lon - sample.lon) * Math.cos(Math.toRadians(sample.lat));
                        // Squared difference in degrees, with longitude scaled by cos(latitude).
                        // Only the ordering matters, so no square root or metre conversion is
                        // taken.
                        double dist = (dLon * dLon) + (dLat * dLat);
                        if (dist < minDist) {
                            minDist = dist;
                            nearest = site;
                        }
                    }
                }
                if (nearest != null) {
                    double siteLat = nearest.lat;
                    double siteLon = nearest.lon;
                    Point siteDst = this.pointB;
                    geoPoint.setLatitude(siteLat);
                    geoPoint.setLongitude(siteLon);
                    projection.toPixels(geoPoint, siteDst);
                    Point target = this.pointB;
                    int x = target.x;
                    Point origin = this.pointA;
                    float dx = x - origin.x;
                    float dy = target.y - origin.y;
                    float len = (float) Math.hypot(dx, dy);
                    // no pointer when the site is on the sample itself
                    if (!(len < 1.0f)) {
                        // Caps the pointer at 34 × scale pixels. With scale 1 and a site 100 px
                        // away, ratio is 0.34 and the arrow is 34 px; at 20 px away, ratio is 1
                        // and the arrow reaches the site.
                        float ratio = Math.min(len, 34.0f * this.scale) / len;
                        float x2 = dx * ratio + this.pointA.x;
                        float y2 = dy * ratio + this.pointA.y;
                        linePaint.setColor(color);
                        Point lineStart = this.pointA;
                        canvas.drawLine((float) lineStart.x, (float) lineStart.y, x2, y2, linePaint);
                        Point arrowStart = this.pointA;
                        drawArrowHead(canvas, (float) arrowStart.x, (float) arrowStart.y, x2, y2, linePaint);
                    }
                }
            }
        }
        for (CellSpec cellSpec : (List<CellSpec>) this.monitor.cachedSites) {
            for (SectorSample sectorSample : (List<SectorSample>) cellSpec.towers) {
                // A new GeoPoint per sector serves as the origin for every destinationPoint call
                // below.
                GeoPoint geoPoint = new GeoPoint(cellSpec.lat, cellSpec.lon);
                projection.toPixels(geoPoint, this.pointA);
                // Green needs no swap partner, no off azimuth and an estimate; the same without an
                // estimate gives grey; a swap partner or off azimuth gives red.
                int sectorColor = (sectorSample.swapPartner == null && !sectorSample.isOffAzimuth())
                    ? (sectorSample.hasEstimate() ? colorGreen : Color.rgb(150, 160, 175))
                    : colorRed;
                if (sectorSample.hasEstimate()) {
                    // Half-width is clamped to 10–90°, and the wedge edge is sampled every 5° at
                    // 260 m. With an estimate of 120° and half-width 30°, bearings 90, 95, … 150
                    // give 13 edge points, and close() joins the last back to the site.
                    double deg = RangesKt.coerceIn(sectorSample.halfWidth, 10, 90);
                    Path path = new Path();
                    Point sectorStart = this.pointA;
                    path.moveTo((float) sectorStart.x, (float) sectorStart.y);
                    double d = sectorSample.estimatedAzimuth - deg;
                    while (d <= sectorSample.estimatedAzimuth + deg) {
                        projection.toPixels(geoPoint.destinationPoint(260.0d, d), this.pointB);
                        Point edge = this.pointB;
                        path.lineTo((float) edge.x, (float) edge.y);
                        d += 5.0d;
                    }
                    path.close();
                    sectorPaint.setColor(Color.argb(46, Color.red(sectorColor), Color.green(sectorColor), Color.blue(sectorColor)));
                    canvas.drawPath(path, sectorPaint);
                }
                // The configured-azimuth arrow runs 240 m from the site, compared with 260 m for
                // the wedge and 300 m for the dashed line.
                projection.toPixels(geoPoint.destinationPoint(240.0d, sectorSample.azimuth), this.pointB);
                thickPaint.setColor(sectorColor);
                Point azimuthStart = this.pointA;
                Point azimuthEnd = this.pointB;
                canvas.drawLine((float) azimuthStart.x, (float) azimuthStart.y, (float) azimuthEnd.x, (float) azimuthEnd.y, thickPaint);
                Point headBase = this.pointA;
                Point headTip = this.pointB;
                drawArrowHead(canvas, (float) headBase.x, (float) headBase.y, (float) headTip.x, (float) headTip.y, thickPaint);
                // The anchor is copied from pointB now, before the dashed line overwrites it, so
                // labels sit at the tip of the configured-azimuth arrow.
                Point labelAnchor = this.pointB;
                float labelX = labelAnchor.x;
                float labelY = labelAnchor.y;
                if (sectorSample.hasEstimate()) {
                    projection.toPixels(geoPoint.destinationPoint(300.0d, sectorSample.estimatedAzimuth), this.pointB);
                    dashPaint.setColor(sectorColor);
                    Point dashStart = this.pointA;
                    Point dashEnd = this.pointB;
                    canvas.drawLine((float) dashStart.x, (float) dashStart.y, (float) dashEnd.x, (float) dashEnd.y, dashPaint);
                }
                int pci = sectorSample.pci;
                int offset = sectorSample.offsetDegrees;
                // Suffix priority: a swap partner shows the offset with "swap?", then off azimuth
                // shows the offset with "off", then a missing estimate shows " ?", and otherwise
                // nothing is added.
                String suffix = sectorSample.swapPartner != null
                    ? ViewUtilsKt.concatStringIntString(offset, " swap? ", "°")
                    : (!sectorSample.isOffAzimuth()
                        ? (sectorSample.hasEstimate() ? "" : " ?")
                        : ViewUtilsKt.concatStringIntString(offset, " ", "° off"));
                String label = ViewUtilsKt.concatStringIntString(pci, "PCI ", suffix);
                // Outline first, fill second, both 5 × scale to the right of the anchor.
                canvas.drawText(label, 5.0f * this.scale + labelX, labelY, this.textStrokePaint);
                canvas.drawText(label, 5.0f * this.scale + labelX, labelY, this.textPaint);
            }
        }
    }
}
