/*
 * Encrypts strings into Base64 text and decrypts that text back. The Cipher comes from the given
 * transformation or, when none is given, from the key's algorithm. encrypt turns the text into
 * UTF-8, runs it through the cipher and Base64-encodes the result, optionally putting the Base64
 * IV and a ']' separator in front. decrypt splits that prefix off, rebuilds the IV and reverses
 * the steps. Errors go to reportError, so decrypt returns null and encrypt returns whatever text
 * it had built so far.
 */
package app.crypto;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts and decrypts strings
 */
public class StringCipher extends CipherBase {

    private String transformation;
    /**
     * Neither field is assigned in this class; while both are zero, every call takes the
     * single-pass runCipher path.
     */
    private int blockSize;
    private int chunkSize;


    public StringCipher(String transformation) {
        this.transformation = transformation;
    }

    /**
     * Builds a new array holding a's bytes followed by b's; neither input is changed.
     */
    private byte[] concat(byte[] a, byte[] b) {
        byte[] res = new byte[a.length + b.length];
        for (int i = 0; i < a.length; i++) {
            res[i] = a[i];
        }
        for (int i = 0; i < b.length; i++) {
            res[a.length + i] = b[i];
        }
        return res;
    }

    /**
     * Encrypts or Decrypts passed byte array, using the key and parameters
     * specified in <code>Cipher</code> object.
     * Cipher need to be initilized to ENCRYPT_MODE or DECRYPT_MODE.
     *
     * @return The new <code>byte</code> array that was encrypted or decrypted
     */
    private byte[] runCipher(Cipher cipher, byte[] bytes) throws IOException {

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        CipherOutputStream output = new CipherOutputStream(os, cipher);
        output.write(bytes);
        // Closing the stream runs the cipher's final step, including padding, so os holds the full
        // result only after this line.
        output.close();

        return os.toByteArray();
    }

    /**
     * Encrypts or Decrypts passed byte array by breaking it into blocks of at most
     * <code>max</code> bytes and running each block through the cipher separately.
     * Cipher need to be initilized to ENCRYPT_MODE or DECRYPT_MODE.
     */
    private byte[] runChunked(Cipher cipher, byte[] bytes, int max)
            throws BadPaddingException, IllegalBlockSizeException {

        // Splits bytes into pieces of at most max bytes and finishes each piece with its own
        // doFinal. doFinal resets the cipher to its initialised state, so every piece uses the
        // same key and IV. For example, 10 bytes with max 4 gives pieces of 4, 4 and 2 bytes,
        // whose outputs are joined in order.
        byte[] value = new byte[]{};
        byte[] finalValue = new byte[bytes.length > max ? max : bytes.length];

        for (int i = 0; i < bytes.length; i++) {

            // The check i > 0 skips index 0, where the first buffer has only just started filling.
            if (i > 0 && i % max == 0) {
                value = concat(value, cipher.doFinal(finalValue));
                // The last piece is sized to what remains: at i = 8 with 10 bytes it holds 2.
                int chunkLength = i + max > bytes.length ? bytes.length - i : max;
                finalValue = new byte[chunkLength];
            }

            finalValue[i % max] = bytes[i];
        }

        // The last buffer is always finished here, so empty input still makes one doFinal call on
        // a zero-length buffer.
        return concat(value, cipher.doFinal(finalValue));
    }

    public String decrypt(String encryptedEncoded, Key key, boolean iv) {

        String decrypted = null;

        try {
            // get algorithm from given key if it is not specified manually
            String algo = transformation == null ? key.getAlgorithm() : transformation;
            Cipher cipher = Cipher.getInstance(algo);

            if (iv) {
                // Expects the layout encrypt writes: Base64 IV, then ']', then Base64 ciphertext.
                // Since ']' is not a Base64 character, the first piece is the IV alone.
                String[] ivEncodedAndEncrypted = encryptedEncoded.split("]");
                String ivEncData = ivEncodedAndEncrypted[0];
                encryptedEncoded = ivEncodedAndEncrypted[1];

                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Base64.decode(ivEncData, Base64.DEFAULT)));
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }

            byte[] toDecrypt = Base64.decode(encryptedEncoded, Base64.DEFAULT);
            byte[] outputBytes = blockSize == 0 && chunkSize == 0 ? runCipher(cipher, toDecrypt) : runChunked(cipher, toDecrypt, chunkSize);

            // Decoded as UTF-8, matching the encoding used in encrypt.
            decrypted = new String(outputBytes, "UTF-8");

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException | InvalidAlgorithmParameterException e) {
            reportError(e);
        }
        return decrypted;
    }

    public String decryptWithIv(String encryptedEncodedWithIV, SecretKey key) {
        return decrypt(encryptedEncodedWithIV, key, true);
    }

    public String encrypt(String decryptedString, Key key, boolean iv) {

        String encryptedSerialized = "";

        try {
            // get algorithm from given key if it is not specified manually
            String algo = transformation == null ? key.getAlgorithm() : transformation;
            Cipher cipher = Cipher.getInstance(algo);
            // No IV is passed in, so for modes that need one the provider creates a random IV,
            // which is read back on the next line.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] ivBytes = cipher.getIV();
            // Base64.DEFAULT ends the text with a line break; Base64.decode in decrypt skips it.
            if (iv) {
                // Append initialization vectors
                encryptedSerialized = Base64.encodeToString(ivBytes, Base64.DEFAULT) + "]";
            }

            byte[] toEncrypt = decryptedString.getBytes("UTF-8");
            byte[] outputBytes = blockSize == 0 && chunkSize == 0 ? runCipher(cipher, toEncrypt) : runChunked(cipher, toEncrypt, blockSize);
            encryptedSerialized += Base64.encodeToString(outputBytes, Base64.DEFAULT);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | IOException e) {
            reportError(e);
        }
        return encryptedSerialized;
    }

    /**
     * Shortcut that stores the IV with the text, so decryptWithIv can get it back.
     */
    public String encryptWithIv(String decryptedString, SecretKey key) {
        return encrypt(decryptedString, key, true);
    }
}
