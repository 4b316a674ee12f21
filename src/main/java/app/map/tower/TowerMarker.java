package app.map.tower;

import app.api.MapControl;
import app.map.MapController;
import app.map.MapProjection;
import app.map.MapView;
import app.map.OverlayRepository;
import app.map.cache.DrawableCache;
import app.map.geo.GeoPoint;
import app.map.geo.RotationMath;
import app.map.layer.Layer;
import app.map.layer.LayerOverlay;
import app.util.MapSettings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.bediaf.brabevik.R;

/**
 * Map marker drawn as an icon at a GeoPoint. It keeps a hit rectangle from its last draw for touch
 * tests and can place itself on a layer shared through the repository.
 */
public final class TowerMarker extends OverlayItem {
    public final float alpha;
    public float anchorX;
    public float anchorY;
    public final float anchorDefault;
    public final boolean followTouch;
    public Drawable icon;
    public final Rect iconRect = new Rect();
    public final Rect hitRect = new Rect();
    public boolean onScreen;
    public GeoPoint position;
    public OverlayRepository repository;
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
        OverlayRepository repository2 = this.repository;
        // The default icon is loaded once per repository and shared by its markers. If the view or
        // context is missing it stays null, and draw then does nothing.
        if (repository2.defaultIcon == null) {
            View view2 = repository2.view;
            if (view2 != null) {
                Context context = view2.getContext();
                if (context != null) {
                    repository2.defaultIcon = context.getResources().getDrawable(R.drawable.marker_default);
                }
            }
        }
        this.icon = repository2.defaultIcon;
        this.anchorX = 0.5f;
        // These replace the values set above. The default anchor is bottom-centre, so the icon's
        // base sits on the position. Callers may override it after construction.
        this.anchorY = 1.0f;
        OverlayRepository repository3 = this.repository;
        // One layer per repository, shared by its markers. isShowingOnLayer also checks the owner
        // so only one marker uses it.
        if (repository3.layer == null) {
            repository3.layer = new LayerOverlay(repository3.view);
        }
        this.layer = repository3.layer;
    }

    @Override
    public final void draw(Canvas canvas, MapProjection pj) {
        if (this.icon == null) {
            return;
        }
        if (!this.visible) {
            return;
        }
        GeoPoint position2 = this.position;
        Point xy = this.scratchPoint;
        pj.toPixels(position2, xy);
        // Rotating against the map orientation keeps the icon upright on screen while the map
        // turns.
        float rotation = -pj.orientation - 0.0f;
        int x = xy.x;
        int y = xy.y;
        int width = this.icon.getIntrinsicWidth();
        int height = this.icon.getIntrinsicHeight();
        // Example: a 40×60 icon with anchor (0.5, 1.0) drawn at (100, 200) gets left 80, top 140,
        // right 120, bottom 200.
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
        // Without rotation the hit box is exactly the icon rectangle.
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
            int rx1 = (int) RotationMath.rotatedX(iconRect2.left, iconRect2.top, pivotX, pivotY, cos, sin);
            int ry1 = (int) RotationMath.rotatedY(iconRect2.left, iconRect2.top, pivotX, pivotY, cos, sin);
            // The box starts as the first rotated corner and is widened by each of the other
            // three.
            hitBox.bottom = ry1;
            hitBox.top = ry1;
            hitBox.right = rx1;
            hitBox.left = rx1;
            int rx2 = (int) RotationMath.rotatedX(iconRect2.right, iconRect2.top, pivotX, pivotY, cos, sin);
            int ry2 = (int) RotationMath.rotatedY(iconRect2.right, iconRect2.top, pivotX, pivotY, cos, sin);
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
            int rx3 = (int) RotationMath.rotatedX(iconRect2.right, iconRect2.bottom, pivotX, pivotY, cos, sin);
            int ry3 = (int) RotationMath.rotatedY(iconRect2.right, iconRect2.bottom, pivotX, pivotY, cos, sin);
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
            int rx4 = (int) RotationMath.rotatedX(iconRect2.left, iconRect2.bottom, pivotX, pivotY, cos, sin);
            int ry4 = (int) RotationMath.rotatedY(iconRect2.left, iconRect2.bottom, pivotX, pivotY, cos, sin);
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
        // onScreen and hitRect come only from the last draw. A marker not yet drawn, or drawn
        // off-screen, ignores touches.
        this.onScreen = Rect.intersects(this.hitRect, canvas.getClipBounds());
        if (this.onScreen) {
            float alpha2 = this.alpha;
            if (alpha2 != 0.0f) {
                if (rotation != 0.0f) {
                    // Save and restore happen only when rotating, and they must stay paired.
                    canvas.save();
                    canvas.rotate(rotation, x, y);
                }
                // Alpha 1.0 maps to 255, fully opaque. An alpha of 0 skips drawing entirely.
                this.icon.setAlpha((int) (alpha2 * 255.0f));
                this.icon.setBounds(iconRect2);
                this.icon.draw(canvas);
                if (rotation != 0.0f) {
                    canvas.restore();
                }
            }
        }
        if (isShowingOnLayer()) {
            this.layer.draw();
        }
    }

    @Override
    public final void onDetach() {
        // After detach the icon, repository and layer are null. Draw then returns early and
        // refreshPlacement does nothing.
        DrawableCache.cache.release(this.icon);
        this.icon = null;
        if (isShowingOnLayer()) {
            Layer layer2 = this.layer;
            if (layer2 != null) {
                layer2.clear();
            }
        }
        this.repository = null;
        this.layer = null;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e, MapView mapView2) {
        return isTouchOnIcon(e);
    }

    @Override
    public final boolean onLongPress(MotionEvent e, MapView mapView2) {
        boolean isTouchOnIcon = isTouchOnIcon(e);
        if (isTouchOnIcon) {
            // followTouch is final and set true, so a long press on the icon always recentres the
            // map on the marker.
            refreshPlacement();
            if (this.followTouch) {
                MapControl controller = mapView2.getController();
                ((MapController) controller).setCenter(this.position, null);
            }
            return true;
        }
        return isTouchOnIcon;
    }

    @Override
    public final void onTouchEnd(MotionEvent e) {
    }

    public final boolean isTouchOnIcon(MotionEvent e) {
        if (this.icon == null || !this.onScreen) {
            return false;
        }
        return this.hitRect.contains((int) e.getX(), (int) e.getY());
    }

    public final boolean isShowingOnLayer() {
        Layer layer2 = this.layer;
        // A LayerOverlay is shared, so it counts as showing only when this marker owns it. Other
        // layers only need to be active.
        if (!(layer2 instanceof LayerOverlay)) {
            return layer2 != null && layer2.active;
        }
        LayerOverlay layerOverlay = (LayerOverlay) layer2;
        return layerOverlay != null && layerOverlay.active && layerOverlay.owner == this;
    }

    public final void setPosition(GeoPoint _position) {
        // Stores a new GeoPoint, so later changes to the caller's object do not move the marker.
        GeoPoint copy = new GeoPoint();
        copy.lat = _position.lat;
        copy.lon = _position.lon;
        copy.alt = _position.alt;
        this.position = copy;
        // A shown layer is cleared and placed again so it follows the new position.
        if (isShowingOnLayer()) {
            Layer layer2 = this.layer;
            if (layer2 != null) {
                layer2.clear();
            }
            refreshPlacement();
        }
        MapSettings.get();
    }

    public final void refreshPlacement() {
        if (this.layer == null) {
            return;
        }
        // Assumes an icon is present whenever a layer is set.
        int width = this.icon.getIntrinsicWidth();
        int height = this.icon.getIntrinsicHeight();
        // Offsets relative to the default anchor. Example: with anchorX 0.5, anchorY 1.0 and a 60
        // px tall icon, x is 0 and y is -60.
        int x = (int) ((this.anchorDefault - this.anchorX) * width);
        int y = (int) ((0.0f - this.anchorY) * height);
        this.layer.place(this, this.position, x, y);
    }
}
