// Stand-in for Facebook Audience Network (com.facebook.ads): its SDK breaks under Robolectric and there is no ad network here; ads never fill.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Stand-in for Facebook Audience Network's AdView: a banner view that never fills. It is a real
 * (empty) RelativeLayout, so containers can hold it; loadAd requests nothing and calls no
 * listener. Tests reach the error path with simulateError.
 */
public class AdView extends RelativeLayout implements Ad {

    private AdListener adListener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }

    public void loadAd(AdViewLoadConfig config) {
        adListener = ((LoadConfig) config).adListener;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfig();
    }

    public void destroy() {
        adListener = null;
    }

    /**
     * Test hook: delivers the error to the listener given with the last loadAd(config), as the
     * network would after a failed request. Does nothing when no listener was given.
     */
    public void simulateError(AdError error) {
        if (adListener != null) {
            adListener.onError(this, error);
        }
    }

    public interface AdViewLoadConfigBuilder {

        AdViewLoadConfigBuilder withAdListener(AdListener adListener);

        AdViewLoadConfig build();
    }

    public interface AdViewLoadConfig {
    }

    private static class LoadConfig implements AdViewLoadConfigBuilder, AdViewLoadConfig {

        private AdListener adListener;

        @Override
        public AdViewLoadConfigBuilder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        @Override
        public AdViewLoadConfig build() {
            return this;
        }
    }
}
