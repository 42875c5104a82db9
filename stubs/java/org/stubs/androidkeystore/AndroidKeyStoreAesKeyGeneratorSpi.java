// Stand-in for the device's AndroidKeyStore security provider: Robolectric has none.
package org.stubs.androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the AES KeyGenerator of the device's AndroidKeyStore: it must be initialised with a
 * KeyGenParameterSpec, makes a random AES key of the spec's size (128 bits when unset) and stores
 * it in the AndroidKeyStore under the spec's keystore alias.
 */
public class AndroidKeyStoreAesKeyGeneratorSpi extends KeyGeneratorSpi {

    private String alias;
    private int keySizeBits;
    private SecureRandom random;

    @Override
    protected void engineInit(SecureRandom secureRandom) {
        throw new UnsupportedOperationException("AndroidKeyStore AES keys need a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom secureRandom) {
        throw new UnsupportedOperationException("AndroidKeyStore AES keys need a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom secureRandom)
            throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got " + params);
        }
        KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
        int size = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
        if (size != 128 && size != 192 && size != 256) {
            throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
        }
        alias = spec.getKeystoreAlias();
        keySizeBits = size;
        random = secureRandom != null ? secureRandom : new SecureRandom();
    }

    @Override
    protected SecretKey engineGenerateKey() {
        if (alias == null) {
            throw new IllegalStateException("Not initialized");
        }
        byte[] material = new byte[keySizeBits / 8];
        random.nextBytes(material);
        SecretKey key = new SecretKeySpec(material, "AES");
        AndroidKeyStoreSpi.storeKey(alias, key);
        return key;
    }
}
