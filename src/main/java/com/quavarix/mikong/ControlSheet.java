/*
 * Bottom-sheet dialog that puts the given content in a scroll view below a drag grip and a title
 * row with a close button. The constructor builds the views, shows the dialog, then sizes its
 * window: width up to 600dp, height fitted to the content on each layout pass, with bottom padding
 * that grows to clear the navigation bar or anything covering the panel's lower edge. Grip tap or
 * drag, the close button, back and cancel all go through requestClose, which runs closeAction;
 * replacing that field changes what closing does.
 */
package com.quavarix.mikong;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ControlSheet extends Dialog {
    final LinearLayout panel, heading;
    final ScrollView scroll;
    /**
     * Defaults to dismiss; a caller may replace it to confirm or delay closing.
     */
    Runnable closeAction = () -> dismiss();
    /**
     * Current bottom padding beyond the base 16dp, updated by the layout listener below.
     */
    int bottomInset;
    /**
     * Last window height set, so the window is resized only when the target changes.
     */
    int fittedHeight;

    ControlSheet(MainActivity activity, String title, LinearLayout content) {
        super(activity);
        panel = activity.column();
        panel.setPadding(activity.dp(20), 0, activity.dp(20), activity.dp(16));
        panel.setBackground(activity.rounded(activity.bg, 28));

        FrameLayout grip = new FrameLayout(activity) {
            // Returns true so a click counts as handled; the click listener above then calls
            // requestClose.
            @Override public boolean performClick() {
                super.performClick();
                return true;
            }
        };
        grip.setContentDescription("下拉关闭面板");
        grip.setFocusable(true);
        grip.setOnClickListener(v -> requestClose());
        View handle = new View(activity);
        handle.setBackground(activity.rounded(activity.mix(activity.surface, activity.muted, .28f), 4));
        grip.addView(handle, new FrameLayout.LayoutParams(activity.dp(36), activity.dp(4), Gravity.CENTER));
        panel.addView(grip, new LinearLayout.LayoutParams(-1, activity.dp(30)));
        heading = activity.row();
        TextView heroTitle = activity.strong(title, 24, activity.textColor);
        heroTitle.setMaxLines(2);
        heading.addView(heroTitle, new LinearLayout.LayoutParams(0, -2, 1));
        heading.addView(activity.iconButton("close", "关闭", this::requestClose), new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        panel.addView(heading);
        activity.gap(panel, 14);
        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.addView(content);
        // Zero height with weight 1 gives the scroll view whatever height the other children
        // leave.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(panel);
        // One-element arrays let the touch lambda keep the press position and time between events.
        float[] downY = new float[1];
        long[] downTime = new long[1];
        // Dragging the grip down far or fast enough closes the sheet.
        grip.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY[0] = e.getRawY(); downTime[0] = e.getEventTime(); return true;
                case MotionEvent.ACTION_MOVE:
                    // Only downward drags move the panel; dragging up is clamped to 0.
                    panel.setTranslationY(Math.max(0, e.getRawY() - downY[0])); return true;
                case MotionEvent.ACTION_UP:
                    float dragDistance = e.getRawY() - downY[0];
                    long dragTime = Math.max(1, e.getEventTime() - downTime[0]);
                    // Closes after a drag past 90dp, or past 36dp when faster than about 0.7dp per
                    // millisecond: a 50dp drag in 50ms closes, while the same drag over 200ms
                    // springs back. Under 5dp in either direction counts as a tap.
                    if (dragDistance > activity.dp(90) || dragDistance > activity.dp(36) && dragDistance / dragTime > activity.dp(.7f)) requestClose();
                    else if (Math.abs(dragDistance) < activity.dp(5)) v.performClick();
                    else panel.animate().translationY(0).setDuration(160).start();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    panel.animate().translationY(0).setDuration(160).start(); return true;
                default: return false;
            }
        });

        Window w = getWindow();
        w.setBackgroundDrawableResource(android.R.color.transparent);
        w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        w.setDimAmount(0.28f);
        // With animations turned off on the device, the sheet appears without its slide animation.
        w.setWindowAnimations(ValueAnimator.areAnimatorsEnabled() ? R.style.SheetMotion : 0);
        w.setGravity(Gravity.BOTTOM);
        w.setNavigationBarColor(activity.bg);
        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The dialog is shown before its window is sized and padded; the layout listener then
        // refines both.
        show();
        // From API 30 this is the navigation bar height even while the bar is hidden; older
        // versions assume 48dp.
        bottomInset = Build.VERSION.SDK_INT >= 30
            ? activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets()
                .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars()).bottom
            : activity.dp(48);
        panel.setPadding(activity.dp(20), 0, activity.dp(20), activity.dp(16) + bottomInset);
        // The window then draws behind the navigation bar, which is why the panel carries the
        // inset as padding.
        if (Build.VERSION.SDK_INT >= 30) w.setDecorFitsSystemWindows(false);
        int maxWidth = activity.dp(600);
        int width = Math.min(activity.getResources().getDisplayMetrics().widthPixels, maxWidth);
        // The window height is capped at 94% of the display height.
        int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.94);
        w.setLayout(width, maxHeight);
        int navigationInset = bottomInset;
        Rect visibleFrame = new Rect();
        int[] panelPosition = new int[2];
        // On every layout pass, the bottom padding becomes whichever is larger: the navigation
        // inset or the distance the panel reaches below the visible frame. For example, with a
        // panel bottom at 2000px and a visible bottom at 1300px, the padding becomes 16dp plus
        // 700px.
        panel.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!isShowing()) return;
            panel.getWindowVisibleDisplayFrame(visibleFrame);
            panel.getLocationOnScreen(panelPosition);
            int panelBottom = panelPosition[1] + panel.getHeight();
            int bottom = Math.max(navigationInset, panelBottom - visibleFrame.bottom);
            int visibleHeight = visibleFrame.height();
            if (visibleHeight > 0 && bottom != bottomInset) {
                bottomInset = bottom;
                panel.setPadding(activity.dp(20), 0, activity.dp(20), activity.dp(16) + bottomInset);
            }
            // Adds up padding plus the height and margins of each visible child other than the
            // scroll view, giving the space the sheet needs around its content.
            int decoration = panel.getPaddingTop() + panel.getPaddingBottom();
            for (int child = 0; child < panel.getChildCount(); child++) {
                View view = panel.getChildAt(child);
                if (view == scroll || view.getVisibility() == View.GONE) continue;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                decoration += view.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            }
            // The target is content plus decoration, at least 330dp and never over the cap; titles
            // containing the one phrase checked here always get the full cap.
            int targetHeight = Math.min(maxHeight,
                title.contains("编辑智能场景")
                    ? maxHeight
                    : Math.max(activity.dp(330), decoration + content.getMeasuredHeight()));
            // Resizing only on change keeps the layout listener from setting the same size again
            // on every pass.
            if (targetHeight != fittedHeight) w.setLayout(width, fittedHeight = targetHeight);
        });
        w.getDecorView().requestApplyInsets();
        // Dark navigation bar icons are requested only in the light theme.
        w.getDecorView().setSystemUiVisibility(activity.lightTheme ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        activity.systemBars(w);
    }


    void requestClose() {
        closeAction.run();
    }

    @Override public void cancel() {
        // Routing cancel through requestClose makes touches outside the sheet obey closeAction as
        // well.
        requestClose();
    }

    @Override public void onBackPressed() {
        // Back also goes through closeAction rather than dismissing directly.
        requestClose();
    }
}
