/*
 * Derives an AES key from the PIN with PBKDF2 and a random salt. It stores salt, IV and the
 * AES-GCM-encrypted data key as "salt:iv:wrapped" in Base64. authenticate decrypts that key into a
 * key store, and changeAuthData encrypts the same key again under a new PIN.
 */
package oracle.idm.mobile.auth.local;

import android.text.TextUtils;

import java.security.GeneralSecurityException;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.crypto.OMKeyManagerException;
import oracle.idm.mobile.crypto.OMKeyStore;

/**
 * Keeps the data-encryption key encrypted (AES-GCM) under a key derived from the PIN, so only
 * the right PIN gives it back.
 */
public class OMPinAuthenticator extends LocalAuthenticator {

    @Override
    public void setAuthData(AuthData authData)
            throws OMAuthenticationManagerException, OMKeyManagerException {
        String pin = pin(authData);
        // A new salt and IV on every call, so setting a PIN again never reuses a key and nonce
        // pair.
        byte[] salt = randomBytes(16);
        byte[] iv = randomBytes(12);
        try {
            // takeKey gives the key handed over with setKey, or 32 new random bytes, and clears
            // it.
            byte[] wrapped = cipher(Cipher.ENCRYPT_MODE, pin, salt, iv).doFinal(takeKey());
            prefs().edit().putString(dataKey(),
                    encode(salt) + ":" + encode(iv) + ":" + encode(wrapped)).apply();
        } catch (GeneralSecurityException e) {
            throw new OMKeyManagerException(OMErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    @Override
    public boolean authenticate(AuthData authData) throws OMAuthenticationManagerException {
        // Splitting into three parts works because Base64 output never holds a colon.
        String[] parts = storedData().split(":");
        try {
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, pin(authData), decode(parts[0]), decode(parts[1]));
            keyStore = new OMKeyStore(cipher.doFinal(decode(parts[2])));
            return true;
        } catch (AEADBadTagException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new OMAuthenticationManagerException(OMErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Protects the same key with the new PIN, if the current PIN is right.
     */
    public void changeAuthData(AuthData current, AuthData next)
            throws OMAuthenticationManagerException, OMKeyManagerException {
        if (!authenticate(current)) {
            throw new OMAuthenticationManagerException(OMErrorCode.INVALID_INPUT, "The current PIN is wrong");
        }
        // authenticate has just filled the key store, so getKey returns the current key. setKey
        // makes setAuthData wrap that same key instead of a new one, so data encrypted with it
        // stays readable.
        setKey(getKey());
        setAuthData(next);
    }

    private static String pin(AuthData authData) throws OMAuthenticationManagerException {
        if (authData == null || TextUtils.isEmpty(authData.getPin())) {
            throw new OMAuthenticationManagerException(OMErrorCode.INVALID_INPUT, "The PIN is required");
        }
        return authData.getPin();
    }

    private static Cipher cipher(int mode, String pin, byte[] salt, byte[] iv)
            throws GeneralSecurityException {
        // 10000 iterations give 256 bits, an AES-256 key; the GCM tag is 128 bits.
        byte[] pinKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(pinKey, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
