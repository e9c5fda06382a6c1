/*
 * Draws a 270° arc gauge whose filled portion and end knob follow a 0–1 fraction. Sizes and
 * colours come from the owning activity. Angles run clockwise from three o'clock, so the track
 * starts at 135° (lower left), passes through the top and ends at 45° (lower right).
 */
package com.quavarix.mikong;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class TemperatureDial extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF arc = new RectF();
    final MainActivity activity;
    /**
     * Always kept within 0 to 1 by setFraction; 0.5 puts the knob at the top.
     */
    float fraction = .5f;

    TemperatureDial(MainActivity a) { super(a); activity = a; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }

    void setFraction(float value) {
        // The value is clamped before storing, and a redraw is requested only when the incoming
        // value differs from the stored one.
        if (fraction != value) { fraction = Math.max(0f, Math.min(1f, value)); invalidate(); }
    }

    @Override protected void onDraw(Canvas canvas) {
        float strokeWidth = activity.dp(5);
        // The dial is the largest square that fits, shrunk by activity.dp(16), which leaves a
        // margin on each side for the stroke and knob.
        float size = Math.min(getWidth(), getHeight()) - activity.dp(16);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        arc.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(strokeWidth);
        paint.setColor(activity.mix(activity.surface, activity.muted, .10f));
        canvas.drawArc(arc, 135, 270, false, paint);
        paint.setColor(activity.accent); canvas.drawArc(arc, 135, fraction * 270, false, paint);
        // The knob sits at the end of the filled sweep. For fraction 0.5 the angle is 135 + 135 =
        // 270°, giving cos 0 and sin −1, so the knob lands at (cx, cy − size/2).
        double radians = Math.toRadians(135 + fraction * 270);
        float knobX = cx + (float) Math.cos(radians) * size / 2;
        float knobY = cy + (float) Math.sin(radians) * size / 2;
        paint.setStyle(Paint.Style.FILL); canvas.drawCircle(knobX, knobY, activity.dp(5.5f), paint);
        // A smaller surface-coloured dot over the accent knob leaves it looking like a ring.
        paint.setColor(activity.surface); canvas.drawCircle(knobX, knobY, activity.dp(2.5f), paint);
    }
}
