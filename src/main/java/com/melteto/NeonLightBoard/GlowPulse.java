/*
 * Pulses the glow by running a linear 0 to 255 to 0 integer animation and writing each value into
 * the alpha of the view's overlay paint, redrawing on every change.
 */
package com.melteto.NeonLightBoard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

// GlowPulse: simulate pulsing glow effect
final class GlowPulse extends NeonAnimator {
	
	private static final String TAG = "GlowPulse";
	private static final boolean DBG = false;
	
	// direction
	static final int LEFT  = 1;
	static final int RIGHT = 2;
	static final int UP    = 3;
	static final int DOWN  = 4;
	
	GlowPulse() {
		super();
		
		// pattern to shine the glow
		ValueAnimator.setFrameDelay(FRAME_DELAY);
		animator = ValueAnimator.ofInt(0, 255, 0);
		animator.setInterpolator(new LinearInterpolator());
		animator.addListener(processAdapter);
	}

	// adapter to monitor process update
	private AnimatorListenerAdapter processAdapter = new AnimatorListenerAdapter() {
        
        @Override
        public void onAnimationStart(Animator animation) {
        	// Without an overlay bitmap there is nothing to fade, so the updater is not attached
        	// and the run ends with no redraws.
        	if (neonView.overlayBmp == null)  //bitmap not available
        		return;
        	
    		((ValueAnimator)animation).addUpdateListener(updater);
        }
        
        @Override
        public void onAnimationEnd(Animator animation) {
    		((ValueAnimator)animation).removeUpdateListener(updater);
        }
	};
	
	// change the overlay alpha
	private ValueAnimator.AnimatorUpdateListener updater= new ValueAnimator.AnimatorUpdateListener() {
		int lastValue;
		
	    @Override
	    public void onAnimationUpdate(ValueAnimator animation) {
	    	int value = (Integer) animation.getAnimatedValue();
	    	// Neighbouring frames can yield the same integer, so repeats are skipped to avoid
	    	// needless invalidate calls.
	    	if (value == lastValue)
	    		return;
	    	
	    	lastValue = value;
	    	neonView.overlayPaint.setAlpha(value);
	    	neonView.invalidate();
	    }
	};
	
}
