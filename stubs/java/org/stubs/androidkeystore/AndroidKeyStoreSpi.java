// Stand-in for the device's AndroidKeyStore security provider: Robolectric has none.
package org.stubs.androidkeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Stand-in for the KeyStore part of the device's AndroidKeyStore: the secret keys generated
 * through the provider, by alias, kept in memory for the life of the process. It holds no
 * certificates and takes no password; load(null) is the only loading there is.
 */
public class AndroidKeyStoreSpi extends KeyStoreSpi {

    private static final Map<String, Entry> KEYS = new HashMap<>();

    private static final class Entry {
        final Key key;
        final Date created = new Date();

        Entry(Key key) {
            this.key = key;
        }
    }

    /** Called by the key generator: stores a new key under the alias, replacing an older one. */
    static void storeKey(String alias, SecretKey key) {
        synchronized (KEYS) {
            KEYS.put(alias, new Entry(key));
        }
    }

    private static Entry entry(String alias) {
        synchronized (KEYS) {
            return KEYS.get(alias);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        Entry entry = entry(alias);
        return entry == null ? null : entry.key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Entry entry = entry(alias);
        return entry == null ? null : new Date(entry.created.getTime());
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        if (!(key instanceof SecretKey)) {
            throw new KeyStoreException("Only secret keys are kept here");
        }
        storeKey(alias, (SecretKey) key);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Encoded keys are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        // The device's AndroidKeyStore accepts trusted certificate entries, but this stub refuses
        // every certificate with KeyStoreException, so the certificate lookups here never find
        // one.
        throw new KeyStoreException("Certificates are not supported");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        synchronized (KEYS) {
            KEYS.remove(alias);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        synchronized (KEYS) {
            return Collections.enumeration(new HashMap<>(KEYS).keySet());
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return entry(alias) != null;
    }

    @Override
    public int engineSize() {
        synchronized (KEYS) {
            return KEYS.size();
        }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return entry(alias) != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("AndroidKeyStore cannot be stored to a stream");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        if (stream != null) {
            throw new IllegalArgumentException("AndroidKeyStore is loaded with null");
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) {
        if (param != null) {
            throw new IllegalArgumentException("AndroidKeyStore is loaded with null");
        }
    }
}
