/*
 * Tells a listener when Firebase Remote Config announces an app version different from the
 * installed one. Callers use the builder: set a listener, then call buildAndCheck or check, which
 * runs the check at once on the calling thread. build alone never checks, because checkForUpdate
 * is private.
 */
package com.obmetra.santali;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class UpdateChecker {

    private UpdateListener listener;
    private Context context;
    /**
     * Remote Config parameter names; they are public and non-final, so assigning them before a
     * check changes which keys are read.
     */
    public static String KEY_VERSION = "version";
    public static String KEY_IS_UPDATE = "isupdate";
    public static String KEY_UPDATE_URL = "update_url";

    public UpdateChecker(Context context, UpdateListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Reads the values Remote Config currently holds and starts no fetch. It acts only when
     * isupdate is true and the version strings differ, and any difference counts: an installed
     * "2.1" with remote "2.0" also notifies.
     */
    private void checkForUpdate() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        if (remoteConfig.getBoolean(KEY_IS_UPDATE)) {
            String remoteVersion = remoteConfig.getString(KEY_VERSION);
            String versionName = getInstalledVersion(context);
            String updateURL = remoteConfig.getString(KEY_UPDATE_URL);
            if (!TextUtils.equals(remoteVersion, versionName)) {
                // A builder whose listener was never set yields a null listener, which makes the
                // check silent.
                if (listener != null) {
                    listener.onUpdateAvailable(updateURL);
                }
            }
        }
    }

    private String getInstalledVersion(Context context) {
        String version = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
            // Letters and hyphens are stripped first, so an installed "2.1.0-beta" compares as
            // "2.1.0"; if the package lookup fails the result is empty.
            version = version.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static UpdateCheckerBuilder builder(Context context) {
        return new UpdateCheckerBuilder(context);
    }

    public interface UpdateListener {
        void onUpdateAvailable(String updateUrl);
    }

    public static class UpdateCheckerBuilder {
        private UpdateListener listener;
        private Context context;

        public UpdateCheckerBuilder(Context context) {
            this.context = context;
        }

        public UpdateChecker build() {
            return new UpdateChecker(context, listener);
        }

        public UpdateChecker buildAndCheck() {
            UpdateChecker checker = build();
            checker.checkForUpdate();

            return checker;
        }

        public UpdateCheckerBuilder withListener(UpdateListener listener) {
            this.listener = listener;
            return this;
        }

        /** Same as withListener; MainActivity uses this name. */
        public UpdateCheckerBuilder setListener(UpdateListener listener) {
            return withListener(listener);
        }

        /** Same as buildAndCheck; MainActivity uses this name. */
        public UpdateChecker check() {
            return buildAndCheck();
        }
    }
}
