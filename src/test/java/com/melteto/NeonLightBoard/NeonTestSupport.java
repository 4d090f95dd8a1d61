package com.melteto.NeonLightBoard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Shared steps of the tests: saving drawings as the editor does, settling the main looper, and
 * drawing a view to read its pixels.
 */
final class NeonTestSupport {

    private static long nextId = 1000;

    private NeonTestSupport() {
    }

    // the media scanner: keeps the scanned path and the app's callback, which Robolectric's drops
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        static String path;
        static MediaScannerConnection.OnScanCompletedListener listener;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            path = paths[0];
            listener = callback;
        }
    }

    // a new drawing as MainEdit.showText makes it, with some glow added
    static Drawing newDrawing(String text) {
        Drawing drawing = new Drawing(1, 2, 0.66f, 0.1f);
        drawing.text = text;
        drawing.glowSpread = 0.2f;
        drawing.blinkSpeed = Neon.BLINK_TYP;
        drawing.scrollSpeed = Neon.SCROLL_TYP;
        drawing.glowPulseSpeed = Neon.GLOW_PULSE_TYP;
        drawing.glowSweepSpeed = Neon.GLOW_SWEEP_TYP;
        return drawing;
    }

    // saves as MainEdit.saveSetting does for a drawing without a back image; returns its name
    static String save(Context context, Drawing drawing) {
        String name = String.valueOf(nextId++);
        NeonManager.SaveSetting(context, name, drawing);
        NeonManager.AddBackImage(context, "0");
        NeonManager.AddImageUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        NeonManager.AddVideoUri(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        return name;
    }

    static void settle() {
        ShadowLooper.idleMainLooper();
    }

    // advances the clock in frames, drawing the view each frame so that view animations run
    static void run(View view, long millis) {
        for (long t = 0; t < millis; t += 40) {
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
            draw(view).recycle();
        }
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // pixels whose colour differs from the given one by more than a small margin
    static int countPixels(Bitmap bitmap, int background) {
        int count = 0;
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            int diff = Math.abs(Color.red(pixel) - Color.red(background))
                    + Math.abs(Color.green(pixel) - Color.green(background))
                    + Math.abs(Color.blue(pixel) - Color.blue(background));
            if (diff > 24) count++;
        }
        return count;
    }
}
