/*
 * Base for motion effects: holds the Animator a subclass builds, the NeonView it draws into and
 * the frame delay subclasses apply.
 */
package com.melteto.NeonLightBoard;

import android.animation.Animator;

abstract class NeonAnimator {

    // debug
    private static final boolean DBG = false;
    private static final String TAG = NeonAnimator.class.getSimpleName();

    Animator animator;
    NeonView neonView;

    protected static final int FRAME_DELAY = 40;

}   // class NeonAnimator
