// Stand-in for the Google consent SDK (com.google.ads.consent): not served here, and no consent server.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the consent SDK's ConsentInformation, without the consent server. A request is
 * answered on the main thread, as the real one is: with nothing staged the server is unreachable
 * and the listener gets onFailedToUpdateConsentInfo, as offline; after stageConsentInfo it gets
 * the staged status, and isRequestLocationInEeaOrUnknown gives the staged location. The debug
 * geography is never set here, so it reads DEBUG_GEOGRAPHY_DISABLED.
 */
public class ConsentInformation {

    private static ConsentInformation instance;
    private static ConsentStatus stagedStatus;
    private static boolean stagedInEeaOrUnknown;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /**
     * Test/run hook: what the consent server answers from now on: the user's status and whether
     * the request comes from the EEA (or an unknown place). A null status makes the server
     * unreachable again.
     */
    public static synchronized void stageConsentInfo(ConsentStatus status, boolean inEeaOrUnknown) {
        stagedStatus = status;
        stagedInEeaOrUnknown = inEeaOrUnknown;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        final ConsentStatus status;
        synchronized (ConsentInformation.class) {
            status = stagedStatus;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (status == null) {
                    listener.onFailedToUpdateConsentInfo("Consent server not reachable");
                } else {
                    listener.onConsentInfoUpdated(status);
                }
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        synchronized (ConsentInformation.class) {
            return stagedInEeaOrUnknown;
        }
    }

    public DebugGeography getDebugGeography() {
        return DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
    }
}
