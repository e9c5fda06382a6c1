/*
 * Replaces the stock Switch look with a drawn pill track and white knob whose colour and placement
 * follow position, from 0 for off to 1 for on. setChecked animates position over 180 ms only when
 * the state really changes, and onDraw reads it on every frame. Sizes and colours come from the
 * owning MainActivity.
 */
package com.quavarix.mikong;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.Switch;

final class PolishedSwitch extends Switch {
    final MainActivity activity; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); float position; ValueAnimator motion;
    PolishedSwitch(MainActivity activity) { super(activity); this.activity = activity;
        setMinWidth(activity.dp(56)); setMinHeight(activity.dp(48)); setShowText(false); setBackground(null); setPadding(0, 0, 0, 0); }
    @Override public void setChecked(boolean checked) {
        boolean changed = isChecked() != checked; super.setChecked(checked); if (!changed) return;
        if (motion != null) motion.cancel(); float target = checked ? 1 : 0;
        // Before layout, or with animations disabled, the knob jumps straight to its end and no
        // animator runs.
        if (!isLaidOut() || !ValueAnimator.areAnimatorsEnabled()) { position = target; invalidate(); return; }
        motion = ValueAnimator.ofFloat(position, target); motion.setDuration(180); motion.addUpdateListener(animation -> { position = (float) animation.getAnimatedValue(); invalidate(); }); motion.start();
    }
    /**
     * Cancelling can leave position mid-way, so it is snapped to the checked state for the next
     * attach.
     */
    @Override protected void onDetachedFromWindow() { if (motion != null) motion.cancel(); position = isChecked() ? 1 : 0; super.onDetachedFromWindow(); }
    @Override protected void onDraw(Canvas canvas) { if (activity == null) return;
        float width = activity.dp(48), height = activity.dp(28), left = (getWidth() - width) / 2f, top = (getHeight() - height) / 2f;
        paint.setColor(activity.mix(activity.mix(activity.surface, activity.muted, .25f), activity.accent, position)); paint.setAlpha(isEnabled() ? 255 : 100); canvas.drawRoundRect(left, top, left + width, top + height, height / 2, height / 2, paint);
        paint.setColor(Color.WHITE); paint.setAlpha(isEnabled() ? 255 : 175);
        // The knob centre moves from left+14dp to left+34dp, keeping a 4dp gap inside the 48dp
        // track at both ends.
        canvas.drawCircle(left + activity.dp(14) + activity.dp(20) * position, top + height / 2, activity.dp(10), paint); }
}
