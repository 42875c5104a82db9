// Stand-in for the Google consent SDK (com.google.ads.consent): not served here, and no consent server.
package com.google.ads.consent;

/**
 * Stand-in for the consent SDK's ConsentFormListener: the consent form's events; each does nothing
 * unless overridden.
 */
public abstract class ConsentFormListener {

    public void onConsentFormLoaded() {
    }

    public void onConsentFormOpened() {
    }

    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void onConsentFormError(String reason) {
    }
}
