/*
 * Stand-in for Google's consent library class com.google.ads.consent.ConsentForm, written for this
 * app; not the real library. The form is a plain AlertDialog offering the options that were asked
 * for; the choice is stored through ConsentInformation.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/**
 * Builder copies the context, privacy URL, listener and option flags into the form, and each
 * dialog button saves its status before it calls onConsentFormClosed.
 */
public final class ConsentForm {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedOption;
    private final boolean nonPersonalizedOption;

    private ConsentForm(Builder builder) {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalizedOption = builder.personalizedOption;
        nonPersonalizedOption = builder.nonPersonalizedOption;
    }

    /** Reports onConsentFormLoaded later on the main looper. */
    public void load() {
        // The library's load fetches a web form and can report onConsentFormError, but this stub
        // only posts onConsentFormLoaded, with no fetch.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentFormLoaded();
            }
        });
    }

    public void show() {
        String message = "Choose how ads in this app are chosen for you.";
        if (privacyUrl != null)
            message += "\n\nPrivacy policy: " + privacyUrl;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Ads consent")
                .setMessage(message)
                .setCancelable(false);
        if (personalizedOption)
            builder.setPositiveButton("Personalized ads", choice(ConsentStatus.PERSONALIZED));
        if (nonPersonalizedOption)
            builder.setNegativeButton("Non-personalized ads",
                    choice(ConsentStatus.NON_PERSONALIZED));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                listener.onConsentFormOpened();
            }
        });
        dialog.show();
    }

    private DialogInterface.OnClickListener choice(final ConsentStatus status) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                ConsentInformation.getInstance(context).setConsentStatus(status);
                // This is always false because this stub has no ad-free option, which the
                // library's Builder can add.
                listener.onConsentFormClosed(status, false);
            }
        };
    }

    public static final class Builder {

        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedOption;
        private boolean nonPersonalizedOption;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
