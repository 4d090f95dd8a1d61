/*
 * Dialog that hosts a ColorPickerView and an alpha SeekBar, and passes the chosen color to its
 * OnColorClickListener. onCreate inflates the layout and wires the picker's listener and the bar's
 * listener, and setPickColor seeds both views from one color. Pressing the picker's check button
 * reports the color and dismisses the dialog. Moving the bar writes alpha straight into the
 * picker's selected color.
 */
package com.melteto.NeonLightBoard;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

class ColorPickerDialog extends AlertDialog {
    interface OnColorClickListener {
        void onColorClick(int color);
    }
    private OnColorClickListener colorClickListener;

    ColorPickerDialog( Context context, OnColorClickListener clickListener ) {
        super(context);
        colorClickListener = clickListener;
    }

    ColorPickerDialog( Context context, int theme, OnColorClickListener clickListener ) {
        super(context, theme);
        colorClickListener = clickListener;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color);

        ColorPickerView colorPickerView = findViewById(R.id.colorPickerView);
        colorPickerView.setOnColorListener(selectColor);

        SeekBar colorAlphaBar = findViewById(R.id.colorAlphaBar);
        colorAlphaBar.setOnSeekBarChangeListener(selectAlpha);
    }

    /**
     * Looks the views up in the dialog's content, so onCreate must have run first, for example by
     * calling this after show().
     */
    void setPickColor( int color ) {
        // Set color picker
        ColorPickerView colorPickerView = findViewById(R.id.colorPickerView);
        colorPickerView.setSelectColor(color);

        // Set alpha bar position (inverted: full alpha at zero progress)
        SeekBar colorAlphaBar = findViewById(R.id.colorAlphaBar);
        int maxAlpha = colorAlphaBar.getMax();
        // Alpha is scaled onto the bar range and the bar is inverted, so full alpha sits at
        // progress 0. With max 100, alpha 128 gives 50.7, then 50, then progress 50; alpha 255
        // gives progress 0.
        int alpha = (int)( Color.alpha(color) * maxAlpha / 255.0f + 0.5f );
        colorAlphaBar.setProgress(maxAlpha - alpha);
    }

    private ColorPickerView.OnColorListener selectColor =
            new ColorPickerView.OnColorListener() {
                @Override
                public void OnColorSelected( int color ) {
                    // Only the check-button selection reaches the caller and closes the dialog;
                    // wheel picks are ignored here.
                    colorClickListener.onColorClick(color);
                    dismiss();
                }
                @Override
                public void OnColorPicked( int color ) { }
            };

    private SeekBar.OnSeekBarChangeListener selectAlpha =
            new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ColorPickerView colorPickerView = findViewById(R.id.colorPickerView);
            int max = seekBar.getMax();
            // Inverse of setPickColor's mapping: progress 0 gives 255, and progress 50 of 100
            // gives 127.5 + 0.5, then 128.
            colorPickerView.setSelectAlpha((int) ((max - progress) * 255.0f / max + 0.5f));
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
