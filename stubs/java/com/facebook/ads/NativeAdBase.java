package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's NativeAdBase: the common type of native ads, as
 * AdOptionsView takes it.
 */
public abstract class NativeAdBase implements Ad {
}
