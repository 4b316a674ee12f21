/*
 * Custom round button that draws one of several line icons, chosen by the type passed in, over a
 * dark filled circle with a thin outline. All paints are built once in the constructor and reused
 * by onDraw. Stroke widths and dot sizes scale with screen density. onDraw takes a radius from the
 * view's smaller side, derives an icon half-size from it, and then switches on the type.
 */
package app.brabevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import kotlin.jvm.internal.Intrinsics;

public final class StatusIconView extends View {
    /**
     * Field initialisers run before the constructor body, so density is already set when the
     * stroke widths are computed from it.
     */
    public final float density = getResources().getDisplayMetrics().density;
    public final Paint fillPaint;
    public final int iconType; // 0 crosshair, 1 corner brackets, 2 layers, 4 gear, anything else three dots
    public final Paint iconPaint;
    public final Paint dotPaint;
    public final Paint strokePaint;

    public StatusIconView(Context ctx, int type, String contentDescription) {
        super(ctx);
        Intrinsics.checkNotNullParameter(ctx, "context");
        this.iconType = type;

        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.argb(235, 20, 27, 46));
        this.fillPaint = fill;

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(1.2f * density);
        stroke.setColor(Color.rgb(42, 52, 82));
        this.strokePaint = stroke;

        Paint icon = new Paint(Paint.ANTI_ALIAS_FLAG);
        icon.setStyle(Paint.Style.STROKE);
        icon.setStrokeWidth(2.2f * density);
        icon.setStrokeCap(Paint.Cap.ROUND);
        icon.setStrokeJoin(Paint.Join.ROUND);
        icon.setColor(Color.rgb(232, 236, 245));
        this.iconPaint = icon;

        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(Color.rgb(232, 236, 245));
        this.dotPaint = dot;

        setClickable(true);
        setFocusable(true);
        setContentDescription(contentDescription);
    }

    @Override
    public final void onDraw(Canvas c) {
        Intrinsics.checkNotNullParameter(c, "c");
        super.onDraw(c);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is pulled in by 1.5 density units so the outline stroke, which is centred on
        // the circle edge, stays inside the view. For example, a 48x48 view at density 2 gives r =
        // 24 - 3 = 21.
        float r = Math.min(getWidth(), getHeight()) / 2f - 1.5f * density;

        // Type 3 has no case of its own, so it falls to the default branch and shows only the
        // three dots.
        if (iconType != 3) { // type 3 has no round background
            c.drawCircle(cx, cy, r, fillPaint);
            c.drawCircle(cx, cy, r, strokePaint);
        }

        // With r = 21 the half-size s is about 8.8, so the crosshair ticks run from about 8.4 to
        // 12.3 from the centre.
        float s = r * 0.42f; // icon glyph half-size
        Path p;
        switch (iconType) {
            case 0: // crosshair: circle with four ticks
                c.drawCircle(cx, cy, 0.7f * s, iconPaint);
                c.drawLine(cx, cy - 1.4f * s, cx, cy - 0.95f * s, iconPaint);
                c.drawLine(cx, cy + 0.95f * s, cx, cy + 1.4f * s, iconPaint);
                c.drawLine(cx - 1.4f * s, cy, cx - 0.95f * s, cy, iconPaint);
                c.drawLine(cx + 0.95f * s, cy, cx + 1.4f * s, cy, iconPaint);
                break;
            case 1: { // corner brackets
                float len = s * 0.5f;
                float l = cx - s, t = cy - s, ri = cx + s, bo = cy + s;
                c.drawLine(l, t, l + len, t, iconPaint); c.drawLine(l, t, l, t + len, iconPaint);
                c.drawLine(ri, t, ri - len, t, iconPaint); c.drawLine(ri, t, ri, t + len, iconPaint);
                c.drawLine(l, bo, l + len, bo, iconPaint); c.drawLine(l, bo, l, bo - len, iconPaint);
                c.drawLine(ri, bo, ri - len, bo, iconPaint); c.drawLine(ri, bo, ri, bo - len, iconPaint);
                break;
            }
            case 2: // layers: two stacked diamonds
                for (int i = 0; i < 2; i++) {
                    // The two diamond centres sit 0.35s above and 0.35s below the centre. Each
                    // diamond reaches 0.55s up and down, so the two overlap.
                    float ly = cy - s * 0.35f + i * s * 0.7f;
                    p = new Path();
                    p.moveTo(cx - 1.1f * s, ly);
                    p.lineTo(cx, ly - 0.55f * s);
                    p.lineTo(cx + 1.1f * s, ly);
                    p.lineTo(cx, ly + 0.55f * s);
                    p.close();
                    c.drawPath(p, iconPaint);
                }
                break;
            case 4: { // gear: hub, 8 teeth and outer ring
                c.drawCircle(cx, cy, 0.42f * s, iconPaint);
                float ringR = 1.05f * s;
                float toothR = 0.72f * s;
                for (int i = 0; i < 8; i++) {
                    // Eight teeth at 45-degree steps run as radial lines from 0.72s out to 1.05s.
                    // The 0.78s circle drawn after the loop crosses them near their inner ends.
                    double a = Math.toRadians(i * 45.0);
                    c.drawLine(cx + (float) (Math.cos(a) * toothR), cy + (float) (Math.sin(a) * toothR),
                            cx + (float) (Math.cos(a) * ringR), cy + (float) (Math.sin(a) * ringR), iconPaint);
                }
                c.drawCircle(cx, cy, 0.78f * s, iconPaint);
                break;
            }
            default: // three dots
                for (int i = -1; i < 2; i++) {
                    // i runs from -1 to 1, stacking the dots vertically 0.9s apart. Their radius
                    // follows density, not the view size.
                    c.drawCircle(cx, cy + i * s * 0.9f, 2.4f * density, dotPaint);
                }
                break;
        }
    }
}
