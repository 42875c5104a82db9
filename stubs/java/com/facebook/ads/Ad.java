// Stand-in for Facebook Audience Network (com.facebook.ads): its SDK breaks under Robolectric and there is no ad network here; ads never fill.
package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad: the common type of every ad unit. The app only
 * receives it in listener callbacks and calls nothing on it.
 */
public interface Ad {
}
