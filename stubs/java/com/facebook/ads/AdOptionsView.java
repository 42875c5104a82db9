// Stand-in for Facebook Audience Network (com.facebook.ads): its SDK breaks under Robolectric and there is no ad network here; ads never fill.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for Facebook Audience Network's AdOptionsView: the ad choices icon of a native ad. An
 * empty FrameLayout here, since no ad ever fills.
 */
public class AdOptionsView extends FrameLayout {

    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}
