package app.crypto;

import android.util.Log;

/**
 * Common base of KeyManager and StringCipher: the place their caught failures go.
 */
public abstract class CipherBase {

    /**
     * The failure is logged under the library tag; the caller then returns its fallback value.
     */
    protected void reportError(Exception e) {
        Log.e(SdkVersion.LIB_TAG, e.getMessage(), e);
    }
}
