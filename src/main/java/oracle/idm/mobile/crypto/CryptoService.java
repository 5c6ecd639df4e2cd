/*
 * Encrypts and decrypts UTF-8 strings with AES, carrying the bytes as Base64. Each public method
 * builds a cipher through cipher(), keys it through init() with the given raw key and an IV, runs
 * it once and then encodes or decodes the bytes. The encrypt without an IV argument puts a fresh
 * random IV in front of the cipher text, and the decrypt that takes a urlSafe flag but no IV reads
 * it back from the first block, so output of one must go to the other. The methods that take an IV
 * leave it to the caller to pass the same IV to both. No state is kept between calls apart from
 * the shared random source.
 */
package oracle.idm.mobile.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import keys.KeyProvider;

/**
 * Symmetric encryption of strings, Base64 in and out. Without a given IV a random one is made and
 * put in front of the cipher text, where decryption reads it back. Mode and padding default to
 * CBC and PKCS5Padding.
 */
public class CryptoService {
    /**
     * One generator, shared by all calls and used only to fill fresh IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @param keyProvider unused: every call passes its key
     */
    public CryptoService(KeyProvider keyProvider) {
    }

    public String encrypt(String plainText, CryptoScheme scheme, String mode, String padding,
                          byte[] key) throws CryptoException {
        try {
            Cipher cipher = cipher(scheme, mode, padding);
            // The IV is one cipher block long, which is 16 bytes for AES. For "abc" with
            // PKCS5Padding the cipher text is one 16-byte block, so out is 32 bytes and the Base64
            // text is 44 characters.
            byte[] iv = new byte[cipher.getBlockSize()];
            RANDOM.nextBytes(iv);
            init(cipher, Cipher.ENCRYPT_MODE, key, iv);
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // copyOf lengthens the IV array with zeros, and arraycopy then fills that tail with
            // the cipher text.
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * @param urlSafe the output is URL-safe Base64 instead of the standard one
     */
    public String encrypt(String plainText, CryptoScheme scheme, String mode, String padding,
                          boolean urlSafe, byte[] key, byte[] iv) throws CryptoException {
        try {
            Cipher cipher = cipher(scheme, mode, padding);
            init(cipher, Cipher.ENCRYPT_MODE, key, iv);
            // The output is one-line Base64 of the cipher text alone, with no IV in it.
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)),
                    flags(urlSafe));
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Decrypts the output of {@link #encrypt(String, CryptoScheme, String, String, byte[])}.
     *
     * @param urlSafe the input is URL-safe Base64 instead of the standard one
     */
    public String decrypt(String cipherText, CryptoScheme scheme, String mode, String padding,
                          boolean urlSafe, byte[] key) throws CryptoException {
        try {
            Cipher cipher = cipher(scheme, mode, padding);
            byte[] in = decode(cipherText, urlSafe);
            int ivLength = cipher.getBlockSize();
            // The first block is the IV written by the random-IV encrypt. The cipher text follows
            // it, from offset ivLength to the end.
            init(cipher, Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, ivLength));
            return new String(cipher.doFinal(in, ivLength, in.length - ivLength), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException(e);
        }
    }

    public String decrypt(String cipherText, CryptoScheme scheme, String mode, String padding,
                          byte[] key, byte[] iv) throws CryptoException {
        try {
            Cipher cipher = cipher(scheme, mode, padding);
            init(cipher, Cipher.DECRYPT_MODE, key, iv);
            // The text is decoded as standard Base64 and holds cipher text only, with no IV in
            // front.
            return new String(cipher.doFinal(decode(cipherText, false)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException(e);
        }
    }

    private static Cipher cipher(CryptoScheme scheme, String mode, String padding)
            throws GeneralSecurityException {
        // Only AES is a cipher here. A hash scheme such as SHA256 fails with
        // NoSuchAlgorithmException, which each caller wraps in CryptoException.
        if (scheme != CryptoScheme.AES) {
            throw new NoSuchAlgorithmException(scheme + " is not a cipher");
        }
        // A null mode and null padding give "AES/CBC/PKCS5Padding". Any other values are passed to
        // Cipher.getInstance as they are.
        return Cipher.getInstance(scheme.getAlgorithmName() + "/" + (mode == null ? "CBC" : mode)
                + "/" + (padding == null ? "PKCS5Padding" : padding));
    }

    private static void init(Cipher cipher, int opMode, byte[] key, byte[] iv)
            throws GeneralSecurityException {
        // The key must have a valid AES length (16, 24 or 32 bytes), or init throws
        // InvalidKeyException.
        cipher.init(opMode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    }

    private static int flags(boolean urlSafe) {
        // NO_WRAP keeps the result on one line. URL_SAFE writes '-' and '_' in place of '+' and
        // '/'.
        return urlSafe ? Base64.URL_SAFE | Base64.NO_WRAP : Base64.NO_WRAP;
    }

    private static byte[] decode(String text, boolean urlSafe) {
        // DEFAULT decoding also accepts text without line breaks, so NO_WRAP output decodes with
        // it.
        return Base64.decode(text, urlSafe ? Base64.URL_SAFE : Base64.DEFAULT);
    }
}
