/*
 * Runs Robolectric tests with native graphics that open MainEdit, either directly through editor()
 * with a Drawing in the intent or through NeonManager's list via plus(). The tests click its views
 * and check the results by drawing views into bitmaps and counting pixels. Helpers locate dialogs
 * by fragment tag, replay seek bar drags through the listener, tap the colour picker at points on
 * its wheel, and sample the preview animation's current transformation. Gallery stands in for a
 * media provider and records every descriptor it hands out, so E3 can check that ImageEdit closes
 * them.
 */
package com.melteto.NeonLightBoard;

import static com.melteto.NeonLightBoard.NeonTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The editor's jobs E1..E10, each started as NeonManager starts MainEdit and driven through its views.
 * Tests that play an endless animation pause the Choreographer first (idling with one running never
 * ends), then step frames with run().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorJobsTest {
    /**
     * Prefix for the intent extra keys that MainEdit and NeonPlay are given.
     */
    private static final String P = "com.melteto.NeonLightBoard";

    // MainEdit as NeonManager's row Edit starts it (drawing null: as the "+" header does)
    static ActivityController<MainEdit> editor(Drawing drawing) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainEdit.class)
                .putExtra(P + ".adMobInited", true).putExtra(P + ".drawing", drawing);
        // setup runs create, start and resume; the controller is returned so E10 can recreate the
        // activity.
        ActivityController<MainEdit> controller = Robolectric.buildActivity(MainEdit.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Clicks position 0, the "+" row, then builds MainEdit from the intent NeonManager recorded,
     * because Robolectric only records started activities.
     */
    private static MainEdit plus(NeonManager mgr) {
        listOf(mgr).performItemClick(null, 0, 0);
        MainEdit edit = Robolectric.buildActivity(MainEdit.class, shadowOf(mgr).getNextStartedActivity()).setup().get();
        settle();
        return edit;
    }

    private static ListView listOf(NeonManager mgr) {
        // The list lives in the ListFragment hosted in android.R.id.list_container.
        return ((ListFragment) mgr.getSupportFragmentManager().findFragmentById(android.R.id.list_container)).getListView();
    }

    private static AlertDialog dialog(MainEdit edit, String tag) {
        // Settling first lets pending fragment transactions commit, so the tag lookup finds the
        // dialog.
        settle();
        return (AlertDialog) ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static MainEdit typeText(MainEdit edit, String text) {
        // The EditText is set directly and OK is pressed; the activity is returned so calls can be
        // chained, as E8 does.
        AlertDialog dialog = dialog(edit, "editText");
        assertTrue(dialog.isShowing());
        ((MainEdit.EditTextFragment) edit.getSupportFragmentManager().findFragmentByTag("editText")).editText.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return edit;
    }

    // a small blue PNG as an image chooser hands it back
    static Uri pickedImage() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        // 60 x 40 = 2400 blue pixels; E3 counts more than 5000 blue pixels on screen, which only a
        // scaled-up picture gives.
        Bitmap picked = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(png)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(png);
    }

    // a gallery app's provider: openFile serves the picture file as the media store does
    public static class Gallery extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance; the test reads the list and
         * sets the picture through the class.
         */
        static final List<ParcelFileDescriptor> opened = new ArrayList<>();
        static File picture;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The uri and mode are ignored: every call opens the same picture file read-only.
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
            opened.add(fd);
            return fd;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The tests treat a result of 0 as nothing drawn and larger counts as more visible neon.
     */
    private static int lit(View view) {
        return countPixels(draw(view), Color.BLACK);
    }

    // pixels of the given colour
    private static int pixels(View view, int color) {
        // Subtracts countPixels's result from the whole area.
        Bitmap bitmap = draw(view);
        return bitmap.getWidth() * bitmap.getHeight() - countPixels(bitmap, color);
    }

    // a user's drag: touch, move, release
    static void drag(SeekBar bar, int progress) {
        // The listener calls follow the order of a real touch. The explicit onProgressChanged
        // carries fromUser true; setProgress runs first so getProgress already matches.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    /**
     * Each tap is a DOWN then UP at the same point, given as an offset from the wheel centre and
     * passed straight to onTouchEvent.
     */
    private static void tap(ColorPickerView picker, double dx, double dy) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            picker.onTouchEvent(MotionEvent.obtain(0, 0, action, (float) (picker.wheelCenterX + dx),
                    (float) (picker.wheelCenterY + dy), 0));
    }

    // colour button → picker dialog: tap the hue ring at the angle, then the tick button
    private static void pickColor(MainEdit edit, int buttonId, String tag, double angle) {
        edit.findViewById(buttonId).performClick();
        ColorPickerView picker = dialog(edit, tag).findViewById(R.id.colorPickerView);
        // The picker is drawn once before its wheel fields are read; the bitmap itself is not
        // needed and is recycled at once.
        draw(picker).recycle();
        // Screen y grows downward, so a positive sine lands below the centre. E2 expects angle 0
        // to give red and 2π/3 to give green.
        tap(picker, picker.ringRadius * Math.cos(angle), picker.ringRadius * Math.sin(angle));
        // The tick sits straight above the wheel, one and a half button radii past its edge.
        // Example: wheel radius 200 and button radius 40 give dy = -260.
        tap(picker, 0, -(picker.wheelRadius + picker.btnRadius * 3 / 2));
        settle();
    }

    private static int buttonColor(MainEdit edit, int id) {
        // The button's drawable must be a GradientDrawable; its default colour is what the tests
        // compare.
        return ((GradientDrawable) ((ImageButton) edit.findViewById(id)).getDrawable()).getColor().getDefaultColor();
    }

    // what a frame drawn now applies of the preview's animation
    private static Transformation frame(MainEdit edit) {
        // The preview's current Animation is sampled at the animation clock's current time.
        Transformation t = new Transformation();
        edit.neonView.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
        return t;
    }

    private static float shiftX(MainEdit edit) {
        float[] values = new float[9];
        // Index 2 of a 3x3 matrix's values is the x translation.
        frame(edit).getMatrix().getValues(values);
        return values[2];
    }

    private static int runIcon(MainEdit edit) {
        // The drawable resource the run button's icon was created from.
        return shadowOf(((ImageButton) edit.findViewById(R.id.runButton)).getDrawable()).getCreatedFromResId();
    }

    @Test // E1: "+" opens the editor on the text dialog; OK draws the text, a 4th line is refused, blank clears
    public void typeTheText() {
        MainEdit edit = plus(Robolectric.buildActivity(NeonManager.class).setup().get());
        typeText(edit, "Neon");
        assertTrue(lit(edit.neonView) > 2000);
        edit.findViewById(R.id.textItem).performClick();
        typeText(edit, "a\nb\nc\nd");
        assertEquals(edit.getString(R.string.tooManyLines), ShadowToast.getTextOfLatestToast());
        // The refused four-line text leaves the drawing's text unchanged.
        assertEquals("Neon", edit.drawing.text);
        edit.findViewById(R.id.textItem).performClick();
        typeText(edit, "  ");
        assertEquals(0, lit(edit.neonView));
    }

    @Test // E2: Text menu: fonts in their own faces, font, bold, outline, main and back colour
    public void styleTheText() {
        Drawing drawing = newDrawing("Neon");
        // A thin outline and no glow keep the pixel counts to the glyph shapes, so bold and
        // outline differences show clearly.
        drawing.outlineWidth = 0.02f;
        drawing.glowSpread = 0;
        MainEdit edit = editor(drawing).get();
        edit.findViewById(R.id.textButton).performClick();
        Spinner fonts = edit.findViewById(R.id.textFont);
        Set<Typeface> faces = new HashSet<>();
        // Items 0, 1, 3 and 4 must each render in a distinct typeface; item 2 is not checked.
        for (int i : new int[]{0, 1, 3, 4}) faces.add(((TextView) fonts.getAdapter().getView(i, null, fonts)).getTypeface());
        assertEquals(4, faces.size());
        Bitmap before = draw(edit.neonView);
        // The property is set only around this one selection and cleared right after.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        fonts.setSelection(4);
        settle();
        System.clearProperty("robolectric.useRealSpinnerSelection");
        assertEquals(4, edit.drawing.textFont);
        assertFalse(before.sameAs(draw(edit.neonView)));
        int regular = lit(edit.neonView);
        edit.findViewById(R.id.textBoldCheck).performClick();
        assertTrue(edit.drawing.textBold && ((CheckBox) edit.findViewById(R.id.textBoldCheck)).isChecked());
        int bold = lit(edit.neonView);
        assertTrue(bold > regular);
        edit.findViewById(R.id.textItalicCheck).performClick();
        assertTrue(edit.drawing.textItalic && ((CheckBox) edit.findViewById(R.id.textItalicCheck)).isChecked());
        bold = lit(edit.neonView);
        edit.findViewById(R.id.textOutlineButton).performClick();
        // Outline mode must light fewer than half the pixels of filled bold text.
        assertTrue(lit(edit.neonView) < bold / 2);
        edit.findViewById(R.id.textFillButton).performClick();
        // Switching back to fill must restore exactly the earlier count.
        assertEquals(bold, lit(edit.neonView));
        // an asset font whose list is not to be had falls back to the default face
        Context noFontList = new ContextWrapper(edit) {
            @Override
            public Resources getResources() {
                return Resources.getSystem();
            }
        };
        // Font index 4 must resolve to Typeface.DEFAULT when the context's resources are the
        // system ones.
        assertSame(Typeface.DEFAULT, Drawing.GetTypeface(noFontList, 4, false, false));
        pickColor(edit, R.id.mainColorButton, "mainColor", 0);
        assertEquals(Color.RED, edit.drawing.mainColor);
        assertTrue(pixels(edit.neonView, Color.RED) > 500);
        pickColor(edit, R.id.backColorButton, "backColor", Math.PI * 2 / 3);
        assertEquals(Color.GREEN, ((ColorDrawable) edit.findViewById(R.id.editorLayout).getBackground()).getColor());
        // Picking the background must leave the main colour as it was, and each button shows its
        // own colour.
        assertEquals(Color.RED, buttonColor(edit, R.id.mainColorButton));
        assertEquals(Color.GREEN, buttonColor(edit, R.id.backColorButton));
    }

    @Test // E3: image button → chooser → ImageEdit tick saves a PNG → the preview shows it; X removes it
    public void backImage() throws Exception {
        MainEdit edit = editor(newDrawing("Neon")).get();
        edit.findViewById(R.id.textButton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.backImageButton).performClick();
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The chooser wraps the GET_CONTENT request in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // a gallery hands over a content uri; ImageEdit must close each stream it opens on it
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Gallery.picture = new File(pickedImage().getPath());
        // Registered under the authority "media", so the picked content uri resolves to Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent toImage = shadowOf(edit).getNextStartedActivityForResult().intent;
        ImageEdit image = Robolectric.buildActivity(ImageEdit.class, toImage).setup().get();
        settle();
        // Exactly two opens are expected, and getFd throwing IllegalStateException proves each
        // descriptor was closed.
        assertEquals(2, Gallery.opened.size());
        for (ParcelFileDescriptor fd : Gallery.opened) assertThrows(IllegalStateException.class, fd::getFd);
        View tick = image.findViewById(R.id.tickButton);
        tick.performClick();
        // a second tap while the first save runs
        tick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
        // The serial executor runs tasks one at a time in order, so once this marker task runs,
        // every save queued before it has finished.
        CountDownLatch saves = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(saves::countDown);
        assertTrue(saves.await(5, TimeUnit.SECONDS));
        // Polls for up to 500 x 10 ms = 5 s, settling each time so work posted to the main thread
        // can finish the activity.
        for (int i = 0; i < 500 && !image.isFinishing(); i++) {
            Thread.sleep(10);
            settle();
        }
        File saved = edit.getFileStreamPath(edit.getString(R.string.imageFileName) + ".png");
        assertTrue(image.isFinishing() && saved.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(image).getResultCode());
        // The result is handed back by hand, because Robolectric does not route it from ImageEdit.
        shadowOf(edit).receiveResult(toImage, Activity.RESULT_OK, null);
        View frame = edit.findViewById(R.id.editorLayout);
        assertTrue(frame.getBackground() instanceof LayerDrawable);
        assertTrue(pixels(frame, Color.BLUE) > 5000);
        edit.findViewById(R.id.backImageXButton).performClick();
        assertTrue(frame.getBackground() instanceof ColorDrawable);
        // The X button must delete the saved file as well as restore the plain colour background.
        assertFalse(saved.exists());
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.backImageXButton).getVisibility());
    }

    @Test // E4: Size menu bars: size, outline width, glow spread, brightness
    public void sizeBars() {
        Drawing drawing = newDrawing("Neon");
        // A red main colour means any white pixel can only come from the brightness core.
        drawing.mainColor = Color.RED;
        MainEdit edit = editor(drawing).get();
        NeonView neon = edit.neonView;
        edit.findViewById(R.id.widthButton).performClick();
        int width = neon.getPaintRect().width();
        drag(edit.findViewById(R.id.sizeBar), 30);
        // A size of 30 must shrink the rect to under 60% of its width.
        assertTrue(neon.getPaintRect().width() < width * 0.6f);
        float outWidth = neon.outWidth;
        int pixels = lit(neon);
        drag(edit.findViewById(R.id.widthBar), 2);
        // A thinner outline shrinks the margin and the lit area; a wider spread then grows both.
        assertTrue(neon.outWidth < outWidth && lit(neon) < pixels);
        outWidth = neon.outWidth;
        pixels = lit(neon);
        drag(edit.findViewById(R.id.spreadBar), 50);
        assertTrue(neon.outWidth > outWidth && lit(neon) > pixels);
        // With brightness at its starting value no white is drawn; the full brightness bar must
        // add more than 300 white pixels.
        assertEquals(0, pixels(neon, Color.WHITE));
        drag(edit.findViewById(R.id.brightBar), 100);
        assertTrue(pixels(neon, Color.WHITE) > 300);
    }

    @Test // E5: Play menu: blink, scroll, stop, speed; "more" → reward → glow pulse and glow sweep
    public void animate() {
        MainEdit edit = editor(newDrawing("Neon")).get();
        // Paused before play starts, so the frames are stepped only by run().
        ShadowChoreographer.setPaused(true);
        edit.findViewById(R.id.playButton).performClick();
        edit.findViewById(R.id.leftButton).performClick();
        run(edit.neonView, 320);
        // The blink must be fully shown at 320 ms and fully hidden 640 ms later.
        assertEquals(1f, frame(edit).getAlpha(), 0);
        run(edit.neonView, 640);
        assertEquals(0f, frame(edit).getAlpha(), 0);
        edit.findViewById(R.id.stopButton).performClick();
        assertNull(edit.neonView.getAnimation());
        ((RadioButton) edit.findViewById(R.id.scrollButton)).performClick();
        edit.findViewById(R.id.leftButton).performClick();
        run(edit.neonView, 200);
        float x = shiftX(edit);
        run(edit.neonView, 200);
        // Over 200 ms the scroll must move the text more than 5 px to the left.
        assertTrue(shiftX(edit) < x - 5);
        long duration = edit.scrollAnimation.getDuration();
        drag(edit.findViewById(R.id.speedBar), 470);
        // A speed of 470 must scale the duration by 245/480 within 2 ms; 4800 ms becomes 2450 ms.
        assertEquals(duration * 245 / 480f, edit.scrollAnimation.getDuration(), 2);
        edit.findViewById(R.id.stopButton).performClick();
        assertNull(edit.neonView.getAnimation());
        assertFalse(edit.drawing.isPlaying);
        // Each extra effect is picked from the "more" dialog; the 40 ms steps let the dialog
        // appear and then close.
        for (int group : new int[]{R.id.glowPulseButton, R.id.glowSweepButton}) {
            edit.findViewById(R.id.morePlayButton).performClick();
            run(edit.neonView, 40);
            ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("playMore")).getDialog()
                    .findViewById(group).performClick();
            run(edit.neonView, 40);
            assertEquals(View.VISIBLE, edit.findViewById(R.id.extraRadioButton).getVisibility());
            edit.findViewById(R.id.leftButton).performClick();
            run(edit.neonView, 200);
            int alpha = edit.neonView.overlayPaint.getAlpha();
            Bitmap overlay = edit.neonView.overlayBmp, shown = draw(edit.neonView);
            run(edit.neonView, 400);
            // A pulse changes the overlay alpha, while a sweep swaps in a new overlay bitmap;
            // either one must also change the drawn frame.
            assertTrue(edit.neonView.overlayPaint.getAlpha() != alpha || edit.neonView.overlayBmp != overlay);
            assertFalse(shown.sameAs(draw(edit.neonView)));
        }
        // The effect picked last stays the current animator.
        assertTrue(edit.neonAnimator instanceof GlowSweep);
    }

    @Test // E6: the run button pauses and resumes; its icon follows
    public void runAndPause() {
        MainEdit edit = editor(newDrawing("Neon")).get();
        ShadowChoreographer.setPaused(true);
        edit.findViewById(R.id.playButton).performClick();
        edit.findViewById(R.id.leftButton).performClick();
        // The icon shows pause while the animation runs and play while it is paused.
        assertEquals(R.drawable.ic_action_pause, runIcon(edit));
        edit.findViewById(R.id.runButton).performClick();
        assertNull(edit.neonView.getAnimation());
        assertEquals(R.drawable.ic_action_play, runIcon(edit));
        edit.findViewById(R.id.runButton).performClick();
        assertNotNull(edit.neonView.getAnimation());
        assertTrue(edit.drawing.isPlaying);
        assertEquals(R.drawable.ic_action_pause, runIcon(edit));
    }

    @Test // E7: the full-screen button shows the current drawing in NeonPlay
    public void fullScreen() {
        MainEdit edit = editor(newDrawing("Neon")).get();
        edit.findViewById(R.id.textButton).performClick();
        edit.findViewById(R.id.textItem).performClick();
        typeText(edit, "Board");
        edit.findViewById(R.id.fullScreenButton).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The full-screen intent carries the edited Drawing, not the one the editor opened with.
        assertEquals("Board", ((Drawing) intent.getSerializableExtra(P + ".drawing")).text);
        ShadowChoreographer.setPaused(true);
        NeonPlay play = Robolectric.buildActivity(NeonPlay.class, intent).setup().get();
        // One 40 ms frame is run so NeonPlay has drawn before it is checked.
        run(play.findViewById(R.id.playNeonView), 40);
        assertFalse(play.isFinishing());
        assertTrue(lit(play.findViewById(R.id.playNeonView)) > 2000);
    }

    @Test // E8: Save adds a row to the list, Update replaces it, Save is off when the list is full
    public void saveAndUpdate() {
        ActivityController<NeonManager> manager = Robolectric.buildActivity(NeonManager.class).setup();
        MainEdit edit = typeText(plus(manager.get()), "Neon");
        // The manager is paused and stopped, as when the editor covers it.
        manager.pause().stop();
        edit.findViewById(R.id.saveButton).performClick();
        AlertDialog save = dialog(edit, "saveSetting");
        // Update is disabled for a drawing that has not been saved yet.
        assertFalse(save.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(edit.getString(R.string.settingSavedMsg), ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.textItem).performClick();
        typeText(edit, "Sign");
        edit.findViewById(R.id.saveButton).performClick();
        dialog(edit, "saveSetting").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(edit.getString(R.string.settingUpdatedMsg), ShadowToast.getTextOfLatestToast());
        edit.finish();
        // The manager is restarted so its list is read again.
        manager.restart().start().resume();
        settle();
        ListView list = listOf(manager.get());
        // Position 0 is the "+" row, so a count of 2 means Update replaced the saved row instead
        // of adding one.
        assertEquals(2, list.getAdapter().getCount());
        String name = (String) list.getAdapter().getItem(1);
        assertEquals("Sign", Drawing.ReadData(edit, edit.getString(R.string.drawFileName) + name + ".dat", new int[2]).text);
        // Four more saves, five in all, fill the list and disable Save.
        for (int i = 0; i < 4; i++) save(edit, newDrawing("Full"));
        edit.findViewById(R.id.saveButton).performClick();
        assertFalse(dialog(edit, "saveSetting").getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    @Test // E9: back key: Cancel stays, Clear empties the editor, then back leaves at once; Exit leaves
    public void backKey() {
        MainEdit edit = editor(newDrawing("Neon")).get();
        edit.onBackPressed();
        // In the back dialog, negative is Cancel, positive is Clear and neutral is Exit.
        dialog(edit, "backey").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(edit.isFinishing());
        assertNotNull(edit.drawing);
        edit.onBackPressed();
        dialog(edit, "backey").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertNull(edit.drawing);
        assertEquals(0, lit(edit.neonView));
        assertFalse(edit.isFinishing());
        // With the editor cleared, back finishes at once without a dialog.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        MainEdit other = editor(newDrawing("Neon")).get();
        other.onBackPressed();
        dialog(other, "backey").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertTrue(other.isFinishing());
    }

    @Test // E10: turning the device keeps the drawing, the menu and the play group, in the full-screen landscape layout
    public void rotate() {
        ActivityController<MainEdit> controller = editor(newDrawing("Neon"));
        MainEdit edit = controller.get();
        edit.findViewById(R.id.playButton).performClick();
        ((RadioButton) edit.findViewById(R.id.scrollButton)).performClick();
        // The qualifiers are switched to landscape before recreate, so the new instance inflates
        // the landscape resources.
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        settle();
        MainEdit turned = controller.get();
        // A new activity instance must carry over the text, the open play menu and the scroll
        // choice.
        assertNotSame(edit, turned);
        assertEquals("Neon", turned.drawing.text);
        assertEquals(View.VISIBLE, turned.findViewById(R.id.playMenuLayout).getVisibility());
        assertTrue(((RadioButton) turned.findViewById(R.id.scrollButton)).isChecked());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, turned.getRequestedOrientation());
        assertNull(turned.getSupportActionBar());
        // The landscape layout has no action bar and a FrameLayout as the content root.
        assertTrue(((ViewGroup) turned.findViewById(android.R.id.content)).getChildAt(0) instanceof FrameLayout);
        assertTrue(lit(turned.neonView) > 2000);
    }
}
