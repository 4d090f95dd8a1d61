/*
 * Animates a bright band that sweeps across the neon view in one of four directions. The
 * constructor builds a linear integer ValueAnimator whose value marks the leading edge of the
 * band. When it starts, processAdapter attaches a fresh Updater. On each new value, the Updater
 * cuts the matching strip out of the view's brightened bitmap, multiplies it with a white gradient
 * that fades out at both ends, and stores the result and its rectangle in the view before
 * invalidating it. The Updater is detached again when the animation ends.
 */
package com.melteto.NeonLightBoard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.animation.LinearInterpolator;

final class GlowSweep extends NeonAnimator {

    // debug
    private static final boolean DBG = false;
    private static final String TAG = GlowSweep.class.getSimpleName();

    /**
     * Direction codes. LEFT and UP run the value downward and RIGHT and DOWN run it upward;
     * Updater only tells horizontal from vertical.
     */
    static final int LEFT = 1;
    static final int RIGHT = 2;
    static final int UP = 3;
    static final int DOWN = 4;

    static final float BRIGHTEST_PORTION = 0.5f;

    int direction;
    int sweepLength;
    int glowLength;
    int sweepDistance;

    /**
     * Each start with a brightened bitmap present gets a new Updater, so its cached gradient and
     * last value begin clean. The Updater reads the bitmap size in its constructor, hence the null
     * check first.
     */
    private AnimatorListenerAdapter processAdapter = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animation) {

            // make sure the brightened bitmap exists
            if (neonView.brightBmp == null)
                return;

            updater = new Updater();

            // add updater
            ValueAnimator anim = (ValueAnimator) animation;
            anim.addUpdateListener(updater);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // remove updater
            ValueAnimator anim = (ValueAnimator) animation;
            anim.removeUpdateListener(updater);
        }

    };     // processAdapter

    private ValueAnimator.AnimatorUpdateListener updater;

    private class Updater implements ValueAnimator.AnimatorUpdateListener {

        /**
         * -1 makes the first frame always draw; gx0 and gy0 likewise force the first gradient
         * build.
         */
        int lastValue = -1;

        int brightWidth, brightHeight;
        int gx0 = -1, gy0 = -1;
        LinearGradient gradient;
        float []positions = new float[8];
        int []colors = new int[8];
        Canvas canvas;
        Paint paint;

        Updater() {

            brightWidth = neonView.brightBmp.getWidth();
            brightHeight = neonView.brightBmp.getHeight();

            // Gradient stops along sweepLength: fade in over gap, ramp to opaque over the rest of
            // half the glow, stay opaque across darkLength, then mirror. Example: glowLength 100
            // and sweepLength 300 give brightLength 50, darkLength 200, gap 10 and stops 0, .033,
            // .133, .167, .833, .867, .967, 1.
            float brightLength = glowLength / 2f;
            float darkLength = sweepLength - brightLength * 2f;
            float gap = brightLength * 0.2f;

            positions[0] = 0f;
            positions[1] = gap / sweepLength;
            positions[2] = (brightLength - gap) / sweepLength;
            positions[3] = brightLength / sweepLength;
            positions[4] = (brightLength + darkLength) / sweepLength;
            positions[5] = (brightLength + darkLength + gap) / sweepLength;
            positions[6] = (brightLength + darkLength + brightLength - gap) / sweepLength;
            positions[7] = 1f;

            // White with alpha rising from transparent to opaque and back again; colors[i] pairs
            // with positions[i].
            colors[0] = 0x00FFFFFF;
            colors[1] = 0x10000000 + 0x00FFFFFF;
            colors[2] = 0xE0000000 + 0x00FFFFFF;
            colors[3] = 0xFFFFFFFF;
            colors[4] = 0xFFFFFFFF;
            colors[5] = 0xE0000000 + 0x00FFFFFF;
            colors[6] = 0x10000000 + 0x00FFFFFF;
            colors[7] = 0x00FFFFFF;

            canvas = new Canvas();
            paint = new Paint();
            // MULTIPLY multiplies both alpha and colour, so bright pixels stay where the gradient
            // is opaque white and turn transparent where its alpha is zero.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {

            // get current progress value
            int value = (Integer) valueAnimator.getAnimatedValue();
            // An integer animator can repeat a value on consecutive frames; skipping it avoids
            // rebuilding an identical overlay.
            if (value == lastValue)
                return;
            lastValue = value;

            // the visible region spans up to 'sweepLength' back from the current value
            int l, t, r, b;
            l = t = r = b = 0;
            int gx, gy;
            gx = gy = 0;
            switch (direction) {
                case UP:
                case DOWN:
                    // The strip is the last sweepLength pixels before value, clipped to the
                    // bitmap. For example, value 350, sweepLength 300 and height 1000 give rows 50
                    // to 350.
                    t = Math.max(0, value - sweepLength);
                    b = Math.min(value, brightHeight);
                    r = brightWidth;
                    gx = 0;
                    gy = b - t;
                    break;
                case LEFT:
                case RIGHT:
                    l = Math.max(0, value - sweepLength);
                    r = Math.min(value, brightWidth);
                    b = brightHeight;
                    gx = r - l;
                    gy = 0;
                    break;
            }

            neonView.overlayRect.set(l, t, r, b);

            if (gx != gx0 || gy != gy0) {
                // The gradient runs from the overlay bitmap's origin across the clipped strip, so
                // it only needs rebuilding when the strip's size changes.
                gradient = new LinearGradient(0, 0, gx, gy, colors, positions, Shader.TileMode.CLAMP);
                paint.setShader(gradient);
                gx0 = gx;
                gy0 = gy;
            }

            // A strip with zero or negative size, or one outside the bitmap, makes createBitmap
            // throw. That frame is then dropped, with the previous overlay already released.
            try {
                if (neonView.overlayBmp != null) {
                    neonView.overlayBmp.recycle();
                    neonView.overlayBmp = null;
                }
                Bitmap bmp = Bitmap.createBitmap(neonView.brightBmp, l, t, r - l, b - t);
                if (bmp != null) {
                    neonView.overlayBmp = bmp;
                    canvas.setBitmap(neonView.overlayBmp);
                    canvas.drawPaint(paint);
                    neonView.invalidate();
                }
            } catch (IllegalArgumentException e) {
            } catch (OutOfMemoryError e) {
            }

        } // onAnimationUpdate()

    };  // private class Updater

    GlowSweep(int direction, int glowLength, int sweepLength, int sweepDistance) {

        this.direction = direction;
        this.glowLength = glowLength;   // visible length
        this.sweepLength = sweepLength; // whole sweep length
        this.sweepDistance = sweepDistance;

        int startPosition, endPosition;
        startPosition = endPosition = 0;

        switch (direction) {
            case LEFT:
                // Both ends are offset by glowLength, so the first frame already spans up to
                // glowLength pixels. Example: RIGHT with glowLength 100 and sweepDistance 500 runs
                // from 100 to 600.
                startPosition = this.glowLength + this.sweepDistance;
                endPosition = this.glowLength;
                break;
            case RIGHT:
                startPosition = this.glowLength;
                endPosition = this.glowLength + this.sweepDistance;
                break;
            case UP:
                startPosition = this.glowLength + this.sweepDistance;
                endPosition = this.glowLength;
                break;
            case DOWN:
                startPosition = this.glowLength;
                endPosition = this.glowLength + this.sweepDistance;
                break;
        }

        // setFrameDelay is static and applies to every ValueAnimator in the process.
        ValueAnimator.setFrameDelay(NeonAnimator.FRAME_DELAY);
        ValueAnimator anim = ValueAnimator.ofInt(startPosition, endPosition);

        anim.setInterpolator(new LinearInterpolator());

        anim.addListener(processAdapter);

        animator = anim;

    }     // GlowSweep()

}
