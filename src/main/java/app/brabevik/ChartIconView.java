/*
 * Draws a square icon sized to the smaller of the view's width and height. It first paints a
 * filled and then an outlined rounded square through ChartDrawing helpers, then draws an N-shaped
 * polyline with rounded caps and joins in the accent colour, and finally a filled purple dot. One
 * Paint serves every shape, so the stroke settings, style and colour are set again after the
 * helper calls and before each later shape.
 */
package app.brabevik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public final class ChartIconView extends View {
   public final float density;
   public final Paint strokePaint;
   public final RectF bounds;

   public ChartIconView(Context context) {
      super(context);
      this.density = this.getResources().getDisplayMetrics().density;
      this.strokePaint = new Paint(1);
      this.bounds = new RectF();
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // Every coordinate below is a fraction of this size; for example, at 100 px the corner
      // radius is 27 px and the line stroke is 8 px.
      float size = (float)Math.min(this.getWidth(), this.getHeight());
      int baseColor = ChartDrawing.COLOR_BASE;
      ChartDrawing.drawFilledRoundRect(canvas, this.bounds, 1.0F, 1.0F, size - 1.0F, size - 1.0F, 0.27F * size, this.strokePaint, ChartDrawing.COLOR_SURFACE);
      ChartDrawing.drawStrokedRoundRect(canvas, this.bounds, 1.0F, 1.0F, size - 1.0F, size - 1.0F, 0.27F * size, this.strokePaint, Color.rgb(42, 52, 82), 1.2F * this.density);
      this.strokePaint.setStyle(Paint.Style.STROKE);
      this.strokePaint.setStrokeWidth(0.08F * size);
      this.strokePaint.setStrokeCap(Paint.Cap.ROUND);
      this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
      this.strokePaint.setColor(ChartDrawing.COLOR_ACCENT);
      Path path = new Path();
      path.moveTo(0.29F * size, 0.71F * size);
      path.lineTo(0.29F * size, 0.32F * size);
      path.lineTo(0.71F * size, 0.68F * size);
      path.lineTo(0.71F * size, 0.29F * size);
      canvas.drawPath(path, this.strokePaint);
      this.strokePaint.setStyle(Paint.Style.FILL);
      this.strokePaint.setColor(ChartDrawing.COLOR_PURPLE);
      // The dot is centred on the polyline's last point, (0.71, 0.29) of the size.
      canvas.drawCircle(0.71F * size, 0.29F * size, 0.07F * size, this.strokePaint);
   }
}
