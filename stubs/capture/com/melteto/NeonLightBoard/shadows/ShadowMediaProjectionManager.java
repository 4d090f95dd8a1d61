/*
 * Stand-in for the screen-capture device, written for this app's tests: Robolectric has no
 * MediaProjection. The capture intent is a plain one for the system's permission screen, and a
 * granted result (RESULT_OK with data) gives a projection that ShadowMediaProjection serves.
 */
package com.melteto.NeonLightBoard.shadows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {

    @Implementation
    protected Intent createScreenCaptureIntent() {
        return new Intent().setClassName("com.android.systemui",
                "com.android.systemui.mediaprojection.MediaProjectionPermissionActivity");
    }

    /** As on a device: null unless the user granted the capture. */
    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        Context context = RuntimeEnvironment.getApplication();
        return ReflectionHelpers.callConstructor(MediaProjection.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(IMediaProjection.class, null),
                ClassParameter.from(DisplayManager.class, context.getSystemService(DisplayManager.class)));
    }
}
