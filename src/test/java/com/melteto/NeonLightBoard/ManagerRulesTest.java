/*
 * Robolectric tests that call the static storage and conversion helpers directly, with no
 * activity. They cover the drawing name list with its files, the back image list with its PNG
 * files, and the image and video URI lists. They also cover Drawing file reading and writing with
 * error codes, the upgrade of old drawing versions, and ConvertBitmap's turn, cover-scale and
 * crop. Each test starts from the fresh application state Robolectric gives it, so lists begin
 * empty.
 */
package com.melteto.NeonLightBoard;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManagerRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    // name list: prepends, splits on non-digits keeping negative names, drops every copy, full at 5
    @Test
    public void drawingList() {
        Drawing drawing = NeonTestSupport.newDrawing("A");
        NeonManager.SaveSetting(ctx, "-12", drawing);
        NeonManager.SaveSetting(ctx, "7", drawing);
        NeonManager.SaveSetting(ctx, "-12", drawing);
        NeonManager.SaveSetting(ctx, "3", drawing);
        // Names are prepended, so the list reads newest first, and saving "-12" twice keeps both
        // copies.
        assertArrayEquals(new String[]{"3", "-12", "7", "-12"}, NeonManager.GetDrawingList(ctx));
        assertFalse(NeonManager.isDrawingListFull(ctx));
        NeonManager.SaveSetting(ctx, "5", drawing);
        // The fifth name makes the list full.
        assertTrue(NeonManager.isDrawingListFull(ctx));

        NeonManager.RemoveSetting(ctx, "-12");
        assertArrayEquals(new String[]{"5", "3", "7"}, NeonManager.GetDrawingList(ctx));
        // Removing "-12" drops both copies and its data file, while drawing7.dat stays.
        assertFalse(ctx.getFileStreamPath("drawing-12.dat").exists());
        assertTrue(ctx.getFileStreamPath("drawing7.dat").exists());
        // Three names remain, so the list is no longer full.
        assertFalse(NeonManager.isDrawingListFull(ctx));
    }

    // back images: Add renames the plain file to the ID's file; Remove deletes only an unlisted, unkept file
    @Test
    public void backImageList() throws Exception {
        // With no backimage.png to rename the call returns imageSaveErr, yet "11" is still listed,
        // as the list below shows.
        assertEquals(R.string.imageSaveErr, NeonManager.AddBackImage(ctx, "11"));
        new FileOutputStream(ctx.getFileStreamPath("backimage.png")).close();
        assertEquals(0, NeonManager.AddBackImage(ctx, "22"));
        File image22 = ctx.getFileStreamPath("backimage22.png");
        assertTrue(image22.exists());
        assertFalse(ctx.getFileStreamPath("backimage.png").exists());
        NeonManager.AddBackImage(ctx, "0");
        NeonManager.AddBackImage(ctx, "22");
        // Newest first, with the duplicate "22" entries both kept.
        assertArrayEquals(new String[]{"22", "0", "22", "11"}, NeonManager.GetBackImageList(ctx));
        assertEquals("11", NeonManager.GetBackImage(ctx, 3));
        // Index 3 is the oldest entry, and the out-of-range index −1 gives "0".
        assertEquals("0", NeonManager.GetBackImage(ctx, -1));

        NeonManager.RemoveBackImage(ctx, 0, "");
        // Removing index 0 drops one "22"; the file stays because another "22" is still listed.
        assertTrue(image22.exists());
        NeonManager.RemoveBackImage(ctx, 1, "22");
        // Removing the other "22" keeps the file because "22" is passed as the name to keep.
        assertTrue(image22.exists());
        assertArrayEquals(new String[]{"0", "11"}, NeonManager.GetBackImageList(ctx));
        NeonManager.AddBackImage(ctx, "22");
        NeonManager.RemoveBackImage(ctx, 0, "");
        // Now no entry lists "22" and none is kept, so the file is deleted.
        assertFalse(image22.exists());
    }

    // image and video URI lists: out of range gives the collection URI, Save replaces and Remove drops one index
    @Test
    public void uriLists() {
        Uri[] images = {Uri.parse("content://i/1"), Uri.parse("content://i/2"), Uri.parse("content://i/3")};
        Uri[] videos = {Uri.parse("content://v/1"), Uri.parse("content://v/2"), Uri.parse("content://v/3")};
        // An empty list gives the collection URI for any index.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, NeonManager.GetImageUri(ctx, 0));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, NeonManager.GetVideoUri(ctx, 0));
        for (int i = 2; i >= 0; i--) {
            // Three Adds make indices 0 to 2 exist before the Saves replace them.
            NeonManager.AddImageUri(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            NeonManager.AddVideoUri(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        for (int i = 0; i < 3; i++) {
            NeonManager.SaveImageUri(ctx, images[i], i);
            NeonManager.SaveVideoUri(ctx, videos[i], i);
        }
        // Index 3 is past the end, and afterwards index 2 reads back as the collection URI.
        NeonManager.SaveImageUri(ctx, images[0], 3);
        NeonManager.RemoveImageUri(ctx, 1);
        NeonManager.RemoveVideoUri(ctx, 0);
        // Removing index 1 leaves [1, 3], so image 3 moves to index 1.
        assertEquals(images[0], NeonManager.GetImageUri(ctx, 0));
        assertEquals(images[2], NeonManager.GetImageUri(ctx, 1));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, NeonManager.GetImageUri(ctx, 2));
        // Removing video index 0 leaves [2, 3].
        assertEquals(videos[1], NeonManager.GetVideoUri(ctx, 0));
        assertEquals(videos[2], NeonManager.GetVideoUri(ctx, 1));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, NeonManager.GetVideoUri(ctx, -1));
    }

    // Drawing files: a written drawing reads back; missing, corrupt and foreign files give their errors
    @Test
    public void drawingFileErrors() throws Exception {
        int[] errors = new int[2];
        // Index 0 of the returned array is the error code, and 0 means success.
        assertEquals(0, Drawing.WriteData(ctx, "ok.dat", NeonTestSupport.newDrawing("OK"))[0]);
        assertEquals("OK", Drawing.ReadData(ctx, "ok.dat", errors).text);
        assertEquals(0, errors[0]);
        assertNull(Drawing.ReadData(ctx, "missing.dat", errors));
        assertEquals(R.string.dataFileNotFound, errors[0]);
        try (FileOutputStream out = ctx.openFileOutput("corrupt.dat", 0)) {
            out.write("garbage!".getBytes());
        }
        assertNull(Drawing.ReadData(ctx, "corrupt.dat", errors));
        // Bytes that are not an object stream give dataStreamCorrupted.
        assertEquals(R.string.dataStreamCorrupted, errors[0]);
        try (ObjectOutputStream out = new ObjectOutputStream(ctx.openFileOutput("foreign.dat", 0))) {
            out.writeObject("a string");
        }
        assertNull(Drawing.ReadData(ctx, "foreign.dat", errors));
        // A valid stream holding a String instead of a Drawing gives dataClassErr.
        assertEquals(R.string.dataClassErr, errors[0]);
    }

    // old versions: playId / 5 picks blink, scroll, pulse or sweep, playId % 5 the method; 20 and up sets none
    @Test
    public void versionSchemes() {
        int side = Math.min(ctx.getResources().getDisplayMetrics().widthPixels,
                ctx.getResources().getDisplayMetrics().heightPixels);
        for (int playId : new int[]{4, 6, 13, 19, 20}) {
            Drawing d = new Drawing();
            d.version = 200;
            // A height of half the shorter screen side in pixels must become 0.5.
            d.height = side / 2f;
            d.backColor = Color.RED;
            d.playId = playId;
            d.playSpeed = 777;
            NeonManager.updateDrawingVersion(ctx, d);
            assertEquals(310, d.version);
            assertEquals(0.5f, d.height, 1e-6);
            // The upgrade resets the back colour to black.
            assertEquals(Color.BLACK, d.backColor);
            int[] ids = {d.blinkId, d.scrollId, d.glowPulseId, d.glowSweepId};
            int[] speeds = {d.blinkSpeed, d.scrollSpeed, d.glowPulseSpeed, d.glowSweepSpeed};
            int[] typical = {Neon.BLINK_TYP, Neon.SCROLL_TYP, Neon.GLOW_PULSE_TYP, Neon.GLOW_SWEEP_TYP};
            for (int s = 0; s < 4; s++) {
                boolean mine = s == playId / 5;
                // For playId 13, 13 / 5 = 2 picks pulse and 13 % 5 = 3 is its id. For 20, 20 / 5 =
                // 4 matches none of the four slots, so every id is 0.
                assertEquals("id " + playId + "/" + s, mine ? playId % 5 : 0, ids[s]);
                // The picked slot keeps speed 777 and the others get their typical speed, except
                // that from 20 up every speed is 0.
                assertEquals("speed " + playId + "/" + s, playId >= 20 ? 0 : mine ? 777 : typical[s], speeds[s]);
            }
        }
    }

    // ConvertBitmap rotates to the target's orientation, scales to cover and crops the centre
    @Test
    public void convertBitmap() {
        int[] errors = new int[2];
        // landscape red|blue to a square: turned clockwise, red on top; the centre 10 rows kept
        Bitmap out = Util.ConvertBitmap(halves(40, 20, true), 10, 10, errors);
        assertEquals(10, out.getWidth());
        assertEquals(10, out.getHeight());
        // 40 by 20 turned clockwise becomes 20 by 40 with the left half on top. Scaled by 0.5 to
        // 10 by 20, the rows 5 to 14 kept give red on rows 0 to 4.
        assertEquals(Color.RED, out.getPixel(7, 1));
        assertEquals(Color.BLUE, out.getPixel(2, 8));
        // portrait red over blue to landscape: turned counter-clockwise, red on the left, scaled by 0.75
        out = Util.ConvertBitmap(halves(20, 40, false), 30, 10, errors);
        assertEquals(30, out.getWidth());
        assertEquals(10, out.getHeight());
        // 20 by 40 turned counter-clockwise becomes 40 by 20 with red on the left. The cover scale
        // is max(30/40, 10/20) = 0.75, giving 30 by 15, so red ends at column 14 and blue starts
        // at 15.
        assertEquals(Color.RED, out.getPixel(13, 5));
        assertEquals(Color.BLUE, out.getPixel(16, 5));
        // same orientation: no turn, the centre columns cropped out of green|red|red|blue
        Bitmap bands = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        bands.eraseColor(Color.RED);
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++) {
                bands.setPixel(x, y, Color.GREEN);
                bands.setPixel(x + 30, y, Color.BLUE);
            }
        // The cover scale is max(20/40, 10/10) = 1, so nothing is scaled. Columns 10 to 29 are
        // kept, all red.
        out = Util.ConvertBitmap(bands, 20, 10, errors);
        assertEquals(Color.RED, out.getPixel(0, 0));
        assertEquals(Color.RED, out.getPixel(19, 9));
        // None of the three conversions reported an error.
        assertEquals(0, errors[0]);
    }

    // red first half and blue second half, split across the width or the height
    private static Bitmap halves(int w, int h, boolean acrossWidth) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                bmp.setPixel(x, y, (acrossWidth ? x < w / 2 : y < h / 2) ? Color.RED : Color.BLUE);
        return bmp;
    }
}
