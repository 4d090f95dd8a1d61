/*
 * Builds a horizontal or vertical TranslateAnimation that moves text of a given size through a
 * view of a given size. The four int constants pick the direction, and any other value returns
 * null.
 */
package com.melteto.NeonLightBoard;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

final class Animate {
    private static final String TAG = "Animate";
    private static final boolean DBG = false;

    final static int LEFT = 1;
    final static int RIGHT = 2;
    final static int UP = 3;
    final static int DOWN = 4;

    static Animation scroll( int direction, float textWidth, float textHeight, int width, int height ) {
        Animation retAni = null;

        switch( direction ) {
        case RIGHT:
            // When the text is larger than the view, it travels from -textWidth to width. Offsets
            // are relative to the animated view's own position.
            if (textWidth > width) {
                retAni = new TranslateAnimation(-textWidth, width, 0.0f, 0.0f);
            } else {
                // Otherwise the total travel, textWidth + width, is split evenly around zero: text
                // 100 wide in a 300-wide view moves from -200 to +200.
                float dx = textWidth + width;
                retAni = new TranslateAnimation(-dx / 2, dx / 2, 0.0f, 0.0f);
            }
            break;
        case LEFT:
            if (textWidth > width) {
                retAni = new TranslateAnimation(width, -textWidth, 0.0f, 0.0f);
            } else {
                float dx = textWidth + width;
                retAni = new TranslateAnimation(dx / 2, -dx / 2, 0.0f, 0.0f);
            }
            break;
        case UP:
            if (textHeight > height) {
                retAni = new TranslateAnimation(0.0f, 0.0f, height, -textHeight);
            } else {
                float dy = textHeight + height;
                retAni = new TranslateAnimation(0.0f, 0.0f, dy / 2, -dy / 2);
            }
            break;
        case DOWN:
            if (textHeight > height) {
                retAni = new TranslateAnimation(0.0f, 0.0f, -textHeight, height);
            } else {
                float dy = textHeight + height;
                retAni = new TranslateAnimation(0.0f, 0.0f, -dy / 2, dy / 2);
            }
            break;
        }

        return retAni;
    }
}
