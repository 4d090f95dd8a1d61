/*
 * Robolectric tests with native graphics that drive editor pieces directly rather than through
 * whole screens. Touch events go into the image editor's TouchDetector and the image view's matrix
 * is compared with the fitted one taken after loading. Synthetic taps hit a ColorPickerView at
 * offsets from its wheel centre. Scroll animations are sampled at their first and last
 * millisecond, and a StepInterpolator is checked on its own. The last test resizes the text and
 * checks that the rebuilt scroll or sweep keeps its milliseconds per pixel. `time` is the clock
 * that every event built by `ev` shares.
 */
package com.melteto.NeonLightBoard;

import static com.melteto.NeonLightBoard.NeonTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/** The rules under the editor's jobs: gestures, the colour picker, scroll spans, step timing, resized animations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorRulesTest {
    /**
     * Prefix for the intent extra keys ImageEdit reads; it equals the package name.
     */
    private static final String P = "com.melteto.NeonLightBoard";
    /**
     * Event clock for `ev`. JUnit makes a new instance for each test, so it restarts at zero, and
     * each event lands 50 ms after the one before.
     */
    private long time;

    // an event whose pointers 0..n-1 are at the given x, y pairs
    private MotionEvent ev(int action, float... xy) {
        // Coordinates come in x, y pairs, so an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so the index packed into ACTION_POINTER_DOWN or
            // ACTION_POINTER_UP also names the pointer's id.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The clock advances before the event is built, so the first event of a test is at 50 ms.
        time += 50;
        // Every event shares down time 0. The remaining arguments are meta and button state 0,
        // precision 1 by 1, and device, edge flags, source and flags all 0.
        return MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    // ImageEdit as MainEdit starts it for a picked image
    private static ImageEdit imageEdit() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageEdit.class)
                .putExtra(P + ".saveFileName", "backimage").putExtra(P + ".editMode", 1)
                .putExtra(P + ".uriString", EditorJobsTest.pickedImage().toString());
        // setup() runs the activity through create, start and resume; the helper then calls
        // settle() before returning.
        ImageEdit edit = Robolectric.buildActivity(ImageEdit.class, intent).setup().get();
        settle();
        return edit;
    }

    private static float[] matrix(ImageEdit edit) {
        // getValues fills the nine entries in the order named by the Matrix index constants used
        // below.
        float[] values = new float[9];
        edit.imageView.getImageMatrix().getValues(values);
        return values;
    }

    @Test // TouchDetector into ImageEdit: moves under 1px add up, a spread zooms, a 70° twist turns 90°, a double tap fits
    public void touchGestures() throws Exception {
        ImageEdit edit = imageEdit();
        View view = edit.imageView;
        TouchDetector detector = edit.touchDetector;
        // Taken before any gesture; every later matrix check is relative to this fitted matrix.
        float[] fit = matrix(edit);
        detector.onTouch(view, ev(MotionEvent.ACTION_DOWN, 100, 100));
        detector.onTouch(view, ev(MotionEvent.ACTION_MOVE, 100.4f, 100));
        detector.onTouch(view, ev(MotionEvent.ACTION_MOVE, 100.8f, 100.3f));
        // After moves of 0.4 px and then to (0.8, 0.3) the matrix must still equal the fit
        // exactly, with tolerance 0.
        assertArrayEquals(fit, matrix(edit), 0);
        detector.onTouch(view, ev(MotionEvent.ACTION_MOVE, 101.2f, 100.6f));
        // The third move reaches 1.2 px and the translation jumps by the full 1.2 and 0.6 from the
        // down point, so the sub-pixel steps were added up and not lost.
        assertEquals(fit[Matrix.MTRANS_X] + 1.2f, matrix(edit)[Matrix.MTRANS_X], 0.01f);
        assertEquals(fit[Matrix.MTRANS_Y] + 0.6f, matrix(edit)[Matrix.MTRANS_Y], 0.01f);
        // ACTION_POINTER_DOWN with pointer index 1 in the index bits marks the second finger
        // arriving.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        detector.onTouch(view, ev(second, 100, 100, 200, 100));
        // The fingers move from 100 px apart to 150 px apart, a ratio of 1.5, so the horizontal
        // scale must be 1.5 times the fit.
        detector.onTouch(view, ev(MotionEvent.ACTION_MOVE, 100, 100, 250, 100));
        assertEquals(fit[Matrix.MSCALE_X] * 1.5f, matrix(edit)[Matrix.MSCALE_X], 0.01f);
        // The second finger is put 150 px from the first along (0.34, 0.94), about 70° from
        // horizontal, at nearly unchanged distance. At 90° cos is 0 and sin is 1, so the scale
        // moves from MSCALE_X into MSKEW_Y.
        detector.onTouch(view, ev(MotionEvent.ACTION_MOVE, 100, 100, 100 + 150 * 0.34f, 100 + 150 * 0.94f));
        assertEquals(fit[Matrix.MSCALE_X] * 1.5f, matrix(edit)[Matrix.MSKEW_Y], 0.01f);
        assertEquals(0, matrix(edit)[Matrix.MSCALE_X], 0.01f);
        // The second finger lifts at about its last position, which ends the two-finger gesture
        // before the single-finger up.
        detector.onTouch(view, ev(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 151, 241));
        detector.onTouch(view, ev(MotionEvent.ACTION_UP, 100, 100));
        detector.onTouch(view, ev(MotionEvent.ACTION_DOWN, 50, 50));
        detector.onTouch(view, ev(MotionEvent.ACTION_UP, 50, 50));
        // Down, up, then down again 2 px away, each 50 ms apart, makes a double tap; the matrix
        // must return to the fit, including the rotation.
        detector.onTouch(view, ev(MotionEvent.ACTION_DOWN, 52, 50));
        assertArrayEquals(fit, matrix(edit), 0.01f);
    }

    private static void touch(ColorPickerView picker, int action, double dx, double dy) {
        // A single-pointer event at an offset from the wheel centre. Screen y grows downward, so a
        // positive dy is below the centre.
        picker.onTouchEvent(MotionEvent.obtain(0, 0, action, (float) (picker.wheelCenterX + dx), (float) (picker.wheelCenterY + dy), 0));
    }

    // hue as a share of the circle, saturation, value
    private static float[] hsv(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // colorToHSV gives hue in degrees, 0 to 360; dividing by 360 turns 90° into 0.25.
        hsv[0] /= 360;
        return hsv;
    }

    @Test // ColorPickerView: the ring sets the hue keeping S/V, the square sets S/V clamped, the tick reports the colour with its alpha
    public void colorPicker() {
        ColorPickerView picker = new ColorPickerView(RuntimeEnvironment.getApplication());
        // Measured at exactly 320 by 400, laid out and drawn once before any geometry field such
        // as ringRadius or wheelCenterX is read below.
        picker.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 320, 400);
        draw(picker).recycle();
        int[] selected = new int[1];
        // Only OnColorSelected is recorded, so `selected` changes only when a colour is confirmed.
        picker.setOnColorListener(new ColorPickerView.OnColorListener() {
            public void OnColorPicked(int color) { }
            public void OnColorSelected(int color) { selected[0] = color; }
        });
        // The start colour has hue 0, S 0.5, V 0.5 and alpha 0x80. The ring and square steps below
        // must keep that alpha.
        picker.setSelectColor(Color.HSVToColor(0x80, new float[]{0, 0.5f, 0.5f}));
        float r = picker.ringRadius;
        // A point r below the centre is 90° on the ring measured with y downward, so the hue
        // becomes 0.25 while S and V stay 0.5.
        touch(picker, MotionEvent.ACTION_DOWN, 0, r);
        touch(picker, MotionEvent.ACTION_UP, 0, r);
        assertArrayEquals(new float[]{0.25f, 0.5f, 0.5f}, hsv(picker.getSelectColor()), 0.01f);
        float s = picker.svSize;
        touch(picker, MotionEvent.ACTION_DOWN, 0, 0);
        // The expected values fit a square of side 2·svSize centred on the wheel. x = 1.4s gives S
        // = 0.5 + 0.7 = 1.2, clamped to 1. y = −0.2s gives V = 0.5 + 0.1 = 0.6.
        touch(picker, MotionEvent.ACTION_MOVE, s * 1.4f, -s * 0.2f);
        touch(picker, MotionEvent.ACTION_UP, s * 1.4f, -s * 0.2f);
        assertArrayEquals(new float[]{0.25f, 1, 0.6f}, hsv(picker.getSelectColor()), 0.01f);
        // The tick button is taken to sit straight above the centre, 1.5 button radii beyond the
        // wheel radius.
        float button = -(picker.wheelRadius + picker.btnRadius * 3 / 2);
        touch(picker, MotionEvent.ACTION_DOWN, 0, button);
        touch(picker, MotionEvent.ACTION_UP, 0, button);
        assertEquals(picker.getSelectColor(), selected[0]);
        // The reported colour is the current one and still carries the 0x80 alpha set at the
        // start.
        assertEquals(0x80, Color.alpha(selected[0]));
        picker.setSelectColor(Color.WHITE);
        touch(picker, MotionEvent.ACTION_DOWN, -r, 0);
        touch(picker, MotionEvent.ACTION_UP, -r, 0);
        // White has S 0 and V 1. A ring tap at 180° must give cyan (hue 180°, S 1, V 1), so a zero
        // saturation does not stay zero after a hue pick.
        assertEquals(Color.CYAN, picker.getSelectColor());
    }

    private static float[] travel(Animation animation) {
        Transformation t = new Transformation();
        float[] from = new float[9], to = new float[9];
        // initialize must come before getTransformation so sizes are known. The object and its
        // parent are both 100 by 100, and the run is 1000 ms from time 0.
        animation.initialize(100, 100, 100, 100);
        animation.setDuration(1000);
        animation.setStartTime(0);
        animation.getTransformation(0, t);
        t.getMatrix().getValues(from);
        animation.getTransformation(1000, t);
        t.getMatrix().getValues(to);
        // Returns {start x, end x, start y, end y} of the translation.
        return new float[]{from[Matrix.MTRANS_X], to[Matrix.MTRANS_X], from[Matrix.MTRANS_Y], to[Matrix.MTRANS_Y]};
    }

    @Test // Animate.scroll: a wider text runs from just off one edge to just off the other, a narrower one a centred span
    public void scrollDirections() {
        // Arguments are read as direction, text width and height, view width and height. A 500 px
        // text in a 300 px view scrolls left from x = 300, just off the right edge, to −500, just
        // off the left.
        assertArrayEquals(new float[]{300, -500, 0, 0}, travel(Animate.scroll(Animate.LEFT, 500, 80, 300, 200)), 0.01f);
        assertArrayEquals(new float[]{-500, 300, 0, 0}, travel(Animate.scroll(Animate.RIGHT, 500, 80, 300, 200)), 0.01f);
        // A 100 px text in a 300 px view travels ±(300 + 100) / 2 = ±200 around its centred place.
        assertArrayEquals(new float[]{200, -200, 0, 0}, travel(Animate.scroll(Animate.LEFT, 100, 80, 300, 200)), 0.01f);
        assertArrayEquals(new float[]{-200, 200, 0, 0}, travel(Animate.scroll(Animate.RIGHT, 100, 80, 300, 200)), 0.01f);
        assertArrayEquals(new float[]{0, 0, 200, -400}, travel(Animate.scroll(Animate.UP, 100, 400, 300, 200)), 0.01f);
        assertArrayEquals(new float[]{0, 0, -400, 200}, travel(Animate.scroll(Animate.DOWN, 100, 400, 300, 200)), 0.01f);
        // The vertical case confirms the half sum: (200 + 80) / 2 = 140, not 200 − 80.
        assertArrayEquals(new float[]{0, 0, 140, -140}, travel(Animate.scroll(Animate.UP, 100, 80, 300, 200)), 0.01f);
        assertArrayEquals(new float[]{0, 0, -140, 140}, travel(Animate.scroll(Animate.DOWN, 100, 80, 300, 200)), 0.01f);
        // 0 names no direction, so no animation is built.
        assertNull(Animate.scroll(0, 100, 80, 300, 200));
    }

    @Test // StepInterpolator holds 0 and 1 for a step at each end and maps the middle onto the inner interpolator
    public void stepInterpolator() {
        // With a step of 0.2 the output is held at 0 before 0.2 and at 1 from 0.8. Between them,
        // 0.35 maps to (0.35 − 0.2) / 0.6 = 0.25 on the linear inner curve.
        StepInterpolator step = new StepInterpolator(new LinearInterpolator(), 0.2f);
        assertEquals(0, step.getInterpolation(0.19f), 0);
        assertEquals(0.25f, step.getInterpolation(0.35f), 0.001f);
        assertEquals(0.5f, step.getInterpolation(0.5f), 0.001f);
        assertEquals(1, step.getInterpolation(0.8f), 0);
    }

    // milliseconds per pixel of the editor's scroll or sweep
    private static float pace(MainEdit edit) {
        // Without a scroll animation the editor is taken to run a GlowSweep, and the pace is its
        // animator's duration over sweepDistance.
        Rect rect = edit.neonView.getPaintRect();
        if (edit.scrollAnimation == null)
            return edit.neonAnimator.animator.getDuration() / (float) ((GlowSweep) edit.neonAnimator).sweepDistance;
        // A scroll with scrollId below 3 travels the paint width plus the preview width, and any
        // other scroll travels the heights. The float cast keeps the division from truncating.
        return edit.scrollAnimation.getDuration() / (float) (edit.drawing.scrollId < 3
                ? rect.width() + edit.previewWidth : rect.height() + edit.previewHeight);
    }

    @Test // resizeAnimation / resizeAnimator keep the pace of a scroll and a sweep when the text size changes
    public void resizeKeepsSpeed() {
        // Kinds 0 to 3 are scroll left, scroll up, sweep left and sweep up.
        for (int kind = 0; kind < 4; kind++) {
            Drawing drawing = newDrawing("Neon");
            if (kind < 2) drawing.scrollId = kind == 0 ? Animate.LEFT : Animate.UP;
            else drawing.glowSweepId = kind == 2 ? GlowSweep.LEFT : GlowSweep.UP;
            MainEdit edit = EditorJobsTest.editor(drawing).get();
            // The old animation object is kept to prove that the resize builds a new one.
            Object before = kind < 2 ? edit.scrollAnimation : edit.neonAnimator;
            float pace = pace(edit);
            edit.findViewById(R.id.widthButton).performClick();
            // Dragging the size bar by 30 changes the text size, which changes the distance the
            // text covers.
            EditorJobsTest.drag(edit.findViewById(R.id.sizeBar), 30);
            // With frames paused, the newly started animation does not advance while its duration
            // and distance are read.
            ShadowChoreographer.setPaused(true);
            edit.findViewById(R.id.runButton).performClick();
            assertTrue(edit.drawing.isPlaying);
            assertNotSame(before, kind < 2 ? edit.scrollAnimation : edit.neonAnimator);
            // A new duration over a new distance must equal the old pace within 1 %.
            assertEquals(pace, pace(edit), pace * 0.01f);
            ShadowChoreographer.setPaused(false);
            // Unpausing and stopping leaves no running animation when the next kind starts.
            edit.neonView.stopAnimation();
        }
    }
}
