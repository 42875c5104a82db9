// Stand-in for Facebook Audience Network (com.facebook.ads): its SDK breaks under Robolectric and there is no ad network here; ads never fill.
package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdSize: only the banner size the app asks for. A banner
 * that never fills takes no room, so the size carries nothing.
 */
public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
