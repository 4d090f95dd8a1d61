/*
 * Shows an image loaded from the URI in the launching intent and lets the user move, pinch-zoom
 * and rotate it inside an ImageView. Pressing the tick button renders the view as it looks into a
 * bitmap and writes it to the requested file. Intent extras keyed by the package name supply the
 * file name, the URI, the edit mode and two AdMob flags. Gestures flow from a TouchDetector into
 * ImageTouchListener, which edits the ImageView's matrix. Saving runs in SavingBitmap, which
 * finishes with RESULT_OK on success, or restores the image and re-enables the tick button on
 * failure.
 */
package com.melteto.NeonLightBoard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ImageEdit extends AppCompatActivity {

    // debug
    private static final boolean DBG = false;
    private static final String TAG = ImageEdit.class.getSimpleName();

    private static final int STATE_NONE = 0;
    private static final int STATE_MOVE = 1;

    static final int EDIT_NONE = 0;
    static final int EDIT_SIMPLE = 1;

    /**
     * Semi-transparent black laid behind the edit buttons in STATE_MOVE.
     */
    private static final int MASK_COLOR = 0xA0000000;

    String saveFileName;
    Bitmap imageBmp;
    int editState;
    int editMode;
    TouchDetector touchDetector;
    AdView adView;
    AdRequest adRequest;
    boolean adMobInited;
    boolean hasAdMobExtra;

    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String pack = getPackageName();
        Intent intent = getIntent();

        // Every extra key carries the package name as prefix, so the launching code must build the
        // keys the same way.
        saveFileName = intent.getStringExtra(pack + ".saveFileName");
        Uri uri = Uri.parse(intent.getStringExtra(pack + ".uriString"));
        editMode = intent.getIntExtra(pack + ".editMode", EDIT_NONE);
        adMobInited = intent.getBooleanExtra(pack + ".adMobInited", false);
        hasAdMobExtra = intent.getBooleanExtra(pack + ".hasAdMobExtra", false);

        // errRes is a one-element out-parameter holding a string resource id. A zero after a
        // failed decode falls back to the generic not-decoded message.
        int[] errRes = new int[1];
        imageBmp = Util.GetImage(
                this,
                uri,
                new int[]{1},
                errRes
        );

        if (imageBmp == null) {
            if (errRes[0] == 0)
                errRes[0] = R.string.imageNoDecoded;
            Util.ShowToastMessage(this, errRes);
            finish();
            return;
        }

        // Views are set up only once a bitmap exists, because the image view is filled with it
        // straight away.
        setContentView(R.layout.image_edit);

        imageView = findViewById(R.id.imageView);
        imageView.setImageBitmap(imageBmp);

        touchDetector = new TouchDetector(this, imageView);
        touchDetector.setOnTouchListener(new ImageTouchListener(), null);

        findViewById(R.id.tickButton).setOnClickListener(tickClicker);

        // Applies the button state and touch listener for the mode passed in the intent.
        setEditMode(editMode);

        // AdMob initialization
        if (adMobInited) {
            initAdMob();
        }

    }   // onCreate()

    @Override
    public void onResume() {

        super.onResume();

        // The ad view exists only after initAdMob ran, hence the null checks here, in onPause and
        // in onDestroy.
        if (adView != null)
            adView.resume();

    }   // onResume()

    @Override
    public void onPause() {

        if (adView != null)
            adView.pause();

        super.onPause();

    }   // onPause()

    @Override
    protected void onDestroy() {

        // The decoded image may already be null if a successful save released it.
        if (imageBmp != null) {
            imageBmp.recycle();
            imageBmp = null;
        }

        // release all resources held by the ad view
        if (adView != null)
            adView.destroy();

        super.onDestroy();

    }   // onDestroy()

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

    }   // onConfigurationChanged()

    void initAdMob() {

        // hasAdMobExtra selects non-personalised ads.
        setAdRequest(hasAdMobExtra);

        adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);

    }   // initAdMob()

    void setAdRequest(boolean nonPersonalizedAds) {

        // construct request object for google ad view
        AdRequest.Builder builder = new AdRequest.Builder();
        if (nonPersonalizedAds) {
            Bundle bundle = new Bundle();
            // The npa=1 network extra asks AdMob for non-personalised ads.
            bundle.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        adRequest = builder.build();

    }   // setAdRequest()

    void setEditMode(int editMode) {

        // Modes other than EDIT_SIMPLE and EDIT_NONE leave the edit state unchanged but are still
        // stored below.
        switch (editMode) {
            case EDIT_SIMPLE:
                setEditState(STATE_MOVE);
                break;
            case EDIT_NONE:
                setEditState(STATE_NONE);
                break;
        }

        this.editMode = editMode;

    }   // setEditMode()

    void setEditState(int editState) {

        View editButtons = findViewById(R.id.editButtons);
        View tickButton = findViewById(R.id.tickButton);

        // Both states attach the touch detector, so gestures work in either; STATE_NONE only hides
        // the button bar.
        switch (editState) {
            case STATE_MOVE:
                editButtons.setBackgroundColor(MASK_COLOR);
                tickButton.setVisibility(View.VISIBLE);
                imageView.setOnTouchListener(touchDetector);
                break;
            case STATE_NONE:
                editButtons.setVisibility(View.INVISIBLE);
                imageView.setOnTouchListener(touchDetector);
                break;
        }

        this.editState = editState;

    }   // setEditState()

    /**
     * Applies each gesture to a copy of the current image matrix and commits it only while the
     * drawable's mapped bounds still overlap the view, so the image cannot be pushed fully out of
     * sight. Zooming is also held within size limits.
     */
    private class ImageTouchListener implements TouchDetector.OnTouchListener {

        private static final float RATIO_MIN = 10f;
        private static final float SCALE_MAX = 10f;

        float minImage;
        float maxScale;
        float srcShort;

        RectF editRectf = new RectF();
        RectF srcRectf = new RectF();
        RectF imgRectf = new RectF();

        Matrix m = new Matrix();

        ImageTouchListener() {
        }

        @Override
        public boolean onTouchDown(float x, float y) {

            // MATRIX scale type is needed for setImageMatrix to take effect. Limits are recomputed
            // on every touch-down. Example: a 1080x1920 view and a 400x300 image give srcShort
            // 300, maxScale max(6.4, 10) = 10 and minImage min(108, 300) = 108.
            imageView.setScaleType(ImageView.ScaleType.MATRIX);

            editRectf.set(getEditRect());
            srcRectf.set(getSourceRect());

            float editLong = Math.max(editRectf.width(), editRectf.height());
            float editShort = Math.min(editRectf.width(), editRectf.height());
            srcShort = Math.min(srcRectf.width(), srcRectf.height());

            maxScale = Math.max(editLong / srcShort, SCALE_MAX);
            minImage = Math.min(editShort / RATIO_MIN, srcShort);

            return true;

        }   // onTouchDown()

        @Override
        public boolean onTouchUp(float x, float y, int touchCounter) {

            return true;

        }   // onTouchUp()

        @Override
        public boolean onTouchPointerUp(float x, float y, int touchCounter) {

            return true;

        }   // onTouchPointerUp()

        @Override
        public boolean onTouchMove(float deltaX, float deltaY, float bigDeltaX, float bigDeltaY) {

            m.set(imageView.getImageMatrix());

            m.postTranslate(deltaX, deltaY);

            // mapRect yields axis-aligned bounds, so after a rotation the tested box is larger
            // than the image itself.
            m.mapRect(imgRectf, srcRectf);

            if (RectF.intersects(editRectf, imgRectf)) {
                imageView.setImageMatrix(m);
                imageView.invalidate();
            }

            return true;

        }   // onTouchMove()

        @Override
        public boolean onTouchZoom(float scale, float pivotX, float pivotY) {

            m.set(imageView.getImageMatrix());

            m.postScale(scale, scale, pivotX, pivotY);

            m.mapRect(imgRectf, srcRectf);

            // Zoom is kept while the shorter mapped side is at least minImage and at most maxScale
            // times the original shorter side; with the example numbers, that is 108 to 3000
            // pixels.
            float size = Math.min(imgRectf.width(), imgRectf.height());
            float sizeRatio = size / srcShort;

            if (RectF.intersects(editRectf, imgRectf)) {
                if (size >= minImage && sizeRatio <= maxScale) {
                    imageView.setImageMatrix(m);
                    imageView.invalidate();
                }
            }

            return true;

        }   // onTouchZoom()

        @Override
        public boolean onTouchRotate(float angle, float pivotX, float pivotY) {

            m.set(imageView.getImageMatrix());

            m.postRotate(angle, pivotX, pivotY);

            m.mapRect(imgRectf, srcRectf);

            if (RectF.intersects(editRectf, imgRectf)) {
                imageView.setImageMatrix(m);
                imageView.invalidate();
            }

            return true;

        }   // onTouchRotate()

        @Override
        public boolean onTouchDoubleTap(float x, float y) {

            // Resets to fit the whole drawable centred in the view with its aspect ratio kept,
            // discarding any rotation or offset.
            m.setRectToRect(srcRectf, editRectf, Matrix.ScaleToFit.CENTER);

            imageView.setImageMatrix(m);
            imageView.invalidate();

            return true;

        }   // onTouchDoubleTap()

        @Override
        public boolean onTouchLong(float x, float y) {

            return true;

        }   // ontouchLong()

    }   // class ImageTouchListener

    /**
     * Drawable bounds in the drawable's own coordinates, or an empty rect when no drawable is set,
     * as while saving.
     */
    Rect getSourceRect() {

        Rect rect = new Rect();

        Drawable drawable = imageView.getDrawable();
        if (drawable != null)
            drawable.copyBounds(rect);

        return rect;

    }   // getSourceRect()

    Rect getEditRect() {

        Rect rect = new Rect();

        // The drawing rect is the view's size offset by its scroll position.
        imageView.getDrawingRect(rect);

        return rect;

    }   // getEditRect()

    View.OnClickListener tickClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Context context = view.getContext();
            int[] errRes = new int[1];

            // The output takes the view's size, not the image's, so it captures exactly what is on
            // screen.
            int w = getEditRect().width();
            int h = getEditRect().height();

            Bitmap bmp = null;
            // Only EDIT_SIMPLE produces a bitmap; any other mode goes to the error toast.
            switch (editMode) {
                case EDIT_SIMPLE:
                    bmp = createFullBitmap(w, h, errRes);
                    break;
            }

            if (bmp == null) {
                Util.ShowToastMessage(context, errRes);
            } else {
                // Off until the save fails, so a second tap cannot save the view it clears.
                view.setEnabled(false);
                new SavingBitmap(context, saveFileName).execute(bmp);
            }

        } // onClick()

    };

    Bitmap createFullBitmap(int w, int h, int[] errRes) {

        Util.ShowMemory();

        Bitmap bmp = null;

        try {
            // Draws the whole ImageView, including its current matrix, onto a new ARGB_8888
            // bitmap. On out-of-memory, bmp stays null and errRes carries the message.
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            if (bmp == null) {
                errRes[0] = R.string.bmpCreateErr;
            } else {
                Canvas canvas = new Canvas(bmp);
                imageView.draw(canvas);
            }
        } catch (OutOfMemoryError e) {
            errRes[0] = R.string.outOfMemErr;
        }

        return bmp;

    }   // createFullBitmap()

    /**
     * Writes the rendered bitmap off the UI thread. onPreExecute and onPostExecute run on the UI
     * thread and manage the progress bar and the result.
     */
    private class SavingBitmap extends AsyncTask<Bitmap, Integer, int[]> {

        Context context;
        String saveFileName;
        ProgressBar progressBar;

        SavingBitmap (Context context, String saveName) {

            this.context = context;
            saveFileName = saveName;

            progressBar = findViewById(R.id.imageProgBar);

        }   // SavingBitmap()

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Detaches the shown bitmap before doInBackground may recycle imageBmp, so the view
            // never draws a recycled bitmap.
            imageView.setImageBitmap(null);

            progressBar.setVisibility(View.VISIBLE);

        }   // onPreExecute()

        @Override
        protected int[] doInBackground(Bitmap... bmp) {

            // write bitmap
            int[] errRes = Util.WriteBitmap(context, saveFileName, bmp[0]);

            // release bitmap object
            bmp[0].recycle();
            bmp[0] = null;

            // release original image bitmap if the image is saved successfully
            if (errRes[0] == 0 && imageBmp != null) {
                imageBmp.recycle();
                imageBmp = null;
            }

            return errRes;

        }   // doInBackground()

        @Override
        protected void onProgressUpdate(Integer... values) {

        }   // onProgressUpdate()

        @Override
        protected void onPostExecute(int[] errRes) {

            super.onPostExecute(null);

            progressBar.setVisibility(View.GONE);

            // A non-zero resource id means the write failed.
            if (errRes[0] != 0) {
                findViewById(R.id.tickButton).setEnabled(true);
                imageView.setImageBitmap(imageBmp);
                Util.ShowToastMessage(context, errRes);
            } else {
                setResult(RESULT_OK);
                finish();
            }

        }   // onPostExecute();

    }   // class SavingBitmap extends AsyncTask<Bitmap, Integer, int[]>

}   // class ImageEdit
