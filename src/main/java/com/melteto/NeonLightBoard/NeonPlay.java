/*
 * Plays back a serialized Drawing full screen. onCreate reads the drawing, image id and play flag
 * from the intent, then builds the background from a stored image or a plain color. It configures
 * NeonView's text and paint, composes the view animations (panning, blink, scroll) and at most one
 * Animator glow effect (pulse or sweep), and creates the view bitmap before starting them. A
 * nonzero status from createBitmap or startAnimator drops all animations. onPause clears the
 * bitmap and animations, and onResume rebuilds them from the animationSet and neonAnimator fields,
 * while bitmap limits kept in preferences decide on hardware acceleration and are written back in
 * onBackPressed.
 */
package com.melteto.NeonLightBoard;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import java.io.Serializable;

public class NeonPlay extends AppCompatActivity {
    private static final String TAG = "NeonPlay";
    static final boolean DBG = false;

    NeonView neonView;
    AnimationSet animationSet;
    NeonAnimator neonAnimator;
    /**
     * Bitmap limits loaded from default preferences; a width or height of 0 means no limit is
     * known yet, and maxBmpSize defaults to Integer.MAX_VALUE so it never restricts on its own.
     */
    int maxBmpWidth, maxBmpHeight, maxBmpSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extras are keyed with the package name as prefix; a missing or wrongly typed drawing
        // ends the activity with a toast before any layout is set.
        Serializable obj = getIntent().getSerializableExtra(getPackageName() + ".drawing");
        String imageIdStr = getIntent().getStringExtra(getPackageName() + ".imageIdName");
        boolean isPlaying = getIntent().getBooleanExtra(getPackageName() + ".isPlaying", false);

        if (obj == null) {
            Toast.makeText(this, R.string.dataNotFound, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        if (!(obj instanceof Drawing)) {
            Toast.makeText(this, R.string.dataClassErr, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Main font size depends on the window size
        Resources resources = getApplicationContext().getResources();
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int screenHeight = resources.getDisplayMetrics().heightPixels;
        // The display density, not the font scale, converts the dp-per-second speeds below into
        // pixels per second.
        float scaledDensity = resources.getDisplayMetrics().density;

        // Get maximum of hardware accelerated bitmap size
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        maxBmpWidth = sp.getInt("maxBmpWidth", 0);
        maxBmpHeight = sp.getInt("maxBmpHeight", 0);
        maxBmpSize = sp.getInt("maxBmpSize", Integer.MAX_VALUE);

        /*
         * Binding data into views
         */

        setContentView(R.layout.neon_play);
        // Status slots shown by ShowToastMessage at the end: stat[0] takes the background image
        // result (set here when no image id exists), and stat[1] takes the createBitmap and
        // startAnimator results, where 0 means success.
        int[] stat = new int[2];

        Drawing data = (Drawing) obj;
        Bitmap backBmp = null;
        if (data.hasBackground) {
            // An image id of "0" means the drawing asks for a background but has no stored image,
            // which is reported as an error.
            if (!imageIdStr.equals("0")) {
                String fileName = getString(R.string.imageFileName) + imageIdStr;
                Bitmap bmp = Util.ReadBitmap(this, fileName, stat);
                backBmp = Util.ConvertBitmap(bmp, screenWidth, screenHeight, stat);
            } else {
                stat[0] = R.string.backImageErr;
            }
        }

        View hostView = findViewById(R.id.playHostView);
        if (backBmp == null) {
            hostView.setBackgroundColor(data.backColor);
        } else {
            // The color layer sits under the bitmap, so any area the converted bitmap does not
            // cover still shows backColor.
            Drawable[] layers = {new ColorDrawable(data.backColor),
                    new BitmapDrawable(getResources(), backBmp)};
            LayerDrawable background = new LayerDrawable(layers);
            hostView.setBackground(background);
        }

        Typeface textFont = Drawing.GetTypeface(this,
                data.textFont, data.textBold, data.textItalic);

        // Text height is a fraction of the shorter screen side, e.g. 1080x1920 with height 0.3
        // gives 324 px.
        float textHeight = Math.min(screenWidth, screenHeight) * data.height;

        neonView = findViewById(R.id.playNeonView);
        neonView.setHostView(hostView);
        neonView.setWindowSize(screenWidth, screenHeight);
        neonView.setNeonText(data.text, textFont);
        neonView.setDrawMode(data.mode);
        neonView.setMainColor(data.mainColor);
        neonView.setTextHeight(textHeight);
        neonView.setOutlineWidth(data.outlineWidth);
        neonView.setGlowSpread(data.glowSpread);
        neonView.setBrightness(data.brightness);
        // Must run after all the setters above, because getPaintRect below reports the layout it
        // computes.
        neonView.setPaintLayout();

        Rect textBound = neonView.getPaintRect();
        int bmpWidth = textBound.width();
        int bmpHeight = textBound.height();
        // maxDiameter exceeds screenWidth only when the text bitmap is wider than the screen,
        // which is the only case that needs panning.
        int maxDiameter = Math.max(bmpWidth, screenWidth);

        // Multiple animations: horizontal panning, blink and scroll combination
        Animation blinkAnim, scrollAnim, horzAnim = null;
        long horzPanTime = 0L, horzPanOffset = 0L;
        if (maxDiameter > screenWidth) {
            int textLen = data.text.replaceAll("\\s+", "").length();
            horzPanTime = textLen * Neon.CHAR_SHIFT_TIME;
            // Pan time is CHAR_SHIFT_TIME per non-blank character, and the visible share of it
            // becomes a pause of at least 1 s; e.g. 10000 ms total, screen 1080, bitmap 2160 gives
            // offset 5000 ms and pan time 5000 ms, with pan time also clamped to at least 1000 ms.
            horzPanOffset = Math.max(horzPanTime * screenWidth / maxDiameter, 1000L);
            horzPanTime -= horzPanOffset;
            horzPanTime = Math.max(horzPanTime, 1000L);
            // Moves from 0 to the negative overflow and back in REVERSE mode, so the hidden right
            // end of the text slides into view and out again.
            horzAnim = new TranslateAnimation(0, screenWidth - maxDiameter, 0, 0);
            horzAnim.setStartOffset(horzPanOffset);
            horzAnim.setDuration(horzPanTime);
            horzAnim.setRepeatCount(Animation.INFINITE);
            horzAnim.setRepeatMode(Animation.REVERSE);
        }

        blinkAnim = null;
        scrollAnim = null;
        int blinkId = 0, scrollId = 0, glowPId = 0, glowSId = 0;
        // When not playing, all effect ids stay 0, so at most the static panning above can run.
        if (isPlaying) {
            blinkId = data.blinkId;
            scrollId = data.scrollId;
            glowPId = data.glowPulseId;
            glowSId = data.glowSweepId;
        }

        // Only ids 1 to 4 enable blinking; any other value is ignored, and the same rule holds for
        // scroll and glow ids below.
        if (blinkId != 0 && (blinkId == 1 ||
                blinkId == 2 || blinkId == 3 ||
                blinkId == 4 ) ) {

            int blinkTime = data.blinkSpeed;
            // Maps blinkSpeed linearly from BLINK_MIN..BLINK_MAX onto a ratio of 0.9..0.1; the
            // start offset takes ratio*blinkTime and the duration the rest, so a cycle totals
            // about blinkTime, e.g. at the midpoint the ratio is 0.5 and the split is even.
            float ratio = 0.8f * (Neon.BLINK_MAX - blinkTime) / (Neon.BLINK_MAX - Neon.BLINK_MIN) + 0.1f;
            long startOff = Math.round(blinkTime * ratio);
            long endOff = Math.round(blinkTime * (1 - ratio));
            blinkAnim = AnimationUtils.loadAnimation(this, R.anim.blink);
            blinkAnim.setStartOffset(startOff);
            blinkAnim.setDuration(endOff);
        }

        boolean isVertAlign = true;
        if (scrollId != 0 && (scrollId == 1 ||
                scrollId == 2 || scrollId == 3 ||
                scrollId == 4)) {

            // Ids 1 and 2 scroll horizontally and keep vertical centering; ids 3 and 4 scroll
            // vertically and turn it off.
            isVertAlign = scrollId < 3;
            int scrollSpeed = data.scrollSpeed; // unit: dp per second

            int scrollFullLen = scrollId < 3 ?
                    bmpWidth + screenWidth : bmpHeight + screenHeight;

            // The travel covers the bitmap plus the screen, so the text fully enters and leaves;
            // e.g. 2080 px at 100 dp/s and density 2 gives 2080*1000/200 = 10400 ms.
            long scrollAnimTime = Math.round((scrollFullLen * 1000) / (scrollSpeed * scaledDensity));
            scrollAnim = Animate.scroll(scrollId, bmpWidth, bmpHeight, screenWidth, screenHeight);
            scrollAnim.setRepeatCount(Animation.INFINITE);
            scrollAnim.setDuration(scrollAnimTime);

            // Horizontal scrolling replaces the horizontal panning
            horzAnim = isVertAlign ? null : horzAnim;
        }

        if (glowPId != 0 && (glowPId == 1 ||
                glowPId == 2 || glowPId == 3 ||
                glowPId == 4) ) {

            long pulseTime = data.glowPulseSpeed;
            // A pulse and a sweep both assign neonAnimator, so when both ids are set the sweep
            // below replaces the pulse.
            neonAnimator = new GlowPulse();
            neonAnimator.animator.setDuration(pulseTime);
            ((ValueAnimator)neonAnimator.animator).setRepeatCount(ValueAnimator.INFINITE);
        }

        if (glowSId != 0 && (glowSId == 1 ||
                glowSId == 2 || glowSId == 3 ||
                glowSId == 4) ) {

            int dirId = data.glowSweepId;
            int neonOutWidth = (int) neonView.outWidth;
            // Half the text width and height, limited to the screen size and rounded up, set the
            // sweep band and travel.
            int neonTextWidth = (int) Math.ceil(Math.min(neonView.textWidth, screenWidth) * 0.5f);
            int neonTextHeight = (int) Math.ceil(Math.min(neonView.textHeight, screenHeight) * 0.5f);
            int sweepRangeHorz = bmpWidth + neonTextWidth - neonOutWidth;
            int sweepOffsHorz = (neonTextWidth + screenWidth - neonOutWidth) / 2;
            int sweepRangeVert = bmpHeight + neonTextHeight - neonOutWidth;
            int sweepOffsVert = neonOutWidth + neonTextHeight;

            // Ids below 3 sweep horizontally and use the horizontal range; duration follows from
            // that range at glowSweepSpeed dp/s, as with scrolling.
            int sweepMax = dirId < 3 ? sweepRangeHorz : sweepRangeVert;
            int sweepLength = dirId < 3 ? neonOutWidth + neonTextWidth : sweepOffsVert;
            int sweepDistance = dirId < 3 ? sweepRangeHorz : sweepRangeVert;

            int sweepSpeed = data.glowSweepSpeed; // unit: dp per second
            long sweepAnimTime = Math.round((sweepMax * 1000) / (sweepSpeed * scaledDensity));

            neonAnimator = new GlowSweep(dirId, neonOutWidth, sweepLength, sweepDistance);
            neonAnimator.animator.setDuration(sweepAnimTime);
            ((ValueAnimator)neonAnimator.animator).setRepeatCount(ValueAnimator.INFINITE);

            // Adding static glow's horizontal panning prevents clipping
            if (dirId == GlowSweep.LEFT || dirId == GlowSweep.RIGHT) {
                // Only apply to the part that glow is clipping (negative value)
                int horzRangeNegOnly = Math.min(0, -(bmpWidth - screenWidth));
                if (horzRangeNegOnly < 0) {
                    // Fraction of each cycle that StepInterpolator holds at each end, e.g. 600 /
                    // 2000 = 0.3 keeps the view still until 0.3 and after 0.7 of the cycle.
                    float stepWidth = (float)sweepOffsHorz / sweepMax;
                    // A LEFT sweep pans from the overflow back to 0, and a RIGHT sweep from 0 out
                    // to the overflow.
                    float start = dirId == GlowSweep.LEFT ? horzRangeNegOnly : 0;
                    float end = dirId == GlowSweep.LEFT ? 0 : horzRangeNegOnly;

                    ObjectAnimator horzPan = ObjectAnimator.ofFloat(neonView, "translationX", start, end);
                    horzPan.setInterpolator(new StepInterpolator(new LinearInterpolator(), stepWidth));
                    horzPan.setRepeatCount(ValueAnimator.INFINITE);

                    Animator sweepAnim = neonAnimator.animator;
                    // The set applies sweepAnimTime to both children, and it replaces
                    // neonAnimator.animator so the start and clear calls treat the sweep and the
                    // pan as one animator.
                    AnimatorSet animSet = new AnimatorSet();
                    animSet.playTogether(sweepAnim, horzPan);
                    animSet.setDuration(sweepAnimTime);
                    neonAnimator.animator = animSet;
                }

                // Horizontal sweep replaces the horizontal panning animation
                horzAnim = null;
            }
        }

        /*
         * Start playing
         */
        if (horzAnim != null || blinkAnim != null || scrollAnim != null) {
            // With false, each child keeps its own interpolator; the set lets one startAnimation
            // call run panning, blink and scroll together.
            animationSet = new AnimationSet(false);
            if (horzAnim != null) {
                animationSet.addAnimation(horzAnim);
            }
            if (blinkAnim != null) {
                animationSet.addAnimation(blinkAnim);
            }
            if (scrollAnim != null) {
                animationSet.addAnimation(scrollAnim);
            }
        }

        // Vertical alignment is off only for the vertical scroll ids 3 and 4.
        neonView.alignVertical(isVertAlign);

        // The bitmap is created only when a large emoji or some animation needs it, and any
        // animation starts only after it succeeds.
        if (neonView.hasLargeEmoji() || animationSet != null || neonAnimator != null) {
            // Create the bitmap before starting any animation
            stat[1] = neonView.createBitmap();

            // Start animation, when we need it
            if (animationSet != null && stat[1] == 0) {
                neonView.startAnimation(animationSet);
            }
            if (neonAnimator != null && stat[1] == 0) {
                stat[1] = neonView.startAnimator(neonAnimator, true);
            }

            // A nonzero status is a string resource id; it discards all animation and frees the
            // bitmap, and the toast below reports it.
            if (stat[1] != 0) {
                // Clear unused animation
                animationSet = null;
                neonAnimator = null;
                neonView.stopAnimation();
                neonView.clearBitmap();
            } else if (hardwareAccelerable()) {
                // Enable hardware acceleration for scan moving
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }

        // Keeps the display on for as long as the board is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /* Show toast message */
        Util.ShowToastMessage(this, stat);
    }

    /**
     * Rebuilds what onPause cleared: the bitmap, and any view animation or animator that is no
     * longer attached or started.
     */
    @Override protected void onResume() {
        super.onResume();

        if (neonView != null) {
            if (neonView.hasLargeEmoji() || animationSet != null || neonAnimator != null) {
                // Need to recreate bitmap?
                boolean needCreateBmp = false;

                // Need to recall startAnimation?
                boolean needCallAnim = animationSet != null && neonView.getAnimation() == null;

                // Need to recall startAnimator?
                boolean needCallAnimator = neonAnimator != null && !neonAnimator.animator.isStarted();

                // Recreate the bitmap if it was cleared or an animation must restart
                if (neonView.neonBmp == null || needCallAnim || needCallAnimator) {
                    needCreateBmp = true;
                }

                // createBitmap returns 0 on success; when no rebuild is needed, 0 lets the restart
                // checks below proceed.
                int stat = needCreateBmp ? neonView.createBitmap() : 0;

                if (needCallAnim && stat == 0) {
                    neonView.startAnimation(animationSet);
                }
                if (needCallAnimator && stat == 0) {
                    stat = neonView.startAnimator(neonAnimator, true);
                }

                // On failure the status is itself the string resource id shown in the toast, and
                // the activity falls back to no animation for later resumes.
                if (stat != 0) {
                    // Clear unused animation
                    animationSet = null;
                    neonAnimator = null;
                    neonView.stopAnimation();
                    neonView.clearBitmap();

                    Toast.makeText(this, stat, Toast.LENGTH_LONG).show();
                }
            }
            // Shown again here because onPause hides the view.
            neonView.setVisibility(View.VISIBLE);
        }
    }

    @Override protected void onPause() {
        if (neonView != null) {
            // The view is hidden before its bitmap and animations are released; onResume recreates
            // them and shows it again.
            neonView.setVisibility(View.INVISIBLE);
            neonView.clearBitmap();
            if (animationSet != null && neonView.getAnimation() != null) {
                neonView.clearAnimation();
            }
            if (neonAnimator != null && neonAnimator.animator.isStarted()) {
                neonView.clearAnimator();
            }
        }

        super.onPause();
    }

    @Override protected void onDestroy() {
        if (neonView != null) {
            neonView.clearBitmap();
            if (neonView.getAnimation() != null) {
                neonView.clearAnimation();
            }
            if (neonAnimator != null) {
                neonView.clearAnimator();
            }
        }

        super.onDestroy();
    }

    @Override public void onBackPressed() {
        // Limits are saved only under hardware acceleration, and only when the view's width or
        // height limit differs from the loaded one or its byte limit is smaller.
        if (neonView.hardwareAccelerated && (maxBmpWidth != neonView.maxBmpWidth ||
                maxBmpHeight != neonView.maxBmpHeight || maxBmpSize > neonView.maxBmpSize) ) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("maxBmpWidth", neonView.maxBmpWidth);
            editor.putInt("maxBmpHeight", neonView.maxBmpHeight);
            editor.putInt("maxBmpSize", neonView.maxBmpSize);
            editor.apply();
            Log.i(TAG, "save max bmp size " + neonView.maxBmpWidth + " x " +
                    neonView.maxBmpHeight + " size " + neonView.maxBmpSize/1024 + "KB");
        }

        // Reports RESULT_OK to the caller on every back press.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Returns true when no limits are known yet; otherwise the bitmap must exist, fit both limits,
     * and have a byte count strictly below maxBmpSize, e.g. a 5000 px wide bitmap under a 4096 px
     * limit gives false.
     */
    boolean hardwareAccelerable() {
        if (maxBmpWidth > 0 && maxBmpHeight > 0) {
            Bitmap neonBmp = neonView.neonBmp;
            if (neonBmp != null) {
                if (neonBmp.getWidth() <= maxBmpWidth && neonBmp.getHeight() <= maxBmpHeight) {
                    return neonBmp.getByteCount() < maxBmpSize;
                }
            }
            return false;
        }
        return true;
    }
}
