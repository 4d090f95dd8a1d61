/*
 * Writes a bitmap to an external JPEG file on a background thread and registers the file with the
 * media scanner. onPreExecute hides the host's list, shows a progress bar and deletes any media
 * entry for the same path. doInBackground writes the file and recycles the bitmap. onPostExecute
 * scans the file on success, restores the host views, may show a loaded interstitial ad, shows a
 * result toast and drops its references to host and context.
 */
package com.melteto.NeonLightBoard;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;

/**
 * Saves a bitmap as a JPEG file and adds it to the media store
 */

class SavingBitmap extends AsyncTask<Bitmap, Integer, int[]> {
    private static final String TAG="SavingBitmap";
    private static final boolean DBG = false;

    private NeonManager host;
    private NeonManager.UriScanner uriScanner;
    private Context appContext;
    private String dirName, fileName, pathName;

    SavingBitmap(NeonManager host, NeonManager.UriScanner uriScanner, String dirName, String fileName) {
        this.host = host;
        this.uriScanner = uriScanner;
        this.dirName = dirName;
        this.fileName = fileName;
        appContext = this.host.getApplicationContext();
        // The path must match the directory and name passed to WriteBitmapExternal, so that the
        // delete and the scan target the written file.
        pathName = this.dirName + File.separator + this.fileName + ".jpg";
    }

    @Override protected void onPreExecute() {
        super.onPreExecute();

        if (host != null) {
            host.findViewById(android.R.id.list_container).setVisibility(View.INVISIBLE);
            host.findViewById(R.id.saveProgBar).setVisibility(View.VISIBLE);
        }

        Util.DeleteImageUri(appContext, pathName);
    }

    @Override protected int[] doInBackground(Bitmap... param) {
        // stat[0] is 0 on success, otherwise a string resource id used as the toast message.
        int[] stat = Util.WriteBitmapExternal(dirName, fileName + ".jpg", param[0]);

        // Raw bitmap should be recycled as early even can do it
        param[0].recycle();
        // The caller's bitmap is recycled here and must not be drawn or reused after execute.
        param[0] = null;

        return stat;
    }

    @Override protected void onProgressUpdate(Integer... args) {
        // Do nothing
    }

    @Override protected void onPostExecute(int[] stat) {
        super.onPostExecute(null);

        if (stat[0] == 0) {
            String[] fileNames = {pathName};
            String[] mimeTypes = {"image/jpeg"};
            MediaScannerConnection.scanFile(appContext, fileNames, mimeTypes, uriScanner);
        }

        int strId = 0;
        // Host views are touched only while the host is alive; the toast uses the application
        // context, so it still shows otherwise.
        if (host != null && !host.isDestroyed) {
            host.findViewById(R.id.saveProgBar).setVisibility(View.GONE);
            host.findViewById(android.R.id.list_container).setVisibility(View.VISIBLE);

            // Just show interstitial ad, if we can
            if (host.interAd != null && host.interAd.isLoaded()) {
                host.interAd.show();
            }
        }

        strId = stat[0] == 0 ? R.string.pictureSaved : stat[0];
        Util.ShowToastMessage(appContext, new int[]{strId});

        // Releases host and context so the finished task holds no reference to the activity.
        host = null;
        appContext = null;
    }
}
