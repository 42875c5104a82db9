// Stand-in for Facebook Audience Network (com.facebook.ads): its SDK breaks under Robolectric and there is no ad network here; ads never fill.
package com.facebook.ads;

import android.view.View;

import java.util.List;

/**
 * Stand-in for Facebook Audience Network's NativeAd: one native ad's texts and its click binding.
 * The stand-in NativeAdsManager hands none out, so an instance has no content.
 */
public class NativeAd extends NativeAdBase {

    public String getAdvertiserName() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView, List<View> clickableViews) {
    }
}
