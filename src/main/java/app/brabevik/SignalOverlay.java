/*
 * Draws cell sites from a CellMonitor onto an osmdroid map. Each site projected within 60 px of
 * the view, up to 600 of them, gets an optional faint coverage sector, a marker made of one arrow
 * per unique cell, and a name label. The current site match is drawn last: a band-coloured sector,
 * a dashed line to the user, and a highlighted marker. Scratch Point and GeoPoint fields are
 * shared by every projection in draw and drawArc, so each pixel position must be read before the
 * next projection overwrites it. Marker scale is re-read from preferences on every frame.
 */
package app.brabevik;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Map overlay that draws cell sites as sector markers with labels and coverage arcs.
 */
public final class SignalOverlay extends Overlay {
    /**
     * Source of the site list, the current match, the recent location and each site's unique
     * cells. It is read on every draw.
     */
    public final CellMonitor mon;
    public final float density;
    public final Paint fillPaint;
    /**
     * Fill for the current site's sector, recoloured at alpha 70 from the band colour when one is
     * known.
     */
    public final Paint alarmFillPaint;
    public final Paint alarmStrokePaint;
    /**
     * Dashed line from the matched site to the user, 14 dp on and 8 dp off.
     */
    public final Paint linkPaint;
    /**
     * Scratch pixel point for site positions. drawArc also writes to it, which is why draw
     * projects the site again after drawing a sector.
     */
    public final Point pointA;
    /**
     * Holds the user's pixel position, projected once per frame.
     */
    public final Point pointB;
    /**
     * Reused for every projection to avoid allocating per site per frame; latitude and longitude
     * are set before each use.
     */
    public final GeoPoint tmpGeo = new GeoPoint(0.0d, 0.0d);
    /**
     * Keys of the form name|lat|lon drawn in the current frame. It is cleared at the start of each
     * draw.
     */
    public final HashSet drawnKeys = new HashSet();
    /**
     * Marker size multiplier in the range 0.5 to 2.0, refreshed on each draw.
     */
    public float scale;
    /**
     * Shared by every arrow and the centre dot. Its style, colour and width are set again before
     * each use.
     */
    public final Paint arrowPaint;
    /**
     * Label text paint. Its colour is set before each label is drawn.
     */
    public final Paint labelPaint;
    /**
     * Dark translucent box behind each label.
     */
    public final Paint labelBgPaint;

    public SignalOverlay(CellMonitor cellMonitor, float density) {
        super();
        Intrinsics.checkNotNullParameter(cellMonitor, "mon");
        this.mon = cellMonitor;
        this.density = density;

        new Paint(1).setColor(Color.rgb(90, 90, 90));
        Paint outline = new Paint(1);
        outline.setColor(-1);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(2.0f * density);
        new Paint(1).setColor(Color.rgb(200, 0, 0));

        Paint fill = new Paint(1);
        fill.setColor(Color.argb(60, 120, 120, 120));
        fill.setStyle(Paint.Style.FILL);
        this.fillPaint = fill;
        Paint alarmFill = new Paint(1);
        alarmFill.setColor(Color.argb(80, 220, 0, 0));
        alarmFill.setStyle(Paint.Style.FILL);
        this.alarmFillPaint = alarmFill;
        Paint alarmStroke = new Paint(1);
        alarmStroke.setColor(Color.rgb(200, 0, 0));
        alarmStroke.setStyle(Paint.Style.STROKE);
        alarmStroke.setStrokeWidth(3.0f * density);
        this.alarmStrokePaint = alarmStroke;
        Paint link = new Paint(1);
        link.setColor(Color.rgb(25, 118, 210));
        link.setStyle(Paint.Style.STROKE);
        link.setStrokeWidth(2.5f * density);
        // Dash lengths scale with density, so the pattern keeps the same size on screen across
        // displays.
        link.setPathEffect(new DashPathEffect(new float[]{14.0f * density, 8.0f * density}, 0.0f));
        this.linkPaint = link;
        Paint labelBg = new Paint(1);
        labelBg.setTextSize(density * 12.0f);
        labelBg.setColor(-1);
        labelBg.setStyle(Paint.Style.STROKE);
        labelBg.setStrokeWidth(3.5f * density);
        Paint label = new Paint(1);
        label.setTextSize(12.0f * density);
        label.setColor(Color.rgb(160, 0, 0));
        this.pointA = new Point();
        this.pointB = new Point();
        this.scale = 1.0f;
        Color.rgb(139, 124, 255);
        Color.rgb(255, 77, 94);

        Paint arrow = new Paint(1);
        arrow.setStyle(Paint.Style.STROKE);
        arrow.setStrokeCap(Paint.Cap.ROUND);
        arrow.setStrokeJoin(Paint.Join.ROUND);
        this.arrowPaint = arrow;

        Paint fontLabel = new Paint(1);
        fontLabel.setTextSize(density * 11.5f);
        fontLabel.setTypeface(Typeface.DEFAULT_BOLD);
        this.labelPaint = fontLabel;
        Paint textBg = new Paint(1);
        textBg.setColor(Color.argb(200, 11, 16, 32));
        this.labelBgPaint = textBg;
    }

    /**
     * Moves along a bearing in radians measured clockwise from screen-up, so x uses sine. For
     * example, angle π/2 and distance 10 give origin + 10.
     */
    public static final float offsetX(float origin, double angle, float distance) {
        return origin + (float) (Math.sin(angle) * distance);
    }

    /**
     * Screen y grows downward, so the cosine term is subtracted. Angle 0 and distance 10 give
     * origin − 10, which points up.
     */
    public static final float offsetY(float origin, double angle, float distance) {
        return origin - (float) (Math.cos(angle) * distance);
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Intrinsics.checkNotNullParameter(mapView, "mapView");
        CellMonitor cellMonitor = this.mon;
        List sites = cellMonitor.sites;
        // With no sites, nothing is drawn, including the current-match overlay.
        if (sites.isEmpty()) {
            return;
        }
        Projection projection = mapView.getProjection();
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        double zoom = mapView.getZoomLevelDouble();
        SiteMatch siteMatch = cellMonitor.currentSite;
        Site currentSite;
        if (siteMatch != null) {
            currentSite = siteMatch.site;
        } else {
            currentSite = null;
        }
        HashSet hashSet = this.drawnKeys;
        // Clearing here limits duplicate suppression to this frame.
        hashSet.clear();
        // marker_pct is a percent, so 150 gives 1.5 before RangesKt.coerceIn is applied with
        // bounds 0.5 and 2.0.
        this.scale = RangesKt.coerceIn(mapView.getContext().getSharedPreferences("brabevik", 0).getInt("marker_pct", 100) / 100.0f, 0.5f, 2.0f);
        // NaN marks a missing location. Each later collision check is skipped when userX is NaN.
        Location location = cellMonitor.getRecentLocation();
        GeoPoint geo = this.tmpGeo;
        float userX;
        float userY;
        if (location != null) {
            geo.setLatitude(location.getLatitude());
            geo.setLongitude(location.getLongitude());
            Point userPoint = this.pointB;
            projection.toPixels(geo, userPoint);
            userX = userPoint.x;
            userY = userPoint.y;
        } else {
            userY = Float.NaN;
            userX = Float.NaN;
        }
        Iterator it = sites.iterator();
        int drawn = 0;
        Point point;
        float density;
        while (true) {
            boolean hasNext = it.hasNext();
            point = this.pointA;
            density = this.density;
            if (!hasNext) {
                break;
            }
            Site site = (Site) it.next();
            geo.setLatitude(site.lat);
            double lon = site.lon;
            geo.setLongitude(lon);
            projection.toPixels(geo, point);
            int x = point.x;
            // A 60 px margin keeps sites just outside the view, whose markers overlap the edge,
            // visible.
            if (x >= -60) {
                int y = point.y;
                if (y >= -60 && x <= width + 60 && y <= height + 60) {
                    drawn++;
                    // The 601st visible site ends the loop. Remaining sites are skipped, but the
                    // current-match drawing below still runs.
                    if (drawn > 600) {
                        break;
                    }
                    int labelColor = -1;
                    // Background sectors are drawn only at zoom 14 or higher, only for sites other
                    // than the current one, and only when an azimuth is known.
                    if (site != currentSite && zoom >= 14.0d) {
                        double azimuth = site.azimuth;
                        if (!Double.isNaN(azimuth)) {
                            // Finds the position of the first unique cell whose azimuth is within
                            // 0.5° of this site's, so a sector gets the same colour as its arrow
                            // in the marker. With no match, the index becomes -1 and is then
                            // clamped to 0.
                            Iterator cells = cellMonitor.uniqueCells(site).iterator();
                            int index = 0;
                            while (true) {
                                if (!cells.hasNext()) {
                                    index = -1;
                                    break;
                                }
                                Site cell = (Site) cells.next();
                                if (!Double.isNaN(cell.azimuth) && Math.abs(cell.azimuth - azimuth) < 0.5d) {
                                    break;
                                }
                                index++;
                            }
                            int colorIndex = Math.max(0, index);
                            int[] bands = CellMonitor.BANDS;
                            // A floor-modulo, so any index maps into the table. For example, index
                            // 7 with a 5-entry table gives 2.
                            int color = bands[(colorIndex % bands.length + bands.length) % bands.length];
                            Paint paint = this.fillPaint;
                            paint.setColor(Color.argb(40, Color.red(color), Color.green(color), Color.blue(color)));
                            // The radius comes from the site's radiusM. Passing null for the
                            // second paint draws the sector without an outline.
                            drawArc(canvas, projection, site, site.radiusM, paint, null);
                        }
                    }
                    double lat = site.lat;
                    geo.setLatitude(lat);
                    geo.setLongitude(lon);
                    // drawArc overwrote pointA, so the site is projected again before the marker
                    // is placed.
                    projection.toPixels(geo, point);
                    String name = site.name;
                    // add returns false for a key already seen, so a second entry with the same
                    // name and coordinates gets no extra marker or label. Its sector is still
                    // drawn.
                    if (hashSet.add(name + "|" + lat + "|" + lon)) {
                        int selected;
                        // A site counts as selected only when its name and exact coordinates both
                        // equal the current site's.
                        if (currentSite != null && Intrinsics.areEqual(currentSite.name, name) && (currentSite.lat == lat && currentSite.lon == lon)) {
                            selected = 1;
                        } else {
                            selected = 0;
                        }
                        float markerX = point.x;
                        float markerY = point.y;
                        // A marker within 30 dp of the user's pixel position is moved 32 dp right
                        // and 32 dp down, clear of the user point.
                        if (!Float.isNaN(userX) && Math.hypot(markerX - userX, markerY - userY) < density * 30.0f) {
                            float shift = density * 32.0f;
                            markerX += shift;
                            markerY += shift;
                        }
                        drawMarker(canvas, markerX, markerY, cellMonitor.uniqueCells(site), selected != 0 ? currentSite : null);
                        // Labels appear only at zoom 15 or higher. The selected site gets pale
                        // yellow text and all others white.
                        if (zoom >= 15.0d) {
                            if (selected != 0) {
                                labelColor = Color.rgb(255, 230, 160);
                            }
                            Paint paint2 = this.labelPaint;
                            float textWidth = paint2.measureText(name);
                            float textX = density * 10.0f + markerX;
                            float textY = markerY - 6.0f * density;
                            if (!Float.isNaN(userX)) {
                                // Measures from the label's horizontal midpoint, 4 dp above the
                                // baseline, to the user point. Within 34 dp, the label moves to 34
                                // dp below the marker and 32 dp to its right.
                                double hypot = Math.hypot(textWidth / 2.0f + textX - userX, textY - density * 4.0f - userY);
                                float limit = 34.0f * density;
                                if (hypot < limit) {
                                    textY = limit + markerY;
                                    textX = density * 32.0f + markerX;
                                }
                            }
                            float padding = density * 4.0f;
                            float corner = density * 5.0f;
                            // The box spans 12 dp above the baseline to 4 dp below it, padded 4 dp
                            // on each side, with 5 dp corners.
                            canvas.drawRoundRect(textX - padding, textY - 12.0f * density, textWidth + textX + padding, padding + textY, corner, corner, this.labelBgPaint);
                            paint2.setColor(labelColor);
                            canvas.drawText(name, textX, textY, paint2);
                        }
                    }
                }
            }
        }
        // The match is drawn after the loop, so its sector, line and marker sit above all other
        // sites.
        SiteMatch match = cellMonitor.currentSite;
        if (match == null) {
            return;
        }
        float distance = match.distanceM;
        // 1.2 times the distance, passed with bounds 300 and 5000 to RangesKt.coerceIn; 400 when
        // distance is NaN. For example, 1000 gives 1200.
        double radius = Float.isNaN(distance) ? 400.0d : RangesKt.coerceIn(distance * 1.2d, 300.0d, 5000.0d);
        // When no band colour is available, the three paints keep their previous colours: the
        // constructor's red and blue, or the last band colour set.
        Integer bandColor = cellMonitor.getBandIndex();
        Paint paint4 = this.linkPaint;
        Paint paint5 = this.alarmStrokePaint;
        Paint paint6 = this.alarmFillPaint;
        if (bandColor != null) {
            paint6.setColor(Color.argb(70, Color.red(bandColor.intValue()), Color.green(bandColor.intValue()), Color.blue(bandColor.intValue())));
            paint5.setColor(bandColor.intValue());
            paint4.setColor(bandColor.intValue());
        }
        Site matchedSite = match.site;
        // A sector needs an azimuth. The link line and marker are drawn either way.
        if (!Double.isNaN(matchedSite.azimuth)) {
            Intrinsics.checkNotNull(projection);
            drawArc(canvas, projection, matchedSite, radius, paint6, paint5);
        }
        geo.setLatitude(matchedSite.lat);
        geo.setLongitude(matchedSite.lon);
        projection.toPixels(geo, point);
        float siteX = point.x;
        float siteY = point.y;
        Location location2 = cellMonitor.getRecentLocation();
        if (location2 != null) {
            geo.setLatitude(location2.getLatitude());
            geo.setLongitude(location2.getLongitude());
            projection.toPixels(geo, point);
            // The line starts at the site's true pixel position, taken before any collision shift
            // below, so it still points to the real site.
            canvas.drawLine(siteX, siteY, point.x, point.y, paint4);
        }
        if (!Float.isNaN(userX) && Math.hypot(siteX - userX, siteY - userY) < density * 30.0f) {
            float shift = density * 32.0f;
            siteY = shift + siteY;
            siteX += shift;
        }
        // Passing the matched site as selected makes its own arrow, or any arrow with an azimuth
        // within 0.5° of it, long and opaque.
        drawMarker(canvas, siteX, siteY, cellMonitor.uniqueCells(matchedSite), matchedSite);
    }

    /**
     * Draws one arrow per cell that has an azimuth, each coloured from CellMonitor.BANDS by its
     * index. A white dot with a green ring marks the centre. Cells without an azimuth are dropped.
     */
    public final void drawMarker(Canvas canvas, float x, float y, ArrayList list, Site selected) {
        float density = this.density;
        float size = 24.0f * density * this.scale;
        ArrayList arrayList = new ArrayList();
        for (Site cell : (ArrayList<Site>) list) {
            if (Double.isNaN(cell.azimuth)) {
                cell = null;
            }
            if (cell != null) {
                arrayList.add(cell);
            }
        }
        int count;
        // When no cell has an azimuth, three placeholder arrows are drawn at 0°, 120° and 240°, at
        // alpha 110 and never highlighted.
        if (arrayList.isEmpty()) {
            count = 3;
        } else {
            count = arrayList.size();
        }
        Paint paint = this.arrowPaint;
        for (int index = 0; index < count; index++) {
            Site cell = (Site) CollectionsKt.getOrNull(arrayList, index);
            double azimuth;
            if (cell != null) {
                azimuth = cell.azimuth;
            } else {
                azimuth = index * 120.0d;
            }
            int highlighted;
            // An arrow is highlighted when its cell is the selected one, by identity or equals, or
            // when its azimuth lies within 0.5° of the selected azimuth.
            if (cell != null && selected != null) {
                if (cell != selected && !cell.equals(selected)) {
                    double target = selected.azimuth;
                    if (Double.isNaN(target) || !(Math.abs(cell.azimuth - target) < 0.5d)) {
                        highlighted = 0;
                    } else {
                        highlighted = 1;
                    }
                } else {
                    highlighted = 1;
                }
            } else {
                highlighted = 0;
            }

            int[] bands = CellMonitor.BANDS;
            int color = bands[(index % bands.length + bands.length) % bands.length];
            // Highlighted arrows are 1.45 times longer. For example, at density 2 and scale 1,
            // size 48 gives length 69.6.
            float length = highlighted != 0 ? 1.45f * size : size;
            // Alpha is 110 for placeholders and 200 when nothing is selected. With a selection, it
            // is 255 for highlighted arrows and 120 for the rest, so the selected sector stands
            // out.
            int alpha = arrayList.isEmpty() ? 110 : selected == null ? 200 : highlighted != 0 ? 255 : 120;
            int argb = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
            double radians = Math.toRadians(azimuth);
            double radians2 = Math.toRadians(42.0d);
            float baseRadius = 4.2f * density * this.scale;

            // Arrow-shaped sector outline pointing along the azimuth
            Path path = new Path();
            // Offsets are fractions of 42°. The shape starts at the base radius at −23.1°, curves
            // through a control at −52.5° to the full length at −6.3°, then via +14.7° to 0.8 of
            // the length at +33.6°, and returns via +31.5° to the base at +23.1°. The tip
            // therefore leans slightly left of the azimuth.
            double d = 0.55d * radians2;
            double d2 = radians - d;
            path.moveTo(offsetX(x, d2, baseRadius), offsetY(y, d2, baseRadius));
            double d3 = radians - (1.25d * radians2);
            double d4 = radians - (0.15d * radians2);
            path.quadTo(offsetX(x, d3, length * 0.75f), offsetY(y, d3, length * 0.75f), offsetX(x, d4, length), offsetY(y, d4, length));
            double d5 = (0.35d * radians2) + radians;
            double d6 = (0.8d * radians2) + radians;
            path.quadTo(offsetX(x, d5, length * 1.02f), offsetY(y, d5, length * 1.02f), offsetX(x, d6, length * 0.8f), offsetY(y, d6, length * 0.8f));
            double d7 = (radians2 * 0.75d) + radians;
            double d8 = radians + d;
            path.quadTo(offsetX(x, d7, length * 0.4f), offsetY(y, d7, length * 0.4f), offsetX(x, d8, baseRadius), offsetY(y, d8, baseRadius));
            path.close();
            // The same path is filled first and then stroked. The stroke is white and thicker for
            // highlighted arrows.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(argb);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((highlighted != 0 ? 2.2f : 1.2f) * density);
            paint.setColor(highlighted != 0 ? -1 : Color.argb(150, 255, 255, 255));
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(-1);
        float dotRadius = density * 3.6f;
        // The dot is drawn after the arrows so it covers their inner ends. Its radius is 3.6 dp
        // times scale.
        canvas.drawCircle(x, y, this.scale * dotRadius, paint);
        Paint.Style style = Paint.Style.STROKE;
        paint.setStyle(style);
        paint.setStrokeWidth(2.2f * density);
        paint.setColor(Color.rgb(120, 170, 120));
        canvas.drawCircle(x, y, dotRadius * this.scale, paint);
        // The shared paint is left in STROKE style. Callers set the style again before their next
        // use.
        paint.setStyle(style);
    }

    /**
     * Builds a pie slice from the site centre out to radius metres, across beamwidth degrees
     * centred on the azimuth. Rim points are placed with GeoPoint.destinationPoint and projected
     * to pixels.
     */
    public final void drawArc(Canvas canvas, Projection projection, Site site, double radius, Paint paint, Paint paint2) {
        GeoPoint centerPoint = new GeoPoint(site.lat, site.lon);
        double halfWidth = site.beamwidth / 2.0d;
        Path path = new Path();
        // Writes into the shared pointA, so callers must reproject a site before reusing pointA.
        Point point = this.pointA;
        projection.toPixels(centerPoint, point);
        path.moveTo(point.x, point.y);

        double azimuth = site.azimuth;
        double end = azimuth + halfWidth;
        // Steps the rim every 5°. The end bearing is excluded here and added exactly after the
        // loop. For example, azimuth 100 and beamwidth 65 give rim bearings 67.5 to 127.5, then
        // 132.5.
        for (double bearing = azimuth - halfWidth; bearing < end; bearing += 5.0d) {
            projection.toPixels(centerPoint.destinationPoint(radius, bearing), point);
            path.lineTo(point.x, point.y);
        }
        projection.toPixels(centerPoint.destinationPoint(radius, end), point);
        path.lineTo(point.x, point.y);

        path.close();

        // Filled first, then outlined only when a second paint is given.
        canvas.drawPath(path, paint);
        if (paint2 != null) {
            canvas.drawPath(path, paint2);
        }
    }
}
