/*
 * Shared integer constants for the board's motions: a code for each motion kind and, for blink,
 * scroll, glow pulse and glow sweep, a typical value with its lower and upper bound, plus a
 * character shift time.
 */
package com.melteto.NeonLightBoard;

final class Neon {

    static final int BLINK = 1;
    static final int SCROLL = 2;
    static final int GLOW_PULSE = 3;
    static final int GLOW_SWEEP = 4;
    static final int MOTION_COUNT = 5;

    static final int BLINK_TYP = 1300;
    static final int BLINK_MIN = 100;
    static final int BLINK_MAX = 2500;

    static final int SCROLL_TYP = 245;
    static final int SCROLL_MIN = 10;
    static final int SCROLL_MAX = 480;

    static final int GLOW_PULSE_TYP = 2620;
    static final int GLOW_PULSE_MIN = 240;
    static final int GLOW_PULSE_MAX = 5000;

    static final int GLOW_SWEEP_TYP = 245;
    static final int GLOW_SWEEP_MIN = 10;
    static final int GLOW_SWEEP_MAX = 480;

    static final int CHAR_SHIFT_TIME = 300;

}   // class Neon
