/*
 * Robolectric tests that launch the drawing-list activity NeonManager and act as a user would.
 * They tap list rows, pick row context menu items and options menu items, and answer dialogs. Each
 * test then checks the started intents, toasts, dialogs, files in app storage, default preferences
 * and pixels drawn by rows or the ad banner. Rows are found by adapter position, where position 0
 * is the "+" row and saved drawings follow newest first. A play is started for a result, and
 * `played` consumes that pending intent and returns the Drawing it carries.
 */
package com.melteto.NeonLightBoard;

import static com.melteto.NeonLightBoard.NeonTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManagerJobsTest {

    /**
     * The application context, shared with the static NeonManager helpers that write the stored
     * lists.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Prefix of every extra key the manager puts on its intents.
     */
    private final String pkg = ctx.getPackageName();

    private NeonManager launch() {
        NeonManager mgr = Robolectric.buildActivity(NeonManager.class).setup().get();
        settle();
        return mgr;
    }

    // launch, then answer the first-launch consent form
    private NeonManager launchWithAds() {
        NeonManager mgr = launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        return mgr;
    }

    private static ListView list(Activity a) {
        return a.findViewById(android.R.id.list);
    }

    private static View row(Activity a, int position) {
        ListView list = list(a);
        // getChildAt counts only visible children, so the first visible position is subtracted; a
        // row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tap(Activity a, int position) {
        ListView list = list(a);
        // Clicks the row as the ListView's own touch handling would, with its view, position and
        // adapter id.
        list.performItemClick(row(a, position), position, list.getItemIdAtPosition(position));
        settle();
    }

    // taps the row's menu icon and picks an item of the context menu it opens
    private static void rowMenu(Activity a, int position, int itemId) {
        row(a, position).findViewById(R.id.menuIcon).performClick();
        settle();
        // The menu icon opens an AlertDialog whose list adapter holds MenuItems. Each entry
        // matching itemId is clicked, so a duplicate id would be clicked twice.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId)
                items.performItemClick(null, i, i);
        settle();
    }

    private Drawing played(Activity a, boolean isPlaying) {
        // Playing is started for a result, so it is read from the for-result queue, which also
        // removes it.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(NeonPlay.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(isPlaying, intent.getBooleanExtra(pkg + ".isPlaying", !isPlaying));
        return (Drawing) intent.getSerializableExtra(pkg + ".drawing");
    }

    private static Fragment mainFragment(NeonManager mgr) {
        // The list fragment sits in android.R.id.list_container, and its child manager holds the
        // row dialogs.
        return mgr.getSupportFragmentManager().findFragmentById(android.R.id.list_container);
    }

    // M1: the list shows "+", then the saved drawings newest first in neon on their back colour or
    // image; an unreadable file shows the red error row
    @Test
    public void listShowsSavedDrawings() throws Exception {
        Drawing blue = newDrawing("ONE");
        blue.backColor = Color.BLUE;
        // `save` returns the stored name of the drawing.
        String first = save(ctx, blue);
        Drawing imaged = newDrawing("TWO");
        imaged.mainColor = Color.RED;
        imaged.hasBackground = true;
        String second = "4242";
        // The second drawing is stored under a fixed name so its position in the list can be
        // checked.
        NeonManager.SaveSetting(ctx, second, imaged);
        Bitmap green = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        green.compress(Bitmap.CompressFormat.PNG, 100, ctx.openFileOutput("backimage.png", 0));
        // The green 8 by 8 PNG is written as backimage.png and then registered under another ID
        // right after the second drawing; its row later reads green at its corner.
        NeonManager.AddBackImage(ctx, "55");
        NeonManager.AddImageUri(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        NeonManager.AddVideoUri(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // This drawing is saved normally and then its file is overwritten with bytes that are not
        // a serialized object, so it cannot be read back.
        String bad = save(ctx, newDrawing("BAD"));
        try (FileOutputStream out = ctx.openFileOutput("drawing" + bad + ".dat", 0)) {
            out.write("not a drawing".getBytes());
        }
        NeonManager mgr = launch();
        ListView list = list(mgr);
        // Four rows: "+", the unreadable newest drawing, then the second and the first.
        assertEquals(4, list.getCount());
        assertEquals("+", ((TextView) row(mgr, 0)).getText().toString());
        assertEquals(second, list.getItemAtPosition(2));
        assertEquals(first, list.getItemAtPosition(3));
        for (int p = 1; p <= 3; p++)
            assertTrue("row " + p, countPixels(draw(row(mgr, p).findViewById(R.id.listNeonView)), Color.BLACK) > 100);
        // Pixel (1, 1) of a whole row is its background: the registered image for row 2 and the
        // blue back colour for row 3.
        assertEquals(Color.GREEN, draw(row(mgr, 2)).getPixel(1, 1));
        assertEquals(Color.BLUE, draw(row(mgr, 3)).getPixel(1, 1));
        Bitmap error = draw(row(mgr, 1).findViewById(R.id.listNeonView));
        // More than 20 pixels of the error row's neon view are not red.
        assertTrue(error.getWidth() * error.getHeight() - countPixels(error, Color.RED) > 20);
    }

    // M2: "+" opens the editor with its text dialog; with five drawings a toast instead
    @Test
    public void plusOpensEditorUnlessFull() {
        NeonManager mgr = launch();
        tap(mgr, 0);
        Intent intent = shadowOf(mgr).getNextStartedActivity();
        assertEquals(MainEdit.class.getName(), intent.getComponent().getClassName());
        MainEdit edit = Robolectric.buildActivity(MainEdit.class, intent).setup().get();
        settle();
        // The editor built from the started intent shows the fragment tagged "editText" without
        // further taps.
        assertNotNull(edit.getSupportFragmentManager().findFragmentByTag("editText"));
        // Five more saved drawings fill the list, which is full at five.
        for (int i = 0; i < 5; i++) save(ctx, newDrawing("D" + i));
        // A fresh launch rereads the now full list.
        mgr = launch();
        tap(mgr, 0);
        // No activity starts, and the toast carries the full-list message.
        assertNull(shadowOf(mgr).getNextStartedActivity());
        assertEquals(ctx.getString(R.string.drawingListFull), ShadowToast.getTextOfLatestToast());
    }

    // M3: tapping a row plays its drawing as it was saved
    @Test
    public void tapPlaysDrawing() {
        Drawing drawing = newDrawing("PLAY");
        drawing.isPlaying = true;
        save(ctx, drawing);
        NeonManager mgr = launch();
        tap(mgr, 1);
        // The drawing is saved with isPlaying true, and the play intent must carry true as well.
        assertEquals("PLAY", played(mgr, true).text);
    }

    // M4: row menu Edit, Show and Play hand the drawing on
    @Test
    public void rowMenuEditShowPlay() {
        String older = save(ctx, newDrawing("OLDER"));
        save(ctx, newDrawing("NEWER"));
        NeonManager mgr = launch();
        // Newest first puts OLDER at row 2.
        rowMenu(mgr, 2, R.id.drawingEdit);
        Intent edit = shadowOf(mgr).getNextStartedActivity();
        assertEquals(MainEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals("OLDER", ((Drawing) edit.getSerializableExtra(pkg + ".drawing")).text);
        assertEquals(older, edit.getStringExtra(pkg + ".drawIdName"));
        // The list position extra is the row position minus the "+" row: row 2 gives 1.
        assertEquals(1, edit.getIntExtra(pkg + ".listPosition", -1));
        rowMenu(mgr, 2, R.id.drawingShow);
        // Show starts playback with isPlaying false, and Play on row 1 with true.
        assertEquals("OLDER", played(mgr, false).text);
        rowMenu(mgr, 1, R.id.drawingPlay);
        assertEquals("NEWER", played(mgr, true).text);
    }

    // M4: row menu Remove, confirmed, drops the (unreadable) drawing, its file, back image and list
    // entries; the row that moves up into its view shows its own back colour
    @Test
    public void rowMenuRemove() throws Exception {
        Drawing purple = newDrawing("KEPT");
        purple.backColor = 0xFF400060;
        String kept = save(ctx, purple);
        Uri keptImage = Uri.parse("content://media/external/images/media/7");
        // The kept drawing's image URI is stored at index 0 of the image list before the second
        // drawing exists.
        NeonManager.SaveImageUri(ctx, keptImage, 0);
        String gone = "4242";
        NeonManager.SaveSetting(ctx, gone, newDrawing("GONE"));
        try (FileOutputStream out = ctx.openFileOutput("drawing" + gone + ".dat", 0)) {
            out.write("not a drawing".getBytes());
        }
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, ctx.openFileOutput("backimage.png", 0));
        // AddBackImage returns 0 when backimage.png exists to be renamed to the ID's file.
        assertEquals(0, NeonManager.AddBackImage(ctx, "99"));
        NeonManager.AddImageUri(ctx, Uri.parse("content://media/external/images/media/8"));
        NeonManager.AddVideoUri(ctx, Uri.parse("content://media/external/video/media/9"));
        File image = ctx.getFileStreamPath("backimage99.png");
        assertTrue(image.exists());

        NeonManager mgr = launch();
        rowMenu(mgr, 1, R.id.drawingRemove);
        // The confirmation is a support DialogFragment tagged "Remove" in the list fragment's
        // child manager, not in the activity's manager.
        DialogFragment confirm = (DialogFragment) mainFragment(mgr).getChildFragmentManager().findFragmentByTag("Remove");
        ((android.support.v7.app.AlertDialog) confirm.getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Only the kept drawing remains, and GONE's data file and back image are deleted.
        assertArrayEquals(new String[]{kept}, NeonManager.GetDrawingList(ctx));
        assertFalse(ctx.getFileStreamPath("drawing" + gone + ".dat").exists());
        assertFalse(image.exists());
        assertArrayEquals(new String[]{"0"}, NeonManager.GetBackImageList(ctx));
        // Dropping the removed drawing's entries leaves the kept drawing's URI back at index 0.
        assertEquals(keptImage, NeonManager.GetImageUri(ctx, 0));
        // Each URI preference holds one space-separated entry after the removal.
        assertEquals(1, prefs().getString(NeonManager.IMAGE_URI, "").split(" ").length);
        assertEquals(1, prefs().getString(NeonManager.VIDEO_URI, "").split(" ").length);
        assertEquals(2, list(mgr).getCount());
        // Row 1 is now the kept drawing, and its background pixel must be its own back colour, not
        // that of the removed row.
        assertEquals(0xFF400060, draw(row(mgr, 1)).getPixel(1, 1));
    }

    private android.content.SharedPreferences prefs() {
        // The default preferences are where the image and video URI lists are read from.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    // M5: Save image writes a JPEG, toasts, stores the scanned URI; Share sends it through a chooser
    @Test
    @Config(shadows = Scanner.class)
    public void rowMenuSaveAndShareImage() throws Exception {
        save(ctx, newDrawing("PICTURE"));
        save(ctx, newDrawing("NEWER"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background tasks run inline, so the file is written before the checks below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NeonManager mgr = launch();
        // Row 2 is the older drawing, PICTURE.
        rowMenu(mgr, 2, R.id.drawingSave);
        File file = new File(Scanner.path);
        // The JPEG must land in the app's folder under the public Pictures directory.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ctx.getString(R.string.app_imageDirName));
        assertEquals(dir, file.getParentFile());
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(0xFF, in.read());
            // 0xFF 0xD8 is the start-of-image marker that opens every JPEG file.
            assertEquals(0xD8, in.read());
        }
        assertEquals(ctx.getString(R.string.pictureSaved), ShadowToast.getTextOfLatestToast());
        Uri uri = Uri.parse("content://media/external/images/media/31");
        // Completing the scan by hand stores the URI at image-list index 1, which is PICTURE's
        // position in the drawing list.
        Scanner.listener.onScanCompleted(file.getPath(), uri);
        assertEquals(uri, NeonManager.GetImageUri(ctx, 1));

        rowMenu(mgr, 2, R.id.drawingShare);
        Intent chooser = shadowOf(mgr).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share sends the stored URI, wrapped as ACTION_SEND inside a chooser.
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // M7: About shows name, version and developer
    @Test
    public void menuAbout() {
        NeonManager mgr = launch();
        shadowOf(mgr).clickMenuItem(R.id.menuAbout);
        settle();
        DialogFragment about = (DialogFragment) mgr.getSupportFragmentManager().findFragmentByTag("About");
        // The text is read from the About DialogFragment's textAbout view once the menu click has
        // settled.
        String text = ((TextView) about.getDialog().findViewById(R.id.textAbout)).getText().toString();
        assertEquals("NeonLightBoard\nVersion 3.1.0\nBy Melteto", text);
    }

    // M7: Contact picks a mail app, then sends it a feedback mail with device info
    @Test
    public void menuContact() {
        NeonManager mgr = launch();
        shadowOf(mgr).clickMenuItem(R.id.menuContact);
        // Contact first asks the user to pick an activity for a mailto intent, started for a
        // result.
        Intent pick = shadowOf(mgr).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        Intent mailto = pick.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:contact@example.com", mailto.getDataString());
        // Returning a chosen component makes the manager send the mail to that component.
        shadowOf(mgr).receiveResult(pick, Activity.RESULT_OK, new Intent().setClassName("mail.app", "mail.app.Send"));
        Intent mail = shadowOf(mgr).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("mail.app.Send", mail.getComponent().getClassName());
        assertArrayEquals(new String[]{"contact@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback On NeonLightBoard ver 3.1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body includes the API level the test runs on.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("API: 35"));
    }

    // M7: Rate opens the store page
    @Test
    public void menuRate() {
        NeonManager mgr = launch();
        shadowOf(mgr).clickMenuItem(R.id.menuRate);
        Intent view = shadowOf(mgr).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The store page is opened by package id.
        assertEquals("https://play.google.com/store/apps/details?id=" + pkg, view.getDataString());
    }

    // M7: Consent form from the menu shows the form again even after a choice; the new choice restarts ads
    @Test
    public void menuConsentForm() {
        NeonManager mgr = launchWithAds();
        // Accepting at launch leaves hasAdMobExtra false.
        assertFalse(mgr.hasAdMobExtra);
        shadowOf(mgr).clickMenuItem(R.id.menuConsentForm);
        settle();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        // The form from the menu shows even after a choice, and the negative answer sets
        // hasAdMobExtra.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(mgr.hasAdMobExtra);
    }

    // M8: the first launch asks for consent, then the banner shows; a later launch skips the form;
    // a play that returns shows the interstitial, which reloads
    @Test
    public void adsAfterConsent() {
        NeonManager mgr = launch();
        View banner = mgr.findViewById(R.id.mgrAdView);
        // The banner draws no black pixels before consent is given.
        assertEquals(0, countPixels(draw(banner), Color.BLACK));
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // After acceptance and settling, the banner draws more than 100 black pixels.
        assertTrue(countPixels(draw(banner), Color.BLACK) > 100);

        save(ctx, newDrawing("AD"));
        mgr = launch();
        // The latest dialog is still the first launch's form, so the second launch showed none.
        assertSame(form, ShadowDialog.getLatestDialog());
        assertNotNull(mgr.interAd);
        assertTrue(mgr.interAd.isLoaded());
        tap(mgr, 1);
        shadowOf(mgr).receiveResult(shadowOf(mgr).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Returning from the play shows the interstitial, which leaves it no longer loaded until
        // the next settle reloads it.
        assertFalse(mgr.interAd.isLoaded());
        settle();
        assertTrue(mgr.interAd.isLoaded());
    }

    // D1: old drawings reach NeonPlay upgraded to version 310
    @Test
    public void oldDrawingsUpgraded() {
        Drawing v100 = newDrawing("V100");
        v100.version = 100;
        v100.height = 160;
        v100.playId = 12;
        v100.playSpeed = 999;
        // V100 is saved first, so the newer V300 is row 1 and V100 is row 2.
        save(ctx, v100);
        Drawing v300 = newDrawing("V300");
        v300.version = 300;
        v300.scrollId = 3;
        save(ctx, v300);
        NeonManager mgr = launch();
        tap(mgr, 1);
        Drawing d = played(mgr, false);
        assertEquals(310, d.version);
        // The version 300 drawing comes out with height 0.66 and its scrollId unchanged.
        assertEquals(0.66f, d.height, 0f);
        assertEquals(3, d.scrollId);
        tap(mgr, 2);
        d = played(mgr, false);
        assertEquals(310, d.version);
        int side = Math.min(ctx.getResources().getDisplayMetrics().widthPixels,
                ctx.getResources().getDisplayMetrics().heightPixels);
        // The version 100 height of 160 px becomes a fraction of the shorter screen side.
        assertEquals(160f / side, d.height, 1e-6);
        // playId 12 gives 12 / 5 = 2, the pulse slot, and 12 % 5 = 2, its id. The pulse takes
        // speed 999, and blink gets the typical speed.
        assertEquals(2, d.glowPulseId);
        assertEquals(999, d.glowPulseSpeed);
        assertEquals(Neon.BLINK_TYP, d.blinkSpeed);
    }
}
