// Stand-in for OneSignal 3.x (com.onesignal): its dependencies do not resolve here, and no push service.
package com.onesignal;

import android.content.Context;

/**
 * Stand-in for OneSignal's OneSignal (3.x start-up API): push set-up. There is no push service
 * here, so init() registers nothing and no notification ever arrives.
 */
public class OneSignal {

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public static class Builder {

        private Builder() {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
        }
    }
}
