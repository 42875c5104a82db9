// Stand-in for Facebook Audience Network (com.facebook.ads): its SDK breaks under Robolectric and there is no ad network here; ads never fill.
package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdListener: the banner callbacks. The stand-in AdView
 * never fills, so only onError is ever called, and only through AdView.simulateError.
 */
public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
