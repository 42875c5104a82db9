// Stand-in for Facebook Audience Network (com.facebook.ads): its SDK breaks under Robolectric and there is no ad network here; ads never fill.
package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Facebook Audience Network's NativeAdsManager: a pool of native ads that never
 * fills. loadAds requests nothing and calls no listener; nextNativeAd returns null. Tests reach
 * the listener with simulateError.
 */
public class NativeAdsManager {

    private Listener listener;

    public NativeAdsManager(Context context, String placementId, int numAdsRequested) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
    }

    public NativeAd nextNativeAd() {
        return null;
    }

    /** Test hook: tells the listener that loading failed with the given error. */
    public void simulateError(AdError error) {
        if (listener != null) {
            listener.onAdError(error);
        }
    }

    public interface Listener {

        void onAdsLoaded();

        void onAdError(AdError adError);
    }
}
