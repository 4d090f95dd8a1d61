/*
 * Stand-in for the screen-capture device, written for this app's tests: Robolectric has no
 * MediaProjection. The projection mirrors onto a virtual display that Robolectric's
 * DisplayManager makes for the given surface; stopping it tells the callbacks still registered.
 */
package com.melteto.NeonLightBoard.shadows;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered callbacks and the DisplayManager given at construction, which
 * createVirtualDisplay forwards to.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    private DisplayManager displayManager;
    private final List<MediaProjection.Callback> callbacks = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        // The handler is ignored, and stop() always calls onStop on the main looper, while
        // MediaProjection uses the handler given here.
        callbacks.add(callback);
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        return displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
    }

    @Implementation
    protected void stop() {
        final List<MediaProjection.Callback> stopped = new ArrayList<>(callbacks);
        callbacks.clear();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (MediaProjection.Callback callback : stopped) callback.onStop();
            }
        });
    }
}
