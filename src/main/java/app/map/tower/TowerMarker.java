/*
 * Draws one tower icon at a geographic point on an osmdroid map and tells whether screen touches
 * land on it. draw converts the position to pixels and places the icon by its anchor fractions. It
 * then stores the icon rectangle, a rotation-aware hit box and an onScreen flag, and the touch
 * handlers test against those stored values, so touch results follow the most recent draw. A long
 * press on the icon opens the shared info window at the marker and animates the map to it.
 * onDetach releases the icon and info window, after which the marker no longer draws.
 */
package app.map.tower;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.BitmapPool;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.RectL;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.MapViewRepository;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

public final class TowerMarker extends OverlayWithIW {
    public final float alpha;
    public float anchorX;
    public float anchorY;
    /**
     * Horizontal reference used only by refreshPlacement: 0.5 is the icon's centre, so a
     * horizontally centred anchor gives no sideways offset for the info window.
     */
    public final float anchorDefault;
    public final boolean followTouch;
    public Drawable icon;
    /**
     * Both rectangles are rewritten on every draw and reused to avoid allocating while drawing;
     * hitRect is what touch tests read.
     */
    public final Rect iconRect = new Rect();
    public final Rect hitRect = new Rect();
    /**
     * Set by draw and required by isTouchOnIcon, so a marker that was not visible at the last draw
     * ignores touches.
     */
    public boolean onScreen;
    public GeoPoint position;
    public MapViewRepository repository;
    /**
     * Reused as the output of Projection.toPixels on each draw.
     */
    public final Point scratchPoint;

    public TowerMarker(MapView mapView2) {
        super();
        this.repository = mapView2.getRepository();
        mapView2.getContext().getResources();
        this.alpha = 1.0f;
        this.position = new GeoPoint(0.0d, 0.0d);
        this.anchorX = 0.5f;
        this.anchorY = 0.5f;
        this.anchorDefault = 0.5f;
        this.scratchPoint = new Point();
        this.followTouch = true;
        MapViewRepository repository2 = this.repository;
        this.icon = repository2.getDefaultMarkerIcon();
        // The final anchor is bottom centre (0.5, 1.0), so the icon's bottom edge sits on the
        // position; the 0.5/0.5 values set above are overwritten. TowerTapHandler sets both back
        // to 0.5 for route points.
        this.anchorX = 0.5f;
        this.anchorY = 1.0f;
        MapViewRepository repository3 = this.repository;
        // One info window per repository, shared by its markers. It is the repository's basic
        // (title) window: the marker window casts its item to osmdroid's Marker, which this class
        // is not. The app draws no osmdroid polygons, so only these markers use it.
        this.mInfoWindow = repository3.getDefaultPolygonInfoWindow();
    }

    @Override
    public final void draw(Canvas canvas, Projection pj) {
        if (this.icon == null) {
            return;
        }
        if (!isEnabled()) {
            return;
        }
        GeoPoint position2 = this.position;
        Point xy = this.scratchPoint;
        pj.toPixels(position2, xy);
        // The rotation is the negative of the map orientation. It is applied about the anchor
        // pixel (x, y) both for the hit box and when the canvas is rotated, so the drawn icon and
        // the touch area stay aligned.
        float rotation = -pj.getOrientation() - 0.0f;
        int x = xy.x;
        int y = xy.y;
        int width = this.icon.getIntrinsicWidth();
        int height = this.icon.getIntrinsicHeight();
        // Example: position at pixel (100, 200), a 40×60 icon and anchor (0.5, 1.0) give cx 80 and
        // cy 140, so the rect is (80,140)-(120,200) and the icon's bottom centre touches the
        // point.
        int cx = x - Math.round(width * this.anchorX);
        int cy = y - Math.round(height * this.anchorY);
        Rect iconRect2 = this.iconRect;
        iconRect2.set(cx, cy, width + cx, height + cy);
        double likeRotation = rotation;
        Rect rect = this.hitRect;
        Rect hitBox;
        if (rect != null) {
            hitBox = rect;
        } else {
            hitBox = new Rect();
        }
        // Unrotated, the hit box is simply a copy of the icon rectangle.
        if (likeRotation == 0.0d) {
            hitBox.top = iconRect2.top;
            hitBox.left = iconRect2.left;
            hitBox.bottom = iconRect2.bottom;
            hitBox.right = iconRect2.right;
        } else {
            // bounding box of the icon's four corners rotated around the anchor point
            double angleRad = (likeRotation * 3.141592653589793d) / 180.0d;
            double cos = Math.cos(angleRad);
            double sin = Math.sin(angleRad);
            long pivotX = x;
            long pivotY = y;
            // The first rotated corner seeds all four edges and each later corner can only widen
            // them. For example, a 40×60 icon turned 90 degrees ends with a 60×40 box.
            int rx1 = (int) RectL.getRotatedX(iconRect2.left, iconRect2.top, pivotX, pivotY, cos, sin);
            int ry1 = (int) RectL.getRotatedY(iconRect2.left, iconRect2.top, pivotX, pivotY, cos, sin);
            hitBox.bottom = ry1;
            hitBox.top = ry1;
            hitBox.right = rx1;
            hitBox.left = rx1;
            int rx2 = (int) RectL.getRotatedX(iconRect2.right, iconRect2.top, pivotX, pivotY, cos, sin);
            int ry2 = (int) RectL.getRotatedY(iconRect2.right, iconRect2.top, pivotX, pivotY, cos, sin);
            if (hitBox.top > ry2) {
                hitBox.top = ry2;
            }
            if (hitBox.bottom < ry2) {
                hitBox.bottom = ry2;
            }
            if (hitBox.left > rx2) {
                hitBox.left = rx2;
            }
            if (hitBox.right < rx2) {
                hitBox.right = rx2;
            }
            int rx3 = (int) RectL.getRotatedX(iconRect2.right, iconRect2.bottom, pivotX, pivotY, cos, sin);
            int ry3 = (int) RectL.getRotatedY(iconRect2.right, iconRect2.bottom, pivotX, pivotY, cos, sin);
            if (hitBox.top > ry3) {
                hitBox.top = ry3;
            }
            if (hitBox.bottom < ry3) {
                hitBox.bottom = ry3;
            }
            if (hitBox.left > rx3) {
                hitBox.left = rx3;
            }
            if (hitBox.right < rx3) {
                hitBox.right = rx3;
            }
            int rx4 = (int) RectL.getRotatedX(iconRect2.left, iconRect2.bottom, pivotX, pivotY, cos, sin);
            int ry4 = (int) RectL.getRotatedY(iconRect2.left, iconRect2.bottom, pivotX, pivotY, cos, sin);
            if (hitBox.top > ry4) {
                hitBox.top = ry4;
            }
            if (hitBox.bottom < ry4) {
                hitBox.bottom = ry4;
            }
            if (hitBox.left > rx4) {
                hitBox.left = rx4;
            }
            if (hitBox.right < rx4) {
                hitBox.right = rx4;
            }
        }
        // The hit box, not the icon rect, is tested against the clip bounds, so a rotated icon
        // whose corners reach the visible area still counts as on screen.
        this.onScreen = Rect.intersects(this.hitRect, canvas.getClipBounds());
        if (this.onScreen) {
            float alpha2 = this.alpha;
            // An alpha of zero skips only the painting; the hit box and onScreen were already
            // updated above. Alpha 1.0 maps to 255.
            if (alpha2 != 0.0f) {
                if (rotation != 0.0f) {
                    // save and restore run only as a pair when there is a rotation, so the canvas
                    // is left as it was for whatever draws next.
                    canvas.save();
                    canvas.rotate(rotation, x, y);
                }
                this.icon.setAlpha((int) (alpha2 * 255.0f));
                this.icon.setBounds(iconRect2);
                this.icon.draw(canvas);
                if (rotation != 0.0f) {
                    canvas.restore();
                }
            }
        }
        // The info window is drawn only while it is open for this marker.
        if (isShowingOnLayer()) {
            this.mInfoWindow.draw();
        }
    }

    @Override
    public final void onDetach(MapView mapView2) {
        // After detach the icon, repository and layer are null. Draw then returns early and
        // refreshPlacement does nothing.
        // The repository's default icon is shared by its markers, so only an icon of this marker's
        // own is recycled.
        if (this.repository == null || this.icon != this.repository.getDefaultMarkerIcon()) {
            BitmapPool.getInstance().asyncRecycle(this.icon);
        }
        this.icon = null;
        if (isShowingOnLayer()) {
            InfoWindow layer2 = this.mInfoWindow;
            if (layer2 != null) {
                layer2.close();
            }
        }
        this.repository = null;
        this.mInfoWindow = null;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e, MapView mapView2) {
        // Returns true only when the tap lands on the icon's hit box, so the event counts as
        // handled just for hits.
        return isTouchOnIcon(e);
    }

    @Override
    public final boolean onLongPress(MotionEvent e, MapView mapView2) {
        boolean isTouchOnIcon = isTouchOnIcon(e);
        if (isTouchOnIcon) {
            // refreshPlacement opens the info window at the current position. followTouch is set
            // true in the constructor and never changes, so every long press on the icon also
            // animates the map to the marker.
            refreshPlacement();
            if (this.followTouch) {
                IMapController controller = mapView2.getController();
                ((MapController) controller).animateTo(this.position);
            }
            return true;
        }
        return isTouchOnIcon;
    }

    public final void onTouchEnd(MotionEvent e) {
    }

    public final boolean isTouchOnIcon(MotionEvent e) {
        // Before the first draw, or while off screen, onScreen is false and no touch counts as a
        // hit.
        if (this.icon == null || !this.onScreen) {
            return false;
        }
        return this.hitRect.contains((int) e.getX(), (int) e.getY());
    }

    public final boolean isShowingOnLayer() {
        InfoWindow layer2 = this.mInfoWindow;
        // A MarkerInfoWindow is shared, so it counts as showing only when this marker owns it.
        // Other info windows must be open and opened for this marker.
        if (!(layer2 instanceof MarkerInfoWindow)) {
            return layer2 != null && layer2.isOpen() && layer2.getRelatedObject() == this;
        }
        MarkerInfoWindow layerOverlay = (MarkerInfoWindow) layer2;
        return layerOverlay != null && layerOverlay.isOpen() && (Object) layerOverlay.getMarkerReference() == this;
    }

    public final void setPosition(GeoPoint _position) {
        // Latitude, longitude and altitude are copied into a new GeoPoint, so later changes to the
        // caller's object do not move the marker.
        GeoPoint copy = new GeoPoint(0.0d, 0.0d);
        copy.setLatitude(_position.getLatitude());
        copy.setLongitude(_position.getLongitude());
        copy.setAltitude(_position.getAltitude());
        this.position = copy;
        // An info window already open for this marker is closed and reopened at the new position;
        // a closed window stays closed.
        if (isShowingOnLayer()) {
            InfoWindow layer2 = this.mInfoWindow;
            if (layer2 != null) {
                layer2.close();
            }
            refreshPlacement();
        }
        Configuration.getInstance();
    }

    public final void refreshPlacement() {
        if (this.mInfoWindow == null) {
            return;
        }
        // Offsets are relative to the position. With a 40×60 icon and anchor (0.5, 1.0), x = 0 and
        // y = -60, which puts the window at the icon's top edge. With anchor (0.5, 0.5), y is -30.
        int width = this.icon.getIntrinsicWidth();
        int height = this.icon.getIntrinsicHeight();
        int x = (int) ((this.anchorDefault - this.anchorX) * width);
        int y = (int) ((0.0f - this.anchorY) * height);
        this.mInfoWindow.open(this, this.position, x, y);
    }
}
