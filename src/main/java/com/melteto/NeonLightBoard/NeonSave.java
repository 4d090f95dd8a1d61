/*
 * Records a short MP4 clip of an animated neon-text drawing by mirroring the screen through a
 * MediaProjection virtual display into a MediaRecorder surface. onCreate reads the Drawing from
 * the launching intent, sizes the host view to half the display, configures the NeonView and asks
 * for screen-capture permission. onActivityResult then prepares the recorder and virtual display
 * and enables the record buttons. A record button calls performAnimation, which starts view
 * animations and/or a glow animator and attaches a listener to the longest one; that listener
 * starts the recorder, stops it after the chosen number of cycles and finishes with RESULT_OK. The
 * cancel button, onPause, a stopped projection and recorder errors each release the recorder if
 * present and delete the partial video file, while recorder info events release it but keep the
 * file and report RESULT_OK.
 */
package com.melteto.NeonLightBoard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.TreeMap;

/**
 * Requires Lollipop because screen capture here goes through MediaProjection and
 * MediaProjectionManager, which exist only from that API level.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class NeonSave extends AppCompatActivity {
    private static final String TAG = "NeonSave";
    private static final boolean DBG = false;
    /**
     * Request code passed to startActivityForResult for the capture-permission dialog and matched
     * again in onActivityResult.
     */
    private static final int REQUEST_CAPTURE = 1;
    /**
     * Divisor applied to both display dimensions for the recording size, so a 1080 x 1920 display
     * records at 540 x 960.
     */
    private static final int PREVIEW_RATIO = 2;
    /**
     * Passed to setMaxDuration in milliseconds, so recordings are capped at 60 seconds; reaching
     * the cap arrives at recordInfoHandler with MAX_DURATION_REACHED.
     */
    private static final int REC_TIME_MAX = 60000;
    /**
     * Flat list of pairs: each even index holds a MediaRecorder info code and the following odd
     * index holds the string resource shown for it; initRecorder loads the pairs into
     * recordInfoMap.
     */
    private static final int[] REC_INFOS = new int[] {
        MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN, R.string.recordInfoUnknown,
        MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, R.string.recordInfoMaxDuration
    };
    /**
     * Same pair layout as REC_INFOS, for error codes; loaded into recordErrorMap and read by
     * recordErrorHandler.
     */
    private static final int[] REC_ERRORS = new int[] {
            MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, R.string.recordErrorUnknown,
            MediaRecorder.MEDIA_ERROR_SERVER_DIED, R.string.recordErrorDied
    };

    /**
     * The activity itself, kept so the projection callback and the recorder listeners can show
     * toasts.
     */
    Context context;
    Drawing drawing;
    String pkgName;
    NeonView neonView;
    /**
     * Display density, used to convert scroll and sweep speeds into durations in performAnimation.
     */
    float screenDensity;
    /**
     * Size of the host view, the NeonView window and the video, in pixels; both values are even.
     */
    int recordWidth, recordHeight;
    // hardware acceleration limits
    int maxBmpWidth, maxBmpHeight, maxBmpSize;
    MediaProjectionManager projectionManager;
    MediaProjection mediaProjection;
    MediaProjection.Callback mediaProjectionCallback;
    VirtualDisplay virtualDisplay;
    MediaRecorder recorder;
    String videoPathName;
    /**
     * Both maps are rebuilt in initRecorder and translate a listener's "what" code into a message
     * resource id; codes not in the map fall back to an "undefined" message.
     */
    TreeMap <Integer, Integer> recordInfoMap;
    TreeMap <Integer, Integer> recordErrorMap;
    // recording animation
    Object longestAnimate;
    Animation shiftAnimate, blinkAnimate, scrollAnimate;
    /**
     * Created only when at least one of the shift, blink or scroll view animations exists.
     */
    AnimationSet animationSet;
    /**
     * At most one glow animator is kept: when both pulse and sweep ids are valid, the sweep
     * animator replaces the pulse animator.
     */
    NeonAnimator neonAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any early finish reports cancellation; only a completed recording or a recorder info
        // event later sets RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        Intent intent = getIntent();
        String pkgName = getPackageName();
        // All three extras are keyed by the package name as prefix; a missing drawing shows
        // dataNotFound and a wrong type shows dataClassErr.
        Serializable serializable = intent.getSerializableExtra(pkgName + ".drawing");
        String imageIdName = intent.getStringExtra(pkgName + ".imageIdName");
        videoPathName = intent.getStringExtra(pkgName + ".videoPathName");

        if (serializable == null) {
            Toast.makeText(this, R.string.dataNotFound, Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (serializable instanceof Drawing) {
            context = this;
            this.pkgName = getPackageName();
            // set recording size from display size
            Resources res = getApplicationContext().getResources();
            int displayWidth = res.getDisplayMetrics().widthPixels;
            int displayHeight = res.getDisplayMetrics().heightPixels;
            screenDensity =  res.getDisplayMetrics().density;
            // 1/PREVIEW_RATIO of display size, multiple of 2
            recordWidth = displayWidth / PREVIEW_RATIO / 2 * 2;
            recordHeight = displayHeight / PREVIEW_RATIO / 2 * 2;
            // get hardware acceleration limits
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // These stored limits decide in hardwareAccelerable whether the window may switch on
            // hardware acceleration.
            maxBmpWidth = preferences.getInt("maxBmpWidth", 0);
            maxBmpHeight = preferences.getInt("maxBmpHeight", 0);
            maxBmpSize = preferences.getInt("maxBmpSize", Integer.MAX_VALUE);

            setContentView(R.layout.neon_save);
            findViewById(R.id.x1Button).setOnClickListener(recordClicker);
            findViewById(R.id.x5Button).setOnClickListener(recordClicker);
            findViewById(R.id.x10Button).setOnClickListener(recordClicker);
            findViewById(R.id.cancelButton).setOnClickListener(cancelClicker);

            // read background image
            int bitmapInfo[] = new int[2];  //[0] big image resized, [1] neonView creation
            drawing = (Drawing) serializable;
            Bitmap backImage = null;
            if (drawing.hasBackground) {
                // An id of "0" means no saved image, so only the warning id is recorded and the
                // host keeps a plain color background.
                if (!imageIdName.equals("0")) {
                    Bitmap bitmap = Util.ReadBitmap(this, getString(R.string.imageFileName) + imageIdName, bitmapInfo);
                    // The image is scaled to the recording size; ConvertBitmap may also put a
                    // warning id into bitmapInfo[0] for the toast shown at the end of onCreate.
                    backImage = Util.ConvertBitmap(bitmap, recordWidth, recordHeight, bitmapInfo);
                }
                else {
                    bitmapInfo[0] = R.string.backImageErr;      // save image not specified
                }
            }

            // background view including image and fill color
            View hostView = findViewById(R.id.saveHostView);
            hostView.setLayoutParams(new LinearLayout.LayoutParams(recordWidth, recordHeight));
            // The LayerDrawable paints its layers in array order, so the fill color shows through
            // wherever the image is transparent.
            if (backImage == null) {    //no background image
                hostView.setBackgroundColor(drawing.backColor);
            } else {
                ColorDrawable backColor = new ColorDrawable(drawing.backColor);
                BitmapDrawable bitImage = new BitmapDrawable(getResources(), backImage);
                LayerDrawable background = new LayerDrawable(new Drawable[] {backColor, bitImage});
                hostView.setBackground(background);
            }

            // text parameters
            Typeface font = Drawing.GetTypeface(this, drawing.textFont, drawing.textBold, drawing.textItalic);
            // Text height is a fraction of the shorter side, for example 540 x 960 with a height
            // factor of 0.2 gives 108 px.
            float textHeight = Math.min(recordWidth, recordHeight) * drawing.height;
            // neon view
            neonView = findViewById(R.id.saveNeonView);
            neonView.setHostView(hostView);
            neonView.setWindowSize(recordWidth, recordHeight);
            neonView.setNeonText(drawing.text, font);
            neonView.setDrawMode(drawing.mode);
            neonView.setMainColor(drawing.mainColor);
            neonView.setTextHeight(textHeight);
            neonView.setOutlineWidth(drawing.outlineWidth);
            neonView.setGlowSpread(drawing.glowSpread);
            neonView.setBrightness(drawing.brightness);
            // The setters above must run before setPaintLayout and createBitmap so the layout and
            // bitmap are computed from the drawing's settings.
            neonView.setPaintLayout();
            // Vertical alignment is the starting layout; performAnimation realigns according to
            // the scroll direction.
            neonView.alignVertical(true);
            bitmapInfo[1] = neonView.createBitmap();    //recordWidth x recordHeight bitmap to neonView
            // A zero result from createBitmap lets setup continue; any other value ends the
            // activity and is passed on to ShowToastMessage together with the image message.
            if (bitmapInfo[1] == 0) {
                // Acceleration is switched on only when the neon bitmap fits the limits stored
                // from earlier runs.
                if (hardwareAccelerable()) {      // as neon size lower than accelerate limits
                   this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                           WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                }
                // request screen capture permission
                projectionManager = (MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE);
                if (DBG) Log.d(TAG, "captureIntent");
                Intent captureIntent = projectionManager.createScreenCaptureIntent();
                // The user's answer comes back in onActivityResult with REQUEST_CAPTURE.
                startActivityForResult(captureIntent, REQUEST_CAPTURE);
            } else {
                finish();
            }
            // show warning message
            Util.ShowToastMessage(this, bitmapInfo);
        } else {
            Toast.makeText(this, R.string.dataClassErr, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Limits are stored first so NeonView's measured acceleration limits survive even though
        // the activity is closed below.
        saveHardwareAccelerationLimit();
        if (longestAnimate != null) {
            cancelAnimation();
        }
        // A recording interrupted by a pause cannot be completed, so the recorder is released and
        // the partial file removed.
        if (recorder != null) {
            finishRecorder();
            new File(videoPathName).delete();
        }
        if (DBG) Log.d(TAG, "onPause");
        if (mediaProjection != null) {
            if (DBG) Log.d(TAG, "mediaProjection close");
            virtualDisplay.release();
            // The callback is unregistered before stop so MediaProjectionCallback.onStop does not
            // run a second teardown and show its message.
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
            // Leaving the screen ends the capture session for good, so the activity closes instead
            // of resuming without a projection.
            if (!isFinishing())
                finish();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Repeats the onPause teardown; each step is guarded by its null check, so after onPause
        // has run these steps are skipped.
        if (longestAnimate != null) {
            cancelAnimation();
        }
        if (recorder != null) {
            finishRecorder();
            new File(videoPathName).delete();
        }
        if (DBG) Log.d(TAG, "onDestroy");
        if (mediaProjection != null) {
            if (DBG) Log.d(TAG, "mediaProjection close");
            virtualDisplay.release();
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
        super.onDestroy();
    }

    /**
     * Permit screen capture, set up recorder and virtual display
     * @param requestCode REQUEST_CAPTURE
     * @param resultCode RESULT_OK with permission granted
     * @param data Intent for MediaProjection
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DBG) Log.d(TAG, "onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode
                + ", data=" + data + ")");
        if (requestCode == REQUEST_CAPTURE) {
            // A denied or dismissed permission dialog ends the activity with the cancelled result.
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, R.string.recordSetupFailed, Toast.LENGTH_LONG).show();
                finish();
            } else {    //prepare recording
                // prepare must succeed before recorder.getSurface is used for the virtual display,
                // so a failed prepare releases the recorder, deletes the file and returns.
                initRecorder(recordWidth, recordHeight, videoPathName);
                try {
                    recorder.prepare();
                }catch (IOException ex) {
                    finishRecorder();
                    new File(videoPathName).delete();
                    Toast.makeText(this, R.string.recordPrepareFailed, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                DisplayMetrics dm = new DisplayMetrics();
                // The virtual display takes the full real screen size and density, while the
                // encoder surface it mirrors into is recordWidth x recordHeight.
                this.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                mediaProjectionCallback = new MediaProjectionCallback();
                mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                mediaProjection.registerCallback(mediaProjectionCallback, null);
                virtualDisplay = mediaProjection.createVirtualDisplay("NeonSave",
                        dm.widthPixels, dm.heightPixels, dm.densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        recorder.getSurface(), null, null);
                // The record buttons become usable only after the recorder and its surface are
                // ready.
                enableRecordButtons(true);
            }
        }
    }

    /**
     * Stop animation and recording with mediaProjection.onStop callback
     */
    class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            if (DBG) Log.d(TAG, "onStop(mediaProjection callback)");
            if (longestAnimate != null) {
                cancelAnimation();
            }
            // finish recording if not yet
            if (recorder != null) {
                finishRecorder();
                new File(videoPathName).delete();
                if (DBG) Log.d(TAG, "temporary StorageFile deleted");
            }
            if (mediaProjection != null) {
                virtualDisplay.release();
                mediaProjection.unregisterCallback(mediaProjectionCallback);
                mediaProjection.stop();
                mediaProjection = null;
            }
            Toast.makeText(context, R.string.mediaProjectionStop, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * The setter order follows MediaRecorder's state rules: video source, then output format, then
     * output file, size and encoder, all before prepare in onActivityResult.
     */
    void initRecorder(int width, int height, String path) {
        recorder = new MediaRecorder();
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(path);
        recorder.setMaxDuration(REC_TIME_MAX);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Bit rate is 8 bits per pixel per second, for example 540 * 960 * 8 = 4,147,200 bits per
        // second.
        recorder.setVideoEncodingBitRate(width * height * 8);
        // The frame rate is fixed at 30 frames per second, independent of the display's refresh
        // rate.
        recorder.setVideoFrameRate(30);
        recorder.setOnInfoListener(recordInfoHandler);
        recorder.setOnErrorListener(recordErrorHandler);
        //MediaRecorder.OnInfoListener & OnErrorListener codes to string mapping
        recordInfoMap = new TreeMap<>();
        // The loop steps by two because each pair of array entries holds a code followed by its
        // message id.
        for (int i=0; i<REC_INFOS.length; i+=2)
            recordInfoMap.put(REC_INFOS[i], REC_INFOS[i+1]);
        recordErrorMap = new TreeMap<>();
        for (int i=0; i<REC_ERRORS.length; i+=2)
            recordErrorMap.put(REC_ERRORS[i], REC_ERRORS[i+1]);
    }

    /**
     * Releases without calling stop and leaves the output file alone; callers either stop the
     * recorder first or delete the file afterwards. Setting the field to null is what the null
     * checks elsewhere rely on to skip a second release.
     */
    void finishRecorder() {
        recorder.reset();
        recorder.release();
        recorder = null;
    }

    /**
     * Start recording animation with RecordButton clicks as duration cycles
     */
    View.OnClickListener recordClicker = new View.OnClickListener() {
        public void onClick(View view) {
            // Buttons are disabled at once so a second click cannot start another animation over
            // the running one.
            enableRecordButtons(false);
            // The clicked button's tag string is parsed as the number of cycles to record.
            int repeats = Integer.parseInt((String)view.getTag());
            //Animation set up
            int result = performAnimation(drawing, repeats);
            // Zero means the animation started and the recording listener is attached; any other
            // value is a string id shown in the toast before the activity closes.
            if (result == 0) {
                TextView messageView = findViewById(R.id.recordMsgView);
                messageView.setText(R.string.recordMsg1);
            } else {    //start recording failed, cancel animation and recording
                if (recorder != null) {
                    finishRecorder();
                    new File(videoPathName).delete();
                    if (DBG) Log.d(TAG, "temporary StorageFile deleted");
                }
                Toast.makeText(view.getContext(), result, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };
    /**
     * Callback for cancel button clicked, cancels animation and recording
     */
    View.OnClickListener cancelClicker = new View.OnClickListener() {
        public void onClick(View view) {
            // The cancel button itself stays enabled; the record buttons are disabled so no
            // recording can start during teardown.
            enableRecordButtons(false);
            if (longestAnimate != null) {
                cancelAnimation();
            }
            // finish recording if not yet
            if (recorder != null) {
                finishRecorder();
                new File(videoPathName).delete();
                if (DBG) Log.d(TAG, "temporary StorageFile deleted");
            }
            finish();
        }
    };

    /**
     * Set up animation animationSet with animation listener and animation durations
     * @param drawing containing info passed from FindLightBoard
     * @param repeats cycles specified with record buttons
     */
    int performAnimation(Drawing drawing, int repeats) {
        // durationOutLeft and durationOutRight are reused as a two-phase pair: pause and move time
        // for the shift, on and off time for the blink.
        long durationOutLeft = 0, durationOutRight = 0, duration = 0;
        int cycles = 0;     // repeat cycles of the longest animation

        // shift animation only when text is wider than record view
        Rect paintRect = neonView.getPaintRect();
        int paintWidth = paintRect.width();
        int paintHeight = paintRect.height();
        int animationWidth = Math.max(paintWidth, recordWidth);
        long durationShiftTotal = 0, durationShift = 0;
        // With a total of 4000 ms, recordWidth 540 and paintWidth 1350, the pause is max(540 *
        // 4000 / 1350, 1000) = 1600 and the move is max(2400, 1000) = 2400, so one out-and-back
        // shift takes 8000 ms.
        if (animationWidth > recordWidth) {
            int length = drawing.text.replaceAll("\\s+", "").length();   //exclude spaces
            durationShiftTotal = (long) length * Neon.CHAR_SHIFT_TIME;        //visible letter duration
            durationOutLeft = Math.max(recordWidth * durationShiftTotal / animationWidth, 1000);
            durationOutRight = Math.max(durationShiftTotal - durationOutLeft, 1000);
            durationShift = (durationOutLeft + durationOutRight) * 2;   // shift out and back
            // Moves the text left by the overflow width; REVERSE with INFINITE repeats brings it
            // back, with the start offset acting as a hold before each move.
            shiftAnimate = new TranslateAnimation(0, recordWidth-animationWidth, 0, 0);
            shiftAnimate.setStartOffset(durationOutLeft);
            shiftAnimate.setDuration(durationOutRight);
            shiftAnimate.setRepeatCount(Animation.INFINITE);
            shiftAnimate.setRepeatMode(Animation.REVERSE);
        }

        //blink duration to get on duration reduced to 10% at maximum (slowest) speed
        boolean blinkIdCorrect = drawing.blinkId != 0 && (
                drawing.blinkId == 1 || drawing.blinkId == 2 ||
                drawing.blinkId == 3 || drawing.blinkId == 4);
        long durationBlinkTotal = 0;
        if (blinkIdCorrect) {
            // onRate goes linearly from 0.9 at BLINK_MIN to 0.1 at BLINK_MAX; for example, a 1000
            // ms blink with onRate 0.5 gives 500 ms on and 500 ms off, and 5 repeats give a total
            // of 5 * 1000 * 2 = 10000 ms.
            float onRate = (Neon.BLINK_MAX - drawing.blinkSpeed) * 0.8f / (Neon.BLINK_MAX - Neon.BLINK_MIN) + 0.1f;
            durationOutLeft = Math.round(drawing.blinkSpeed * onRate);
            durationOutRight = Math.round(drawing.blinkSpeed * (1-onRate));
            durationBlinkTotal = repeats * (durationOutLeft + durationOutRight) * 2;
            blinkAnimate = AnimationUtils.loadAnimation(this, R.anim.blink);
            blinkAnimate.setStartOffset(durationOutLeft);
            blinkAnimate.setDuration(durationOutRight);
            // Blink is the first candidate, so it becomes longestAnimate; each repeat counts as
            // two cycles, matching the doubled total above.
            longestAnimate = blinkAnimate;
            if (DBG) Log.d(TAG, "blinkId=" + drawing.blinkId + " onRate=" + onRate +
                    " on=" + durationOutLeft + " off=" + durationOutRight);
            cycles = repeats * 2;
            duration = durationBlinkTotal;
        }

        // scroll from Animate
        // durationScroll for longest moving distance as scroll out and return or vertical loop
        boolean scrollVertical = true;
        boolean scrollIdCorrect = drawing.scrollId != 0 && (
                drawing.scrollId == 1 || drawing.scrollId == 2 ||
                drawing.scrollId == 3 || drawing.scrollId == 4);
        if (scrollIdCorrect) {
            // Ids 1 and 2 use the horizontal travel distance and leave scrollVertical true, while
            // ids 3 and 4 use the vertical distance.
            scrollVertical = drawing.scrollId < 3;
            int distanceH = recordWidth + paintWidth;       // in & out with paintWidth backup
            int distanceV = recordHeight + paintHeight;     // in & out with paintHeight backup
            int distance = drawing.scrollId < 3 ? distanceH : distanceV;
            // Duration scales with distance and inversely with speed and density, for example (540
            // + 1350) * 2000 / (100 * 2) = 18900 ms per cycle.
            long durationScroll = Math.round(distance * 2000 / (drawing.scrollSpeed * screenDensity));
            long durationScrollTotal = repeats * durationScroll;
            scrollAnimate = Animate.scroll(drawing.scrollId, paintWidth, paintHeight, recordWidth, recordHeight);
            scrollAnimate.setRepeatCount(Animation.INFINITE);
            scrollAnimate.setDuration(durationScroll);
            // A horizontal scroll already moves the text across, so the overflow shift animation
            // is dropped.
            if (drawing.scrollId < 3) { //disable shiftAnimate for scrollId 1, 2
                shiftAnimate = null;
            }
            // A later candidate replaces longestAnimate only when its total time is strictly
            // longer; on a tie the earlier one keeps the listener.
            if (duration < durationScrollTotal) {
                duration = durationScrollTotal;
                cycles = repeats;
                longestAnimate = scrollAnimate;
            }
        }

        // glow pulse duration specified by drawing.glowPulseSpeed & repeats
        boolean glowPulseIdCorrect = drawing.glowPulseId != 0 && (
                drawing.glowPulseId == 1 || drawing.glowPulseId == 2 ||
                drawing.glowPulseId == 3 || drawing.glowPulseId == 4);
        long durationPulseTotal = 0;
        if (glowPulseIdCorrect) {
            // glowPulseSpeed is used as the length of one pulse cycle in milliseconds, so the
            // total is that length times repeats.
            durationPulseTotal = (long) drawing.glowPulseSpeed * repeats;
            neonAnimator = new GlowPulse();
            neonAnimator.animator.setDuration(drawing.glowPulseSpeed);
            ((ValueAnimator)neonAnimator.animator).setRepeatCount(ValueAnimator.INFINITE);
            if (duration < durationPulseTotal) {
                duration = durationPulseTotal;
                cycles = repeats;
                longestAnimate = neonAnimator.animator;
            }
        }

        // start positions corresponding to display location of recordView
        boolean glowSweepIdCorrect = drawing.glowSweepId != 0 && (
                drawing.glowSweepId == 1 || drawing.glowSweepId == 2 ||
                drawing.glowSweepId == 3 || drawing.glowSweepId == 4);
        long durationSweepTotal = 0;
        if (glowSweepIdCorrect) {   // scrollSweep
            int id = drawing.glowSweepId;
            // Example with outWidth 20, textWidth 1300, recordWidth 540 and paintWidth 1350:
            // backWidth = ceil(270) = 270, sweepEndH = 290, sweepDisH = 1350 + 270 - 20 = 1600,
            // sweepEnd = (540 + 270 - 20) / 2 = 395.
            int sweepStart = (int)neonView.outWidth;
            int backWidth = (int)Math.ceil(Math.min(neonView.textWidth, recordWidth) * 0.5f);
            int sweepEndH = sweepStart + backWidth;
            int sweepDisH = paintWidth + backWidth - sweepStart;
            int sweepEnd = (recordWidth + backWidth - sweepStart) / 2;
            // absolute left margin adjusted start position
            int backHeight = (int)Math.ceil(Math.min(neonView.textHeight, recordHeight) * 0.5f);
            int sweepEndV = sweepStart + backHeight;
            int sweepDisV = paintHeight + backHeight - sweepStart;
            int distance = id < 3 ? sweepDisH : sweepDisV;
            // Same speed-to-time formula as the scroll, using the sweep distance for the chosen
            // direction.
            long durationSweep = Math.round(distance * 2000 / (drawing.glowSweepSpeed * screenDensity));
            int end = id < 3 ? sweepEndH : sweepEndV;
            durationSweepTotal = repeats * durationSweep;
            neonAnimator = new GlowSweep(id, sweepStart, end, distance);
            neonAnimator.animator.setDuration(durationSweep);
            ((ValueAnimator)neonAnimator.animator).setRepeatCount(ValueAnimator.INFINITE);
            if (duration < durationSweepTotal) {
                duration = durationSweepTotal;
                cycles = repeats;
                longestAnimate = neonAnimator.animator;
            }

            // For a horizontal sweep over text wider than the record view, the view is panned by
            // the overflow in step with the sweep; shiftLeft is recordWidth - paintWidth, for
            // example 540 - 1350 = -810.
            if (id == GlowSweep.LEFT || id == GlowSweep.RIGHT) {   //scroll horizontal availability
                shiftAnimate = null;
                int shiftLeft = Math.min(0, -(paintWidth - recordWidth));
                if (shiftLeft < 0) {
                    // The fraction of the sweep passed to StepInterpolator, for example 395 / 1600
                    // = 0.247 with the numbers above.
                    float subDuration = (float) sweepEnd / sweepDisH;
                    // A LEFT sweep pans from the shifted position back to 0; the other horizontal
                    // sweep pans from 0 to the shifted position.
                    float start = (id == GlowSweep.LEFT)? shiftLeft : 0;
                    float shiftEnd = (id == GlowSweep.LEFT)? 0 : shiftLeft;
                    ObjectAnimator shiftAnimator = ObjectAnimator.ofFloat(neonView, "translationX", start, shiftEnd);
                    shiftAnimator.setInterpolator(new StepInterpolator(new LinearInterpolator(), subDuration));
                    shiftAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    //combine sweep animator & shiftAnimator to play together
                    Animator firstAnimator = neonAnimator.animator;
                    // The set replaces neonAnimator.animator, but longestAnimate still refers to
                    // the sweep animator alone, so the recording listener stays on the sweep.
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(firstAnimator, shiftAnimator);
                    animatorSet.setDuration(durationSweep);
                    neonAnimator.animator = animatorSet;
                }
            }
        }

        // combine view animations into animationSet
        if (shiftAnimate != null || blinkAnimate != null || scrollAnimate != null) {
            animationSet = new AnimationSet(false);
            if (shiftAnimate != null) animationSet.addAnimation(shiftAnimate);
            if (blinkAnimate != null) animationSet.addAnimation(blinkAnimate);
            if (scrollAnimate != null) animationSet.addAnimation(scrollAnimate);
        }

        // align text according to scroll direction
        neonView.alignVertical(scrollVertical);

        // prepare animators and start
        if (animationSet == null && neonAnimator == null) {
            return R.string.noAnimation;
        } else {
            // When the shift exists it always carries the listener: with 18900 ms total and an
            // 8000 ms shift, ceil(2.36) = 3 out-and-back passes give 6 cycles, since REVERSE
            // counts each direction as one cycle.
            if (shiftAnimate != null) {
                cycles = (longestAnimate == null? repeats :
                        (int)Math.ceil((float)duration/durationShift)) * 2;
                longestAnimate = shiftAnimate;
            }
        }
        // A repeat count of cycles - 1 makes the animation run exactly cycles times.
        if (longestAnimate instanceof Animation) {      // set animation params
            ((Animation)longestAnimate).setRepeatCount(cycles - 1);
            ((Animation)longestAnimate).setAnimationListener(animationRecorder);
        } else if (longestAnimate instanceof ValueAnimator) {
            ((ValueAnimator)longestAnimate).setRepeatCount(cycles - 1);
            ((ValueAnimator)longestAnimate).addListener(animatorRecorder);
        }
        if (animationSet != null) {       // start view animations
            neonView.startAnimation(animationSet);
        }
        int result = 0;
        if (neonAnimator != null) {
            result = neonView.startAnimator(neonAnimator, true);
        }
        // A nonzero result from startAnimator means the glow animator did not start, so the
        // animations already running are cancelled before the code is returned.
        if (result != 0) {      // animator creation failed
            cancelAnimation();
            return result;
        } else {
            // The screen is kept on so it cannot turn off in the middle of a recording.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            return 0;
        }
    }

    /**
     * Listeners are detached first so that stopping the animation cannot reach the recording
     * callbacks, which would stop the recorder and finish again. The view is then hidden and
     * cleared.
     */
    void cancelAnimation() {
        // clear animation status, set invisible first
        if (longestAnimate instanceof Animation) {
            ((Animation)longestAnimate).setAnimationListener(null);
        } else if (longestAnimate instanceof ValueAnimator) {
            ((ValueAnimator)longestAnimate).removeListener(animatorRecorder);
        }
        neonView.setVisibility(View.INVISIBLE);
        neonView.stopAnimation();
        neonView.clearBitmap();
        longestAnimate = null;
    }

    /**
     * recorder start & stop with the 2 listeners synchronized with video time-on
     */
    Animation.AnimationListener animationRecorder = new Animation.AnimationListener() {
        long startOffset, duration;
        int repeatMode, repeatCount, recCount;

        // Trace for 10 cycles in RESTART mode: repeatCount 9 gives recCount 11, so 12 runs are
        // played, made of 1 hidden warm-up run, 10 recorded runs and a final 51 ms run.
        public void onAnimationStart(Animation animation) {
            startOffset = animation.getStartOffset();
            duration = animation.getDuration();
            repeatMode = animation.getRepeatMode();
            repeatCount = animation.getRepeatCount();
            recCount = repeatCount + 1;     // repeatCount doubled by sequence or shift animation
            List<Animation> animations = animationSet.getAnimations();
            if (animations.size() != 1 || !animations.contains(shiftAnimate)) {
                neonView.setAlpha(0);           // Make text & it's background invisible
                animation.setStartOffset(50);        // wait animation refresh cycle (usually about 16ms)
                // The blink gets zero duration and the others one millisecond, so the warm-up run
                // passes almost at once.
                animation.setDuration(animations.contains(blinkAnimate) ? 0 : 1);
                // REVERSE mode adds two warm-up runs so the animation is moving forward again when
                // recording starts.
                recCount += repeatMode == Animation.RESTART ? 1 : 2;   // extra cycles before recording starts
            } else { // recorder start when animation start as duration & interpolation delay synced
                recorder.start();
            }
            animation.setRepeatCount(recCount);
            if (DBG) Log.v(TAG, "onAnimationStart");
        }

        public void onAnimationEnd(Animation animation) {
            // recorder stop and animation complete
            if (recorder != null) {
                recorder.stop();
                if (DBG) Log.d(TAG, "recorder stopped onAnimationEnd");
                finishRecorder();
            }
            if (longestAnimate != null) {
                cancelAnimation();
            }
            setResult(RESULT_OK);
            finish();
        }

        // recCount counts down once per repeat; in REVERSE mode the value repeatCount + 3 marks
        // the second warm-up run, and repeatCount + 2 marks the end of warm-up.
        public void onAnimationRepeat(Animation animation) {
            if (recCount == repeatCount + 3) {
                // do nothing
            } else if (recCount == repeatCount + 2) {    // making text visible as settings restored
                animation.setStartOffset(startOffset);
                animation.setDuration(duration);
                neonView.setAlpha(1);                    // Recover text in visible
                recorder.start();
                if (DBG) Log.d(TAG, "recorder started onAnimationRepeat");
            } else if (recCount == 1) { // set for video end
                animation.setRepeatMode(Animation.RESTART);
                animation.setStartOffset(50);
                animation.setDuration(1);
            }
            recCount--;
            if (DBG) Log.v(TAG, "onAnimationRepeat");
        }
    };

    /**
     * Starts recorder with the longest animator; on its end the animator runs once more
     * with animatorStopper to stop recording
     */
    AnimatorListenerAdapter animatorRecorder = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animator) {
            recorder.start();
        }
        public void onAnimationEnd(Animator animator) {
            // All listeners, this one included, are removed so the extra run below reports only to
            // animatorStopper.
            animator.removeAllListeners();
            // When the sweep runs inside an AnimatorSet with the pan animator, the whole set is
            // ended so the pan stops too.
            if (neonAnimator.animator instanceof AnimatorSet) {
                neonAnimator.animator.end();
            }
            animator.addListener(animatorStopper);
            ((ValueAnimator)animator).setRepeatCount(0);
            // A 20 ms delay with zero duration gives one short extra run before animatorStopper
            // stops the recorder.
            animator.setStartDelay(20);
            animator.setDuration(0);
            animator.start();   // change for animatorStopper to stop video
        }
        @Override
        public void onAnimationRepeat(Animator animator) {}
    };
    /**
     * Ends a glow-animator recording the same way animationRecorder.onAnimationEnd does: stops and
     * releases the recorder, keeps the file and finishes with RESULT_OK.
     */
    AnimatorListenerAdapter animatorStopper = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationStart(Animator animator) {}
        public void onAnimationEnd(Animator animator) {
            // recorder stop and reset
            if (recorder != null) {
                recorder.stop();
                if (DBG) Log.d(TAG, "recorder stopped onAnimationEnd");
                finishRecorder();
            }
            if (longestAnimate != null) {
                cancelAnimation();
            }
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * MediaRecorder.OnInfoListener set with recorder
     */
    MediaRecorder.OnInfoListener recordInfoHandler = new MediaRecorder.OnInfoListener() {
        // Any info event ends the session: the recorder is released without stop, the file is kept
        // and RESULT_OK is set; codes missing from recordInfoMap show recordInfoUndefined.
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (DBG) Log.d(TAG, "onInfo(what=" + what + ", extra=" + extra + ")");
            if (recorder != null) {
                finishRecorder();
            }
            if (longestAnimate != null) {
                cancelAnimation();
            }
            Integer messageId = recordInfoMap.get(what);
            if (messageId == null) messageId = R.string.recordInfoUndefined;
            Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }
    };
    /**
     * MediaRecorder.OnErrorListener set with recorder
     */
    MediaRecorder.OnErrorListener recordErrorHandler = new MediaRecorder.OnErrorListener() {
        // Unlike onInfo, an error deletes the partial file and leaves the cancelled result set in
        // onCreate; unknown codes show recordErrorUndefined.
        public void onError(MediaRecorder mr, int what, int extra) {
            if (DBG) Log.d(TAG, "onError(what=" + what + ", extra=" + extra + ")");
            if (recorder != null) {
                finishRecorder();
                new File(videoPathName).delete();
            }
            if (longestAnimate != null) {
                cancelAnimation();
            }
            Integer messageId = recordErrorMap.get(what);
            if (messageId == null) messageId = R.string.recordErrorUndefined;
            Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
            finish();
        }
    };


    /**
     * Only the three record buttons are toggled; the cancel button stays enabled.
     */
    void enableRecordButtons(boolean enable) {
        findViewById(R.id.x1Button).setEnabled(enable);
        findViewById(R.id.x5Button).setEnabled(enable);
        findViewById(R.id.x10Button).setEnabled(enable);
    }

    /**
     * Save hardware acceleration limit in preference
     */
    void saveHardwareAccelerationLimit() {
        // Set limit automatically
        if (neonView != null && neonView.hardwareAccelerated) {
            if (maxBmpWidth != neonView.maxBmpWidth || maxBmpHeight != neonView.maxBmpHeight
                    || maxBmpSize > neonView.maxBmpSize) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putInt("maxBmpWidth", neonView.maxBmpWidth);
                edit.putInt("maxBmpHeight", neonView.maxBmpHeight);
                edit.putInt("maxBmpSize", neonView.maxBmpSize);
                edit.apply();
                Log.i(TAG, "save max bmp " + neonView.maxBmpWidth + " x " + neonView.maxBmpHeight +
                        " size " + neonView.maxBmpSize / 1024 + "KB");
            }
        }
    }
    /**
     * To check if neon view can be hardware accelerated
     */
    boolean hardwareAccelerable() {
        boolean hardwareAccelerated = true;     // use hardware accelerate as using neonBmp
        if (maxBmpWidth > 0 && maxBmpHeight > 0) {  // limit specified
            Bitmap neonBmp = neonView.neonBmp;
            if (neonBmp == null ||                  // neonBmp not created
                    neonBmp.getWidth() > maxBmpWidth ||    // neonBmp over the limit
                    neonBmp.getHeight() > maxBmpHeight ||
                    neonBmp.getByteCount() >= maxBmpSize) {
                hardwareAccelerated = false;
            }
        }
        return hardwareAccelerated;
    }
}
