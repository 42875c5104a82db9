package com.obmetra.utils;

import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

/**
 * A rotation that can be paused and resumed where it stood, for the spinning cover art. While
 * paused the start time is moved along with the clock, so the angle stays put.
 */
public class SpinAnimation extends RotateAnimation {

    private long elapsedAtPause = 0;
    private boolean paused = false;

    public SpinAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation, float scale) {
        if (paused && elapsedAtPause == 0) {
            elapsedAtPause = currentTime - getStartTime();
        }
        if (paused) {
            setStartTime(currentTime - elapsedAtPause);
        }
        return super.getTransformation(currentTime, outTransformation, scale);
    }

    public void pause() {
        elapsedAtPause = 0;
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
