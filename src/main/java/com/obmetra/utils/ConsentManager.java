package com.obmetra.utils;

import android.content.Context;
import android.util.Log;

import app.api.CompletionListener;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.obmetra.santali.R;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager {

    private CompletionListener listener;
    private ConsentForm consentForm;
    private Context context;

    public ConsentManager(Context context, CompletionListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    private void dismissForm()
    {
        if (this.consentForm != null)
        {
            this.consentForm.show();
        }
    }

    public void requestConsentInfo()
    {
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        String[] publisherIds = {
                AppState.publisherId
        };

        // Nothing reaches the listener on update failure, so onComplete is never called on that
        // path.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("consentStatus", consentStatus.toString());
                switch (consentStatus)
                {
                    // For an unknown status the form is shown only when the h() check holds;
                    // otherwise flow falls through to onComplete.
                    case UNKNOWN:
                        if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {
                            showConsentForm();
                            break;
                        }
                        // no form needed: continue like a known status
                    case PERSONALIZED:
                    case NON_PERSONALIZED:
                        listener.onComplete();
                        break;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String error) {

            }
        });
    }

    /**
     * Compares the debug geography setting with the EEA value, so the result depends on the debug
     * geography rather than the device's location.
     */
    public Boolean isInEea()
    {
        return ConsentInformation.getInstance(context).getDebugGeography() == DebugGeography.DEBUG_GEOGRAPHY_EEA;
    }

    public void showConsentForm()
    {

        URL privacyUrl = null;
        try {
            // A malformed policy URL leaves privacyUrl null, and the builder still receives it.
            privacyUrl = new URL(context.getString(R.string.privacy_policy_url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ConsentForm.Builder b = new ConsentForm.Builder(context, privacyUrl);
        b.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                dismissForm();
            }

            @Override
            public void onConsentFormOpened() {

            }

            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                Log.d("consentStatus_form", consentStatus.toString());
                listener.onComplete();
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                // Form errors only get logged, so onComplete is never called on that path.
                Log.d("errorDescription", errorDescription);
            }
        });
        b.withPersonalizedAdsOption();
        b.withNonPersonalizedAdsOption();

        consentForm = b.build();

        // Stored in the field before showing so the c() callback can dismiss this form.
        consentForm.load();
    }
}
