/*
 * Interpolator that ignores the elapsed fraction and always returns the constant given at
 * construction, freezing an animation at one fixed point.
 */
package com.melteto.NeonLightBoard;

import android.view.animation.Interpolator;

final class ConstantInterpolator implements Interpolator {
    private static final String TAG = "ConstantInterpolator";
    private static final boolean DBG = false;

    private float output;

    ConstantInterpolator(float constant ) {
        output = constant;
    }

    @Override
    public float getInterpolation(float input) {
        return output;
    }
}
