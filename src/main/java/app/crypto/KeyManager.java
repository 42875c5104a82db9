/*
 * Creates, fetches and checks for secret keys, choosing where they live by platform level. Below
 * Marshmallow, keys are generated in software and written into a keystore file in the app's files
 * directory, protected by a store password. From Marshmallow on, they are generated inside
 * AndroidKeyStore, which holds them itself. The public methods createKey, createAesKey, getKey and
 * hasKey each branch on SdkVersion and hand off to a private generate or get method. Both
 * keystores are cached in fields after first creation, and failures go to reportError and come
 * back as null or false.
 */
package app.crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Manages all interactions with the saved keys.
 */
public class KeyManager extends CipherBase {

    private final Context context;
    private String fileName = "keystore";
    /**
     * Created on first use and kept, but loadAndroidKeyStore reloads it on every call.
     */
    private KeyStore androidKeyStore;
    /**
     * Read from keyFile at most once; later reads and new entries work on this in-memory copy, so
     * a key added by generateAndStoreKey is visible without rereading the file.
     */
    private KeyStore fileKeyStore;
    /**
     * Fixed at construction from fileName and the files directory; changing fileName later does
     * not move it.
     */
    private final File keyFile;
    private static final char[] DEFAULT_PASSWORD = "com.yakivmospan.scytale".toCharArray();
    /**
     * Protects the keystore file as a whole and is separate from the per-entry password in each
     * KeySpec; loading needs the same value the file was stored with.
     */
    private char[] password = DEFAULT_PASSWORD;

    public KeyManager(Context context) {
        this.context = context;
        keyFile = new File(this.context.getFilesDir(), this.fileName);
    }

    /**
     * Load Android KeyStore
     */
    private KeyStore loadAndroidKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (androidKeyStore == null) {
            androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
        }
        // An AndroidKeyStore instance must be loaded with null before it can be queried; this runs
        // on each call, not only when the instance is created.
        androidKeyStore.load(null);
        return androidKeyStore;
    }

    /**
     * Load file base KeyStore
     */
    private KeyStore loadFileKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (fileKeyStore == null) {
            fileKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // With no file yet, an empty keystore is set up in memory only; the file first appears
            // when generateAndStoreKey stores a key.
            if (!keyFile.exists()) {
                fileKeyStore.load(null);
            } else {
                // Opening the file needs the store password; each entry still needs its own
                // password to be read.
                fileKeyStore.load(new FileInputStream(keyFile), password);
            }
        }
        return fileKeyStore;
    }

    /**
     * Generates SecretKey with the default provider.
     */
    private SecretKey generateKey(KeySpec spec) throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(spec.algorithm);
        // Software generation is given only a size, so the block modes and paddings in the spec
        // play no part for these keys.
        keyGenerator.init(spec.keySize);
        return keyGenerator.generateKey();
    }

    /**
     * Create new key with specified spec and process it with Android KeyGenerator.
     * This will automatically save key in AndroidKeyStore.
     */
    private SecretKey generateAndroidKey(KeySpec spec) {
        try {
            KeyGenerator keyGenerator;
            keyGenerator = KeyGenerator.getInstance(spec.algorithm, "AndroidKeyStore");

            // A key generated with this spec is stored in AndroidKeyStore under spec.alias, so no
            // separate save step follows.
            keyGenerator.init(buildKeySpec(spec));
            return keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            reportError(e);
        }
        // Reached only after an error was reported.
        return null;
    }

    /**
     * Create new key with specified spec and save it in the file based KeyStore.
     */
    private SecretKey generateAndStoreKey(KeySpec spec) {
        try {
            SecretKey key = generateKey(spec);
            KeyStore.SecretKeyEntry secretKeyEntry = new KeyStore.SecretKeyEntry(key);

            KeyStore keyStore = loadFileKeyStore();

            // The entry is locked with spec.password, while the file itself uses the store
            // password; getFileKey must later pass the same entry password.
            keyStore.setEntry(spec.alias, secretKeyEntry, new KeyStore.PasswordProtection(spec.password));
            // Writes out the whole cached keystore, all earlier entries plus the new one,
            // replacing the file's contents.
            keyStore.store(new FileOutputStream(keyFile), password);

            return key;
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
            reportError(e);
        }
        return null;
    }

    /**
     * Retrieve key from AndroidKeyStore.
     */
    private SecretKey getAndroidKey(String alias) {
        SecretKey key = null;
        try {
            KeyStore keyStore = loadAndroidKeyStore();
            // AndroidKeyStore entries take no password; an alias that is not present gives null.
            key = (SecretKey) keyStore.getKey(alias, null);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            reportError(e);
        }
        return key;
    }

    /**
     * Retrieve key from File Based KeyStore
     */
    private SecretKey getFileKey(String alias, char[] password) {
        SecretKey key = null;
        try {
            KeyStore keyStore = loadFileKeyStore();
            // The password here is the per-entry one set in generateAndStoreKey, not the store
            // password.
            key = (SecretKey) keyStore.getKey(alias, password);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            reportError(e);
        }
        return key;
    }

    /**
     * Checks if specified KeyStore contains a key entry with the alias.
     */
    private boolean containsKey(String alias, KeyStore store) throws KeyStoreException {
        // A null store counts as not containing the key; isKeyEntry is false for certificate-only
        // entries.
        return store != null && store.isKeyEntry(alias);
    }

    private KeyGenParameterSpec buildKeySpec(KeySpec spec) {

        // The key may both encrypt and decrypt, but only with the block modes and paddings listed
        // in the spec.
        return new KeyGenParameterSpec.Builder(
                spec.alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(spec.keySize)
                .setBlockModes(spec.blockModes)
                .setEncryptionPaddings(spec.encryptionPaddings)
                .build();
    }

    /**
     * Create new key with specified spec.
     */
    public SecretKey createKey(KeySpec spec) {
        if (SdkVersion.isBeforeMarshmallow()) {
            return generateAndStoreKey(spec);
        }
        return generateAndroidKey(spec);
    }

    public SecretKey createAesKey(String alias, char[] password) {
        KeySpec.KeySpecBuilder builder = new KeySpec.KeySpecBuilder();
        builder.setAlias(alias);
        builder.setPassword(password);
        // AES-256 in CBC mode with PKCS7 padding. The password matters only on the file-keystore
        // path, since generateAndroidKey does not read it.
        builder.setKeySize(256);
        builder.setAlgorithm(KeyProperties.KEY_ALGORITHM_AES);
        builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
        builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

        return createKey(builder.build());
    }

    /**
     * Retrieve key with specified alias. If key is not present, it returns null.
     */
    public SecretKey getKey(String alias, char[] password) {
        // The password is used only below Marshmallow; the AndroidKeyStore lookup ignores it.
        if (SdkVersion.isBeforeMarshmallow()) {
            return getFileKey(alias, password);
        }
        return getAndroidKey(alias);
    }

    /**
     * Check if key with specified alias exists.
     */
    public boolean hasKey(String alias) {
        KeyStore store;
        boolean result = false;

        try {

            // There are three ranges. Below API 18 only the file is checked. From 18 to 22
            // AndroidKeyStore is checked first, then the file. From 23 on only AndroidKeyStore is
            // checked. For example, on API 21 an alias missing from AndroidKeyStore but present in
            // the file gives true through the check on the file.
            if (SdkVersion.isBeforeApi18()) {
                store = loadFileKeyStore();
            } else if (SdkVersion.isBeforeMarshmallow()) {
                result = containsKey(alias, loadAndroidKeyStore());

                if (!result) {
                    store = loadFileKeyStore();
                } else {
                    return true;
                }
            } else {
                store = loadAndroidKeyStore();
            }

            result = containsKey(alias, store);

        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            reportError(e);
        }
        return result;
    }

}
