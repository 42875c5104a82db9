// Stand-in for the mini equalizer library (es.claucookie.miniequalizerlibrary): not served here.
package es.claucookie.miniequalizerlibrary;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the mini equalizer library's EqualizerView: a row of three bars that rise and fall
 * while animating (animateBars) and rest low once stopped (stopBars). The bars are white on a view
 * that has a background (the layouts give it the accent colour), else in the theme's accent colour.
 */
public class EqualizerView extends LinearLayout {

    private static final int BAR_COUNT = 3;
    private static final long DURATION = 900;
    private static final float REST_SCALE = 0.2f;
    /** Heights (as a share of the view's height) each bar passes through, one row per bar. */
    private static final float[][] HEIGHTS = {
            {0.3f, 0.9f, 0.5f, 1f, 0.3f},
            {0.8f, 0.3f, 1f, 0.4f, 0.8f},
            {0.5f, 1f, 0.2f, 0.7f, 0.5f},
    };

    private final View[] bars = new View[BAR_COUNT];
    private final ObjectAnimator[] animators = new ObjectAnimator[BAR_COUNT];

    public EqualizerView(Context context) {
        super(context);
        setUp(context);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context);
    }

    private void setUp(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.BOTTOM);
        int color = getBackground() != null ? Color.WHITE : accentColor(context);
        int gap = Math.round(getResources().getDisplayMetrics().density);
        for (int i = 0; i < BAR_COUNT; i++) {
            View bar = new View(context);
            bar.setBackgroundColor(color);
            bar.setScaleY(REST_SCALE);
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            params.setMargins(gap, 0, gap, 0);
            addView(bar, params);
            bars[i] = bar;
        }
    }

    private static int accentColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        try {
            return a.getColor(0, Color.GRAY);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bars grow from the bottom edge.
        for (View bar : bars) {
            bar.setPivotY(h - getPaddingTop() - getPaddingBottom());
        }
    }

    public void animateBars() {
        for (int i = 0; i < BAR_COUNT; i++) {
            if (animators[i] == null) {
                animators[i] = ObjectAnimator.ofFloat(bars[i], "scaleY", HEIGHTS[i]);
                animators[i].setDuration(DURATION);
                animators[i].setRepeatCount(ValueAnimator.INFINITE);
            }
            if (!animators[i].isStarted()) {
                animators[i].start();
            }
        }
    }

    public void stopBars() {
        for (int i = 0; i < BAR_COUNT; i++) {
            if (animators[i] != null) {
                animators[i].cancel();
            }
            bars[i].setScaleY(REST_SCALE);
        }
    }
}
