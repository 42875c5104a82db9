/*
 * Static checks of the running platform level, read once into SDK_INT when the class loads;
 * KeyManager uses them to choose which key store to use.
 */
package app.crypto;

import android.os.Build;

/**
 * Helper class to determine SDK specific details
 */
final class SdkVersion {

    static String LIB_TAG = "Scytale";
    static final int SDK_INT = android.os.Build.VERSION.SDK_INT;

    static boolean isBeforeMarshmallow() {
        return SDK_INT < Build.VERSION_CODES.M;
    }

    static boolean isApi18() {
        return SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    static boolean isBeforeApi18() {
        return SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

}
