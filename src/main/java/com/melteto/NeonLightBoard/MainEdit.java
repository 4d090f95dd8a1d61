/*
 * An Android editor screen where the user types up to three lines of text, styles it and sets a
 * background colour or image. The text is previewed in a NeonView sized to a scaled copy of the
 * display, with blink, scroll, glow-pulse or glow-sweep motion. All settings live in one Drawing
 * object: every menu handler changes it, redraws through drawText, and restarts motion through
 * animateText, startAnimation or startAnimator. Blink and scroll run as view Animations joined in
 * animationSet, while the two glow effects run as a NeonAnimator; choosing a direction in one
 * family stops the other. Nested dialog fragments call back into their host activity to edit text,
 * pick colours, unlock glow groups through a rewarded ad, save or update a list entry through
 * NeonManager, and confirm leaving. Ads load only when the caller passed adMobInited.
 */
package com.melteto.NeonLightBoard;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.Serializable;

public class MainEdit extends AppCompatActivity {
    private static final String TAG = "MainEdit";
    private static final boolean DBG = false;
    /**
     * Enables loading the rewarded ad in initAdMob; the extra glow groups are unlocked only by
     * earning that ad's reward.
     */
    private static final boolean RVADS = true;

    /**
     * Request codes for startActivityForResult and requestPermissions; REQUEST_PLAY and the
     * permission code can share a value because they arrive in different callbacks.
     */
    private static final int REQUEST_PLAY = 1;
    private static final int PERMISSION_READ_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_BACK_IMAGE = 2;
    private static final int REQUEST_BACK_IMAGE_RESULT = 3;
    /**
     * Landscape divisor for the preview size; with 1 the preview fills the display and scroll and
     * sweep durations get no extra scaling.
     */
    private static final int PREVIEW_RATIO = 1;
    /**
     * showText rejects text that splits into more lines than this.
     */
    private static final int LINE_COUNT_MAX = 3;
    /**
     * Defaults for a newly created Drawing; DEFAULT_HEIGHT is the text height as a fraction of the
     * shorter preview side, as drawText applies it.
     */
    private static final float DEFAULT_HEIGHT = 0.66f;
    private static final float DEFAULT_WIDTH = 0.1f;

    /**
     * withImageUpdate is true when neonView's bitmap must be rebuilt before the next start; the
     * start methods clear it on success and set it on failure, and pauses that change the text's
     * look set it too.
     */
    boolean adMobInited, hasAdMobExtra, withImageUpdate;
    /**
     * mainMenuId is the visible menu layout id or 0. playGroupId is the play group on show.
     * playMoreGroupId is the unlocked glow group, or 0 when none. rewardItemId carries the
     * requested group from showRewardAds to the reward callback.
     */
    int checkedColor, mainMenuId, playGroupId, playMoreGroupId, rewardItemId, listPosition;
    /**
     * Preview size in pixels, fixed in onCreate; previewRatio multiplies every scroll and sweep
     * duration.
     */
    int previewWidth, previewHeight;
    float previewRatio, screenDensity;
    String imageIdName, drawIdName;
    View hostScrollView;
    /**
     * Paint rectangle the current scroll animation was built for; resizeAnimation compares it with
     * the current rectangle to decide whether the scroll must be rebuilt.
     */
    Rect scrollRect;
    Context context;
    Drawing drawing;
    Bitmap backBmp;
    NeonView neonView;
    NeonAnimator neonAnimator;
    /**
     * Blink and scroll are view Animations joined in animationSet; glow pulse and sweep use
     * neonAnimator. The direction handlers stop one family before starting the other.
     */
    Animation blinkAnimation, scrollAnimation;
    AnimationSet animationSet;
    FragmentManager fragmentManager;
    /**
     * Swallows touches on hostScrollView while disabled, so the preview cannot be dragged during a
     * horizontal scroll.
     */
    TouchEnabler touchEnabler;
    AdView adView;
    InterstitialAd interAd;
    RewardedAd rewardedAd;
    AdRequest adRequest;

    private static final int TEXT = 1;
    /**
     * Indexed by a direction id: 0 stop, 1 left, 2 right, 3 top, 4 bottom, the values
     * setBlinkDirection and setGlowPulseDirection store.
     */
    private static final int[] dirButtonIds = {R.id.stopButton, R.id.leftButton, R.id.rightButton,
                                              R.id.topButton, R.id.bottomButton};
    /**
     * Indexed by playMoreGroupId in setPlayMenu; only the two glow entries hold an icon, and 0
     * draws none.
     */
    private static final int[] iconResIds = {0, 0, 0, R.drawable.ic_glow_pulse, R.drawable.ic_glow_sweep};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int displayWidth, displayHeight, orientation, specOrientation;
        boolean implicitOK, landscapePlay, portraitPlay;
        Resources resources;

        // A fresh start reads its state from intent extras keyed by the package name; a recreation
        // reads it from onSaveInstanceState, including which menu and play groups were open.
        if (savedInstanceState == null) {
            String myName = getPackageName();
            Intent intentFrom = getIntent();
            Serializable fromSerial = intentFrom.getSerializableExtra(myName + ".drawing");
            drawIdName = intentFrom.getStringExtra(myName + ".drawIdName");
            imageIdName = intentFrom.getStringExtra(myName + ".imageIdName");
            listPosition = intentFrom.getIntExtra(myName + ".listPosition", 0);
            adMobInited = intentFrom.getBooleanExtra(myName + ".adMobInited", false);
            hasAdMobExtra = intentFrom.getBooleanExtra(myName + ".hasAdMobExtra", false);
            // A null drawing is allowed and means new text; a serializable of any other class
            // shows an error and finishes the activity.
            if (fromSerial != null) {
                if (!(fromSerial instanceof Drawing)) {
                    Toast.makeText(this, R.string.dataClassErr, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                drawing = (Drawing) fromSerial;
            }
        }
        else {
            drawing = (Drawing) savedInstanceState.getSerializable("drawing");
            drawIdName = savedInstanceState.getString("drawIdName");
            imageIdName = savedInstanceState.getString("imageIdName");
            listPosition = savedInstanceState.getInt("listPosition");
            adMobInited = savedInstanceState.getBoolean("adMobinited");
            hasAdMobExtra = savedInstanceState.getBoolean("hasAdMobExtra");
            mainMenuId = savedInstanceState.getInt("mainMenuId");
            playGroupId = savedInstanceState.getInt("playGroupId");
            playMoreGroupId = savedInstanceState.getInt("playMoreGroupId");
        }

        resources = getApplicationContext().getResources();
        screenDensity = resources.getDisplayMetrics().density;
        displayWidth = resources.getDisplayMetrics().widthPixels;
        displayHeight = resources.getDisplayMetrics().heightPixels;
        Log.i(TAG, resources.getDisplayMetrics().toString());
        // Compares the orientation the activity was asked to hold with the one the configuration
        // actually has.
        orientation = resources.getConfiguration().orientation;
        specOrientation = getRequestedOrientation();
        landscapePlay = specOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        portraitPlay = specOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // implicitOK is false only when a landscape request meets a non-landscape configuration,
        // or a portrait request meets a non-portrait one.
        implicitOK = !((landscapePlay & (orientation != Configuration.ORIENTATION_LANDSCAPE))
                       | (portraitPlay & (orientation != Configuration.ORIENTATION_PORTRAIT)));
        // On such a mismatch onCreate returns before any layout is set, so neonView stays null;
        // this is why onResume, onPause and onDestroy test neonView for null.
        if ((specOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) && !implicitOK) return;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setTheme(R.style.EditLandscapeTheme);
            setContentView(R.layout.main_edit_land);
            // With PREVIEW_RATIO 1 the landscape preview is the whole display.
            previewWidth = displayWidth / PREVIEW_RATIO;
            previewHeight = displayHeight / PREVIEW_RATIO;
            previewRatio = PREVIEW_RATIO;
        }
        else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setTheme(R.style.EditPortraitTheme);
            setContentView(R.layout.main_edit);
            // The portrait preview keeps the full width and takes the landscape aspect. For a 1080
            // x 1920 display the height is round(1080 * 1080 / 1920) = 608 and previewRatio is
            // 1920 / 1080, about 1.78, so previewHeight times previewRatio gives back the display
            // width.
            previewWidth = displayWidth;
            previewHeight = Math.round((float) displayWidth * displayWidth / displayHeight);
            previewRatio = (float) displayHeight / displayWidth;
        }
        else {
            // For an undefined orientation nothing is built.
            return;
        }

        if (adMobInited) initAdMob();
        // The more-play button starts disabled; the rewarded-ad load callback enables it.
        enableMorePlay(false);

        // Reads the theme's activated control colour, used to tint the selected direction button,
        // with the resource colour as a fallback.
        int defaultColor = getResources().getColor(R.color.colorControlActivated);
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorControlActivated});
        checkedColor = a.getColor(0, defaultColor);
        a.recycle();

        Button textButton = findViewById(R.id.textButton);
        textButton.setOnClickListener(textClick);
        ImageButton widthButton = findViewById(R.id.widthButton);
        widthButton.setOnClickListener(widthClick);
        ImageButton playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(playClick);
        ImageButton saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(saveClick);
        ImageButton runButton = findViewById(R.id.runButton);
        runButton.setOnClickListener(runClick);
        ImageButton fullScreenButton = findViewById(R.id.fullScreenButton);
        fullScreenButton.setOnClickListener(fullScreenClick);
        // Starts enabled so the preview can be scrolled until a horizontal scroll animation
        // disables it.
        touchEnabler = new TouchEnabler(true);
        hostScrollView = findViewById(R.id.hostScrollView);
        // Sizes hostScrollView to the preview computed above and centres it in its frame.
        hostScrollView.setLayoutParams(new FrameLayout.LayoutParams(previewWidth, previewHeight,
                                                                    Gravity.CENTER));
        hostScrollView.setOnTouchListener(touchEnabler);

        View hostView = findViewById(R.id.hostView);
        neonView = findViewById(R.id.neonView);
        neonView.setHostView(hostView);
        context = this;
        fragmentManager = getSupportFragmentManager();

        // Reopens the menu that was open before recreation; with mainMenuId 0 it only clears the
        // field.
        setMainMenu(mainMenuId);
        if (drawing == null) {
            // With no text yet, the text button's handler opens the text dialog. This is skipped
            // on recreation, where the fragment manager restores any dialog that was showing.
            if (savedInstanceState == null) textButton.performClick();
        }
        else {
            // Rebuilds background, text and animations from the drawing and reports both error
            // ids; throughout this class 0 means success.
            int errorID = drawBackground(drawing, imageIdName);
            drawText(drawing);
            Util.ShowToastMessage(this, errorID, animateText(drawing));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every key must match the one onCreate reads back, including the spelling adMobinited.
        outState.putSerializable("drawing", drawing);
        outState.putString("drawIdName", drawIdName);
        outState.putString("imageIdName", imageIdName);
        outState.putInt("listPosition", listPosition);
        outState.putBoolean("adMobinited", adMobInited);
        outState.putBoolean("hasAdMobExtra", hasAdMobExtra);
        outState.putInt("mainMenuId", mainMenuId);
        outState.putInt("playGroupId", playGroupId);
        outState.putInt("playMoreGroupId", playMoreGroupId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        int errorID;
        boolean wantAnimate, resumeAnimate, scrollAnimate;

        if (adView != null) adView.resume();
        // Also covers the case where onCreate returned before the layout was set.
        if ((neonView == null) || (drawing == null)) return;
        // onPause released the bitmap, the view animation and any running animator, so only a
        // drawing marked playing is restarted here.
        if (drawing.isPlaying) {
            // scrollAnimate means a view animation set exists but is detached; wantAnimate means
            // an animator exists but is not running. The bitmap is created only when at least one
            // of them must restart.
            scrollAnimate = (animationSet != null) && neonView.getAnimation() == null;
            wantAnimate = (neonAnimator != null) && !neonAnimator.animator.isStarted();
            resumeAnimate = scrollAnimate | wantAnimate;
            errorID = resumeAnimate ? neonView.createBitmap() : 0;
            if (scrollAnimate && (errorID == 0)) neonView.startAnimation(animationSet);
            if (wantAnimate && (errorID == 0)) errorID = neonView.startAnimator(neonAnimator, true);
            // If the bitmap or animator fails, the editor falls back to the paused state: play
            // icon, touch enabled again, and text aligned as when stopped.
            if (errorID != 0) {
                drawing.isPlaying = false;
                neonView.alignVertical(true);
                touchEnabler.isEnabled = true;
                setRunButtonIcon(R.drawable.ic_action_play);
                Toast.makeText(this, errorID, Toast.LENGTH_LONG).show();
            }
        }

        neonView.setVisibility(View.VISIBLE);
        // A paused drawing lost its bitmap in onPause, so its next start must rebuild it.
        withImageUpdate = !drawing.isPlaying;
    }

    @Override
    protected void onPause() {
        // Hides the text and releases its bitmap and running motion while in the background; the
        // Animation objects and neonAnimator are kept so onResume can restart them.
        if (neonView != null) {
          if (drawing != null) {
            neonView.setVisibility(View.INVISIBLE);
            neonView.clearBitmap();
            if (neonView.getAnimation() != null) neonView.clearAnimation();
            if ((neonAnimator != null) && neonAnimator.animator.isStarted()) neonView.clearAnimator();
          }
        }

        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (neonView != null) {
            neonView.clearBitmap();
            if (neonView.getAnimation() != null) neonView.clearAnimation();
            if (neonAnimator != null) neonView.clearAnimator();
        }

        // The temporary background file is deleted only when the activity is finishing, so a
        // recreation keeps it.
        if (backBmp != null) {
            backBmp.recycle();
            backBmp = null;
            if (isFinishing()) deleteFile(getString(R.string.imageFileName) + ".png");
        }

        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    /**
     * Touch listener whose return value decides whether the event is consumed: while disabled it
     * returns true and the scroll view never sees the touch.
     */
    class TouchEnabler implements View.OnTouchListener {
        boolean isEnabled;

        TouchEnabler(boolean startEnable) {
            isEnabled = startEnable;
        }

        public boolean onTouch (View view, MotionEvent event) {
            return !isEnabled;
        }
    }

    /**
     * Builds the shared AdRequest first, because the banner, interstitial and rewarded loads all
     * read adRequest.
     */
    void initAdMob() {
        String unitID;
        InterAdListener interAdListener = new InterAdListener();

        setAdRequest(hasAdMobExtra);
        adView = findViewById(R.id.editAdView);
        adView.loadAd(adRequest);
        unitID = getResources().getString(R.string.interAdUnitId);
        interAd = new InterstitialAd(this);
        interAd.setAdUnitId(unitID);
        interAd.setAdListener(interAdListener);
        interAd.loadAd(adRequest);
        if (RVADS) createAndLoadRewardedAd();
    }

    /**
     * When set, the request carries the npa extra, which the AdMob adapter reads as a request for
     * non-personalized ads.
     */
    void setAdRequest(boolean useNonPersonalizedAds) {
        AdRequest.Builder adReqBuilder;

        adReqBuilder = new AdRequest.Builder();
        if (useNonPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adReqBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        adRequest = adReqBuilder.build();
    }

    /**
     * A new RewardedAd is created for each load; onRewardedAdClosed calls this again after every
     * showing.
     */
    void createAndLoadRewardedAd() {
        String videoId;

        videoId = getResources().getString(R.string.rewardAdUnitId);
        rewardedAd = new RewardedAd(this, videoId);
        rewardedAd.loadAd(adRequest, adLoadCallback);
    }

    /**
     * Load callback: success and failure both re-enable the more-play button. On success an open
     * play-more dialog unlocks its buttons; on failure the dialog closes and shows a network or
     * access message.
     */
    RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            PlayMoreDialogFragment morePlayer;

            enableMorePlay(true);
            morePlayer = (PlayMoreDialogFragment) fragmentManager.findFragmentByTag("playMore");
            if ((morePlayer != null) && morePlayer.dialogIsShowing()) {
                morePlayer.enablePlayMoreGroups(true);
            }
            Log.i(TAG, "reward video loaded");
        }

        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            PlayMoreDialogFragment morePlayer;

            enableMorePlay(true);
            morePlayer = (PlayMoreDialogFragment) fragmentManager.findFragmentByTag("playMore");
            if ((morePlayer != null) && morePlayer.dialogIsShowing()) {
                morePlayer.dismiss();
                int errorID = (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR)
                                  ? R.string.adsNetworkErr : R.string.adsAccessErr;
                Util.ShowToastMessage(morePlayer.getContext(), errorID);
            }
            Log.i(TAG, "reward video load failed " + errorCode);
        }
    };

    /**
     * Show callback: opening the ad closes the play-more dialog, earning the reward applies the
     * group stored in rewardItemId, and closing disables the more-play button and loads a fresh
     * ad.
     */
    RewardedAdCallback rewardedAdCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
            PlayMoreDialogFragment morePlayer;

            morePlayer = (PlayMoreDialogFragment) fragmentManager.findFragmentByTag("playMore");
            if ((morePlayer != null) && morePlayer.dialogIsShowing()) morePlayer.dismiss();
        }

        @Override
        public void onRewardedAdClosed() {
            enableMorePlay(false);
            createAndLoadRewardedAd();
            Log.i(TAG, "reward video closed");
        }

        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            setPlayMoreGroup(rewardItemId);
            Log.i(TAG, "reward video rewarded, play id " + playMoreGroupId);
        }

        @Override
        public void onRewardedAdFailedToShow(int errorCode) {
            Util.ShowToastMessage(context, R.string.adsShowErr);
            Log.i(TAG, "reward video failed to show " + errorCode);
        }
    };

    /**
     * Reloads the interstitial after each close so it is ready for the next return from the player
     * or the image editor.
     */
    class InterAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            interAd.loadAd(adRequest);
        }
    }

    /**
     * Loads or drops the background image according to hasBackground, then repaints the colour
     * layer, returning an error string id or 0. errorID is a one-element array so the Util helpers
     * can report their errors through it.
     */
    int drawBackground(Drawing paintTool, String imageIdName) {
        int[] errorID = new int[1];
        Bitmap rawBmp;
        String fileName;

        if (paintTool.hasBackground) {
            // An id of "0" marks a drawing with no stored image, so a drawing that claims a
            // background but has that id reports backImageErr and keeps only its colour.
            if (!imageIdName.equals("0")) {
                fileName = getString(R.string.imageFileName) + imageIdName;
                rawBmp = Util.ReadBitmap(this, fileName, errorID);
                // Scales the image to the preview size so it covers the same area as the text.
                backBmp = Util.ConvertBitmap(rawBmp, previewWidth, previewHeight, errorID);
            }
            else {
                errorID[0] = R.string.backImageErr;
            }
        }
        else if (backBmp != null) {
            backBmp.recycle();
            backBmp = null;
            deleteFile(getString(R.string.imageFileName) + ".png");
        }

        drawBackgroundColor(paintTool.backColor);
        return errorID[0];
    }

    /**
     * With a bitmap, the colour lies under it in a LayerDrawable so transparent pixels show it;
     * without one a plain colour is set.
     */
    void drawBackgroundColor(int backColor) {
        View layoutView = findViewById(R.id.editorLayout);
        ColorDrawable colorDrawable;
        BitmapDrawable bitmapDrawable;
        LayerDrawable layerDrawable;

        if (backBmp == null) {
            layoutView.setBackgroundColor(backColor);
        }
        else {
            colorDrawable = new ColorDrawable(backColor);
            bitmapDrawable = new BitmapDrawable(getResources(), backBmp);
            layerDrawable = new LayerDrawable(new Drawable[] {colorDrawable, bitmapDrawable});
            layoutView.setBackground(layerDrawable);
        }
    }

    /**
     * Used by revertEdit; it resets to black rather than the drawing's colour because the drawing
     * is being discarded.
     */
    void clearBackground() {
        if (backBmp != null) {
            backBmp.recycle();
            backBmp = null;
            deleteFile(getString(R.string.imageFileName) + ".png");
        }

        View layoutView = findViewById(R.id.editorLayout);
        layoutView.setBackgroundColor(Color.BLACK);
    }

    /**
     * Pushes all text styling from the drawing into neonView and returns the laid-out paint
     * rectangle, or null when there is nothing to draw. For a 1080 x 608 preview with height 0.66
     * the text height is 608 * 0.66 = 401.28 pixels.
     */
    Rect drawText(Drawing paintTool) {
        String text;
        Typeface typeface;
        float textHeight;
        Rect paintRect;

        // A null text leaves the view as it is, while a blank text clears it.
        if (paintTool.text == null) return null;
        text = paintTool.text.trim();
        if (text.isEmpty()) {
            neonView.setNeonText(null, null);
            return null;
        }

        typeface = Drawing.GetTypeface(this, paintTool.textFont, paintTool.textBold, paintTool.textItalic);
        textHeight = Math.min(previewWidth, previewHeight) * paintTool.height;
        neonView.setWindowSize(previewWidth, previewHeight);
        neonView.setDrawMode(paintTool.mode);
        // The untrimmed text goes to the view; trimming only decides whether it is empty.
        neonView.setNeonText(paintTool.text, typeface);
        neonView.setTextHeight(textHeight);
        neonView.setOutlineWidth(paintTool.outlineWidth);
        neonView.setGlowSpread(paintTool.glowSpread);
        neonView.setMainColor(paintTool.mainColor);
        neonView.setBrightness(paintTool.brightness);
        // setPaintLayout must come after the size, outline and spread setters, because
        // getPaintRect reads the layout it computes.
        neonView.setPaintLayout();
        neonView.alignVertical(true);
        paintRect = neonView.getPaintRect();
        return paintRect;
    }

    /**
     * Builds any missing animation object from the drawing's ids and speeds, then starts them if
     * the drawing is marked playing, returning an error id or 0. Objects that already exist are
     * reused, so another call keeps their timing.
     */
    int animateText(Drawing paintTool) {
        String text = (paintTool.text == null) ? "" : paintTool.text.trim();
        Rect paintRect;
        int paintWidth, paintHeight, windowWidth, windowHeight, speedRange;
        int direction;
        float secondSpan, duration, beginScale;
        int errorID = 0;

        if (text.isEmpty()) return 0;

        paintRect = neonView.getPaintRect();
        paintWidth = paintRect.width();
        paintHeight = paintRect.height();
        // A scroll must cross the preview plus the text's own extent to enter and leave fully, so
        // windowWidth and windowHeight are those sums.
        windowWidth = previewWidth + paintWidth;
        windowHeight = previewHeight + paintHeight;
        direction = paintTool.blinkId;
        if ((direction != 0) &&
                ((direction == 1) || (direction == 2) || (direction == 3) || (direction == 4)) &&
                (blinkAnimation == null)) {
            // beginScale runs from 0.1 at speedMax to 0.9 at speedMin, and the period blinkSpeed
            // splits into an offset of blinkSpeed * beginScale plus a duration of the rest. For a
            // range of 200 to 1000 and blinkSpeed 600: 0.8 * 400 / 800 + 0.1 = 0.5, so the offset
            // and the duration are 300 ms each.
            speedRange = blinkMode.speedMax - blinkMode.speedMin;
            beginScale = 0.8f * (blinkMode.speedMax - paintTool.blinkSpeed) / speedRange + 0.1f;
            secondSpan = paintTool.blinkSpeed;
            duration = Math.round(secondSpan * (1.0f - beginScale));
            blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.blink);
            blinkAnimation.setStartOffset(Math.round(secondSpan * beginScale));
            blinkAnimation.setDuration(Math.round(duration));
        }
        direction = paintTool.scrollId;
        if ((direction != 0) &&
            ((direction == 1) || (direction == 2) || (direction == 3) || (direction == 4)) &&
            (scrollAnimation == null)) {
            // Directions below 3, left and right, cross windowWidth; the others cross
            // windowHeight.
            secondSpan = (direction < 3) ? windowWidth : windowHeight;
            // Duration in ms is distance over speed, where scrollSpeed times density gives pixels
            // per second. A windowWidth of 1500, scrollSpeed 100, density 3 and previewRatio 1
            // give 1000 * 1500 / 300 = 5000 ms per pass, repeated forever.
            secondSpan = previewRatio * 1000.0f * secondSpan / (paintTool.scrollSpeed * screenDensity);
            duration = Math.round(secondSpan);
            // Records the rectangle this scroll was built for, for resizeAnimation.
            scrollRect = paintRect;
            scrollAnimation = Animate.scroll(direction, paintWidth, paintHeight, previewWidth, previewHeight);
            scrollAnimation.setRepeatCount(Animation.INFINITE);
            scrollAnimation.setDuration(Math.round(duration));
        }
        direction = paintTool.glowPulseId;
        if ((direction != 0) &&
            ((direction == 1) || (direction == 2) || (direction == 3) || (direction == 4)) &&
            (neonAnimator == null)) {
            // glowPulseSpeed is used directly as the pulse period in ms.
            duration = paintTool.glowPulseSpeed;
            neonAnimator = new GlowPulse();
            neonAnimator.animator.setDuration(Math.round(duration));
            ((ValueAnimator) neonAnimator.animator).setRepeatCount(ValueAnimator.INFINITE);
        }
        // Needing neonAnimator to be null gives glow pulse priority when both glow ids are set.
        direction = paintTool.glowSweepId;
        if ((direction != 0) &&
            ((direction == 1) || (direction == 2) || (direction == 3) || (direction == 4)) &&
            (neonAnimator == null)) {
            int outWidth, halfSize, sweepBegin, sweepDistance;
            long sweepDuration;

            // Sweep example for left or right: outWidth 20 and textWidth 400 on a 1080 preview
            // give halfSize 200. With paintWidth 440 the sweep starts at 220 and travels 440 + 200
            // - 20 = 620 pixels, which at speed 100, density 3 and ratio 1 takes round(1000 * 620
            // / 300) = 2067 ms.
            outWidth = (int) neonView.outWidth;
            if (direction < 3) {
                halfSize = (int) Math.ceil(Math.min(neonView.textWidth, previewWidth) * 0.5f);
                sweepDistance = paintWidth + halfSize - outWidth;
            }
            else {
                halfSize = (int) Math.ceil(Math.min(neonView.textHeight, previewHeight) * 0.5f);
                sweepDistance = paintHeight + halfSize - outWidth;
            }
            sweepBegin = outWidth + halfSize;
            sweepDuration = Math.round(previewRatio * 1000.0f * sweepDistance /
                                       (paintTool.glowSweepSpeed * screenDensity));
            neonAnimator = new GlowSweep(direction, outWidth, sweepBegin, sweepDistance);
            neonAnimator.animator.setDuration(sweepDuration);
            ((ValueAnimator) neonAnimator.animator).setRepeatCount(ValueAnimator.INFINITE);
        }

        // A paused drawing is only prepared: the next start rebuilds the bitmap, and the run
        // button shows play when any animation is ready.
        if (!paintTool.isPlaying) {
            withImageUpdate = true;
            if ((blinkAnimation != null) || (scrollAnimation != null) || (neonAnimator != null)) {
                setRunButtonIcon(R.drawable.ic_action_play);
            }
            errorID = 0;
        }
        else if ((blinkAnimation != null) || (scrollAnimation != null)) {
            errorID = startAnimation(true);
        }
        else if (neonAnimator != null) {
            errorID = startAnimator(true, false);
        }
        // On failure the drawing is marked stopped, so the run button resumes instead of pausing.
        if (errorID != 0) paintTool.isPlaying = false;
        return errorID;
    }

    /**
     * Stops motion but keeps the animation objects for resumeAnimate, and returns whether anything
     * was playing so callers resume only in that case. With updateImage the bitmap is dropped at
     * once and withImageUpdate makes the next start rebuild it, which callers rely on after
     * changing the text's look.
     */
    boolean pauseAnimate(Drawing paintTool, boolean updateImage) {
        withImageUpdate |= updateImage;
        if (updateImage) neonView.clearBitmap();
        if (!paintTool.isPlaying) return false;
        paintTool.isPlaying = false;
        neonView.stopAnimation();
        touchEnabler.isEnabled = true;
        setRunButtonIcon(R.drawable.ic_action_play);
        return true;
    }

    /**
     * Restarts prepared motion, rebuilding scroll or sweep first so their pixel speed stays the
     * same if the text size changed while paused.
     */
    void resumeAnimate(Drawing paintTool) {
        int errorID = 0;

        if (paintTool.isPlaying) return;
        if (scrollAnimation != null) {
            scrollAnimation = resizeAnimation(paintTool.scrollId, scrollAnimation);
            errorID = startAnimation(withImageUpdate);
        }
        else if (blinkAnimation != null) {
            errorID = startAnimation(withImageUpdate);
        }
        else if (neonAnimator != null) {
            neonAnimator = resizeAnimator(neonAnimator);
            errorID = startAnimator(withImageUpdate, false);
        }
        if (errorID == 0) {
            paintTool.isPlaying = true;
        }
        else {
            Util.ShowToastMessage(this, errorID);
        }
    }

    /**
     * Creates the bitmap only when asked, then starts a fresh AnimationSet of whatever blink and
     * scroll exist. A left or right scroll disables preview touch and scrolls the preview back to
     * 0,0, and an up or down scroll passes false to alignVertical.
     */
    int startAnimation(boolean updateImage) {
        int errorID = 0;

        if (updateImage) errorID = neonView.createBitmap();
        if (errorID == 0) {
            animationSet = new AnimationSet(false);
            if (blinkAnimation != null) animationSet.addAnimation(blinkAnimation);
            if (scrollAnimation != null) animationSet.addAnimation(scrollAnimation);
            neonView.startAnimation(animationSet);
            touchEnabler.isEnabled = (drawing.scrollId != Animate.LEFT) && (drawing.scrollId != Animate.RIGHT);
            if (!touchEnabler.isEnabled) hostScrollView.scrollTo(0, 0);
            neonView.alignVertical((drawing.scrollId != Animate.UP) && (drawing.scrollId != Animate.DOWN));
        }

        setRunButtonIcon(errorID == 0 ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
        withImageUpdate = errorID != 0;
        return errorID;
    }

    /**
     * Starts the animator only after the bitmap is built; its second argument is true when the
     * image was rebuilt or the drawing was not playing.
     */
    int startAnimator(boolean updateImage, boolean isPlaying) {
        int errorID = 0;

        if (updateImage) errorID = neonView.createBitmap();
        if (errorID == 0) errorID = neonView.startAnimator(neonAnimator, (updateImage) | !isPlaying);
        setRunButtonIcon((errorID == 0) ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
        withImageUpdate = errorID != 0;
        return errorID;
    }

    /**
     * Ends one animation, or all of them when endAnimation is null or a set, and returns true when
     * nothing is left running. For a single animation the set is rebuilt from what remains and
     * restarted only if the view was still animating. For example, with blink and scroll playing,
     * stopAnimation(blinkAnimation) restarts scroll alone and returns false.
     */
    boolean stopAnimation(Animation endAnimation) {
        boolean animationEnded, hasBlink, hasScroll;

        animationEnded = (endAnimation == null) || (endAnimation instanceof AnimationSet);
        if (!animationEnded) {
            hasBlink = blinkAnimation != null;
            hasScroll = scrollAnimation != null;
            animationSet = new AnimationSet(false);
            if (endAnimation == blinkAnimation) blinkAnimation = null;
            else if (hasBlink) animationSet.addAnimation(blinkAnimation);
            if (endAnimation == scrollAnimation) scrollAnimation = null;
            else if (hasScroll) animationSet.addAnimation(scrollAnimation);
            // When nothing remains, control falls through to the full stop below.
            if (!animationSet.getAnimations().isEmpty()) {
                animationEnded = neonView.getAnimation() == null;
                if (!animationEnded) {
                    neonView.startAnimation(animationSet);
                    touchEnabler.isEnabled = (drawing.scrollId != Animate.LEFT) && (drawing.scrollId != Animate.RIGHT);
                    if (!touchEnabler.isEnabled) hostScrollView.scrollTo(0, 0);
                    neonView.alignVertical((drawing.scrollId != Animate.UP) && (drawing.scrollId != Animate.DOWN));
                    setRunButtonIcon(R.drawable.ic_action_pause);
                }
                return animationEnded;
            }
        }
        blinkAnimation = null;
        scrollAnimation = null;
        animationSet = null;
        neonView.stopAnimation();
        touchEnabler.isEnabled = true;
        setRunButtonIcon(R.drawable.ic_action_stop);
        return true;
    }

    /**
     * Drops the animator and shows the stop icon; touch is left as it is because glow effects
     * never disable it.
     */
    void stopAnimator() {
        neonAnimator = null;
        neonView.stopAnimation();
        setRunButtonIcon(R.drawable.ic_action_stop);
    }

    /**
     * Full reset used when the text becomes empty or the edit is reverted; unlike the single stops
     * it also releases the bitmap.
     */
    void stopAllAnimations() {
        animationSet = null;
        blinkAnimation = null;
        scrollAnimation = null;
        neonAnimator = null;
        neonView.stopAnimation();
        neonView.clearBitmap();
        touchEnabler.isEnabled = true;
        setRunButtonIcon(R.drawable.ic_action_stop);
    }

    void setRunButtonIcon(int resID) {
        ImageButton runButton = findViewById(R.id.runButton);
        runButton.setImageResource(resID);
    }

    /**
     * Rebuilds a scroll for the current paint rectangle, scaling the old duration by the change in
     * travel so the pixel speed stays the same. The input is returned unchanged when the size did
     * not change or the direction is not a scroll. For example, 5000 ms over 420 + 1080 pixels
     * becomes 5000 * (720 + 1080) / 1500 = 6000 ms when the text widens to 720.
     */
    Animation resizeAnimation(int direction, Animation inputAnimation) {
        int scrollWidth, scrollHeight, paintWidth, paintHeight, repeatCount;
        float duration1, duration2;
        Animation resizedAnimation;
        Rect paintRect;

        paintRect = neonView.getPaintRect();
        scrollWidth = scrollRect.width();
        scrollHeight = scrollRect.height();
        paintWidth = paintRect.width();
        paintHeight = paintRect.height();
        if ((paintWidth == scrollWidth) && (paintHeight == scrollHeight)) return inputAnimation;
        if ((direction == Animate.LEFT) || (direction == Animate.RIGHT)) {
            duration1 = paintWidth + previewWidth;
            duration2 = scrollWidth + previewWidth;
        }
        else if ((direction == Animate.UP) || (direction == Animate.DOWN)) {
            duration1 = paintHeight + previewHeight;
            duration2 = scrollHeight + previewHeight;
        }
        else {
            return inputAnimation;
        }
        duration1 = inputAnimation.getDuration() * duration1 / duration2;
        repeatCount = inputAnimation.getRepeatCount();
        scrollRect = paintRect;
        resizedAnimation = Animate.scroll(direction, paintWidth, paintHeight, previewWidth, previewHeight);
        resizedAnimation.setDuration(Math.round(duration1));
        resizedAnimation.setRepeatCount(repeatCount);
        return resizedAnimation;
    }

    /**
     * Applies the same rescaling to a glow sweep: start and distance are recomputed as in
     * animateText, and the old duration is multiplied by the new distance over the old one, so
     * 2000 ms over 600 pixels becomes 3000 ms over 900. A glow pulse is returned unchanged.
     */
    NeonAnimator resizeAnimator(NeonAnimator inputAnimator) {
        int direction, paintSize, outWidth, halfSize, sweepBegin, sweepDistance;
        float duration1;
        int repeatCount;
        NeonAnimator resizedAnimator;

        if (!(inputAnimator instanceof GlowSweep)) return inputAnimator;
        direction = ((GlowSweep) inputAnimator).direction;
        if ((direction == GlowSweep.LEFT) || (direction == GlowSweep.RIGHT)) {
            outWidth = (int) neonView.outWidth;
            halfSize = (int) Math.ceil(Math.min(neonView.textWidth, previewWidth) * 0.5f);
            paintSize = neonView.getPaintRect().width();
        }
        else if ((direction == GlowSweep.UP) || (direction == GlowSweep.DOWN)) {
            outWidth = (int) neonView.outWidth;
            halfSize = (int) Math.ceil(Math.min(neonView.textHeight, previewHeight) * 0.5f);
            paintSize = neonView.getPaintRect().height();
        }
        else {
            return inputAnimator;
        }
        sweepBegin = outWidth + halfSize;
        sweepDistance = paintSize + halfSize - outWidth;
        duration1 = (float) ((GlowSweep) inputAnimator).animator.getDuration() * sweepDistance
                    / ((GlowSweep) inputAnimator).sweepDistance;
        repeatCount = ((ValueAnimator) inputAnimator.animator).getRepeatCount();
        resizedAnimator = new GlowSweep(direction, outWidth, sweepBegin, sweepDistance);
        resizedAnimator.animator.setDuration(Math.round(duration1));
        ((ValueAnimator) resizedAnimator.animator).setRepeatCount(repeatCount);
        return resizedAnimator;
    }

    /**
     * With no drawing it opens the text dialog; otherwise it toggles the text menu.
     */
    View.OnClickListener textClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (drawing == null) {
                new EditTextFragment().show(fragmentManager, "editText");
            }
            else {
                if (mainMenuId == R.id.textMenuLayout) {
                    setMainMenu(0);
                }
                else {
                    setMainMenu(R.id.textMenuLayout);
                }
            }
        }
    };

    /**
     * The size menu opens only for non-blank text, because its bars act on laid-out text; a second
     * click closes it.
     */
    View.OnClickListener widthClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainMenuId == R.id.sizeMenuLayout) {
                setMainMenu(0);
            }
            else if ((drawing != null) && (drawing.text != null) && !drawing.text.trim().isEmpty()) {
                setMainMenu(R.id.sizeMenuLayout);
            }
        }
    };

    /**
     * The play menu likewise opens only for non-blank text and closes on a second click.
     */
    View.OnClickListener playClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainMenuId == R.id.playMenuLayout) {
                setMainMenu(0);
            }
            else if ((drawing != null) && (drawing.text != null) && !drawing.text.trim().isEmpty()) {
                setMainMenu(R.id.playMenuLayout);
            }
        }
    };

    View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (drawing != null) new SaveDialogFragment().show(fragmentManager, "saveSetting");
        }
    };

    /**
     * Toggles between pause and resume; when no animation object exists it does nothing, so a
     * stopped preview stays stopped.
     */
    View.OnClickListener runClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((drawing != null) && (drawing.text != null) && !drawing.text.trim().isEmpty()) {
                if (drawing.isPlaying) {
                    pauseAnimate(drawing, false);
                }
                else if ((blinkAnimation != null) || (scrollAnimation != null) || (neonAnimator != null)) {
                    resumeAnimate(drawing);
                }
            }
        }
    };

    /**
     * Preloads the interstitial if it is idle, then opens the full-screen player with the drawing;
     * onActivityResult shows the ad when the player returns RESULT_OK.
     */
    View.OnClickListener fullScreenClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (drawing != null) {
                String myName = getPackageName();
                Intent intentTo;

                if ((interAd != null) && !interAd.isLoaded() && !interAd.isLoading()) {
                    interAd.loadAd(adRequest);
                }
                intentTo = new Intent(view.getContext(), NeonPlay.class);
                intentTo.putExtra(myName + ".drawing", drawing);
                intentTo.putExtra(myName + ".imageIdName", imageIdName);
                intentTo.putExtra(myName + ".isPlaying", drawing.isPlaying);
                startActivityForResult(intentTo, REQUEST_PLAY);
            }
        }
    };

    /**
     * Pausing with an image update before the edit makes the next start rebuild the bitmap for the
     * new text.
     */
    View.OnClickListener editClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pauseAnimate(drawing, true);
            new EditTextFragment().show(fragmentManager, "editText");
        }
    };

    /**
     * Returns early when the font is unchanged, which also absorbs a callback for the selection
     * made in setTextMenu. If the new font cannot give the current bold or italic style, a message
     * is shown and the drawing takes the style the typeface actually has; the check boxes are then
     * set to match.
     */
    AdapterView.OnItemSelectedListener SelectTextFont = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View fontView, int fontId, long id) {
            CheckBox boldCheck, italicCheck;
            Typeface faceFont;
            boolean pauseWait;

            if (drawing.textFont == fontId) return;
            drawing.textFont = fontId;
            faceFont = Drawing.GetTypeface(fontView.getContext(), drawing.textFont,
                                                                      drawing.textBold, drawing.textItalic);
            if ((drawing.textBold != faceFont.isBold()) || (drawing.textItalic != faceFont.isItalic())) {
                Toast.makeText(fontView.getContext(), R.string.styleNotSupported, Toast.LENGTH_LONG).show();
            }
            drawing.textBold = faceFont.isBold();
            drawing.textItalic = faceFont.isItalic();
            // Each change to the look follows the same order: pause with image update, redraw,
            // then resume only if it was playing, so motion restarts with a bitmap of the new
            // text.
            pauseWait = pauseAnimate(drawing, true);
            drawText(drawing);
            if (pauseWait) resumeAnimate(drawing);
            boldCheck = findViewById(R.id.textBoldCheck);
            boldCheck.setChecked(drawing.textBold);
            italicCheck = findViewById(R.id.textItalicCheck);
            italicCheck.setChecked(drawing.textItalic);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    };

    /**
     * Requests the toggled bold style. Turning bold off always succeeds, and turning it on
     * succeeds only if the returned typeface is bold; otherwise a message is shown. The check box
     * is reset from the drawing in both cases, because the click has already toggled it.
     */
    View.OnClickListener boldClick = new View.OnClickListener() {
        @Override
        public void onClick(View checkBoldView) {
            CheckBox checkBold;
            boolean pauseWait;
            Typeface faceFont;

            faceFont = Drawing.GetTypeface(checkBoldView.getContext(), drawing.textFont,
                                                                       !drawing.textBold, drawing.textItalic);
            if (drawing.textBold || faceFont.isBold()) {
                drawing.textBold = faceFont.isBold();
                pauseWait = pauseAnimate(drawing, true);
                drawText(drawing);
                if (pauseWait) resumeAnimate(drawing);
            }
            else {
                Toast.makeText(checkBoldView.getContext(), R.string.styleNotSupported, Toast.LENGTH_LONG).show();
            }
            checkBold = findViewById(R.id.textBoldCheck);
            checkBold.setChecked(drawing.textBold);
        }
    };

    /**
     * Same rule as bold, applied to italic.
     */
    View.OnClickListener italicClick = new View.OnClickListener() {
        @Override
        public void onClick(View checkItalicView) {
            CheckBox checkItalic;
            boolean pauseWait;
            Typeface faceFont;

            faceFont = Drawing.GetTypeface(checkItalicView.getContext(), drawing.textFont,
                                                                         drawing.textBold, !drawing.textItalic);
            if (drawing.textItalic || faceFont.isItalic()) {
                drawing.textItalic = faceFont.isItalic();
                pauseWait = pauseAnimate(drawing, true);
                drawText(drawing);
                if (pauseWait) resumeAnimate(drawing);
            }
            else {
                Toast.makeText(checkItalicView.getContext(), R.string.styleNotSupported, Toast.LENGTH_LONG).show();
            }
            checkItalic = findViewById(R.id.textItalicCheck);
            checkItalic.setChecked(drawing.textItalic);
        }
    };

    /**
     * Mode 2 is fill and mode 1 is outline, matching the radio buttons in setTextMenu.
     */
    View.OnClickListener fillClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean pauseWait;

            drawing.mode = 2;
            pauseWait = pauseAnimate(drawing, true);
            drawText(drawing);
            if (pauseWait) resumeAnimate(drawing);
        }
    };

    View.OnClickListener outlineClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean pauseWait;

            drawing.mode = 1;
            pauseWait = pauseAnimate(drawing, true);
            drawText(drawing);
            if (pauseWait) resumeAnimate(drawing);
        }
    };

    View.OnClickListener mainColorClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new ColorDialogFragment().show(fragmentManager, "mainColor");
        }
    };

    /**
     * Text colour is part of the bitmap, so this pause asks for an image update.
     */
    void setMainColor(int color) {
        boolean pauseWait;

        DrawMainButtonColor(color);
        pauseWait = pauseAnimate(drawing, true);
        drawing.mainColor = color;
        neonView.setMainColor(color);
        if (pauseWait) resumeAnimate(drawing);
    }

    /**
     * Background colour is painted on the layout, not the text bitmap, so this pause keeps the
     * bitmap.
     */
    void setBackColor(int color) {
        boolean pauseWait;

        DrawBackButtonColor(color);
        pauseWait = pauseAnimate(drawing, false);
        drawing.backColor = color;
        drawBackgroundColor(color);
        if (pauseWait) resumeAnimate(drawing);
    }

    View.OnClickListener backColorClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new ColorDialogFragment().show(fragmentManager, "backColor");
        }
    };

    /**
     * On Android 6 and later without read permission it only asks for it; the user must tap again
     * after granting, since onRequestPermissionsResult only shows a message. It also preloads the
     * interstitial that is shown when the image editor returns.
     */
    View.OnClickListener backImageClicker = new View.OnClickListener() {
        @Override
        public void onClick(View textView) {
            // Implicitly allowed target is : ACTION_GET_CONTENT, category: OPENABLE
            Intent imageIntent;
            String chooserMsg;
            Context context = textView.getContext();

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) &&
                (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                   PERMISSION_READ_EXTERNAL_STORAGE);
                return;
            }

            if ((interAd != null) && !interAd.isLoaded() && !interAd.isLoading()) {
                interAd.loadAd(adRequest);
            }
            try {
                imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
                imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
                imageIntent.setType("image/*");

                chooserMsg = context.getResources().getString(R.string.imageChooser);
                imageIntent = Intent.createChooser(imageIntent, chooserMsg);
                startActivityForResult(imageIntent, REQUEST_BACK_IMAGE);
            }
            catch (ActivityNotFoundException e) {
                Util.ShowToastMessage(context, R.string.targetLaunchErr);
            }
        }
    };

    /**
     * Marks the drawing as having no background and uses id "0", so drawBackground recycles the
     * bitmap and deletes its file; then the erase button is hidden.
     */
    View.OnClickListener backImageEraser = new View.OnClickListener() {
        @Override
        public void onClick(View xButton) {
            drawing.hasBackground = false;
            imageIdName = "0";
            drawBackground(drawing, imageIdName);
            xButton.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Each size bar maps 0..max to a 0..1 fraction and reacts only to user drags, so setProgress
     * calls in setSizeMenu are ignored. A drag pauses with an image update, and nothing resumes
     * when it ends, so the user restarts motion with the run button.
     */
    SeekBar.OnSeekBarChangeListener adjustSize = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int maxProgress;
            float textHeight;

            if (!fromUser) return;
            maxProgress = seekBar.getMax();
            // Progress 0 is raised to 1 so the height is never zero; with max 100 the smallest
            // height is 0.01.
            if (progress == 0) progress = 1;
            drawing.height = (float) progress / maxProgress;
            textHeight = Math.min(previewWidth, previewHeight) * drawing.height;
            neonView.setTextHeight(textHeight);
            // Outline width and spread are set again before setPaintLayout, in the same order
            // drawText uses.
            neonView.setOutlineWidth(drawing.outlineWidth);
            neonView.setGlowSpread(drawing.glowSpread);
            neonView.setPaintLayout();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            pauseAnimate(drawing, true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    SeekBar.OnSeekBarChangeListener adjustWidth = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int maxProgress;

            if (!fromUser) return;
            maxProgress = seekBar.getMax();
            // Outline width becomes progress / max, e.g. 25 of 100 gives 0.25, and a new layout
            // follows.
            drawing.outlineWidth = (float) progress / maxProgress;
            neonView.setOutlineWidth(drawing.outlineWidth);
            neonView.setGlowSpread(drawing.glowSpread);
            neonView.setPaintLayout();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            pauseAnimate(drawing, true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    SeekBar.OnSeekBarChangeListener adjustSpread = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int maxProgress;

            if (!fromUser) return;
            maxProgress = seekBar.getMax();
            drawing.glowSpread = (float) progress / maxProgress;
            neonView.setGlowSpread(drawing.glowSpread);
            neonView.setPaintLayout();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            pauseAnimate(drawing, true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Brightness needs no new layout, so setPaintLayout is not called here.
     */
    SeekBar.OnSeekBarChangeListener adjustBright = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int maxProgress;

            if (!fromUser) return;
            maxProgress = seekBar.getMax();
            drawing.brightness = (float) progress / maxProgress;
            neonView.setBrightness(drawing.brightness);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            pauseAnimate(drawing, true);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Switching tabs shows the chosen group's stored direction. The extra button maps to whichever
     * glow group was unlocked, and any other value leaves direction 0, the stop button.
     */
    RadioGroup.OnCheckedChangeListener animationChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int playIndex = 0, dirIndex = 0;

            switch (checkedId) {
                case R.id.blinkButton:
                    playIndex = Neon.BLINK;
                    dirIndex = drawing.blinkId;
                    break;
                case R.id.scrollButton:
                    playIndex = Neon.SCROLL;
                    dirIndex = drawing.scrollId;
                    break;
                case R.id.extraRadioButton:
                    playIndex = playMoreGroupId;
                    if (playIndex == Neon.GLOW_PULSE) {
                        dirIndex = drawing.glowPulseId;
                    }
                    else if (playIndex == Neon.GLOW_SWEEP) {
                        dirIndex = drawing.glowSweepId;
                    }
                    break;
                default:
                    break;
            }
            setDirButtonColor(dirButtonIds[dirIndex]);
            playGroupId = playIndex;
            setPlayMenu(drawing, playIndex);
        }
    };

    /**
     * Pauses motion and tells the dialog whether a rewarded ad is ready. If an ad exists but is
     * not loaded, it starts loading and disables the button until the load callback enables it
     * again.
     */
    View.OnClickListener morePlayClicker = new View.OnClickListener() {
        @Override
        public void onClick(View playButton) {
            PlayMoreDialogFragment playDialog;
            Bundle bundle;
            boolean rewardAdLoaded;

            pauseAnimate(drawing, false);
            bundle = new Bundle();
            rewardAdLoaded = ((rewardedAd != null) && rewardedAd.isLoaded());
            if ((rewardedAd != null) && !rewardedAd.isLoaded()) {
                rewardedAd.loadAd(adRequest, adLoadCallback);
                enableMorePlay(false);
            }
            bundle.putBoolean("rewardAdLoaded", rewardAdLoaded);
            playDialog = new PlayMoreDialogFragment();
            playDialog.setArguments(bundle);
            playDialog.show(fragmentManager, "playMore");
        }
    };

    /**
     * The fields are scratch values shared across clicks. Stop clears only the blink id and ends
     * only that animation; a direction first stops any glow effect, then builds and starts a new
     * blink with the same timing as animateText.
     */
    View.OnClickListener setBlinkDirection = new View.OnClickListener() {
        int speedRange, blinkSpeed, duration;

        @Override
        public void onClick(View view) {
            int buttonID, errorID;
            float beginScale;

            buttonID = view.getId();
            setDirButtonColor(buttonID);
            switch (buttonID) {
                case R.id.stopButton:
                    if (drawing.blinkId != 0) {
                        drawing.blinkId = 0;
                        if (blinkAnimation != null) {
                            if (stopAnimation(blinkAnimation)) drawing.isPlaying = false;
                        }
                    }
                    return;
                case R.id.leftButton:
                    drawing.blinkId = 1;
                    break;
                case R.id.rightButton:
                    drawing.blinkId = 2;
                    break;
                case R.id.topButton:
                    drawing.blinkId = 3;
                    break;
                case R.id.bottomButton:
                    drawing.blinkId = 4;
                    break;
                default:
                    break;
            }
            // Stop any glow animation before blinking
            if ((drawing.glowPulseId != 0) || (drawing.glowSweepId != 0)) {
                drawing.glowPulseId = 0;
                drawing.glowSweepId = 0;
                drawing.isPlaying = false;
                stopAnimator();
            }

            speedRange = blinkMode.speedMax - blinkMode.speedMin;
            blinkSpeed = drawing.blinkSpeed;
            beginScale = 0.8f * (blinkMode.speedMax - blinkSpeed) / speedRange + 0.1f;
            duration = Math.round(blinkSpeed * beginScale);
            // blinkSpeed is reused to hold the duration, after the offset has been taken from the
            // original period.
            blinkSpeed = Math.round((long) blinkSpeed * (1.0f - beginScale));
            blinkAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.blink);
            blinkAnimation.setStartOffset(duration);
            blinkAnimation.setDuration(blinkSpeed);
            errorID = startAnimation(withImageUpdate);
            drawing.isPlaying = errorID == 0;
            if (errorID != 0) Util.ShowToastMessage(view.getContext(), errorID);
        }
    };

    /**
     * Speed is applied only on release. Progress is inverted, blinkSpeed = speedMax - progress, so
     * moving right shortens the period. A running set is restarted so the new offset and duration
     * take effect.
     */
    SeekBar.OnSeekBarChangeListener adjustBlinkSpeed = new SeekBar.OnSeekBarChangeListener() {
        int speedRange, blinkSpeed;
        long offset, duration;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress;
            float beginScale;

            progress = seekBar.getProgress();
            drawing.blinkSpeed = blinkMode.speedMax - progress;
            if (blinkAnimation == null) return;
            speedRange = blinkMode.speedMax - blinkMode.speedMin;
            blinkSpeed = blinkMode.speedMax - drawing.blinkSpeed;
            beginScale = 0.8f * blinkSpeed / speedRange + 0.1f;
            blinkSpeed = drawing.blinkSpeed;
            offset = Math.round(blinkSpeed * beginScale);
            duration = Math.round(blinkSpeed * (1.0f - beginScale));
            blinkAnimation.setStartOffset(offset);
            blinkAnimation.setDuration(duration);
            if (neonView.getAnimation() != null) neonView.startAnimation(animationSet);
        }
    };

    /**
     * Computes the pass duration from the current paint rectangle, records scrollRect, stops any
     * glow effect, and starts a new endless scroll. Stop clears only the scroll.
     */
    View.OnClickListener setScrollDirection = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int buttonId, paintWidth, paintHeight, windowWidth, windowHeight, errorID = 0, pixelSpan = 0;
            long duration = 0;
            float pixelSpeed;
            Rect paintRect;

            buttonId = view.getId();
            setDirButtonColor(buttonId);
            paintRect = neonView.getPaintRect();
            paintWidth = paintRect.width();
            paintHeight = paintRect.height();
            windowWidth = previewWidth + paintWidth;
            windowHeight = previewHeight + paintHeight;
            pixelSpeed = drawing.scrollSpeed * screenDensity;
            switch (buttonId) {
                case R.id.leftButton:
                    drawing.scrollId = Animate.LEFT;
                    pixelSpan = windowWidth;
                    break;
                case R.id.rightButton:
                    drawing.scrollId = Animate.RIGHT;
                    pixelSpan = windowWidth;
                    break;
                case R.id.topButton:
                    drawing.scrollId = Animate.UP;
                    pixelSpan = windowHeight;
                    break;
                case R.id.bottomButton:
                    drawing.scrollId = Animate.DOWN;
                    pixelSpan = windowHeight;
                    break;
                case R.id.stopButton:
                    if (drawing.scrollId != 0) {
                        drawing.scrollId = 0;
                        if (scrollAnimation != null) {
                            if (stopAnimation(scrollAnimation)) drawing.isPlaying = false;
                        }
                    }
                    return;
                default:
                    break;
            }
            // Portrait example: previewWidth 1080 plus paintWidth 420 gives 1500 pixels, which at
            // speed 100, density 3 and previewRatio 1.78 gives about 1000 * 1.78 * 1500 / 300 =
            // 8889 ms.
            duration = Math.round(1000 * previewRatio * pixelSpan / pixelSpeed);
            scrollRect = paintRect;
            if ((drawing.glowPulseId != 0) || (drawing.glowSweepId != 0)) {
                drawing.glowPulseId = 0;
                drawing.glowSweepId = 0;
                drawing.isPlaying = false;
                stopAnimator();
            }

            scrollAnimation = Animate.scroll(drawing.scrollId, paintWidth, paintHeight,
                                                               previewWidth, previewHeight);
            scrollAnimation.setRepeatCount(Animation.INFINITE);
            scrollAnimation.setDuration(duration);
            errorID = startAnimation(withImageUpdate);
            drawing.isPlaying = errorID == 0;
            if (errorID != 0) Util.ShowToastMessage(view.getContext(), errorID);
        }
    };

    /**
     * Here speed grows with progress, scrollSpeed = progress + speedMin. Only the duration is
     * recomputed, as in setScrollDirection; the travel stays as built.
     */
    SeekBar.OnSeekBarChangeListener adjustScrollSpeed = new SeekBar.OnSeekBarChangeListener() {
        int paintWidth, paintHeight, windowWidth, windowHeight, pixelSpan;
        float pixelSpeed;
        long duration;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress;

            progress = seekBar.getProgress();
            drawing.scrollSpeed = progress + scrollMode.speedMin;
            if (scrollAnimation == null) return;
            paintWidth = neonView.getPaintRect().width();
            paintHeight = neonView.getPaintRect().height();
            windowWidth = previewWidth + paintWidth;
            windowHeight = previewHeight + paintHeight;
            pixelSpan = (drawing.scrollId < 3) ? windowWidth : windowHeight;
            pixelSpeed = drawing.scrollSpeed * screenDensity;
            duration = Math.round(1000 * previewRatio * pixelSpan / pixelSpeed);
            scrollAnimation.setDuration(duration);
            if (neonView.getAnimation() != null) neonView.startAnimation(animationSet);
        }
    };

    /**
     * Stop clears only the pulse. A direction first stops blink and scroll; passing animationSet,
     * a set or null, makes stopAnimation end everything. It then starts a new endless pulse whose
     * period is glowPulseSpeed.
     */
    View.OnClickListener setGlowPulseDirection = new View.OnClickListener() {
        long duration;

        @Override
        public void onClick(View view) {
            int buttonId, errorID = 0;

            buttonId = view.getId();
            setDirButtonColor(buttonId);
            switch (buttonId) {
                case R.id.leftButton:
                    drawing.glowPulseId = 1;
                    break;
                case R.id.rightButton:
                    drawing.glowPulseId = 2;
                    break;
                case R.id.topButton:
                    drawing.glowPulseId = 3;
                    break;
                case R.id.bottomButton:
                    drawing.glowPulseId = 4;
                    break;
                case R.id.stopButton:
                    if (drawing.glowPulseId != 0) {
                        drawing.glowPulseId = 0;
                        drawing.isPlaying = false;
                        stopAnimator();
                    }
                    return;
                default:
                    break;
            }
            // Stop blink and scroll animations before glowing
            if ((drawing.blinkId != 0) || (drawing.scrollId != 0)) {
                drawing.blinkId = 0;
                drawing.scrollId = 0;
                drawing.isPlaying = false;
                stopAnimation(animationSet);
            }

            duration = drawing.glowPulseSpeed;
            neonAnimator = new GlowPulse();
            ((ValueAnimator) neonAnimator.animator).setRepeatCount(ValueAnimator.INFINITE);
            neonAnimator.animator.setDuration(duration);
            errorID = startAnimator(withImageUpdate, drawing.isPlaying);
            drawing.isPlaying = errorID == 0;
            if (errorID != 0) Util.ShowToastMessage(view.getContext(), errorID);
        }
    };

    /**
     * Inverted like blink, so a larger progress gives a shorter period. A running animator is
     * cancelled and started again so the new duration applies.
     */
    SeekBar.OnSeekBarChangeListener adjustGlowPulseSpeed = new SeekBar.OnSeekBarChangeListener() {
        long duration;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress;

            progress = seekBar.getProgress();
            drawing.glowPulseSpeed = glowPulseMode.speedMax - progress;
            if (neonAnimator == null) return;
            duration = drawing.glowPulseSpeed;
            neonAnimator.animator.setDuration(duration);
            if (neonAnimator.animator.isStarted()) {
                neonAnimator.animator.cancel();
                neonAnimator.animator.start();
            }
        }
    };

    /**
     * For left or right, sweepDistance first holds half the visible text width; sweepBegin is
     * taken from it before it becomes the travel. Top and bottom do the same with heights, giving
     * the values animateText computes.
     */
    View.OnClickListener setGlowSweepDirection = new View.OnClickListener() {
        int outWidth, sweepBegin, sweepDistance;
        long duration;

        @Override
        public void onClick(View view) {
            int buttonId, paintWidth, paintHeight, errorID = 0;
            float sweepPixels;

            buttonId = view.getId();
            setDirButtonColor(buttonId);
            paintWidth = neonView.getPaintRect().width();
            paintHeight = neonView.getPaintRect().height();
            outWidth = (int) neonView.outWidth;
            switch (buttonId) {
                case R.id.leftButton:
                case R.id.rightButton:
                    drawing.glowSweepId = (buttonId == R.id.leftButton) ? GlowSweep.LEFT : GlowSweep.RIGHT;
                    sweepDistance = (int) Math.ceil(Math.min(neonView.textWidth, previewWidth) * 0.5f);
                    sweepBegin = outWidth + sweepDistance;
                    sweepDistance += paintWidth - outWidth;
                    break;
                case R.id.topButton:
                case R.id.bottomButton:
                    drawing.glowSweepId = (buttonId == R.id.topButton) ? GlowSweep.UP : GlowSweep.DOWN;
                    sweepDistance = (int) Math.ceil(Math.min(neonView.textHeight, previewHeight) * 0.5f);
                    sweepBegin = outWidth + sweepDistance;
                    sweepDistance += paintHeight - outWidth;
                    break;
                case R.id.stopButton:
                    if (drawing.glowSweepId != 0) {
                        drawing.glowSweepId = 0;
                        drawing.isPlaying = false;
                        stopAnimator();
                    }
                    return;
                default:
                    // An unknown id gives a zero-length sweep.
                    sweepBegin = 0;
                    sweepDistance = 0;
                    break;
            }
            // Stop blink and scroll animations before sweeping the glow
            if ((drawing.blinkId != 0) || (drawing.scrollId != 0)) {
                drawing.blinkId = 0;
                drawing.scrollId = 0;
                drawing.isPlaying = false;
                stopAnimation(animationSet);
            }

            sweepPixels = drawing.glowSweepSpeed * screenDensity;
            duration = Math.round(1000 * previewRatio * sweepDistance / sweepPixels);
            neonAnimator = new GlowSweep(drawing.glowSweepId, outWidth, sweepBegin, sweepDistance);
            neonAnimator.animator.setDuration(duration);
            ((ValueAnimator) neonAnimator.animator).setRepeatCount(ValueAnimator.INFINITE);
            errorID = startAnimator(withImageUpdate, drawing.isPlaying);
            drawing.isPlaying = errorID == 0;
            if (errorID != 0) Util.ShowToastMessage(view.getContext(), errorID);
        }
    };

    /**
     * Speed grows with progress. The cast requires the current neonAnimator to be a GlowSweep,
     * whose stored sweepDistance sets the travel for the new duration.
     */
    SeekBar.OnSeekBarChangeListener adjustGlowSweepSpeed = new SeekBar.OnSeekBarChangeListener() {
        float sweepPixels;
        long duration;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress;

            progress = seekBar.getProgress();
            drawing.glowSweepSpeed = progress + glowSweepMode.speedMin;
            if (neonAnimator == null) return;
            sweepPixels = drawing.glowSweepSpeed * screenDensity;
            duration = Math.round(1000 * previewRatio * ((GlowSweep) neonAnimator).sweepDistance / sweepPixels);
            neonAnimator.animator.setDuration(duration);
            if (neonAnimator.animator.isStarted()) {
                neonAnimator.animator.cancel();
                neonAnimator.animator.start();
            }
        }
    };

    /**
     * Field initialisers run in textual order, so these must stay after the listener fields they
     * capture, or they would capture null. playMode is indexed by play group id and holds nothing
     * at 0.
     */
    PlayMode blinkMode = new PlayMode(Neon.BLINK_MIN, Neon.BLINK_TYP, Neon.BLINK_MAX, R.id.blinkButton, setBlinkDirection, adjustBlinkSpeed);
    PlayMode scrollMode = new PlayMode(Neon.SCROLL_MIN, Neon.SCROLL_TYP, Neon.SCROLL_MAX, R.id.scrollButton, setScrollDirection, adjustScrollSpeed);
    PlayMode glowPulseMode = new PlayMode(Neon.GLOW_PULSE_MIN, Neon.GLOW_PULSE_TYP, Neon.GLOW_PULSE_MAX, R.id.extraRadioButton, setGlowPulseDirection, adjustGlowPulseSpeed);
    PlayMode glowSweepMode = new PlayMode(Neon.GLOW_SWEEP_MIN, Neon.GLOW_SWEEP_TYP, Neon.GLOW_SWEEP_MAX, R.id.extraRadioButton, setGlowSweepDirection, adjustGlowSweepSpeed);
    PlayMode[] playMode = {null, blinkMode, scrollMode, glowPulseMode, glowSweepMode};

    /**
     * Rejects text with more than LINE_COUNT_MAX lines; blank text skips the check. The first text
     * creates the Drawing with default speeds from the play modes. The text menu is opened or
     * refreshed, then the text is drawn and animated, or all animation stops when the text is
     * blank.
     */
    void showText(String selectedText) {
        String[] textLines;

        if (!selectedText.trim().isEmpty()) {
            // Splits on newlines only; String.split drops trailing empty strings, so trailing
            // blank lines do not count.
            textLines = selectedText.split("[\n]");
            if (textLines.length > LINE_COUNT_MAX) {
                Toast.makeText(this, R.string.tooManyLines, Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (drawing == null) {
            drawing = new Drawing(TEXT, 2, DEFAULT_HEIGHT, DEFAULT_WIDTH);
            drawing.blinkSpeed = blinkMode.speed;
            drawing.scrollSpeed = scrollMode.speed;
            drawing.glowPulseSpeed = glowPulseMode.speed;
            drawing.glowSweepSpeed = glowSweepMode.speed;
        }
        drawing.text = selectedText;
        if (mainMenuId == R.id.textMenuLayout) {
            TextView textItem = findViewById(R.id.textItem);
            textItem.setText(selectedText);
        }
        else {
            setMainMenu(R.id.textMenuLayout);
        }

        drawText(drawing);
        if (selectedText.trim().isEmpty()) stopAllAnimations();
        else animateText(drawing);
    }

    /**
     * A disabled button is drawn at 30% opacity.
     */
    void enableMorePlay(boolean enabled) {
        View morePlayButton = findViewById(R.id.morePlayButton);
        morePlayButton.setAlpha(enabled ? 1.0f : 0.3f);
        morePlayButton.setEnabled(enabled);
    }

    /**
     * When no ad is ready it starts a load, disables the button and returns false. Otherwise it
     * remembers the requested group for onUserEarnedReward and shows the ad.
     */
    boolean showRewardAds(int itemId) {
        if (rewardedAd == null) {
            createAndLoadRewardedAd();
            enableMorePlay(false);
            return false;
        }
        if (!rewardedAd.isLoaded()) {
            rewardedAd.loadAd(adRequest, adLoadCallback);
            enableMorePlay(false);
            return false;
        }
        rewardItemId = itemId;
        rewardedAd.show(this, rewardedAdCallback);
        return true;
    }

    /**
     * Group 0 is ignored. Any running glow effect is stopped so the unlocked group starts from
     * stop, then that group becomes both the extra group and the current one.
     */
    void setPlayMoreGroup(int groupId) {
        if (groupId == 0) return;
        if ((drawing.glowPulseId != 0) || (drawing.glowSweepId != 0)) {
            drawing.glowPulseId = 0;
            drawing.glowSweepId = 0;
            drawing.isPlaying = false;
            stopAnimator();
        }
        playMoreGroupId = groupId;
        playGroupId = groupId;
        setPlayMenu(drawing, playGroupId);
    }

    /**
     * Text input dialog: OK passes the field's text to showText, and cancel changes nothing.
     */
    public static class EditTextFragment extends AppCompatDialogFragment {
        AppCompatEditText editText;
        MainEdit host;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialogBuilder;
            host = (MainEdit) getActivity();

            this.editText = new AppCompatEditText(host);
            dialogBuilder = new AlertDialog.Builder(host);
            dialogBuilder.setView(editText);
            dialogBuilder.setPositiveButton(android.R.string.ok, textShower);
            dialogBuilder.setNegativeButton(android.R.string.cancel, null);

            return dialogBuilder.create();
        }

        @Override
        public void onStart() {
            Window dialogWindow;

            dialogWindow = getDialog().getWindow();
            // Asks for the soft keyboard and fills the field with the current text, so reopening
            // shows what was typed.
            if (dialogWindow != null) dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            if ((host.drawing != null) && (host.drawing.text != null)) editText.setText(host.drawing.text);
            editText.requestFocus();
            super.onStart();
        }

        DialogInterface.OnClickListener textShower = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonID) {
                String selectedText;

                selectedText = editText.getText().toString();
                host.showText(selectedText);
            }
        };
    }

    /**
     * Offers the two glow groups. Each button's tag carries its group id, which the click listener
     * reads back.
     */
    public static class PlayMoreDialogFragment extends AppCompatDialogFragment {
        MainEdit host;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialogBuilder;
            View messageView, playButton;

            host = (MainEdit) getActivity();

            try {
                messageView = host.getLayoutInflater().inflate(R.layout.dialog_play_more, null);
            }
            catch (OutOfMemoryError e) {
                return super.onCreateDialog(savedInstanceState);
            }
            catch (InflateException e) {
                return super.onCreateDialog(savedInstanceState);
            }
            playButton = messageView.findViewById(R.id.glowPulseButton);
            playButton.setTag(Integer.valueOf(Neon.GLOW_PULSE));
            playButton.setOnClickListener(playMoreAdShower);
            playButton = messageView.findViewById(R.id.glowSweepButton);
            playButton.setTag(Integer.valueOf(Neon.GLOW_SWEEP));
            playButton.setOnClickListener(playMoreAdShower);
            dialogBuilder = new AlertDialog.Builder(host);
            dialogBuilder.setView(messageView);
            return dialogBuilder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            Bundle arguments = getArguments();
            // The buttons start enabled only if the ad was loaded when the dialog opened; the load
            // callback can enable them later.
            enablePlayMoreGroups((arguments != null) && arguments.getBoolean("rewardAdLoaded"));
        }

        /**
         * Lets the ad callbacks act on the dialog only while it is actually on screen.
         */
        boolean dialogIsShowing() {
            Dialog dialog = getDialog();
            return (dialog != null) && dialog.isShowing();
        }

        void enablePlayMoreGroups(boolean enabled) {
            Dialog dialog;
            View playButton;
            float alpha;

            dialog = getDialog();
            ((TextView) dialog.findViewById(R.id.rewardMsg))
                    .setText(enabled ? R.string.rewardReadyMsg : R.string.rewardWaitMsg);
            alpha = enabled ? 1.0f : 0.3f;
            playButton = dialog.findViewById(R.id.glowPulseButton);
            playButton.setAlpha(alpha);
            playButton.setEnabled(enabled);
            playButton = dialog.findViewById(R.id.glowSweepButton);
            playButton.setAlpha(alpha);
            playButton.setEnabled(enabled);
        }

        View.OnClickListener playMoreAdShower = new View.OnClickListener() {
            @Override
            public void onClick(View playButton) {
                int groupId = (Integer) playButton.getTag();
                // When the ad cannot be shown, the buttons stay disabled until it loads.
                if (!host.showRewardAds(groupId)) enablePlayMoreGroups(false);
            }
        };

        /**
         * Applies the tagged group directly and closes the dialog, without an ad.
         */
        View.OnClickListener playMoreSetter = new View.OnClickListener() {
            @Override
            public void onClick(View playButton) {
                int groupId = (Integer) playButton.getTag();
                host.setPlayMoreGroup(groupId);
                dismiss();
            }
        };
    }

    /**
     * The fragment tag, mainColor or backColor, chooses which of the drawing's colours is edited.
     */
    public static class ColorDialogFragment extends AppCompatDialogFragment {
        String tag;
        MainEdit host;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog;
            ColorPickerDialog.OnColorClickListener onColorClickListener = null;

            host = (MainEdit) getActivity();
            tag = getTag();
            if (tag.equals("mainColor")) onColorClickListener = mainColorSelector;
            else if (tag.equals("backColor")) onColorClickListener = backColorSelector;
            dialog = new ColorPickerDialog(getContext(), R.style.Theme_AppCompat_Dialog, onColorClickListener);
            return dialog;
        }

        @Override
        public void onStart() {
            Window dialogWindow;

            dialogWindow = getDialog().getWindow();
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            super.onStart();

            // Preselects the current colour after super.onStart, once the dialog exists; without a
            // drawing the picker keeps its own default.
            if (host.drawing != null) {
                int color = Color.BLACK;
                if (tag.equals("mainColor")) color = host.drawing.mainColor;
                else if (tag.equals("backColor")) color = host.drawing.backColor;
                ((ColorPickerDialog) getDialog()).setPickColor(color);
            }
        }

        ColorPickerDialog.OnColorClickListener mainColorSelector = new ColorPickerDialog.OnColorClickListener() {
            @Override
            public void onColorClick(int color) {
                host.setMainColor(color);
            }
        };

        ColorPickerDialog.OnColorClickListener backColorSelector = new ColorPickerDialog.OnColorClickListener() {
            @Override
            public void onColorClick(int color) {
                host.setBackColor(color);
            }
        };
    }

    /**
     * Back confirmation: clear reverts the editor to empty, exit finishes the activity, and cancel
     * does nothing.
     */
    public static class BackDialogFragment extends AppCompatDialogFragment {
        MainEdit host;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialogBuilder;
            View messageView;

            host = (MainEdit) getActivity();

            try {
                messageView = host.getLayoutInflater().inflate(R.layout.dialog_backey, null);
            }
            catch (OutOfMemoryError e) {
                return super.onCreateDialog(savedInstanceState);
            }
            catch (InflateException e) {
                return super.onCreateDialog(savedInstanceState);
            }
            dialogBuilder = new AlertDialog.Builder(host);
            dialogBuilder.setView(messageView);
            dialogBuilder.setTitle(R.string.backDialogTitle);
            dialogBuilder.setPositiveButton(R.string.clear, editReverter);
            dialogBuilder.setNeutralButton(R.string.exit, editExiter);
            dialogBuilder.setNegativeButton(android.R.string.cancel, null);
            return dialogBuilder.create();
        }

        DialogInterface.OnClickListener editReverter = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonID) {
                host.revertEdit();
            }
        };

        DialogInterface.OnClickListener editExiter = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonID) {
                dialog.dismiss();
                host.finish();
            }
        };
    }

    /**
     * Returns the editor to its empty start. With drawing null, back leaves directly and the text
     * button opens the text dialog again.
     */
    void revertEdit() {
        stopAllAnimations();
        neonView.setNeonText(null, null);
        clearBackground();
        setMainMenu(0);
        playGroupId = 0;
        playMoreGroupId = 0;
        drawing = null;
        imageIdName = null;
    }

    @Override
    public void onBackPressed() {
        // Without a drawing there is nothing to lose, so back leaves at once; otherwise a
        // confirmation dialog is shown.
        if ((drawing == null) || ((fragmentManager = getSupportFragmentManager()) == null)) {
            super.onBackPressed();
        }
        else {
            new BackDialogFragment().show(fragmentManager, "backey");
        }
    }

    /**
     * Positive saves a new entry and negative updates the entry the editor was opened with; both
     * go to saveSetting with the button id.
     */
    public static class SaveDialogFragment extends AppCompatDialogFragment {
        MainEdit host;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialogBuilder;
            View messageView;

            host = (MainEdit) getActivity();

            try {
                messageView = host.getLayoutInflater().inflate(R.layout.dialog_save, null);
            }
            catch (OutOfMemoryError e) {
                return super.onCreateDialog(savedInstanceState);
            }
            catch (InflateException e) {
                return super.onCreateDialog(savedInstanceState);
            }
            dialogBuilder = new AlertDialog.Builder(host);
            dialogBuilder.setView(messageView);
            dialogBuilder.setTitle(R.string.saveDialogTitle);
            dialogBuilder.setPositiveButton(R.string.saveSetting, settingSaver);
            dialogBuilder.setNegativeButton(R.string.updateSetting, settingSaver);
            dialogBuilder.setNeutralButton(android.R.string.cancel, null);
            return dialogBuilder.create();
        }

        @Override
        public void onStart() {
            super.onStart();
            AlertDialog dialog;
            boolean isFull, listEmpty, drawingExists;

            dialog = (AlertDialog) getDialog();
            // Save is enabled only while the list has room, and update only when the drawing came
            // from the list, that is when drawIdName is set.
            isFull = NeonManager.isDrawingListFull(host);
            listEmpty = host.drawIdName == null;
            drawingExists = host.drawing != null;
            dialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(!isFull & drawingExists);
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setEnabled(!listEmpty & drawingExists);
        }

        DialogInterface.OnClickListener settingSaver = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                host.saveSetting(which);
            }
        };
    }

    /**
     * An update first removes the old entry's setting, image and uri records. Both paths then save
     * under a fresh id taken from the current time in milliseconds.
     */
    void saveSetting(int buttonID) {
        int[] errorID;

        if (buttonID == DialogInterface.BUTTON_NEGATIVE) {
            NeonManager.RemoveSetting(this, drawIdName);
            NeonManager.RemoveBackImage(this, listPosition, imageIdName);
            NeonManager.RemoveImageUri(this, listPosition);
            NeonManager.RemoveVideoUri(this, listPosition);
        }

        drawIdName = String.valueOf(System.currentTimeMillis());
        errorID = NeonManager.SaveSetting(this, drawIdName, drawing);
        if (errorID[0] == 0) {
            // A null imageIdName means no image and becomes "0". An empty one marks a newly edited
            // image not yet stored, which takes the new drawIdName as its id.
            if (imageIdName == null) imageIdName = "0";
            else if (imageIdName.isEmpty()) imageIdName = drawIdName;
            errorID[0] = NeonManager.AddBackImage(this, imageIdName);
            NeonManager.AddImageUri(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            NeonManager.AddVideoUri(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            // After saving, the entry counts as list position 0, which a later update removes
            // from.
            listPosition = 0;
        }

        int msgID = (buttonID == DialogInterface.BUTTON_POSITIVE) ? R.string.settingSavedMsg
                                                                  : R.string.settingUpdatedMsg;
        // Shows the saved or updated message on success, or the error ids otherwise.
        Util.ShowToastMessage(this, (errorID[0] == 0) ? new int[]{msgID} : errorID);
    }

    /**
     * Only reports the result; the image picker is not reopened on its own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_READ_EXTERNAL_STORAGE) {
            boolean granted;

            granted = (grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            Util.ShowToastMessage(this, granted ? R.string.permissionGranted : R.string.permissionDenied);
        }
    }

    /**
     * A return from the player shows the interstitial. A picked image goes to ImageEdit with
     * package-prefixed extras. An edited image is loaded as the background.
     */
    @Override
    protected void onActivityResult(int requestCode, int requestResult, Intent resultIntent) {
        super.onActivityResult(requestCode, requestResult, resultIntent);
        String myName, uriString, imageFileName;
        Intent intentTo;
        ImageButton ims;
        int[] errorID = new int[1];

        myName = getPackageName();
        switch (requestCode) {
            case REQUEST_PLAY:
                if (requestResult == RESULT_OK) {
                    if ((interAd != null) && interAd.isLoaded()) interAd.show();
                }
                break;
            case REQUEST_BACK_IMAGE:
                if (requestResult != RESULT_OK) break;
                // A missing intent or data string is reported as imageAccessErr.
                uriString = (resultIntent != null) ? resultIntent.getDataString() : null;
                if (uriString == null) {
                    errorID[0] = R.string.imageAccessErr;
                    break;
                }
                imageFileName = getString(R.string.imageFileName);
                intentTo = new Intent(this, ImageEdit.class);
                intentTo.putExtra(myName + ".saveFileName", imageFileName);
                intentTo.putExtra(myName + ".uriString", uriString);
                intentTo.putExtra(myName + ".editMode", ImageEdit.EDIT_SIMPLE);
                intentTo.putExtra(myName + ".adMobInited", adMobInited);
                intentTo.putExtra(myName + ".hasAdMobExtra", hasAdMobExtra);
                startActivityForResult(intentTo, REQUEST_BACK_IMAGE_RESULT);
                break;
            case REQUEST_BACK_IMAGE_RESULT:
                if (requestResult == RESULT_OK) {
                    // An empty id marks an image that exists only as the temporary file;
                    // saveSetting later gives it the drawing's id.
                    imageIdName = "";
                    drawing.hasBackground = true;
                    errorID[0] = drawBackground(drawing, imageIdName);
                    ims = findViewById(R.id.backImageXButton);
                    ims.setVisibility(View.VISIBLE);
                }
                // The interstitial is shown whether or not editing succeeded.
                if ((interAd != null) && interAd.isLoaded()) interAd.show();
                break;
            default:
                break;
        }

        if (errorID[0] != 0) Util.ShowToastMessage(this, errorID);
    }

    /**
     * A colour filter of 0 is fully transparent, leaving unselected icons untinted.
     */
    void setDirButtonColor(int buttonId) {
        ImageButton dirButton;

        for (int id: dirButtonIds) {
            dirButton = findViewById(id);
            dirButton.setColorFilter((id == buttonId) ? checkedColor : 0);
        }
    }

    /**
     * Hides the old menu, then fills, shows and records the new one; 0 only hides. An unknown id
     * returns after hiding the old menu, without changing mainMenuId.
     */
    void setMainMenu(int menuId) {
        int oldId;

        oldId = mainMenuId;
        if (oldId != 0) findViewById(oldId).setVisibility(View.INVISIBLE);
        if (menuId != 0) {
            switch (menuId) {
                case R.id.textMenuLayout:
                    setTextMenu(drawing);
                    break;
                case R.id.sizeMenuLayout:
                    setSizeMenu(drawing);
                    break;
                case R.id.playMenuLayout:
                    // Picks the first play group in this order: a set glow pulse, then a set glow
                    // sweep, then scroll when scroll is set and blink is not, and blink otherwise.
                    // A glow group also becomes the extra group, so its radio button appears.
                    if (playGroupId == 0) {
                        if (drawing.glowPulseId > 0) {
                            playMoreGroupId = Neon.GLOW_PULSE;
                            playGroupId = Neon.GLOW_PULSE;
                        }
                        else if (drawing.glowSweepId > 0) {
                            playMoreGroupId = Neon.GLOW_SWEEP;
                            playGroupId = Neon.GLOW_SWEEP;
                        }
                        else {
                            playGroupId = (drawing.scrollId > 0) && (drawing.blinkId == 0) ? Neon.SCROLL : Neon.BLINK;
                        }
                    }
                    setPlayMenu(drawing, playGroupId);
                    break;
                default:
                    return;
            }
            mainMenuId = menuId;
            findViewById(menuId).setVisibility(View.VISIBLE);
        }
        else {
            mainMenuId = 0;
        }
    }

    /**
     * Fills the text menu from the drawing and attaches its listeners; it runs on every opening,
     * so listeners are set again each time.
     */
    void setTextMenu(Drawing paintTool) {
        Resources resources;
        String[] fontNames;
        int[] fontSizes;
        int fontHeight;
        FontAdapter fontAdapter;
        Spinner textFont;
        CheckBox textBold, textItalic;
        int defaultWidth;
        RadioButton fillButton, outLineButton;
        EditText textItem;
        boolean filled, outLined;
        ImageButton ims;

        textItem = findViewById(R.id.textItem);
        textItem.setOnClickListener(editClick);
        textItem.setText(paintTool.text);
        textItem.requestFocus();

        resources = getResources();
        fontNames = resources.getStringArray(R.array.fontNames);
        fontSizes = resources.getIntArray(R.array.fontSizes);
        fontHeight = resources.getDimensionPixelSize(R.dimen.fontHeight);
        fontAdapter = new FontAdapter(this, android.R.layout.simple_spinner_item, fontNames,
                                      fontSizes, fontHeight, false, false);
        fontAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        textFont = findViewById(R.id.textFont);
        textFont.setAdapter(fontAdapter);
        // The font listener's equal-font check absorbs the selection callback this call can cause.
        textFont.setSelection(paintTool.textFont, true);
        textFont.setOnItemSelectedListener(SelectTextFont);
        textBold = findViewById(R.id.textBoldCheck);
        textBold.setChecked(paintTool.textBold);
        textBold.setOnClickListener(boldClick);
        textItalic = findViewById(R.id.textItalicCheck);
        textItalic.setChecked(paintTool.textItalic);
        textItalic.setOnClickListener(italicClick);

        filled = paintTool.mode == 2;
        outLined = paintTool.mode == 1;
        defaultWidth = resources.getDimensionPixelSize(R.dimen.textOutline);
        fillButton = findViewById(R.id.textFillButton);
        fillButton.setChecked(filled);
        fillButton.setOnClickListener(fillClick);
        outLineButton = findViewById(R.id.textOutlineButton);
        outLineButton.setChecked(outLined);
        outLineButton.setOnClickListener(outlineClick);
        // The outline radio button's own label is drawn as a stroke, previewing outline mode.
        outLineButton.getPaint().setStrokeWidth(defaultWidth);
        outLineButton.getPaint().setStyle(Paint.Style.STROKE);

        ims = findViewById(R.id.mainColorButton);
        ims.setOnClickListener(mainColorClick);
        DrawMainButtonColor(paintTool.mainColor);

        ims = findViewById(R.id.backColorButton);
        ims.setOnClickListener(backColorClick);
        DrawBackButtonColor(paintTool.backColor);

        ims = findViewById(R.id.backImageButton);
        ims.setOnClickListener(backImageClicker);
        ims = findViewById(R.id.backImageXButton);
        ims.setVisibility(paintTool.hasBackground ? View.VISIBLE : View.INVISIBLE);
        ims.setOnClickListener(backImageEraser);
    }

    void DrawMainButtonColor(int color) {
        ImageButton mainColorButton;
        GradientDrawable mainColorDrawable;

        mainColorButton = findViewById(R.id.mainColorButton);
        mainColorDrawable = (GradientDrawable) mainColorButton.getDrawable();
        mainColorDrawable.setColor(color);
        mainColorButton.invalidate();
    }

    void DrawBackButtonColor(int color) {
        ImageButton backColorButton;
        GradientDrawable backColorDrawable;

        backColorButton = findViewById(R.id.backColorButton);
        backColorDrawable = (GradientDrawable) backColorButton.getDrawable();
        backColorDrawable.setColor(color);
        backColorButton.invalidate();
    }

    /**
     * Fractions are shown as 0..100 percent on each bar. The listeners are attached first, but
     * they skip changes not made by the user.
     */
    void setSizeMenu(Drawing paintTool) {
        int maxProgress;
        float heightScale, widthScale, spreadScale, brightScale;
        SeekBar sizeBar, widthBar, spreadBar, brightBar;

        heightScale = paintTool.height * 100.0f;
        widthScale = paintTool.outlineWidth * 100.0f;
        spreadScale = paintTool.glowSpread * 100.0f;
        brightScale = paintTool.brightness * 100.0f;

        maxProgress = 100;
        sizeBar = findViewById(R.id.sizeBar);
        sizeBar.setOnSeekBarChangeListener(adjustSize);
        sizeBar.setMax(maxProgress);
        sizeBar.setProgress(Math.round(heightScale));

        widthBar = findViewById(R.id.widthBar);
        widthBar.setOnSeekBarChangeListener(adjustWidth);
        widthBar.setMax(maxProgress);
        widthBar.setProgress(Math.round(widthScale));

        spreadBar = findViewById(R.id.spreadBar);
        spreadBar.setOnSeekBarChangeListener(adjustSpread);
        spreadBar.setMax(maxProgress);
        spreadBar.setProgress(Math.round(spreadScale));

        brightBar = findViewById(R.id.brightBar);
        brightBar.setOnSeekBarChangeListener(adjustBright);
        brightBar.setMax(maxProgress);
        brightBar.setProgress(Math.round(brightScale));
    }

    /**
     * Shows the play controls for one group. The bar's range is speedMax - speedMin. Blink and
     * pulse store a period, so progress is speedMax - speed and moving right is faster; scroll and
     * sweep store a speed, so progress is speed - speedMin. The direction buttons and the speed
     * bar are then pointed at this group's listeners.
     */
    void setPlayMenu(Drawing paintTool, int playGroupId) {
        PlayMode playTool;
        RadioGroup playGroup;
        RadioButton reserveAdButton;
        int progress = 0, dirButtonID = 0;

        if (playGroupId == 0) return;
        switch (playGroupId) {
            case Neon.BLINK:
                progress = blinkMode.speedMax - paintTool.blinkSpeed;
                // Direction ids index dirButtonIds, so they must stay within 0..4.
                dirButtonID = dirButtonIds[paintTool.blinkId];
                break;
            case Neon.SCROLL:
                progress = paintTool.scrollSpeed - scrollMode.speedMin;
                dirButtonID = dirButtonIds[paintTool.scrollId];
                break;
            case Neon.GLOW_PULSE:
                progress = glowPulseMode.speedMax - paintTool.glowPulseSpeed;
                dirButtonID = dirButtonIds[paintTool.glowPulseId];
                break;
            case Neon.GLOW_SWEEP:
                progress = paintTool.glowSweepSpeed - glowSweepMode.speedMin;
                dirButtonID = dirButtonIds[paintTool.glowSweepId];
                break;
            default:
                break;
        }
        playTool = playMode[playGroupId];

        playGroup = findViewById(R.id.animationGroup);
        playGroup.check(playTool.buttonId);
        playGroup.setOnCheckedChangeListener(animationChangeListener);

        reserveAdButton = findViewById(R.id.extraRadioButton);
        // The extra radio button stays hidden until a glow group is unlocked, then shows that
        // group's icon.
        if (playMoreGroupId == 0) {
            reserveAdButton.setVisibility(View.INVISIBLE);
        }
        else {
            reserveAdButton.setCompoundDrawablesWithIntrinsicBounds(0,0, iconResIds[playMoreGroupId], 0);
            reserveAdButton.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.morePlayButton).setOnClickListener(morePlayClicker);

        findViewById(R.id.stopButton).setOnClickListener(playTool.dirListener);
        findViewById(R.id.topButton).setOnClickListener(playTool.dirListener);
        findViewById(R.id.bottomButton).setOnClickListener(playTool.dirListener);
        findViewById(R.id.leftButton).setOnClickListener(playTool.dirListener);
        findViewById(R.id.rightButton).setOnClickListener(playTool.dirListener);

        setDirButtonColor(dirButtonID);

        SeekBar speedBar = findViewById(R.id.speedBar);
        speedBar.setOnSeekBarChangeListener(playTool.speedListener);
        speedBar.setMax(playTool.speedMax - playTool.speedMin);
        speedBar.setProgress(progress);
    }
}
