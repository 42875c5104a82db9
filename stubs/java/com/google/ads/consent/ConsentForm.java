// Stand-in for the Google consent SDK (com.google.ads.consent): not served here, and no consent server.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/**
 * Stand-in for the consent SDK's ConsentForm, without its web page: load() reports the form loaded
 * (on the main thread), or the error that stageLoadError gives, show() reports it opened and keeps it open until the user answers, which
 * a test or run does with closeShownForm.
 */
public class ConsentForm {

    private static ConsentForm shownForm;
    private static String stagedLoadError;

    private final ConsentFormListener listener;

    private ConsentForm(Builder builder) {
        this.listener = builder.listener != null ? builder.listener : new ConsentFormListener() {
        };
    }

    public void load() {
        final String error;
        synchronized (ConsentForm.class) {
            error = stagedLoadError;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onConsentFormError(error);
                } else {
                    listener.onConsentFormLoaded();
                }
            }
        });
    }

    /** Test/run hook: forms fail to load from now on, with this reason; null lets them load again. */
    public static synchronized void stageLoadError(String reason) {
        stagedLoadError = reason;
    }

    public void show() {
        synchronized (ConsentForm.class) {
            shownForm = this;
        }
        listener.onConsentFormOpened();
    }

    /**
     * Test/run hook: the user answers the form now showing, which closes it. Returns false when no
     * form is showing.
     */
    public static boolean closeShownForm(ConsentStatus status, Boolean userPrefersAdFree) {
        ConsentForm form;
        synchronized (ConsentForm.class) {
            form = shownForm;
            shownForm = null;
        }
        if (form == null) {
            return false;
        }
        form.listener.onConsentFormClosed(status, userPrefersAdFree);
        return true;
    }

    public static class Builder {

        private ConsentFormListener listener;

        public Builder(Context context, URL privacyUrl) {
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
