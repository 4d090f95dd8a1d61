/*
 * Holds the output at 0 for inputs below stepWidth and at 1 from 1 - stepWidth upward, rescaling
 * the middle range onto the wrapped interpolator's 0..1 input; e.g. with stepWidth 0.25, input 0.5
 * maps to inner(0.5).
 */
package com.melteto.NeonLightBoard;

import android.view.animation.Interpolator;

/**
 * Interpolator to make pause at start and end of interpolation chain
 */

final class StepInterpolator implements Interpolator {
    private static final String TAG = "StepInterpolator";
    private static final boolean DBG = false;

    private float stepWidth;
    private Interpolator interpolator;

    StepInterpolator(Interpolator interpolator, float stepWidth) {
        this.interpolator = interpolator;
        this.stepWidth = stepWidth;
    }

    @Override public float getInterpolation(float input) {
        if (input < stepWidth) {
            return 0;
        } else if (input >= 1 - stepWidth) {
            return 1;
        } else {
            return interpolator.getInterpolation((input - stepWidth) / (1 - 2 * stepWidth));
        }
    }
}
