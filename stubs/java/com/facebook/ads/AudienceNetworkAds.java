// Stand-in for Facebook Audience Network (com.facebook.ads): its SDK breaks under Robolectric and there is no ad network here; ads never fill.
package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Facebook Audience Network's AudienceNetworkAds: SDK start-up. There is no ad
 * network here, so there is nothing to start.
 */
public class AudienceNetworkAds {

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }
}
