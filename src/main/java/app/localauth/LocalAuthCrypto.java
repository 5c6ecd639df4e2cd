/*
 * Provides string encryption and authenticator access. The static helpers encrypt and decrypt with
 * AES using a key derived by PBKDF2 from the device identifier and a salt kept in the default
 * preferences. Other static helpers take an explicit Base64 key and IV, or fetch and initialize
 * the PIN, fingerprint and default authenticators from OMAuthenticationManager. The instance
 * methods encryptForUser and decryptForUser pick an authenticator through getActiveAuthenticator
 * from the AppSession lock type, make sure local authentication has run when it is the default
 * authenticator, and use its keystore's default key. The SecureRandom, preferences and
 * CryptoService are static, so the first context that creates them is the one kept.
 */
package app.localauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import lombok.SneakyThrows;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.auth.local.OMAuthenticationManager;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.auth.local.OMDefaultAuthenticator;
import oracle.idm.mobile.auth.local.OMFingerprintAuthenticator;
import oracle.idm.mobile.auth.local.OMPinAuthenticator;
import oracle.idm.mobile.auth.local.LocalAuthenticatorOptions;
import oracle.idm.mobile.auth.local.LocalAuthenticator;
import oracle.idm.mobile.authenticator.pin.AppLockType;
import oracle.idm.mobile.crypto.CryptoException;
import oracle.idm.mobile.crypto.CryptoScheme;
import oracle.idm.mobile.crypto.OMKeyManagerException;
import oracle.idm.mobile.crypto.OMKeyStore;
import oracle.idm.mobile.crypto.CryptoService;
import keys.KeyProvider;
import applock.AppSession;

public class LocalAuthCrypto {

    /**
     * Shared by generateIv and generateSecretKey.
     */
    static SecureRandom random = new SecureRandom();
    /**
     * Set lazily by readSaltFromPrefs. saveSaltToPrefs uses it without a null check, which works
     * because getOrCreateSalt always reads before it saves.
     */
    private static SharedPreferences prefs;
    /**
     * Passed to KeyProvider and to the authenticator lookups by the instance methods.
     */
    private Context context;

    private final static String TAG = LocalAuthCrypto.class.getSimpleName();

    /**
     * Created once by getCachedCipher and reused for every encryptString and decryptString call in
     * the process.
     */
    private static CryptoService cipher;

    public LocalAuthCrypto(Context context) {
        this.context = context;
    }

    /**
     * Encrypt a string with AES using a key derived from the device identifier.
     *
     * @param context        - Application context
     */
    public static String encryptString(Context context, String plainText) throws NoSuchAlgorithmException, InvalidKeySpecException, CryptoException {
        CryptoService crypto = getCachedCipher(context);
        // The key is derived again on each call, which runs 4096 PBKDF2 iterations every time.
        byte[] key = deriveDeviceKey(context);
        // Mode and padding are passed as null here, unlike the explicit CBC helpers below.
        return crypto.encrypt(plainText, CryptoScheme.AES, null, null, key);
    }

    /**
     * Decrypt a string encrypted by {@link #encryptString(Context, String)}.
     */
    public static String decryptString(Context context, String cipherText) throws NoSuchAlgorithmException, InvalidKeySpecException, CryptoException {
        CryptoService crypto = getCachedCipher(context);
        byte[] key = deriveDeviceKey(context);
        // Decryption gives back the plaintext only if the device identifier and the stored
        // "encryptionSalt" are the same as when the text was encrypted. A change to either derives
        // a different key.
        return crypto.decrypt(cipherText, CryptoScheme.AES, null, null, false, key);
    }


    /**
     * Decrypt an AES CBC ciphertext with the supplied key and IV.
     *
     * @param context        - Application context
     * @param ciphertext     - ciphertext to be decrypted
     * @param encodedKeyBase64 - Base64 encoded AES key used for the ciphertext
     * @param encodedIvBase64  - Base64 encoded IV used for the ciphertext
     * @return the decrypted plaintext string
     */
    public static String decryptAesCbc(Context context, String ciphertext, String encodedKeyBase64,
                                       String encodedIvBase64) throws CryptoException {
        // Android's Base64.decode throws IllegalArgumentException on malformed input, before any
        // decryption is tried.
        byte[] encodedKey = Base64.decode(encodedKeyBase64, Base64.DEFAULT);
        byte[] iv = Base64.decode(encodedIvBase64, Base64.DEFAULT);
        // Builds a new CryptoService for each call instead of using the cached one.
        return new CryptoService(new KeyProvider(context))
                .decrypt(ciphertext, CryptoScheme.AES, "CBC", "PKCS5Padding",
                        encodedKey, iv);
    }

    /**
     * Cipher a string using AES CBC encryption with the supplied key and IV.
     */
    public static String cipherAesCbc(Context context, String msg, String encodedKeyBase64, String encodedIVBase64) throws CryptoException {

        byte[] encodedKey = Base64.decode(encodedKeyBase64,
                Base64.DEFAULT);
        byte[] iv = Base64.decode(encodedIVBase64,
                Base64.DEFAULT);
        return new CryptoService(new KeyProvider(context)).encrypt(
                msg, CryptoScheme.AES,
                "CBC", "PKCS5Padding", false,
                encodedKey, iv);
    }

    /**
     * Generate a new IV
     */
    private static byte[] generateIv() {
        // 16 bytes is the AES block size, which is the IV length CBC expects.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        return iv;
    }

    /**
     * Generate a salt string that is base64 encoded.
     */
    public static String generateSaltString(Context context) {
        // 16 bytes encode to 24 Base64 characters. NO_WRAP keeps the result on one line with no
        // trailing newline.
        return Base64.encodeToString(generateIv(), Base64.NO_WRAP);
    }

    /**
     *
     * @return raw key byte array
     */

    private static byte[] generateSecretKey(Context context) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // BigInteger(130, random) is uniform in [0, 2^130). In base 32 it has at most 26
        // characters, which then go through PBKDF2 with the stored salt to give a 128-bit
        // (16-byte) key.
        String passPhrase = (new BigInteger(130, random).toString(32));
        return deriveKeyPbkdf2(context, passPhrase, 128);
    }

    public static String generateSecretKeyBase64(Context context) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // Base64.DEFAULT wraps lines and appends a newline, so the 16-byte key becomes 24
        // characters plus a trailing newline, unlike the NO_WRAP salt string.
        return Base64.encodeToString(generateSecretKey(context), Base64.DEFAULT);

    }

    /**
     *
     * @param context
     * @return device identifier
     */

    private static String getDeviceIdentifier(Context context) {
        // Concatenates the telephony device id, when it is non-empty, with ANDROID_ID. The derived
        // key depends on both values.
        String identifier = "";

        String deviceId = LocalAuthCrypto.getDeviceId(context);

        if (!TextUtils.isEmpty(deviceId)) {
            identifier += deviceId;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // If ANDROID_ID is null, Java string concatenation appends the text "null".
        identifier += androidId;
        return identifier;
    }


    /**
     * Generate an array of random bytes of defined size.
     */
    private static byte[] randomBytesOfLength(int len) {
        // Uses a new local SecureRandom rather than the shared field.
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[len];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * The cipher is built from the first context passed in, and later contexts are ignored.
     */
    private static CryptoService getCachedCipher(Context context) {
        if (cipher == null) {
            cipher = new CryptoService(new KeyProvider(context, null, null));
        }
        return cipher;
    }

    /**
     * Registers the default authenticator under the same id that ensureLocalAuth uses, makes sure
     * it is enabled, and returns it. An INVALID_INPUT error is taken to mean it is already
     * registered.
     */
    public static OMDefaultAuthenticator registerDefaultAuthenticator(
            final Context applicationContext)
            throws OMAuthenticationManagerException {
        final String defaultAuthenticatorID = "oma_default_authenticator";
        OMAuthenticationManager authenticationManager = OMAuthenticationManager.getInstance(applicationContext);

        try {
            boolean registered = authenticationManager.registerAuthenticator(defaultAuthenticatorID,
                    OMDefaultAuthenticator.class);
            Log.d(TAG, "Registered: " + registered);
        } catch (OMAuthenticationManagerException e) {
            // Any error other than INVALID_INPUT is logged and rethrown, so registration failures
            // reach the caller.
            if (e.getError() != OMErrorCode.INVALID_INPUT) {
                Log.e(TAG, e.getMessage(), e);
                throw e;
            } else {
                Log.d(TAG,
                        "TO BE IGNORED as default authenticator is already registered: "
                                + e.getMessage());
            }
        }

        // Even after a successful registration, the authenticator may not be enabled yet, so it is
        // enabled here before getAuthenticator fetches it.
        boolean enabled = authenticationManager.isAuthenticatorEnabled(defaultAuthenticatorID);
        if (!enabled) {
            authenticationManager.enableAuthenticator(defaultAuthenticatorID);
        }

        return (OMDefaultAuthenticator) authenticationManager
                .getAuthenticator(defaultAuthenticatorID);
    }

    /**
     * Runs PBKDF2 with HMAC-SHA1 for 4096 iterations. keyLength is in bits, so 128 gives 16 bytes
     * and 256 gives 32 bytes. Both callers share the "encryptionSalt" salt.
     */
    public static byte[] deriveKeyPbkdf2(Context context, String passPhrase, int keyLength) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] salt = getOrCreateSalt(context, "encryptionSalt");
        KeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, 4096, keyLength);
        SecretKey secretKey = keyFactory.generateSecret(keySpec);
        return secretKey.getEncoded();
    }

    public static byte[] deriveDeviceKey(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException {
        String identifier = getDeviceIdentifier(context);
        return deriveKeyPbkdf2(context, identifier, 256);
    }

    /**
     * Each call initializes the fingerprint authenticator again and attaches a freshly initialized
     * PIN authenticator.
     */
    public static OMFingerprintAuthenticator getFingerprintAuthenticator(
            final Context applicationContext)
            throws OMAuthenticationManagerException {

        OMAuthenticationManager authenticationManager = OMAuthenticationManager.getInstance(applicationContext);

        OMFingerprintAuthenticator fingerprintAuthenticator = (OMFingerprintAuthenticator) authenticationManager
                .getAuthenticator("__default_fingerprint_authenticator");
        fingerprintAuthenticator.initialize(applicationContext,
                "__default_fingerprint_authenticator", null);

        // attach the pin authenticator to the fingerprint authenticator
        OMPinAuthenticator pinAuthenticator = getPinAuthenticator(applicationContext);
        fingerprintAuthenticator.setPinAuthenticator(pinAuthenticator);

        return fingerprintAuthenticator;
    }

    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null or an empty string, which getDeviceIdentifier then skips.
        return tm.getDeviceId();
    }

    public static OMPinAuthenticator getPinAuthenticator(
            final Context applicationContext)
            throws OMAuthenticationManagerException {

        // Every lookup goes through the manager returned by OMAuthenticationManager.getInstance for the
        // application context, so the same authenticator identifiers are shared across callers.
        OMAuthenticationManager authenticationManager = OMAuthenticationManager.getInstance(applicationContext);
        OMPinAuthenticator pinAuthenticator = (OMPinAuthenticator) authenticationManager
                .getAuthenticator("__default_pin_authenticator");
        // The PIN authenticator is initialized again on every call, under the same id it was
        // looked up by.
        pinAuthenticator.initialize(applicationContext,
                "__default_pin_authenticator", null);

        return pinAuthenticator;
    }

    /**
     * Generates 8 random bytes only when no salt is stored (or it parses to empty) and saves them.
     * Later calls reuse that salt, so the derived keys stay stable.
     */
    private static byte[] getOrCreateSalt(Context context, String pref) {
        byte[] salt = readSaltFromPrefs(context, pref);
        if (salt == null || salt.length == 0) {
            salt = randomBytesOfLength(8);
            saveSaltToPrefs(pref, salt);
        }

        return salt;
    }

    /**
     * Initializes the default authenticator if needed, sets its auth data if missing
     * and performs the default local authentication.
     *
     * @param authenticator auth authenticator
     */
    @SneakyThrows
    public static void ensureLocalAuth(Context context, OMDefaultAuthenticator authenticator) {

        // The three steps run in order: initialize, then set auth data, then authenticate. Each
        // step is skipped when its state is already in place. @SneakyThrows lets checked
        // exceptions propagate without being declared.
        if (!authenticator.isInitialized()) {
            try {
                LocalAuthenticatorOptions localAuthOptions = new LocalAuthenticatorOptions();
                localAuthOptions.setClearAuthData(false);

                authenticator.initialize(context, "oma_default_authenticator", localAuthOptions);
            } catch (OMAuthenticationManagerException e) {
                // The exception is rethrown unchanged, so an initialization failure stops the
                // remaining steps.
                throw e;
            }
        }
        if (!authenticator.isAuthDataSet()) {
            authenticator.setAuthData(null);
        }
        if (!authenticator.isAuthenticated()) {
            Log.d(TAG, "Going to perform default local auth");
            authenticator.authenticate(null);
        }
    }

    /**
     * @param context Context
     * @return Salt byte[]
     */
    private static byte[] readSaltFromPrefs(Context context, String name) {
        // The preferences are cached from the first context passed in.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        String prefsSalt = prefs.getString(name, null);

        byte[] salt = null;
        if (prefsSalt != null) {
            // Parses the Arrays.toString format by stripping the brackets and splitting on ", ".
            // For example, "[12, -3, 7]" becomes {12, -3, 7}.
            String[] bytes = prefsSalt.substring(1, prefsSalt.length() - 1).split(", ");
            salt = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                salt[i] = Byte.parseByte(bytes[i]);
            }
        }
        return salt;
    }

    /**
     * @param name Pref name
     * @param salt Salt bytes
     */
    private static void saveSaltToPrefs(String name, byte[] salt) {
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the Arrays.toString form, such as "[12, -3, 7]", which readSaltFromPrefs parses
        // back.
        editor.putString(name, Arrays.toString(salt));
        editor.apply();
    }

    /**
     * Encrypt using key that requires user authentication
     *
     * @throws OMAuthenticationManagerException
     * @throws OMKeyManagerException
     * @throws CryptoException
     */
    public String encryptForUser(String value) throws OMAuthenticationManagerException, CryptoException, OMKeyManagerException {
        // Only the default authenticator is authenticated here. For PIN or fingerprint, a keystore
        // that is still null raises INTERNAL_ERROR.
        CryptoService cryptoService = new CryptoService(new KeyProvider(context));
        LocalAuthenticator authenticator = getActiveAuthenticator();
        if (authenticator instanceof OMDefaultAuthenticator) {
            ensureLocalAuth(context, (OMDefaultAuthenticator) authenticator);
        }
        OMKeyStore keyStore = authenticator.getKeyStore();
        if (keyStore == null) {
            throw new OMAuthenticationManagerException(OMErrorCode.INTERNAL_ERROR, "Keystore is not available. Local authentication has not taken place.");
        }
        // Encrypts with AES/CBC/PKCS5Padding under the active authenticator keystore's default
        // key.
        return cryptoService.encrypt(value,
                CryptoScheme.AES, "CBC", "PKCS5Padding", keyStore.getDefaultKey());
    }

    /**
     * Decrypt using key that requires user authentication
     *
     * @throws OMAuthenticationManagerException
     * @throws OMKeyManagerException
     * @throws CryptoException
     */
    public String decryptForUser(String value) throws OMAuthenticationManagerException, CryptoException, OMKeyManagerException {
        // The value can be decrypted only while the same lock type, and so the same authenticator
        // keystore, is active as at encryption.
        CryptoService cryptoService = new CryptoService(new KeyProvider(context));
        LocalAuthenticator authenticator = getActiveAuthenticator();
        if (authenticator instanceof OMDefaultAuthenticator) {
            ensureLocalAuth(context, (OMDefaultAuthenticator) authenticator);
        }
        OMKeyStore keyStore = authenticator.getKeyStore();
        if (keyStore == null) {
            throw new OMAuthenticationManagerException(OMErrorCode.INTERNAL_ERROR, "Keystore is not available. Local authentication has not taken place.");
        }
        return cryptoService.decrypt(value,
                CryptoScheme.AES, "CBC", "PKCS5Padding", false,
                keyStore.getDefaultKey());
    }

    public LocalAuthenticator getActiveAuthenticator() throws OMAuthenticationManagerException {
        try {
            // The lock type is read from the AppSession singleton at each call, so a lock-type
            // change switches keys for later calls.
            AppLockType lockType = AppSession.getInstance().getLockType();
            LocalAuthenticator localAuthenticator = null;
            // When the lock type is null or NONE, the default authenticator is used. Any other
            // lock type that is not PIN or FINGER_PRINT returns null, and that null makes callers
            // fail when they call getKeyStore().
            if (lockType != null && lockType != AppLockType.NONE) {
                if (lockType == AppLockType.PIN) {
                    localAuthenticator = getPinAuthenticator(context);
                } else if (lockType == AppLockType.FINGER_PRINT) {
                    localAuthenticator = getFingerprintAuthenticator(context);
                }
            } else {
                localAuthenticator = registerDefaultAuthenticator(context);
            }
            return localAuthenticator;
        } catch (OMAuthenticationManagerException e) {
            // Authenticator errors are logged and rethrown unchanged.
            Log.e(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
