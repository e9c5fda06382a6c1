/*
 * Draws one of four stroked line icons on a 24×24 design grid scaled to the view's size: kind 0 is
 * a house outline, 1 a two-by-two grid of rounded squares, 2 a four-pointed star, and any other
 * value a head with shoulders. The view is hidden from accessibility services, so it contributes
 * no spoken description of its own.
 */
package com.quavarix.mikong;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class NavIcon extends View {
    final int kind; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final Path path = new Path();
    NavIcon(Context context, int kind, int color) { super(context); this.kind = kind; paint.setColor(color);
        paint.setStrokeWidth(1.65f); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    @Override protected void onDraw(Canvas canvas) {
        // Scaling the canvas keeps every coordinate in 24-unit space and scales the 1.65 stroke
        // width with it; the shared path is reset because each draw rebuilds it.
        canvas.save(); canvas.scale(getWidth() / 24f, getHeight() / 24f); path.reset();
        if (kind == 0) { path.moveTo(3, 11); path.lineTo(12, 3); path.lineTo(21, 11);
            path.moveTo(5, 10); path.lineTo(5, 21); path.lineTo(19, 21); path.lineTo(19, 10);
            path.moveTo(10, 21); path.lineTo(10, 15); path.lineTo(14, 15); path.lineTo(14, 21); canvas.drawPath(path, paint); }
        else if (kind == 1) { canvas.drawRoundRect(3, 3, 10, 10, 2, 2, paint); canvas.drawRoundRect(14, 3, 21, 10, 2, 2, paint);
            canvas.drawRoundRect(3, 14, 10, 21, 2, 2, paint); canvas.drawRoundRect(14, 14, 21, 21, 2, 2, paint); }
        else if (kind == 2) { path.moveTo(12, 2); path.lineTo(15, 9); path.lineTo(22, 12);
            path.lineTo(15, 15); path.lineTo(12, 22); path.lineTo(9, 15); path.lineTo(2, 12);
            path.lineTo(9, 9); path.close(); canvas.drawPath(path, paint); }
        else { canvas.drawCircle(12, 7, 4, paint); canvas.drawArc(4, 13, 20, 27, 180, 180, false, paint);
            path.moveTo(4, 21); path.lineTo(20, 21); canvas.drawPath(path, paint); }
        canvas.restore();
    }
}
