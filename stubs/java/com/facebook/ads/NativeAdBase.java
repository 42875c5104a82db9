// Stand-in for Facebook Audience Network (com.facebook.ads): its SDK breaks under Robolectric and there is no ad network here; ads never fill.
package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's NativeAdBase: the common type of native ads, as
 * AdOptionsView takes it.
 */
public abstract class NativeAdBase implements Ad {
}
