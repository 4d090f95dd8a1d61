/*
 * Runs the launcher screen for saved neon drawings. It shows a list with a "+" header for new
 * drawings and per-row actions to edit, play, save or share as an image or video, and remove, plus
 * the consent, banner, interstitial and rewarded ads. The consent lookup in onCreate ends in
 * initAdMob, which builds the shared AdRequest. A video save waits for an earned reward, then runs
 * NeonSave and a media scan. Per-drawing state lives in default SharedPreferences as four
 * index-aligned, space-separated lists (names, back image IDs, image URIs, video URIs). New
 * entries are always prepended, and each list is indexed by list position minus one.
 */
package com.melteto.NeonLightBoard;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity whose fields hold the ad objects and the pending reward request. Its static nested
 * fragments reach back to it by casting getActivity() or their stored Context to NeonManager, so
 * they only work when this activity hosts them.
 */
public class NeonManager extends AppCompatActivity {

    /**
     * Regex used to split the saved name list. It is a character class of non-digits minus '-',
     * repeated, so any run of characters other than digits and '-' acts as a separator. For "12
     * 7-3 " the split gives ["12", "7-3"]; the trailing space yields no empty entry because
     * String.split drops trailing empty strings.
     */
    private static final String LIST_SEPARATOR = "[(\\D)&&[^-]]+";
    /**
     * Maximum number of saved drawings. isDrawingListFull reports full once the name list reaches
     * this count, and tapping the "+" header then shows a toast instead of opening the editor.
     */
    private static final int DRAW_COUNT_MAX = 5;
    private static final boolean RVADS = true;
    private static final boolean DBG = false;

    private static final String TAG = "NeonManager";

    /**
     * Request codes told apart in onActivityResult: a play return may show the interstitial, a
     * video return scans the saved file, and a mail return carries the picked app.
     */
    private static final int REQUEST_PLAY = 1;
    private static final int REQUEST_VIDEO = 2;
    private static final int REQUEST_MAIL = 3;

    /**
     * Request code for the storage permission. onRequestPermissionsResult only reports the
     * outcome, so the user has to repeat the action afterwards.
     */
    private final static int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Set to this activity in onCreate; UriScanner checks it for null before using it.
     */
    Context context;
    String pkgName, verName;
    /**
     * Arguments of the pending video save (position, drawing, imageIdName, videoPathName, shared).
     * requestSaveVideo writes them; they are read when the reward ad closes and again when
     * NeonSave returns, and they survive recreation through onSaveInstanceState.
     */
    Bundle rewardBundle;
    /**
     * Set in onDestroy so that a late media-scan callback does nothing for a dead activity.
     */
    boolean isDestroyed;

    InterstitialAd interAd;
    RewardedAd rewardedAd;

    /**
     * True only after onUserEarnedReward for the current ad. It is reset when a new rewarded ad
     * loads and checked on close to decide whether the video save goes on.
     */
    boolean rewarded;

    AdRequest adRequest;
    AdView adView;
    ConsentForm consentForm;
    /**
     * hasAdMobExtra records whether adRequest carries the non-personalized extra, so initAdMob
     * rebuilds the request only when the consent choice changes. Both flags are also passed to
     * MainEdit.
     */
    boolean hasAdMobExtra, adMobInited;

    /**
     * Consent form listener. A loaded form is shown unless the activity is finishing, and closing
     * it with a known status starts the ads with the chosen personalization.
     */
    ConsentFormListener consentFormer = new ConsentFormListener() {
        @Override
        public void onConsentFormOpened() {
        }

        @Override
        public void onConsentFormLoaded() {
            super.onConsentFormLoaded();
            if (!NeonManager.this.isFinishing())
                consentForm.show();
        }

        @Override
        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
            // A status still UNKNOWN after closing leaves the ads uninitialized until the next
            // consent request, either from onCreate or from the consent menu item.
            if (consentStatus != ConsentStatus.UNKNOWN)
                initAdMob(consentStatus == ConsentStatus.NON_PERSONALIZED);
        }

        @Override
        public void onConsentFormError(String errorDescription) {
            super.onConsentFormError(errorDescription);
            Util.ShowToastMessage(context, R.string.consentFormErr);
            Log.i(TAG, "consent form error: " + errorDescription);
        }
    };

    /**
     * Load callback shared by every RewardedAd created here. It only touches the SaveVideo dialog
     * when that dialog is currently showing.
     */
    RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            // A freshly loaded ad has rewarded nobody yet, so a reward from the previous ad can't
            // carry over into the next save.
            rewarded = false;
            SaveVideoFragment dialog = (SaveVideoFragment)getSupportFragmentManager()
                                                                        .findFragmentByTag("SaveVideo");
            // The dialog may have opened before the ad finished loading. Switching it to ready
            // here enables OK without the user reopening it.
            if (dialog != null && dialog.dialogIsShowing())
                dialog.setRewardReady(true);
            Log.i(TAG, "reward video loaded");
            // Ad successfully loaded.
        }

        @Override
        public void onRewardedAdFailedToLoad(int errorCode) {
            SaveVideoFragment dialog = (SaveVideoFragment)getSupportFragmentManager()
                    .findFragmentByTag("SaveVideo");
            // Only a showing dialog is closed with an error toast. A network error gets its own
            // message; any other code gets the generic access error.
            if (dialog != null && dialog.dialogIsShowing()) {
                dialog.dismiss();
                int err = (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR ?
                                                    R.string.adsNetworkErr : R.string.adsAccessErr);
                Util.ShowToastMessage(dialog.getContext(), err);
            }
            Log.i(TAG, "reward video load failed " + errorCode);
            // Ad failed to load.
        }
    };

    /**
     * Show callbacks. Opening the ad closes the waiting dialog, and earning the reward sets
     * rewarded. Closing launches the video save from rewardBundle only if rewarded, then always
     * prepares a new ad.
     */
    RewardedAdCallback rewardedAdCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
            SaveVideoFragment dialog = (SaveVideoFragment)getSupportFragmentManager()
                    .findFragmentByTag("SaveVideo");
            if (dialog != null && dialog.dialogIsShowing())
                dialog.dismiss();
        }

        @Override
        public void onRewardedAdClosed() {
            // Only an earned reward continues the save, using the arguments requestSaveVideo
            // stored in rewardBundle (or that onCreate restored after recreation).
            if (rewarded) {
                int listPosition = rewardBundle.getInt("position");
                Drawing drawing = (Drawing)rewardBundle.getSerializable("drawing");
                String idName = rewardBundle.getString("imageIdName");
                String videoPathName = rewardBundle.getString("videoPathName");
                boolean isShared = rewardBundle.getBoolean("shared");
                openVideoMenu(listPosition, drawing, idName, videoPathName, isShared);
            }
            // A new RewardedAd object is created and loaded after every close, so a fresh ad can
            // be ready for the next save.
            createAndLoadRewardedAd();
            Log.i(TAG, "reward video closed, rewarded " + rewarded);
        }

        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            rewarded = true;
            Log.i(TAG, "reward video rewarded");
        }

        @Override
        public void onRewardedAdFailedToShow(int code) {
            Util.ShowToastMessage(context, R.string.adsShowErr);
            Log.i(TAG, "reward video failed to show " + code);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) // used onSaveInstance()/onCreate() for flow change
            rewardBundle = savedInstanceState.getBundle("rewardBundle");
        context = this;
        pkgName = getPackageName();
        // versionName feeds the About dialog and the feedback mail; a failed lookup leaves the
        // "???" placeholder.
        try {
            verName = getPackageManager().getPackageInfo(pkgName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            verName = "???";
        }
        Log.i(TAG, "language " + getResources().getConfiguration().locale.toString());

        setContentView(R.layout.neon_manager);
        // Starts the consent check silently, with no toasts. Ads are initialized only once consent
        // information arrives or the form is closed.
        requestConsentInfo(false);

        // initiate fragment in respond to configuration change,
        // else getFragmentManager().findfragmentByTag(fragment tag name) will return null;
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.list_container, new MainFragment())
                    .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the pending video-save arguments across recreation, since the save flow spans the
        // reward ad and the NeonSave activity.
        outState.putBundle("rewardBundle", rewardBundle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adView stays null until initAdMob runs, and that depends on consent, so every lifecycle
        // call checks for it.
        if (adView != null)
            adView.resume();
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        isDestroyed = true;
        super.onDestroy();
    }

    /**
     * Callback for the consent-info request. formRequested is true when the user picked the
     * consent menu item; that forces the form where it applies and turns on error toasts.
     */
    class ConsentInfoUpdater implements ConsentInfoUpdateListener {
        boolean formRequested;

        ConsentInfoUpdater(boolean formRequested) {
            this.formRequested = formRequested;
        }

        @Override
        public void onConsentInfoUpdated(ConsentStatus consentStatus) {
            ConsentInformation cfi = ConsentInformation.getInstance(context);
            boolean isInEeaOrUnknown = cfi.isRequestLocationInEeaOrUnknown();

            // The form loads when the location is in the EEA or unknown and either the user asked
            // for it or no consent is on record. For example, a stored PERSONALIZED status at
            // startup skips the form and goes straight to initAdMob(false).
            if (isInEeaOrUnknown && (formRequested || consentStatus == ConsentStatus.UNKNOWN))
                loadConsentForm();
            else {
                initAdMob(consentStatus == ConsentStatus.NON_PERSONALIZED);
                // Whenever the form is not shown, a user request for it is answered with a
                // not-applicable toast after the ads start.
                if (formRequested) {
                    Util.ShowToastMessage(context, R.string.formNotApplicable);
                }
            }
            Log.i(TAG, "consent Info status " + consentStatus +
                                                " inEeaOrUnknown " + isInEeaOrUnknown);
        }

        @Override
        public void onFailedToUpdateConsentInfo(String errorDescription) {
            if (formRequested) {
                Util.ShowToastMessage(context, R.string.consentInfoErr);
            }
            Log.i(TAG, "consent Info failed: " + errorDescription);
        }
    }

    /**
     * The consent lookup needs an active connection. Without one nothing happens except a toast
     * when the user asked, so ads stay uninitialized until a later attempt succeeds.
     */
    void requestConsentInfo(boolean formRequested) {
        ConnectivityManager cMngr =
                                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cMngr.getActiveNetworkInfo();

        if (ni != null && ni.isConnected()) {
            String pubId = getResources().getString(R.string.AdMobPublisherId);
            ConsentInformation cfi = ConsentInformation.getInstance(this);

            // The update request takes an array of publisher IDs; only this app's ID is passed.
            String[] pubIds = {pubId};
            cfi.requestConsentInfoUpdate(pubIds, new ConsentInfoUpdater(formRequested));
        } else {
            if (formRequested) {
                Util.ShowToastMessage(context, R.string.networkErr);
            }
            Log.i(TAG, "consent info not accessable: network connection error");
        }
    }

    /**
     * Builds a consent form offering both personalized and non-personalized ads. load works
     * asynchronously, and consentFormer shows the form once it has loaded. A malformed policy URL
     * leaves privacyUrl null.
     */
    void loadConsentForm() {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL(getResources().getString(R.string.url_privacy_policy));
        } catch (MalformedURLException e) {
        }

        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(consentFormer)
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
    }

    /**
     * Can run repeatedly. MobileAds is initialized once, and the AdRequest is rebuilt only when
     * npa differs from the stored choice. The banner reloads every time, the interstitial is
     * created once and loaded only when idle, and a new rewarded ad is made on Lollipop and later.
     */
    void initAdMob(boolean npa) {
        String adId = "";

        if (!adMobInited) {
            adId = getResources().getString(R.string.AdMobAppId);
            MobileAds.initialize(this, adId);
            adMobInited = true;
        }

        // For example, a first call with npa=true builds a request with the extra, and a later
        // call with npa=false rebuilds it without the extra.
        if (adRequest == null || hasAdMobExtra != npa) {
            hasAdMobExtra = npa;
            setAdRequest(npa);
        }

        if (adView == null)
            adView = findViewById(R.id.mgrAdView);
        adView.loadAd(adRequest);

        if (interAd == null) {
            adId = getResources().getString(R.string.interAdUnitId);
            interAd = new InterstitialAd(this);
            interAd.setAdUnitId(adId);
            interAd.setAdListener(new InterAdListener());
        }
        if (!interAd.isLoading() && !interAd.isLoaded()) {
            interAd.loadAd(adRequest);
        }

        // Rewarded ads only serve the video save, which requestSaveVideo refuses below Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            createAndLoadRewardedAd();
    }

    /**
     * The non-personalized choice travels as the "npa" = "1" network extra for the AdMob adapter;
     * otherwise a plain request is built.
     */
    void setAdRequest(boolean npa) {
        AdRequest.Builder builder = new AdRequest.Builder();

        if (npa) {
            Bundle ext = new Bundle();
            ext.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, ext);
        }
        adRequest = builder.build();
    }

    /**
     * Reloads as soon as the interstitial closes, so one can be ready for the next return from
     * play.
     */
    class InterAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            interAd.loadAd(adRequest);
        }
    }

    /**
     * Prefetch used by list taps. It is skipped before initAdMob has created interAd, or while an
     * ad is already loaded or loading.
     */
    void interAdLoadAd() {
        if (interAd != null && !interAd.isLoaded() && !interAd.isLoading()) {
            interAd.loadAd(adRequest);
        }
    }

    /**
     * Replaces rewardedAd, dropping any earlier instance. It uses adRequest, which initAdMob sets
     * before its first call here.
     */
    void createAndLoadRewardedAd() {
        String rewardAdUnitId = getResources().getString(R.string.rewardAdUnitId2);

        this.rewardedAd = new RewardedAd(this, rewardAdUnitId);
        rewardedAd.loadAd(adRequest, adLoadCallback);
    }

    /**
     * Opens NeonPlay for a drawing. The third argument is stored under the isPlaying extra: true
     * from the Play menu, false from Show, and the drawing's own flag on a plain tap. The result
     * only matters for showing the interstitial.
     */
    void startNeonPlay(Drawing drawing, String idName, boolean isPlaying) {
        Intent playIntent = new Intent(this, NeonPlay.class);
        playIntent.putExtra(pkgName + ".drawing", drawing);
        playIntent.putExtra(pkgName + ".imageIdName", idName);
        playIntent.putExtra(pkgName + ".isPlaying", isPlaying);

        startActivityForResult(playIntent, REQUEST_PLAY);
    }

    /**
     * Returns true when write access is already granted. Otherwise it fires the permission request
     * and returns false, and the callers abandon the current action.
     */
    boolean checkWritePermission() {
        boolean hasPermission = true;
        if (ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        PERMISSION_WRITE_EXTERNAL_STORAGE);
            hasPermission = false;
        }
        return hasPermission;
    }

    boolean saveNeonImage(int listPosition, Drawing drawing, String imageIdName,
                          boolean isImageShared, int[] errors) {

        Bitmap neonBmp = drawNeonBitmap(drawing,  imageIdName, errors);
        if (neonBmp != null && errors[0] == 0) {
            UriScanner uriScanner =
                    new UriScanner(listPosition, isImageShared, "image/*");
            String[] fileName =
                    Util.GetDefaultFileName(getString(R.string.app_imageDirName),
                                            getString(R.string.app_imageFileName));
            new SavingBitmap(this, uriScanner, fileName[0], fileName[1])
                                                                    .execute(neonBmp);
            return true;
        }
        return false;
    }

    /**
     * Renders off-screen at landscape screen size: winX is the longer and winY the shorter display
     * side, so 1080x2340 gives 2340x1080. The text height is the stored value times winY. Returns
     * null with errors[0] set on failure; on success errors[0] holds generateBitmap's result.
     */
    Bitmap drawNeonBitmap(Drawing drawing, String imageIdName, int[] errors) {

        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        int winX = Math.max(dm.widthPixels, dm.heightPixels);
        int winY = Math.min(dm.widthPixels, dm.heightPixels);

        Typeface typeface = Drawing.GetTypeface(this, drawing.textFont,
                                                drawing.textBold, drawing.textItalic);
        NeonView neonView = new NeonView(NeonManager.this);
        neonView.setWindowSize(winX, winY);
        neonView.setDrawMode(drawing.mode);
        neonView.setNeonText(drawing.text, typeface);
        neonView.setTextHeight(drawing.height * winY);

        neonView.setOutlineWidth(drawing.outlineWidth);
        neonView.setGlowSpread(drawing.glowSpread);
        neonView.setMainColor(drawing.mainColor);
        neonView.setBrightness(drawing.brightness);

        Rect rc = neonView.getPaintRect();
        Bitmap neonBmp = null;
        int neonBmpX, neonBmpY;
        // Each failure maps to its own message. createBitmap throws IllegalArgumentException for a
        // zero or negative size and OutOfMemoryError when the bitmap can't be allocated.
        try {
            // With a back image the bitmap matches the window. Without one it grows to the paint
            // rect: a 3000-pixel-wide text on a 2340 window yields a 3000-wide bitmap, so the text
            // is not clipped.
            neonBmpX = (drawing.hasBackground ? winX : Math.max(rc.width(), winX));
            neonBmpY = (drawing.hasBackground ? winY : Math.max(rc.height(), winY));

            neonBmp = Bitmap.createBitmap(neonBmpX, neonBmpY, Bitmap.Config.ARGB_8888);
            if (neonBmp == null) {
                errors[0] = R.string.bmpCreateErr;
            }
        } catch (NullPointerException ne) {
            errors[0] = R.string.bmpCreateErr;
        } catch (IllegalArgumentException e) {
            errors[0] = R.string.bmpSizeErr;
        } catch (OutOfMemoryError oome) {
            errors[0] = R.string.outOfMemErr;
        }
        if (neonBmp == null) return null;

        // A zero backColor skips the fill, leaving the new ARGB bitmap transparent.
        if (drawing.backColor != 0)
            neonBmp.eraseColor(drawing.backColor);

        if (drawing.hasBackground) {
            // The ID "0" marks that no back image is stored, so a drawing that wants a background
            // but has none fails here.
            if (imageIdName.equals("0")) {
                errors[0] = R.string.backImageErr;
                return null;
            }
            Bitmap backBmp = Util.ReadBitmap(this,
                                  getString(R.string.imageFileName) + imageIdName, errors);
            // The back image is scaled to the neon bitmap's size before it is drawn underneath the
            // text.
            backBmp = Util.ConvertBitmap(backBmp, neonBmp.getWidth(), neonBmp.getHeight(), errors);
            if (backBmp == null)
                return null;
            Canvas canvas = new Canvas(neonBmp);
            canvas.drawBitmap(backBmp, 0, 0, null);
        }
        // Draws the neon effect over the background. The return value becomes the error code, and
        // saveNeonImage treats 0 as success.
        errors[0] = neonView.generateBitmap(neonBmp);

        return neonBmp;
    }

    /**
     * Media-scan completion handler shared by image and video saves. It records the scanned
     * content URI at the drawing's index in the matching preference list and, when sharing was
     * asked for, opens the share chooser.
     */
    class UriScanner implements MediaScannerConnection.OnScanCompletedListener {

        int listPosition;
        boolean isImageShared;
        String mediaType;

        UriScanner(int listPosition, boolean isImageShared, String mediaType) {
            this.listPosition = listPosition;
            this.isImageShared = isImageShared;
            this.mediaType = mediaType;
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {

            Context context = NeonManager.this.context;
            // Scan callbacks can arrive after the activity is destroyed; in that case nothing is
            // recorded or shared.
            if (context == null || NeonManager.this.isDestroyed)    return;

            if (mediaType.equals("image/*")) {
                Uri imgUri;
                // A null URI stores the collection URI instead. ContentUris.parseId finds no
                // numeric ID in it, so a later share renders and saves again.
                if (uri != null) {
                    imgUri = uri;
                } else {
                    imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                NeonManager.SaveImageUri(NeonManager.this.context, imgUri, listPosition);
            } else if (mediaType.equals("video/*")){
                Uri videoUri;
                if (uri != null) {
                    videoUri = uri;
                } else {
                    videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                NeonManager.SaveVideoUri(NeonManager.this.context, videoUri, listPosition);
            }

            // Sharing needs the real item URI; the collection fallback is never shared.
            if (isImageShared) {
                if (uri != null) {
                    NeonManager.this.shareImage(uri, mediaType);
                } else {
                    Util.ShowToastMessage(NeonManager.this.context, R.string.imageUriErr);
                }
            }
        }
    }


    /**
     * Prepares a rewarded video save. It requires Lollipop or later, creates the target directory,
     * stores the arguments in rewardBundle, starts an ad load if needed and shows the SaveVideo
     * dialog. It returns false with errors[0] set only for the version or directory failures; the
     * actual save happens after the reward.
     */
    boolean requestSaveVideo(int listPosition, Drawing drawing, String imageIdName,
                          boolean isShared, int[] errors) {

        boolean reqStatus = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            errors[0] = R.string.versionNotSupport;
            return false;
        }

        String[] fileName = Util.GetDefaultFileName(getString(R.string.app_imageDirName),
                                                        getString(R.string.app_imageFileName));
        // The target path is the default directory plus the default file name and .mp4, for
        // example dir/name.mp4. The same string later goes to NeonSave and to the media scanner.
        String videoPathName = fileName[0] + File.separator + fileName[1] + ".mp4";

        File dir = new File(fileName[0]);
        try {
            // An existing directory is reused; otherwise mkdirs has to succeed.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                errors[0] = R.string.dirErr;
                return false;
            }
        } catch (SecurityException se) {
            errors[0] = R.string.securityErr;
            return false;
        }

        rewardBundle = new Bundle();
        rewardBundle.putInt("position", listPosition);
        rewardBundle.putSerializable("drawing", drawing);
        rewardBundle.putString("imageIdName", imageIdName);
        rewardBundle.putString("videoPathName", videoPathName);
        rewardBundle.putBoolean("shared", isShared);

        // The loaded state is captured before any new load starts, so the dialog opens with OK
        // enabled only if an ad is ready now. A load that finishes later enables OK through
        // adLoadCallback.
        boolean isLoaded = (rewardedAd != null && rewardedAd.isLoaded());
        if (rewardedAd != null && !rewardedAd.isLoaded())
            rewardedAd.loadAd(adRequest, adLoadCallback);

        Bundle savedState = new Bundle();
        savedState.putBoolean("rewardAdLoaded", isLoaded);
        AppCompatDialogFragment dialogFragment = new SaveVideoFragment();
        dialogFragment.setArguments(savedState);
        dialogFragment.show(getSupportFragmentManager(), "SaveVideo");

        return reqStatus;
    }

    /**
     * Dialog that waits for the reward ad. OK is enabled only while an ad is ready, and pressing
     * it starts the ad through the host.
     */
    public static class SaveVideoFragment extends AppCompatDialogFragment {

        NeonManager host;

        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            // host is set here and used by the OK listener, so the fragment relies on being
            // attached to NeonManager.
            host = (NeonManager)getActivity();
            LayoutInflater inflater = host.getLayoutInflater();
            @SuppressLint("InflateParams")
            View dialogView = inflater.inflate(R.layout.dialog_save_video, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(host);
            builder.setView(dialogView)
                    .setPositiveButton(android.R.string.ok, rewardVideoStarter)
                    .setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }

        @Override
        public void onStart() {
            // After super.onStart the AlertDialog is shown, so its buttons and views can be looked
            // up. The argument set in requestSaveVideo decides the starting state.
            super.onStart();

            Bundle savedState = getArguments();
            boolean isLoaded =
                    (savedState != null && savedState.getBoolean("rewardAdLoaded"));
            setRewardReady(isLoaded);
        }

        @SuppressWarnings("SameParameterValue")
        boolean dialogIsShowing() {
            Dialog dlg = getDialog();
            return dlg != null && dlg.isShowing();
        }

        /**
         * Switches the message between the waiting and ready texts and enables OK to match. It
         * needs a created dialog, which callers ensure through dialogIsShowing or onStart.
         */
        void setRewardReady(boolean ready) {
            AlertDialog dlg = (AlertDialog)getDialog();
            TextView dlgMsgView = dlg.findViewById(R.id.saveVideoMsgView);
            dlgMsgView.setText(ready ? R.string.rewardSaveMsg : R.string.rewardWaitMsg);
            Button okButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
            okButton.setEnabled(ready);
        }

        DialogInterface.OnClickListener rewardVideoStarter =
                                                        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A false return means no ad was ready; showRewardAds has already started creating
                // or loading one.
                if (!host.showRewardAds())
                    Util.ShowToastMessage(host, R.string.adsAccessErr);
            }
        };
    }

    /**
     * Shows the rewarded ad when one is loaded and returns true. Otherwise it starts creating or
     * loading an ad and returns false so the caller can report it.
     */
    boolean showRewardAds() {
        if (rewardedAd == null) {
            createAndLoadRewardedAd();
            return false;
        } else if (!rewardedAd.isLoaded()) {
            rewardedAd.loadAd(adRequest, adLoadCallback);
            return false;
        } else {
            rewardedAd.show(this, rewardedAdCallback);
            return true;
        }
    }

    /**
     * Launches NeonSave with the stored save arguments after Util.DeleteVideoUri is called for the
     * same path. NeonSave's OK result is handled under REQUEST_VIDEO.
     */
    void openVideoMenu(int listPosition, Drawing drawing, String imageIdName,
                       String videoPathName, boolean isShared) {

        Util.DeleteVideoUri(this, videoPathName);

        Intent videoIntent = new Intent(this, NeonSave.class);
        videoIntent.putExtra(pkgName + ".position", listPosition);
        videoIntent.putExtra(pkgName + ".drawing", drawing);
        videoIntent.putExtra(pkgName + ".imageIdName", imageIdName);
        videoIntent.putExtra(pkgName + ".videoPathName", videoPathName);
        videoIntent.putExtra(pkgName + ".shared", isShared);

        startActivityForResult(videoIntent, REQUEST_VIDEO);
    }

    /**
     * Opens a chooser to send one content URI with the given MIME type; used for both images and
     * videos.
     */
    void shareImage(Uri uri, String imgType) {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType(imgType);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.shareTitle)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_launch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menuAbout:
                AboutDialogFragment dlgAbout = new AboutDialogFragment();
                dlgAbout.show(getSupportFragmentManager(), "About");
                return true;

            case R.id.menuContact:
                // The mail flow first lets the user pick an app that handles mailto. The chosen
                // app comes back in onActivityResult under REQUEST_MAIL, where the message is
                // filled in.
                try {
                    Uri uri = Uri.parse("mailto:" + getString(R.string.contact_addr));
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO)
                                                                    .setData(uri);

                    Intent pickIntent = new Intent(Intent.ACTION_PICK_ACTIVITY)
                                                .putExtra(Intent.EXTRA_INTENT, mailIntent);
                    startActivityForResult(pickIntent, REQUEST_MAIL);
                } catch (RuntimeException re) {
                    Util.ShowToastMessage(this, R.string.targetLaunchErr);
                }
                return true;

            // Opens this package's store page; a missing handler surfaces as a RuntimeException
            // and a toast.
            case R.id.menuRate:
                try {
                    String urlStr = "https://play.google.com/store/apps/details?id=" + pkgName;
                    Uri uri = Uri.parse(urlStr);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (RuntimeException re) {
                    Util.ShowToastMessage(this, R.string.targetLaunchErr);
                }
                return true;

            case R.id.menuConsentForm:
                // User-triggered consent check: toasts are shown, and the form is forced where it
                // applies.
                requestConsentInfo(true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only reports the grant or denial; the action that asked for the permission is not
        // resumed.
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE:
                Util.ShowToastMessage(this, grantResults.length == 1 &&
                                            grantResults[0] == PackageManager.PERMISSION_GRANTED ?
                                                R.string.permissionGranted : R.string.permissionDenied);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed returns are ignored for every request code.
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case REQUEST_PLAY:
                // An interstitial is shown only after a completed play, and only if one has
                // finished loading.
                if (interAd != null && interAd.isLoaded())
                    interAd.show();
                break;

            case REQUEST_VIDEO:
                // NeonSave's OK means the file at videoPathName was written. Scanning it lets
                // UriScanner store the video's content URI at the drawing's index and share it
                // when requested.
                int listPosition = rewardBundle.getInt("position");
                String videoPathName = rewardBundle.getString("videoPathName");
                boolean isShared = rewardBundle.getBoolean("shared");
                MediaScannerConnection.scanFile(this, new String[] {videoPathName},
                        new String[] {"video/mp4"}, new UriScanner(listPosition, isShared, "video/*"));
                Util.ShowToastMessage(this, R.string.videoSaved);
                break;

            case REQUEST_MAIL:
                String[] toAdr = {getString(R.string.contact_addr)};
                String appName = getString(R.string.app_name);
                String subject = "Feedback On " + appName + " ver " + verName;
                String devInfo = GetDeviceInfo();
                try {
                    // The intent returned by the activity picker targets the chosen app. It is
                    // reused as a plain-text send carrying the address, a subject with the
                    // version, and the device info as the body.
                    intent.setAction(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_EMAIL, toAdr)
                            .putExtra(Intent.EXTRA_SUBJECT, subject)
                            .putExtra(Intent.EXTRA_TEXT, devInfo);
                    startActivity(intent);
                } catch (RuntimeException e) {
                    Util.ShowToastMessage(this, R.string.targetLaunchErr);
                }
                break;
        }
    }

    /**
     * Builds the mail body: blank lines first, then manufacturer and brand, product and model,
     * screen pixels and density, API level, max heap in bytes, package and version.
     */
    private String GetDeviceInfo() {

        DisplayMetrics dm = getResources().getDisplayMetrics();
        Runtime rt = Runtime.getRuntime();
        long maxHeap = rt.maxMemory();

        String devInfo = "";
        devInfo += "\n\n\n\n\n===== Device Info =====";
        devInfo += "\nDevice: ";
        devInfo += "\n " + android.os.Build.MANUFACTURER + " " + android.os.Build.BRAND;
        devInfo += "\n " + android.os.Build.PRODUCT + " " + android.os.Build.MODEL;
        devInfo += "\nScreen: ";
        devInfo += dm.widthPixels + " / ";
        devInfo += dm.heightPixels + " / ";
        devInfo += dm.density;
        devInfo += "\nAPI: " + android.os.Build.VERSION.SDK_INT;
        devInfo += " (" + android.os.Build.VERSION.RELEASE + " " + android.os.Build.VERSION.CODENAME + ")";
        devInfo += "\nMax heap: " + maxHeap;
        devInfo += "\nPackage: ";
        devInfo += "\n " + pkgName;
        devInfo += "\nVersion: " + verName;
        return devInfo;
    }

    /**
     * About dialog listing the app name, the host's verName and the developer name; it casts the
     * host to NeonManager.
     */
    static public class AboutDialogFragment extends AppCompatDialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            FragmentActivity host = getActivity();
            LayoutInflater inflater = host.getLayoutInflater();
            @SuppressLint("InflateParams")
            View dialogView = inflater.inflate(R.layout.dialog_about, null);
            TextView tv = dialogView.findViewById(R.id.textAbout);
            String about = getString(R.string.app_name);
            about += "\nVersion " + ((NeonManager)host).verName;
            about += "\nBy " + getString(R.string.developer_name);
            tv.setText(about);

            AlertDialog.Builder builder = new AlertDialog.Builder(host);
            builder.setTitle(R.string.aboutTitle);
            builder.setView(dialogView);
            return builder.create();
        }
    }


    /**
     * List of saved drawings with a "+" header at position 0, so every drawing row's index into
     * the preference lists is its position minus one.
     */
    public static class MainFragment extends ListFragment {

        DrawingAdapter drawingAdapter;
        Context context;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The header is half a list row tall, with a '+' one third of a row in size; a 120px
            // row gives a 60px header and 40px text.
            context = getContext();
            int px_list = getResources().getDimensionPixelSize(R.dimen.listHeight);
            TextView headerView = new TextView(context);
            headerView.setHeight(px_list/2);
            headerView.setText("+");
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px_list/3.0f);
            headerView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.FILL_VERTICAL);

            ListView mainList = getListView();
            mainList.addHeaderView(headerView);
            mainList.setOnItemClickListener(drawingClick);
            registerForContextMenu(mainList);

            // Reading the list also clears KEY_UPDATE, so the onResume that follows only refreshes
            // the adapter.
            String[] drawingList = GetDrawingList(context);
            if (drawingList != null && drawingList.length > 0) {
                List<String> drawingListNoSpace = new LinkedList<String>(Arrays.asList(drawingList));

                // The parallel lists are filled with defaults only when they are still empty,
                // sized to the name count so the indexes line up.
                NeonManager.InitBackImageList(context, drawingList.length);
                NeonManager.InitImageUri(context, drawingList.length);
                NeonManager.InitVideoUri(context, drawingList.length);
                String[] backImageList = NeonManager.GetBackImageList(context);

                drawingAdapter = new DrawingAdapter(context,
                                                R.layout.list_drawing, drawingListNoSpace);
                drawingAdapter.createImageBmps(backImageList);
            }
            // With no saved drawings no adapter is built, and drawingAdapter stays null.
            setListAdapter(drawingAdapter);
        }

        @Override
        public void onResume() {
            super.onResume();

            // SaveSetting and RemoveSetting set this flag, so after a save or removal the adapter
            // is rebuilt from preferences; otherwise the rows are only redrawn.
            if (NeonManager.isDrawingListUpdated(context)) {
                String[] drawingList = NeonManager.GetDrawingList(context);
                if (drawingList != null && drawingList.length > 0) {
                    List<String> drawingListNoSpace = new LinkedList<String>(Arrays.asList(drawingList));

                    String[] backImageList = NeonManager.GetBackImageList(context);
                    drawingAdapter = new DrawingAdapter(context,
                                                        R.layout.list_drawing, drawingListNoSpace);
                    drawingAdapter.createImageBmps(backImageList);
                }
                setListAdapter(drawingAdapter);
            } else {
                if (drawingAdapter != null)
                    drawingAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Tapping the header opens MainEdit for a new drawing unless the list is full. Tapping a
         * view-type-0 row loads that drawing's file, upgrades old versions and plays it.
         */
        AdapterView.OnItemClickListener drawingClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NeonManager mgr = (NeonManager)context;
                String pkgName = context.getPackageName();
                Adapter adapter = parent.getAdapter();
                int viewType = adapter.getItemViewType(position);

                if (viewType == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                    if (isDrawingListFull(context)) {
                        Toast.makeText(context, R.string.drawingListFull, Toast.LENGTH_LONG).show();
                    } else {
                        Intent editIntent = new Intent(context, MainEdit.class);
                        // The ad state is passed along so the editor can reuse the same
                        // initialization and personalization.
                        editIntent.putExtra(pkgName + ".adMobInited", mgr.adMobInited);
                        editIntent.putExtra(pkgName + ".hasAdMobExtra", mgr.hasAdMobExtra);
                        startActivity(editIntent);
                    }
                } else if (viewType == 0) {
                    // Prefetches the interstitial so it can be shown when the play returns.
                    mgr.interAdLoadAd();

                    int[] errors = new int[2];
                    String drawIdName = (String) parent.getItemAtPosition(position);
                    // Position 1 is the first drawing, so position - 1 indexes the back image
                    // list.
                    String imageIdName = NeonManager.GetBackImage(context, position - 1);

                    // Each drawing lives in a private file named drawFileName + name + ".dat"; for
                    // the name 5 that is drawFileName5.dat.
                    String fileName = context.getString(R.string.drawFileName) + drawIdName + ".dat";
                    Drawing drawing = Drawing.ReadData(context, fileName, errors);
                    // updateDrawingVersion returns early on null, so the null check can safely
                    // follow it.
                    updateDrawingVersion(context, drawing);

                    if (drawing == null) {
                        Util.ShowToastMessage(context, errors);
                    } else {
                        mgr.startNeonPlay(drawing, imageIdName, drawing.isPlaying);
                    }
                }
            }
        };

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            if (info.position > 0) { // Header View is not showing menu
                FragmentActivity activity = getActivity();
                activity.getMenuInflater().inflate(R.menu.drawing_action, menu);
            }
        }

        /**
         * Every action first reads and upgrades the drawing at the long-pressed row. Failures
         * break out of the switch to a toast built from errors. Paths that hand off to another
         * screen, dialog or permission request return true.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            NeonManager mgr = (NeonManager)context;
            mgr.interAdLoadAd();

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            String drawIdName, imageIdName, fileName;
            Drawing drawing;
            int[] errors = new int[3];
            String pkgName = context.getPackageName();

            drawIdName = (String) getListView().getItemAtPosition(info.position);
            imageIdName = GetBackImage(context, info.position - 1);
            fileName = getString(R.string.drawFileName) + drawIdName + ".dat";
            drawing = Drawing.ReadData(context, fileName, errors);
            updateDrawingVersion(context, drawing);

            switch (item.getItemId()) {
                case R.id.drawingEdit:
                    if (drawing == null)    break;
                    Intent editIntent = new Intent(context, MainEdit.class);
                    editIntent.putExtra(pkgName + ".drawing", drawing);
                    editIntent.putExtra(pkgName + ".drawIdName", drawIdName);
                    editIntent.putExtra(pkgName + ".imageIdName", imageIdName);
                    editIntent.putExtra(pkgName + ".listPosition", info.position - 1);
                    editIntent.putExtra(pkgName + ".adMobInited", mgr.adMobInited);
                    editIntent.putExtra(pkgName + ".hasAdMobExtra", mgr.hasAdMobExtra);
                    startActivity(editIntent);
                    return true;

                case R.id.drawingShow:
                    if (drawing == null) break;
                    mgr.startNeonPlay(drawing, imageIdName, false);
                    return true;

                case R.id.drawingPlay:
                    if (drawing == null) break;
                    mgr.startNeonPlay(drawing, imageIdName, true);
                    return true;

                case R.id.drawingSave:
                    if (drawing == null) break;
                    if (!Util.isStorageDeviceAvailable()) {
                        errors[0] = R.string.storeDeviceNotAvailable;
                        break;
                    }
                    // Without permission the request is launched and the action ends here; the
                    // user repeats it after granting.
                    if (!mgr.checkWritePermission())
                        return true;
                    if (mgr.saveNeonImage( info.position - 1, drawing, imageIdName,
                                                                        false, errors))
                        return true;
                    break;

                case R.id.drawingSaveVideo:
                    if (drawing == null) break;
                    if (!Util.isStorageDeviceAvailable()) {
                        errors[0] = R.string.storeDeviceNotAvailable;
                        break;
                    }
                    if (!mgr.checkWritePermission())
                        return true;
                    if (mgr.requestSaveVideo( info.position - 1, drawing, imageIdName,
                                                                        false, errors))
                        return true;
                    break;

                case R.id.drawingShare:
                    if (drawing == null) break;
                    if (!Util.isStorageDeviceAvailable()) {
                        errors[0] = R.string.storeDeviceNotAvailable;
                        break;
                    }
                    if (!mgr.checkWritePermission())
                        return true;
                    // A stored image URI with a numeric ID is shared directly. The default
                    // collection URI has none, so parseId fails or gives -1; the image is then
                    // rendered, saved and shared after its scan.
                    long id = -1;
                    Uri imageUri = GetImageUri(context, info.position - 1);
                    try {
                        id = ContentUris.parseId(imageUri);
                    } catch (RuntimeException re) {
                    }
                    if (id == -1) {
                        if (mgr.saveNeonImage(info.position - 1, drawing, imageIdName,
                                        true, errors))
                            return true;
                    } else {
                        mgr.shareImage(imageUri, "image/*");
                        return true;
                    }
                    break;

                case R.id.drawingShareVideo:
                    if (drawing == null) break;
                    if (!Util.isStorageDeviceAvailable()) {
                        errors[0] = R.string.storeDeviceNotAvailable;
                        break;
                    }
                    if (!mgr.checkWritePermission())
                        return true;
                    // Same check for videos, but a missing video goes through the rewarded save
                    // flow with sharing turned on.
                    long idv = -1;
                    Uri videoUri = GetVideoUri(context, info.position - 1);
                    try {
                        idv = ContentUris.parseId(videoUri);
                    } catch (RuntimeException re) {
                    }
                    if (idv == -1) {
                        if (mgr.requestSaveVideo( info.position - 1, drawing, imageIdName,
                                                                true, errors))
                            return true;
                    } else {
                        mgr.shareImage(videoUri, "video/*");
                        return true;
                    }
                    break;

                case R.id.drawingRemove:
                    // Removal is confirmed by a child dialog. It receives the raw list position,
                    // header included, and removeFile subtracts one for the preference lists.
                    Bundle removeData = new Bundle();
                    removeData.putInt("position", info.position);
                    AppCompatDialogFragment removeDialog = new RemoveDialogFragment();
                    removeDialog.setArguments(removeData);
                    removeDialog.show(getChildFragmentManager(), "Remove");
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }

            Util.ShowToastMessage(context, errors);
            return true;
        }

        /**
         * Shown through the child fragment manager, so getParentFragment returns the MainFragment
         * that owns removeFile.
         */
        public static class RemoveDialogFragment extends AppCompatDialogFragment {

            @NonNull
            @Override
            public Dialog onCreateDialog(final Bundle savedInstanceState) {
                FragmentActivity activity = getActivity();
                LayoutInflater inflater = activity.getLayoutInflater();
                @SuppressLint("InflateParams")
                View dialogView = inflater.inflate(R.layout.dialog_remove, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setView(dialogView)
                        .setTitle(R.string.removeDialogTitle)
                        .setPositiveButton(android.R.string.ok, fileRemover)
                        .setNegativeButton(android.R.string.cancel, null);
                return builder.create();
            }

            DialogInterface.OnClickListener fileRemover = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    MainFragment parent = (MainFragment) getParentFragment();
                    Bundle args = getArguments();
                    int position = args.getInt("position");
                    parent.removeFile(position);
                }
            };
        }

        /**
         * Valid positions run from 1 to count - 1, because getCount includes the header; with 3
         * drawings the count is 4 and only 1 to 3 are accepted. All four preference lists drop the
         * same index before the adapter removes the name and rebuilds its bitmaps from the updated
         * back image list.
         */
        void removeFile(int listPosition) {
            String drawIdName;

            if (listPosition < 1 || listPosition > getListView().getCount() - 1) {
                drawIdName = null;
            } else {
                drawIdName = (String) getListView().getItemAtPosition(listPosition);
            }
            if (drawIdName == null) {
                Util.ShowToastMessage(context, R.string.removeFailed);

            } else {
                RemoveSetting(context, drawIdName);
                // Passing "" as the current ID lets RemoveBackImage delete the image file unless
                // the ID is "0" or still listed elsewhere.
                RemoveBackImage(context, listPosition - 1, "");
                RemoveImageUri(context, listPosition - 1);
                RemoveVideoUri(context, listPosition - 1);

                String[] backImageList = GetBackImageList(context);
                drawingAdapter.remove(drawIdName);
                drawingAdapter.createImageBmps(backImageList);
                drawingAdapter.notifyDataSetChanged();
            }
        }
    }


    // Saved Drawing Name List
    // each name are separated by space, and stored in User Defined Preference via SharedPreferences

    static final String KEY = "drawingList";
    /**
     * KEY_UPDATE is true when KEY has changed since the list was last read; a missing flag counts
     * as updated.
     */
    static final String KEY_UPDATE = "isDrawingListUpdated";

    /**
     * Returns the saved names newest first, or null when none are stored. As a side effect it
     * clears KEY_UPDATE.
     */
    static String[] GetDrawingList(Context context) {

        String[] nameList = null;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe =sp.edit();
        spe.putBoolean(KEY_UPDATE, false);
        spe.apply();
        String savedNames = sp.getString(KEY, "");
        if (!savedNames.isEmpty()) {
            nameList = savedNames.split(LIST_SEPARATOR);
        }
        return nameList;
    }

    /**
     * Counts names the same way as GetDrawingList but leaves KEY_UPDATE untouched; five stored
     * names mean the list is full.
     */
    static boolean isDrawingListFull(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String savedNames = sp.getString(KEY, "");
        if (savedNames.isEmpty())
            return false;
        String[] nameList = savedNames.split(LIST_SEPARATOR);

        return (nameList.length >= NeonManager.DRAW_COUNT_MAX);
    }

    static boolean isDrawingListUpdated(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(KEY_UPDATE, true);
    }

    /**
     * Prepends the name, so "3 " + "1 2 " gives "3 1 2 ", matching the Add helpers. It then flags
     * the list as updated and writes the drawing to its .dat file, returning WriteData's error
     * array.
     */
    static int[] SaveSetting(Context context, String drawName, Drawing drawing) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe =sp.edit();
        String savedNames = sp.getString(KEY, "");
        spe.putString(KEY, drawName + " " + savedNames);
        spe.putBoolean(KEY_UPDATE, true).apply();

        String path = drawName + ".dat";
        path = context.getString(R.string.drawFileName) + path;
        return Drawing.WriteData(context, path, drawing);
    }

    /**
     * Rebuilds the name list without drawName, each kept name followed by a space, then deletes
     * the drawing's .dat file. Every copy of a duplicate name is dropped, and the file is deleted
     * even when no list is stored.
     */
    static void RemoveSetting(Context context, String drawName) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe =sp.edit();
        String names = sp.getString(KEY, null);

        if (names != null) {
            String[] nameList = names.split(LIST_SEPARATOR);

            names = "";
            for (String name : nameList) {
                if (!name.equals(drawName)) {
                    names += name + " ";
                }
            }
            spe.putString(KEY, names);
            spe.putBoolean(KEY_UPDATE, true).apply();
        }
        String path = drawName + ".dat";
        path = context.getString(R.string.drawFileName) + path;
        context.deleteFile(path);
    }


    // Backing Image ID List
    // each ID are separated by space, and stored in User Defined Preference via SharedPreferences
    // one ID corresponding with one Drawing (by index)
    // an ID of 0 means no back image
    static final String BACKKEY = "backImageList";

    /**
     * Seeds one "0" per drawing only when no list exists, so a size of 3 gives "0 0 0 ". An
     * existing list is left untouched even if its length differs.
     */
    static void InitBackImageList(Context context, int listSize) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String list = sp.getString(BACKKEY, "");
        if (list.isEmpty()) {
            list = "";
            for (int i = 0; i < listSize; i++) {
                list += "0" + " ";
            }
            sp.edit().putString(BACKKEY, list).apply();
        }
    }

    /**
     * Splits on single spaces, and split drops the trailing empty entry. Returns null when nothing
     * is stored.
     */
    static String[] GetBackImageList(Context context) {
        String[] backImageList = null;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String backImages = sp.getString(BACKKEY, "");
        if (!backImages.isEmpty()) {
            backImageList = backImages.split(" ");
        }
        return backImageList;
    }

    //  add the ID to the backImageList and rename the default image file to the ID's file,
    //  failing if neither file exists
    static int AddBackImage(Context context, String id) {

        // The ID is recorded before the file step, so it stays listed even when an error code is
        // returned.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe =sp.edit();
        String list = sp.getString(BACKKEY, "");
        spe.putString(BACKKEY, id + " " + list);
        spe.apply();

        // For a real ID, the image saved under the plain name is renamed to the ID-specific name.
        // If that plain file is absent, an already existing ID file counts as success. Returns 0
        // or an error string resource.
        if (!id.equals("0")) {
            String imageFileName = context.getString(R.string.imageFileName);
            File idFile = context.getFileStreamPath(imageFileName + id + ".png");
            File plainFile = context.getFileStreamPath(imageFileName + ".png");

            if (!plainFile.exists()) {
                if (!idFile.exists())
                    return R.string.imageSaveErr;
            } else if (!plainFile.renameTo(idFile)){
                return R.string.imageSaveErr;
            }
        }
        return 0;
    }

    /**
     * Returns "0" (no back image) for an empty list or an out-of-range index, such as -1 from the
     * header row.
     */
    static String GetBackImage(Context context, int idIndex) {
        String image = "0";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String list = sp.getString(BACKKEY, "");
        if (!list.isEmpty()) {
            String[] strs = list.split(" ");
            if (idIndex >= 0 && idIndex < strs.length) {
                image = strs[idIndex];
            }
        }
        return image;
    }

    //  remove back image ID from the backImageList
    static void RemoveBackImage(Context context, int idIndex, String currentId) {

        // currentId names an ID to keep on disk; null means the file is never deleted.
        String newList = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe =sp.edit();
        // The entry at idIndex is dropped and the rest rejoined with trailing spaces. An
        // out-of-range index keeps every entry and treats the removed ID as "0".
        String[] strs = sp.getString(BACKKEY, "").split(" ");

        String removeId;
        if (idIndex >= 0 && idIndex < strs.length) {
            removeId = strs[idIndex];
        } else {
            removeId = "0";
        }
        for (int i = 0; i < strs.length; i++) {
            if (i != idIndex)
                newList += strs[i] + " ";
        }
        spe.putString(BACKKEY, newList);
        spe.apply();

        // The file is deleted only when currentId is non-null and different, the ID is not "0",
        // and the ID no longer appears in the rest of the list. contains is a substring test on
        // the joined string, so an ID found inside another entry also keeps the file.
        if (currentId == null || currentId.equals(removeId) ||
                removeId.equals("0") || newList.contains(removeId)) {
            return;
        }
        context.deleteFile(context.getString(R.string.imageFileName) + removeId + ".png");
    }


    /**
     * Per-drawing content URIs of saved images, space-separated and index-aligned with the name
     * list. The images collection URI marks a drawing whose image has not been saved yet.
     */
    static final String IMAGE_URI = "imageUriList";
    /**
     * Fills the list with the images collection URI, one per drawing, only when no list is stored.
     */
    static void InitImageUri(Context context, int listSize) {

        String defUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + " ";

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String list = sp.getString(IMAGE_URI, "");
        if (list.isEmpty()) {
            list = "";
            for (int i = 0; i < listSize; i++) {
                list += defUri;
            }
            sp.edit().putString(IMAGE_URI, list).apply();
        }
    }

    /**
     * Prepends, like the other Add helpers, so index 0 stays the newest drawing.
     */
    static void AddImageUri(Context context, Uri imgUri) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe =sp.edit();
        String uris = sp.getString(IMAGE_URI, "");
        spe.putString(IMAGE_URI, imgUri.toString() + " " + uris);
        spe.apply();
    }

    /**
     * Falls back to the images collection URI for an empty list or an out-of-range index.
     */
    static Uri GetImageUri(Context context, int idIndex) {

        Uri imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String uriList = sp.getString(IMAGE_URI, "");
        if (!uriList.isEmpty()) {
            String[] uriStrs = uriList.split(" ");
            if (idIndex >= 0 && idIndex < uriStrs.length) {
                imgUri = Uri.parse(uriStrs[idIndex]);
            }
        }
        return imgUri;
    }

    /**
     * Replaces one entry and rejoins the list with trailing spaces; an out-of-range index rewrites
     * the list unchanged. An empty stored list splits into one empty entry, so index 0 can still
     * be set.
     */
    static void SaveImageUri(Context context, Uri imgUri, int index) {

        String newList = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe =sp.edit();
        String uriList = sp.getString(IMAGE_URI, "");
        String[] uriStrs = uriList.split(" ");

        if (index >= 0 && index < uriStrs.length) {
            uriStrs[index] = imgUri.toString();
        }

        for (String str: uriStrs) {
            newList += str + " ";
        }
        spe.putString(IMAGE_URI, newList);
        spe.apply();
    }

    /**
     * Drops the entry at index; any index outside the list leaves every entry in place.
     */
    static void RemoveImageUri(Context context, int index) {

        String newList = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe =sp.edit();
        String uriList = sp.getString(IMAGE_URI, "");
        String[] uriStrs = uriList.split(" ");

        for (int i = 0; i < uriStrs.length; i++) {
            if (i != index)
                newList += uriStrs[i] + " ";
        }
        spe.putString(IMAGE_URI, newList);
        spe.apply();
    }


    /**
     * Video counterpart of IMAGE_URI, with the same layout and defaults taken from the video
     * collection.
     */
    static final String VIDEO_URI = "videoUriList";

    /**
     * Fills the list with the video collection URI, one per drawing, only when no list is stored.
     */
    static void InitVideoUri(Context context, int listSize) {

        String defUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + " ";

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String list = sp.getString(VIDEO_URI, "");
        if (list.isEmpty()) {
            list = "";
            for (int i = 0; i < listSize; i++) {
                list += defUri;
            }
            sp.edit().putString(VIDEO_URI, list).apply();
        }
    }


    /**
     * Prepends so the video list stays aligned with the newest-first name list.
     */
    static void AddVideoUri(Context context, Uri videoUri) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe =sp.edit();
        String uris = sp.getString(VIDEO_URI, "");
        spe.putString(VIDEO_URI, videoUri.toString() + " " + uris);
        spe.apply();
    }

    /**
     * Falls back to the video collection URI for an empty list or an out-of-range index.
     */
    static Uri GetVideoUri(Context context, int idIndex) {

        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String uriList = sp.getString(VIDEO_URI, "");
        if (!uriList.isEmpty()) {
            String[] uriStrs = uriList.split(" ");
            if (idIndex >= 0 && idIndex < uriStrs.length) {
                videoUri = Uri.parse(uriStrs[idIndex]);
            }
        }
        return videoUri;
    }

    /**
     * Replaces the video URI at index; out-of-range indexes leave the content unchanged.
     */
    static void SaveVideoUri(Context context, Uri imgUri, int index) {

        String newList = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe =sp.edit();
        String uriList = sp.getString(VIDEO_URI, "");
        String[] uriStrs = uriList.split(" ");

        if (index >= 0 && index < uriStrs.length) {
            uriStrs[index] = imgUri.toString();
        }

        for (String str: uriStrs) {
            newList += str + " ";
        }
        spe.putString(VIDEO_URI, newList);
        spe.apply();
    }

    /**
     * Drops the video entry at index, mirroring RemoveImageUri.
     */
    static void RemoveVideoUri(Context context, int index) {

        String newList = "";
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe =sp.edit();
        String uriList = sp.getString(VIDEO_URI, "");
        String[] uriStrs = uriList.split(" ");

        for (int i = 0; i < uriStrs.length; i++) {
            if (i != index)
                newList += uriStrs[i] + " ";
        }
        spe.putString(VIDEO_URI, newList);
        spe.apply();
    }


    /**
     * Upgrades drawings read from older files in place to version 310. Versions 100 and 200 get
     * their height divided by the shorter screen side, the same side drawNeonBitmap multiplies by.
     * They also get a black background, and their single playId is split into an effect and
     * method. Version 300 only needs its number raised.
     */
    static void updateDrawingVersion(Context ctx, Drawing drawing) {
        if (drawing == null) return;

        switch (drawing.version) {
            case 100:
            case 200:
                Resources res = ctx.getApplicationContext().getResources();
                int winx = res.getDisplayMetrics().widthPixels;
                int winy = res.getDisplayMetrics().heightPixels;
                drawing.height /= Math.min(winx, winy);
                drawing.backColor = Color.BLACK;
                // playId packs five methods per scheme. For example, playId 7 gives scheme 7/5+1 =
                // 2 and method 7%5 = 2, so scrollId becomes 2 and scrollSpeed takes playSpeed,
                // while the other effects get fixed speeds. A playId of 20 or more gives scheme 5
                // or higher, and no effect is set.
                int scheme = drawing.playId/5 + 1;
                int method = drawing.playId%5;
                switch (scheme) {
                    case Neon.BLINK:
                        drawing.blinkId = method;
                        drawing.blinkSpeed = drawing.playSpeed;
                        drawing.scrollSpeed = Neon.SCROLL_TYP;
                        drawing.glowPulseSpeed = Neon.GLOW_PULSE_TYP;
                        drawing.glowSweepSpeed = Neon.GLOW_SWEEP_TYP;
                        break;
                    case Neon.SCROLL:
                        drawing.scrollId = method;
                        drawing.scrollSpeed = drawing.playSpeed;
                        drawing.blinkSpeed = Neon.BLINK_TYP;
                        drawing.glowPulseSpeed = Neon.GLOW_PULSE_TYP;
                        drawing.glowSweepSpeed = Neon.GLOW_SWEEP_TYP;
                        break;
                    case Neon.GLOW_PULSE:
                        drawing.glowPulseId = method;
                        drawing.glowPulseSpeed = drawing.playSpeed;
                        drawing.blinkSpeed = Neon.BLINK_TYP;
                        drawing.scrollSpeed = Neon.SCROLL_TYP;
                        drawing.glowSweepSpeed = Neon.GLOW_SWEEP_TYP;
                        break;
                    case Neon.GLOW_SWEEP:
                        drawing.glowSweepId = method;
                        drawing.glowSweepSpeed = drawing.playSpeed;
                        drawing.blinkSpeed = Neon.BLINK_TYP;
                        drawing.scrollSpeed = Neon.SCROLL_TYP;
                        drawing.glowPulseSpeed = Neon.GLOW_PULSE_TYP;
                        break;
                }
                drawing.version = 310;
                break;
            // Version 300 already uses the split effect fields; only its version number changes.
            case 300:
                drawing.version = 310;
                break;
        }
    }
}
