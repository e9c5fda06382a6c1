/*
 * A custom view that draws a power icon, or a spinning open arc while pending, and tells
 * accessibility services it is a checkable toggle. setPending starts or stops a looping animator
 * that feeds the rotation angle to onDraw, which draws in a 48-unit square scaled to the view.
 */
package com.quavarix.mikong;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.widget.ToggleButton;

final class PowerButton extends View {

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    float angle;
    ValueAnimator spin;
    boolean pending;

    PowerButton(Context context) {
        super(context);
        setFocusable(true);
        setClickable(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The width is in the 48-unit drawing space, so it scales with the view; on a 96-pixel
        // view it is about 3.8 pixels.
        paint.setStrokeWidth(1.9f);
    }

    void setIconColor(int color) {
        if (paint.getColor() != color) {
            paint.setColor(color);
            invalidate();
        }
    }

    void setPending(boolean pending) {
        // Returning early keeps repeated calls from restarting the spin.
        if (this.pending == pending) return;
        this.pending = pending;
        if (spin != null) {
            spin.cancel();
            spin = null;
        }
        // With system animations off, pending still draws the arc, held at its last angle.
        if (pending && ValueAnimator.areAnimatorsEnabled()) {
            spin = ValueAnimator.ofFloat(0f, 360f);
            spin.setDuration(1000);
            // One full turn per second, repeating until cancelled.
            spin.setRepeatCount(ValueAnimator.INFINITE);
            spin.setInterpolator(new LinearInterpolator());
            spin.addUpdateListener(animation -> {
                angle = (float) animation.getAnimatedValue();
                invalidate();
            });
            spin.start();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (spin != null) spin.cancel();
        // Clearing pending lets a later setPending(true) start a fresh animation instead of
        // returning early.
        pending = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(ToggleButton.class.getName());
        info.setCheckable(true);
        // The checked state follows selection, not pending.
        info.setChecked(isSelected());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Draw in a 48x48 coordinate space centred on the view.
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(getWidth() / 48f, getHeight() / 48f);
        if (pending) {
            canvas.rotate(angle);
            canvas.drawArc(-8f, -8f, 8f, 8f, -90f, 250f, false, paint);
        } else {
            // The arc runs from -50 to 230 degrees, leaving an 80-degree gap centred on the top,
            // where the stem line is drawn.
            canvas.drawArc(-8f, -8f, 8f, 8f, -50f, 280f, false, paint);
            canvas.drawLine(0f, -10f, 0f, -1f, paint);
        }
        canvas.restore();
    }

}
