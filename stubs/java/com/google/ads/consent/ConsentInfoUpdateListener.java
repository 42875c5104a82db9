// Stand-in for the Google consent SDK (com.google.ads.consent): not served here, and no consent server.
package com.google.ads.consent;

/**
 * Stand-in for the consent SDK's ConsentInfoUpdateListener: the answer to a consent info request.
 */
public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
