/*
 * End-to-end Robolectric tests with native graphics that drive video saving, video sharing and
 * board playback through the real activities. Before each test the choreographer is paused and
 * real view animations are switched on, so frames come only as the looper clock moves, and
 * animations advance when NeonTestSupport.run draws the window. window() lays out an activity and
 * keeps the view's drawing time in step with each frame. The Recorder shadow logs the order of
 * start and stop calls, and NeonTestSupport.Scanner keeps the scanned path and callback, so
 * saveAndShareVideo can finish the media scan itself and check the stored URI.
 */
package com.melteto.NeonLightBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RenderNode;
import android.graphics.RecordingCanvas;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Choreographer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.melteto.NeonLightBoard.shadows.ShadowMediaProjection;
import com.melteto.NeonLightBoard.shadows.ShadowMediaProjectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Recorder and Scanner are registered here alongside the media projection shadows, so each
 * MediaRecorder and scanFile call in these tests goes through them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowMediaProjectionManager.class, ShadowMediaProjection.class,
        PlayJobsTest.Recorder.class, NeonTestSupport.Scanner.class})
public class PlayJobsTest {

    /** Robolectric's recorder, also keeping the order of start and stop. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Each MediaRecorder has its own shadow, so this list holds only the calls made on that
         * one recorder.
         */
        final List<String> calls = new ArrayList<>();

        @Implementation
        @Override
        protected void start() {
            // The call is logged before delegating, so the list keeps the order of calls exactly
            // as the activity made them.
            calls.add("start");
            super.start();
        }

        @Implementation
        @Override
        protected void stop() {
            calls.add("stop");
            super.stop();
        }
    }

    // This is the application context, the same one the activities see, so preferences and files
    // written through it are visible to them.
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void frames() {
        // This runs before every test, so no test runs on Robolectric's default frame timing.
        realFrames();
    }

    // frames come with the clock, and view animations run on the frames drawn (not on Robolectric's own)
    static void realFrames() {
        // While paused, frame callbacks wait for the looper clock, so idling the main looper for a
        // time is what produces frames.
        ShadowChoreographer.setPaused(true);
        ShadowView.setUseRealViewAnimations(true);
    }

    // lays the window out and gives it the drawing time a device sets on each frame
    static View window(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Idling first lets the decor be laid out and attached, so its attach info is in place
        // before it is read.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        final Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        // The callback posts itself again on every frame, so the drawing time keeps following the
        // clock for the rest of the test; posted only once, it would be set a single time.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long nanos) {
                // Frame time is given in nanoseconds and the drawing time is kept in milliseconds,
                // so 1 040 000 000 ns becomes 1040 ms.
                ReflectionHelpers.setField(attachInfo, "mDrawingTime", nanos / 1000000);
                Choreographer.getInstance().postFrameCallback(this);
            }
        });
        return decor;
    }

    // the Intent NeonManager.startNeonPlay builds
    static Intent playIntent(Drawing drawing, String imageId, boolean playing) {
        Context context = RuntimeEnvironment.getApplication();
        // The extras carry the package name as a key prefix, so a key written here reads as, for
        // example, "<package>.drawing".
        String pkg = context.getPackageName();
        return new Intent(context, NeonPlay.class).putExtra(pkg + ".drawing", drawing)
                .putExtra(pkg + ".imageIdName", imageId).putExtra(pkg + ".isPlaying", playing);
    }

    static Drawing drawing(String text, float height) {
        Drawing drawing = NeonTestSupport.newDrawing(text);
        // This replaces the 0.66 height that newDrawing gives.
        drawing.height = height;
        return drawing;
    }

    private static void rowAction(NeonManager manager, int itemId) {
        // The context menu is opened on the list child at index 1 and the menu item is then run as
        // if picked.
        ListView list = manager.findViewById(android.R.id.list);
        manager.openContextMenu(list.getChildAt(1));
        // performContextMenuIdentifierAction returns false when no item has that id, so the assert
        // fails if the row's menu lacks the action.
        assertTrue(manager.getWindow().performContextMenuIdentifierAction(itemId, 0));
        // Idling 100 ms lets the work posted by the action run, such as showing a dialog or
        // starting an activity.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    // M6: Save video → reward → NeonSave records x1 → saved, scanned, URI stored; Share video sends it
    @Test
    public void saveAndShareVideo() {
        // Writing a video needs both this permission and mounted external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The consent is stored before NeonManager is built, so it is already there when the
        // activity reads preferences.
        context.getSharedPreferences("ads_consent", 0).edit().putString("consent_status", "PERSONALIZED").commit();
        Drawing drawing = drawing("NEON", 0.2f);
        // A blink gives the drawing an animation to record; saveSetUp shows that a drawing with
        // none gets noAnimation.
        drawing.blinkId = 1;
        NeonTestSupport.save(context, drawing);
        NeonManager manager = Robolectric.buildActivity(NeonManager.class).setup().get();
        window(manager);

        rowAction(manager, R.id.drawingSaveVideo);
        NeonManager.SaveVideoFragment dialog = (NeonManager.SaveVideoFragment)
                manager.getSupportFragmentManager().findFragmentByTag("SaveVideo");
        // The positive button must be enabled before it is clicked, because a click on a disabled
        // button would prove nothing.
        Button ok = ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ok.isEnabled());
        ok.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // NeonManager starts NeonSave for a result, and the same intent is used later to deliver
        // that result back.
        Intent videoIntent = shadowOf(manager).getNextStartedActivityForResult().intent;
        assertEquals(NeonSave.class.getName(), videoIntent.getComponent().getClassName());

        NeonSave save = Robolectric.buildActivity(NeonSave.class, videoIntent).setup().get();
        View window = window(save);
        // NeonSave first asks for screen capture; answering RESULT_OK with an empty intent lets
        // the shadow projection manager grant it.
        Intent capture = shadowOf(save).getNextStartedActivityForResult().intent;
        shadowOf(save).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // All three cycle buttons are enabled only once capture is granted; refusedCapture checks
        // that x1 stays disabled otherwise.
        for (int id : new int[] {R.id.x1Button, R.id.x5Button, R.id.x10Button})
            assertTrue(save.findViewById(id).isEnabled());
        // The virtual display draws into the recorder's surface, and that is what puts the board
        // into the video.
        assertSame(save.recorder.getSurface(), save.virtualDisplay.getSurface());
        Recorder recorder = Shadow.extract(save.recorder);
        // The x1 button records one cycle; the two runs below check that recording has started and
        // not stopped at 2000 ms, and has stopped by 4500 ms.
        save.findViewById(R.id.x1Button).performClick();
        NeonTestSupport.run(window, 2000);
        assertEquals(Arrays.asList("start"), recorder.calls);
        NeonTestSupport.run(window, 2500);
        assertEquals(Arrays.asList("start", "stop"), recorder.calls);
        // After stopping, NeonSave finishes with RESULT_OK, which NeonManager then gets as the
        // result of its request.
        assertTrue(save.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());

        shadowOf(manager).receiveResult(videoIntent, Activity.RESULT_OK, null);
        assertEquals(context.getString(R.string.videoSaved), ShadowToast.getTextOfLatestToast());
        // The scanned file is the videoPathName extra that NeonManager put in the NeonSave intent.
        assertEquals(videoIntent.getStringExtra(context.getPackageName() + ".videoPathName"), NeonTestSupport.Scanner.path);
        assertTrue(NeonTestSupport.Scanner.path.endsWith(".mp4"));
        // The shadow drops the scan request, so the test calls the callback itself with a made-up
        // content URI.
        Uri uri = Uri.parse("content://media/external/video/media/42");
        NeonTestSupport.Scanner.listener.onScanCompleted(NeonTestSupport.Scanner.path, uri);
        // Once the scan completes, the URI is stored and can be read back at index 0.
        assertEquals(uri, NeonManager.GetVideoUri(context, 0));

        rowAction(manager, R.id.drawingShareVideo);
        Intent chooser = shadowOf(manager).getNextStartedActivity();
        // Sharing goes through a chooser, and the ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // M6: a refused screen capture shows recordSetupFailed and closes NeonSave
    @Test
    public void refusedCapture() {
        String pkg = context.getPackageName();
        // The intent is built directly; /tmp/x.mp4 is never written because capture is refused.
        Intent intent = new Intent(context, NeonSave.class).putExtra(pkg + ".drawing", drawing("NEON", 0.2f))
                .putExtra(pkg + ".imageIdName", "0").putExtra(pkg + ".videoPathName", "/tmp/x.mp4");
        NeonSave save = Robolectric.buildActivity(NeonSave.class, intent).setup().get();
        Intent capture = shadowOf(save).getNextStartedActivityForResult().intent;
        // A refusal comes back as RESULT_CANCELED with no data intent.
        shadowOf(save).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.recordSetupFailed), ShadowToast.getTextOfLatestToast());
        assertTrue(save.isFinishing());
        // The recording buttons stay disabled, so nothing can start after the refusal.
        assertFalse(save.findViewById(R.id.x1Button).isEnabled());
    }

    // P1: back image, pan of a wide text, keep-screen-on, rebuild after pause, back key stores learned limits
    @Test
    public void playBoard() {
        Bitmap red = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // The image file name ends with "7", and "7" is passed below as imageIdName, so NeonPlay
        // loads this red bitmap as the back image.
        Util.WriteBitmap(context, context.getString(R.string.imageFileName) + "7", red);
        Drawing drawing = drawing("NEON LIGHT BOARD", 0.2f);
        drawing.hasBackground = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The learned limits start at 2048, so the back-key checks further down can tell a stored
        // value from an unchanged one.
        prefs.edit().putInt("maxBmpWidth", 2048).putInt("maxBmpHeight", 2048).commit();
        ActivityController<NeonPlay> controller =
                Robolectric.buildActivity(NeonPlay.class, playIntent(drawing, "7", false)).setup();
        NeonPlay play = controller.get();
        assertTrue((play.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View window = window(play);
        Bitmap start = NeonTestSupport.draw(window);
        // The pixel at (2, 2) shows the back image, which shows it is drawn from the top-left
        // corner and is not covered by the text.
        assertEquals(Color.RED, start.getPixel(2, 2));
        // 14 letters: still for 2560 ms, then 1640 ms left by 525 - 320 px, then held
        int shift = play.neonView.getWidth() - window.getWidth();
        // shift is how far the board is wider than the window; with the widths in the comment
        // above it is 525 - 320 = 205 px.
        assertTrue(shift > 100);
        // 4600 ms is past the 2560 + 1640 = 4200 ms of stillness and panning, so the board is held
        // at its final offset.
        NeonTestSupport.run(window, 4600);
        Bitmap panned = NeonTestSupport.draw(window);
        int w = window.getWidth() - shift;
        // The start frame's columns from shift onward must match the panned frame's first w
        // columns; with 205 px of shift that is 320 - 205 = 115 columns, showing the whole board
        // moved left by exactly shift.
        assertTrue(Bitmap.createBitmap(start, shift, 0, w, start.getHeight())
                .sameAs(Bitmap.createBitmap(panned, 0, 0, w, panned.getHeight())));

        controller.pause();
        // Pausing drops the board bitmap, and resuming must rebuild it and attach the same
        // animation set again.
        assertNull(play.neonView.neonBmp);
        controller.resume();
        assertTrue(play.neonView.neonBmp != null && play.neonView.getAnimation() == play.animationSet);

        play.onBackPressed();
        // The first back press stores the limit unchanged, since nothing has been drawn on an
        // accelerated canvas yet.
        assertEquals(2048, prefs.getInt("maxBmpWidth", 0));
        // A RenderNode's recording canvas is hardware-accelerated, and after drawing on it the
        // view's learned width limit goes above 2048.
        RenderNode node = new RenderNode("accelerated");
        node.setPosition(0, 0, window.getWidth(), window.getHeight());
        RecordingCanvas canvas = node.beginRecording();
        play.neonView.draw(canvas);
        node.endRecording();
        assertTrue(play.neonView.maxBmpWidth > 2048);
        play.onBackPressed();
        // The second back press saves the raised limits and returns RESULT_OK.
        assertEquals(play.neonView.maxBmpWidth, prefs.getInt("maxBmpWidth", 0));
        assertEquals(play.neonView.maxBmpHeight, prefs.getInt("maxBmpHeight", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(play).getResultCode());
    }

    // P1: blink, scroll, glow pulse and glow sweep with pan change the board over time
    @Test
    public void playAnimations() {
        // Each pass turns on a single effect: id 0 blink, 1 scroll, 2 glow pulse, 3 glow sweep.
        // The sweep uses the long text so the board also pans.
        for (int id = 0; id < 4; id++) {
            Drawing drawing = drawing(id == 3 ? "NEON LIGHT BOARD" : "NEON", 0.2f);
            drawing.blinkId = id == 0 ? 1 : 0;
            drawing.scrollId = id == 1 ? 1 : 0;
            drawing.glowPulseId = id == 2 ? 1 : 0;
            drawing.glowSweepId = id == 3 ? 1 : 0;
            NeonPlay play = Robolectric.buildActivity(NeonPlay.class, playIntent(drawing, "0", true)).setup().get();
            View window = window(play);
            List<Integer> counts = new ArrayList<>();
            boolean panned = false;
            // There are 16 samples, one every 160 ms, covering 2560 ms.
            for (int t = 0; t < 16; t++) {
                NeonTestSupport.run(window, 160);
                counts.add(NeonTestSupport.countPixels(NeonTestSupport.draw(window), Color.BLACK));
                panned |= play.neonView.getTranslationX() != 0;
            }
            // At least two different lit-pixel counts are needed to show the board changed; the
            // message lists all the counts for the failing id.
            assertNotEquals("id " + id + " " + counts, 1, new HashSet<>(counts).size());
            // A blink must at some point leave the board fully dark.
            if (id == 0) assertTrue(counts.contains(0));
            // With a sweep on wide text, the pan shows as a translation and the glow animator is
            // an AnimatorSet.
            if (id == 3) assertTrue(panned && play.neonAnimator.animator instanceof AnimatorSet);
        }
    }

    // P1: a missing drawing extra shows dataNotFound and closes
    @Test
    public void missingDrawing() {
        // A null drawing extra takes the path where the data is missing.
        NeonPlay play = Robolectric.buildActivity(NeonPlay.class, playIntent(null, "0", true)).setup().get();
        assertEquals(context.getString(R.string.dataNotFound), ShadowToast.getTextOfLatestToast());
        assertTrue(play.isFinishing());
    }
}
