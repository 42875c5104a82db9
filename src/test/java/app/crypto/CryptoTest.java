/*
 * Tests KeyManager and StringCipher under Robolectric, with a stub Android keystore provider
 * installed before each test. The first test creates an AES key under an alias, finds it again by
 * that alias and round-trips a string through encryptWithIv and decryptWithIv. The second checks
 * that an unknown alias yields null, that another alias's key does not give back the plaintext,
 * and that a key the transformation rejects yields "" or null.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.stubs.androidkeystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private KeyManager keys;
    /**
     * One cipher instance with a fixed transformation serves every test; only the keys differ.
     */
    private final StringCipher cipher = new StringCipher("AES/CBC/PKCS7Padding");

    @Before
    public void setUp() {
        // Runs before each test, ahead of building the KeyManager.
        AndroidKeyStoreProvider.install();
        keys = new KeyManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aesKeyIsCreatedFoundAndEncryptsWithIv() {
        SecretKey key = keys.createAesKey("songs", "pw".toCharArray());
        assertNotNull(key);
        assertTrue(keys.hasKey("songs"));
        assertFalse(keys.hasKey("other"));
        SecretKey found = keys.getKey("songs", null);
        // The key found by alias, with a null password, must equal the one returned at creation.
        assertEquals(key, found);

        String sealed = cipher.encryptWithIv("Dhol and banam", key);
        // The test only requires a "]" somewhere in the sealed string and that it differs from the
        // plaintext.
        assertTrue(sealed.contains("]"));
        assertNotEquals("Dhol and banam", sealed);
        assertEquals("Dhol and banam", cipher.decryptWithIv(sealed, found));
    }

    @Test
    public void missingKeyWrongKeyAndGarbledInput() {
        assertNull(keys.getKey("never-made", null));
        SecretKey key = keys.createAesKey("a", null);
        SecretKey other = keys.createAesKey("b", null);
        String sealed = cipher.encryptWithIv("secret words", key);

        // assertNotEquals also passes when decryption under the wrong key gives null, so either a
        // failure or garbled text is accepted.
        assertNotEquals("secret words", cipher.decryptWithIv(sealed, other));
        // a key the transformation can't take is reported: encrypt gives "", decrypt gives null
        SecretKey wrongType = new SecretKeySpec(new byte[5], "HmacSHA1");
        assertEquals("", cipher.encryptWithIv("secret words", wrongType));
        assertNull(cipher.decrypt("AAAA", wrongType, false));
    }
}
