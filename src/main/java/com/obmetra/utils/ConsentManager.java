package com.obmetra.utils;

import android.content.Context;
import android.util.Log;

import app.api.CompletionListener;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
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

    private void showLoadedForm()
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

        // An update failure reaches the listener too, so onComplete is still called on that
        // path.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d("consentStatus", consentStatus.toString());
                switch (consentStatus)
                {
                    // For an unknown status the form is shown only when isRequestLocationInEeaOrUnknown() holds;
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
                listener.onComplete();
            }
        });
    }

    /**
     * Asks whether the request's location is in the EEA or unknown, so the result depends on the
     * device's location rather than the debug geography.
     */
    public Boolean isInEea()
    {
        return ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown();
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
        ConsentForm.Builder builder = new ConsentForm.Builder(context, privacyUrl);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                showLoadedForm();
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
                // Form errors get logged, and onComplete is still called on that path.
                Log.d("errorDescription", errorDescription);
                listener.onComplete();
            }
        });
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();

        consentForm = builder.build();

        // Stored in the field before showing so the onConsentFormLoaded callback can show this form.
        consentForm.load();
    }
}
