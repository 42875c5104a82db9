// Stand-in for the Google consent SDK (com.google.ads.consent): not served here, and no consent server.
package com.google.ads.consent;

/**
 * Stand-in for the consent SDK's ConsentStatus: the user's answer about ad personalisation.
 */
public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
