/*
 * Holds one play mode's speed range, current speed, button id, and the listeners for its direction
 * button and speed seek bar; the constructor only stores these arguments.
 */
package com.melteto.NeonLightBoard;

import android.view.View;
import android.widget.SeekBar;

/**
 * Containing state of play mode
 */

final class PlayMode {
    int speedMin;
    int speed;
    int speedMax;
    int buttonId;
    View.OnClickListener dirListener;
    SeekBar.OnSeekBarChangeListener speedListener;

    PlayMode(int speedMin, int speed, int speedMax, int buttonId, View.OnClickListener dirListener,
             SeekBar.OnSeekBarChangeListener speedListener) {
        this.speedMin = speedMin;
        this.speed = speed;
        this.speedMax = speedMax;
        this.buttonId = buttonId;
        this.dirListener = dirListener;
        this.speedListener = speedListener;
    }
}
