/*
 * Robolectric tests of the rules inside NeonView, NeonPlay and NeonSave, each checked on a single
 * view or on an activity set up from an intent. neon() sets up a view the way NeonPlay does, at a
 * 400 by 200 window and not yet laid out. picture(), lit() and rows() render it through
 * generateBitmap onto black, then count the lit pixels or find its lit rows. play() and save()
 * build the activities with chosen animation ids; save() also grants screen capture so that
 * performAnimation can be called. Frames follow the clock through PlayJobsTest.realFrames.
 */
package com.melteto.NeonLightBoard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.melteto.NeonLightBoard.shadows.ShadowMediaProjection;
import com.melteto.NeonLightBoard.shadows.ShadowMediaProjectionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Only the media projection shadows are needed here, because no test records or scans.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowMediaProjectionManager.class, ShadowMediaProjection.class})
public class PlayRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void frames() {
        PlayJobsTest.realFrames();
    }

    // a view set as NeonPlay sets it, not yet laid out
    private NeonView neon(String text, float height, int mode, float outline, float glow, float bright) {
        NeonView view = new NeonView(context);
        // 400 by 200 matches the bitmap that picture() draws into.
        view.setWindowSize(400, 200);
        view.setNeonText(text, Typeface.DEFAULT);
        view.setDrawMode(mode);
        view.setMainColor(Color.RED);
        // The height is given in pixels here, for example 120 gives a paint rect at least 120
        // high, unlike the 0.2 fraction stored in a Drawing.
        view.setTextHeight(height);
        view.setOutlineWidth(outline);
        view.setGlowSpread(glow);
        view.setBrightness(bright);
        return view;
    }

    private static Bitmap picture(NeonView view) {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        // generateBitmap returns 0 when it succeeds, so a failure stops the test here instead of
        // letting it count a blank picture.
        assertEquals(0, view.generateBitmap(bitmap));
        return bitmap;
    }

    private static int lit(NeonView view) {
        return NeonTestSupport.countPixels(picture(view), Color.BLACK);
    }

    // first and last rows holding a lit pixel
    private static int[] rows(Bitmap bitmap) {
        // A value of -1 remains when no row is lit.
        int first = -1, last = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // Each row is cut out as a bitmap one pixel high, so countPixels tells whether that
            // row holds any lit pixel.
            if (NeonTestSupport.countPixels(Bitmap.createBitmap(bitmap, 0, y, bitmap.getWidth(), 1), Color.BLACK) > 0) {
                if (first < 0) first = y;
                last = y;
            }
        }
        return new int[] {first, last};
    }

    // NeonView: glow, outline/fill, size, width, spread and brightness change the drawing
    @Test
    public void drawingFollowsSettings() {
        // The baseline is mode 2, outline 0.02, glow 0.2, height 60 and brightness 0; each check
        // below changes one of these.
        int base = lit(neon("NEON", 60, 2, 0.02f, 0.2f, 0));
        assertTrue(base > lit(neon("NEON", 60, 2, 0.02f, 0, 0)) + 1000);
        // With glow off, mode 2 lights over 500 pixels more than mode 1.
        assertTrue(lit(neon("NEON", 60, 2, 0.02f, 0, 0)) > lit(neon("NEON", 60, 1, 0.02f, 0, 0)) + 500);
        assertTrue(base < lit(neon("NEON", 90, 2, 0.02f, 0.2f, 0)));
        assertTrue(base < lit(neon("NEON", 60, 2, 0.2f, 0.2f, 0)));
        assertTrue(base < lit(neon("NEON", 60, 2, 0.02f, 0.4f, 0)));
        // Brightness is checked by a pixel-level difference, not by a count.
        assertFalse(picture(neon("NEON", 60, 2, 0.02f, 0.2f, 0))
                .sameAs(picture(neon("NEON", 60, 2, 0.02f, 0.2f, 1))));
    }

    // NeonView: getPaintRect computes the layout lazily as setPaintLayout does; measures to text or window
    @Test
    public void paintRectAndMeasure() {
        NeonView laid = neon("NEON\nLIGHT", 120, 2, 0.1f, 0.2f, 0);
        laid.setPaintLayout();
        // This view never gets setPaintLayout, so getPaintRect has to build the layout itself and
        // reach the same rect.
        Rect rect = neon("NEON\nLIGHT", 120, 2, 0.1f, 0.2f, 0).getPaintRect();
        assertEquals(laid.getPaintRect(), rect);
        // The rect adds the outline width on each side; with an outWidth of 7.5, ceil(135.0) gives
        // 135.
        assertEquals((int) Math.ceil(120 + 2 * laid.outWidth), rect.height());
        assertEquals((int) Math.ceil(laid.textWidth + 2 * laid.outWidth), rect.width());
        // Turning the glow off shrinks the rect, so the glow spread is part of its size.
        laid.setGlowSpread(0);
        assertTrue(laid.getPaintRect().height() < rect.height());

        NeonView wide = neon("NEON LIGHT BOARD", 120, 2, 0.1f, 0.2f, 0);
        // measure(0, 0) passes UNSPECIFIED both ways; the width follows the paint rect beyond 400,
        // and the height stays at the 200 window.
        wide.measure(0, 0);
        assertTrue(wide.getPaintRect().width() > 400);
        assertEquals(wide.getPaintRect().width(), wide.getMeasuredWidth());
        assertEquals(200, wide.getMeasuredHeight());
    }

    // NeonView: a block taller than the window is centred, or at the top with alignVertical(false); a shorter one is centred
    @Test
    public void alignVertical() {
        // 360 is taller than the 200 window and 60 is shorter, so one case overflows and one does
        // not.
        for (int height : new int[] {360, 60}) {
            int[] last = new int[2];
            NeonView view = null;
            for (int i = 0; i < 2; i++) {
                view = neon("N\nE\nO", height, 2, 0.1f, 0, 0);
                view.alignVertical(i == 0);
                view.measure(0, 0);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                last[i] = rows(NeonTestSupport.draw(view))[1];
            }
            // drop is half the overflow; for example, a rect 360 high gives (360 - 200) / 2 = 80,
            // within the tolerance of 10.
            int drop = Math.max(0, view.getPaintRect().height() - 200) / 2;
            assertEquals(height > 200 ? 80 : 0, drop, 10);
            // Top alignment puts the last lit row lower than centring does by exactly drop, and
            // for the short block the two match.
            assertEquals(drop, last[1] - last[0], 2);
        }
    }

    // NeonView: createBitmap refuses an empty text; generateBitmap draws over the background
    @Test
    public void bitmaps() {
        // An empty text returns the bmpSizeErr string id, not 0.
        assertEquals(R.string.bmpSizeErr, neon("", 60, 2, 0.1f, 0.2f, 0).createBitmap());
        NeonView view = neon("NEON", 60, 2, 0.1f, 0.2f, 0);
        assertEquals(0, view.createBitmap());
        assertEquals(view.getPaintRect().width(), view.neonBmp.getWidth());
        Bitmap back = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        back.eraseColor(Color.BLUE);
        assertEquals(0, view.generateBitmap(back));
        // The corner pixel stays blue, so the neon is drawn over the background without clearing
        // it.
        assertEquals(Color.BLUE, back.getPixel(1, 1));
        assertTrue(NeonTestSupport.countPixels(back, Color.BLUE) > 1000);
    }

    // NeonView: pulse overlays the bright copy; sweep crops its own; clearAnimator resets and can restart
    @Test
    public void animators() {
        NeonView view = neon("NEON", 60, 2, 0.1f, 0.2f, 0);
        GlowPulse pulse = new GlowPulse();
        assertEquals(0, view.startAnimator(pulse, true));
        // The pulse overlays the bright bitmap itself and starts at alpha 0, so at first only the
        // normal neon shows.
        assertSame(view.brightBmp, view.overlayBmp);
        assertEquals(0, view.overlayPaint.getAlpha());
        assertFalse(view.brightBmp.sameAs(view.neonBmp));
        view.clearAnimator();

        GlowSweep sweep = new GlowSweep(GlowSweep.LEFT, 10, 60, 200);
        // A 1000 ms duration means the 300 ms idle below stops partway through the sweep.
        sweep.animator.setDuration(1000);
        assertEquals(0, view.startAnimator(sweep, true));
        // The sweep uses its own overlay bitmap, which it crops from the bright one.
        assertNotSame(view.brightBmp, view.overlayBmp);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(view.overlayBmp != null && view.overlayBmp != view.brightBmp);
        // The bright copy must survive the sweep's cropping, because later frames crop from it
        // again.
        assertFalse(view.brightBmp.isRecycled());

        view.setTranslationX(-50);
        view.clearAnimator();
        // clearAnimator also resets the translation that a pan leaves on the view.
        assertEquals(0, view.getTranslationX(), 0);
        assertFalse(sweep.animator.isRunning());
        assertEquals(0, view.startAnimator(sweep, true));
        // The same animator can be started again after a clear.
        assertTrue(sweep.animator.isStarted());
    }

    // NeonView: only an emoji above the glyph cache size counts as a large emoji
    @Test
    public void largeEmoji() {
        // The emoji is written as a surrogate pair; at height 400 it counts as large, at 100 it
        // does not, and plain letters never do.
        assertTrue(neon("A\uD83D\uDE00", 400, 2, 0.1f, 0, 0).hasLargeEmoji());
        assertFalse(neon("A\uD83D\uDE00", 100, 2, 0.1f, 0, 0).hasLargeEmoji());
        assertFalse(neon("AB", 400, 2, 0.1f, 0, 0).hasLargeEmoji());
    }

    private NeonPlay play(String text, boolean playing, int blink, int scroll, int pulse, int sweep) {
        Drawing drawing = PlayJobsTest.drawing(text, 0.2f);
        drawing.blinkId = blink;
        drawing.scrollId = scroll;
        drawing.glowPulseId = pulse;
        drawing.glowSweepId = sweep;
        // Every board here uses no back image ("0"), and playing decides whether animations are
        // built at all.
        return Robolectric.buildActivity(NeonPlay.class, PlayJobsTest.playIntent(drawing, "0", playing)).setup().get();
    }

    private static int count(NeonPlay play, Class<?> type) {
        int n = 0;
        // A null animation set counts as zero of any type.
        if (play.animationSet != null)
            for (Animation a : play.animationSet.getAnimations()) if (type.isInstance(a)) n++;
        return n;
    }

    // NeonPlay: which animations each id builds; sweep wins over pulse; scroll or sweep replace the pan
    @Test
    public void playSetUp() {
        NeonPlay still = play("NEON", false, 1, 1, 1, 1);
        // When not playing, nothing is built even with every id set, not even the board bitmap.
        assertTrue(still.animationSet == null && still.neonAnimator == null && still.neonView.neonBmp == null);
        // With every effect on, the sweep takes the glow animator's place over the pulse, and the
        // scroll's translation takes the pan's place.
        NeonPlay all = play("NEON", true, 1, 3, 1, 3);
        assertEquals(1, count(all, AlphaAnimation.class));
        assertEquals(1, count(all, TranslateAnimation.class));
        assertTrue(all.neonAnimator instanceof GlowSweep && all.neonView.neonBmp != null);
        // Blink id 5 builds no animation set.
        assertNull(play("NEON", true, 5, 0, 0, 0).animationSet);
        assertEquals(1, count(play("NEON LIGHT BOARD", true, 0, 1, 0, 0), TranslateAnimation.class));
        // On wide text, scroll id 3 builds two translations where id 1 builds one.
        assertEquals(2, count(play("NEON LIGHT BOARD", true, 0, 3, 0, 0), TranslateAnimation.class));
        NeonPlay sweep = play("NEON LIGHT BOARD", true, 0, 0, 0, 1);
        // A sweep on wide text folds the pan into an AnimatorSet, so no view animation set is
        // built.
        assertTrue(sweep.animationSet == null && sweep.neonAnimator.animator instanceof AnimatorSet);
    }

    private NeonSave save(String text, int blink, int scroll, int pulse) {
        Drawing drawing = PlayJobsTest.drawing(text, 0.2f);
        drawing.blinkId = blink;
        drawing.scrollId = scroll;
        drawing.glowPulseId = pulse;
        String pkg = context.getPackageName();
        Intent intent = new Intent(context, NeonSave.class).putExtra(pkg + ".drawing", drawing)
                .putExtra(pkg + ".imageIdName", "0").putExtra(pkg + ".videoPathName", "/tmp/neon.mp4");
        NeonSave save = Robolectric.buildActivity(NeonSave.class, intent).setup().get();
        Intent capture = shadowOf(save).getNextStartedActivityForResult().intent;
        // Capture is granted before returning, so performAnimation can be called on the result.
        shadowOf(save).receiveResult(capture, Activity.RESULT_OK, new Intent());
        return save;
    }

    // NeonSave: the longest animation counts the recorded cycles; none gives noAnimation
    @Test
    public void saveSetUp() {
        NeonSave none = save("NEON", 0, 0, 0);
        // The second argument is the number of cycles to record.
        assertEquals(R.string.noAnimation, none.performAnimation(none.drawing, 5));
        NeonSave pulse = save("NEON", 1, 0, 1);
        assertEquals(0, pulse.performAnimation(pulse.drawing, 5));
        assertSame(pulse.neonAnimator.animator, pulse.longestAnimate);
        // For 5 cycles the longest animator repeats 4 times, so it runs 5 times.
        assertEquals(4, ((ValueAnimator) pulse.longestAnimate).getRepeatCount());
        NeonSave blink = save("NEON", 1, 1, 0);
        assertEquals(0, blink.performAnimation(blink.drawing, 5));
        assertSame(blink.blinkAnimate, blink.longestAnimate);
        // The blink repeats 9 times for 5 cycles, so it runs 10 times.
        assertEquals(9, blink.blinkAnimate.getRepeatCount());
        NeonSave wide = save("NEON LIGHT BOARD", 1, 0, 0);
        assertEquals(0, wide.performAnimation(wide.drawing, 5));
        assertSame(wide.shiftAnimate, wide.longestAnimate);
        assertTrue(wide.animationSet.getAnimations().contains(wide.blinkAnimate));
        // Each shift takes two runs of the shift animation, and each run takes its start offset
        // plus its duration.
        int shifts = (wide.shiftAnimate.getRepeatCount() + 1) / 2;
        long shift = 2 * (wide.shiftAnimate.getStartOffset() + wide.shiftAnimate.getDuration());
        // The shift count is the smallest that covers 13000 ms; for example, a 2560 ms offset and
        // 1640 ms duration give 8400 ms per shift, so 2 shifts give 16800 ms, which covers it,
        // while 1 gives only 8400 ms.
        assertTrue(shifts * shift >= 13000 && (shifts - 1) * shift < 13000);
    }
}
