/*
 * Immutable holder pairing any drawable with a bitmap drawable, which the constructor requires for
 * the second slot.
 */
package app.brabevik;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** A drawable paired with a bitmap drawable. */
public final class DrawablePair {
    public final Drawable primary;
    public final Drawable secondary;

    public DrawablePair(Drawable primary, BitmapDrawable secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }
}
