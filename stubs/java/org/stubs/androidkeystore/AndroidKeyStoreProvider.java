// Stand-in for the device's AndroidKeyStore security provider: Robolectric has none.
package org.stubs.androidkeystore;

import java.security.Provider;
import java.security.Security;

/**
 * Stand-in for the device's "AndroidKeyStore" security provider, which Robolectric lacks: a
 * KeyStore of the keys generated through it (in memory, by alias, for the life of the process)
 * and an AES KeyGenerator that takes a KeyGenParameterSpec and stores the key under its alias.
 * Keys are plain AES keys, so the usual Cipher providers work with them; unlike the device, the
 * key material is readable and the spec's purposes, block modes and paddings are not enforced.
 * A device has the provider from the start: the setup of the tests that use keys calls install().
 */
public class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    @SuppressWarnings("deprecation")
    public AndroidKeyStoreProvider() {
        super(NAME, 1.0, "Stand-in for the device's AndroidKeyStore");
        put("KeyStore." + NAME, AndroidKeyStoreSpi.class.getName());
        put("KeyGenerator.AES", AndroidKeyStoreAesKeyGeneratorSpi.class.getName());
    }

    /**
     * Registers the provider, as a device has it. Calling it again does nothing; a provider of
     * that name from another class loader (an earlier Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (present != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }
}
