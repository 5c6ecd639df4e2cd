/*
 * Links a fingerprint to a PIN authenticator. setAuthData encrypts the PIN with the public key of
 * an RSA pair made in the Android keystore under the instance id.
 * getFingerprintManagerCryptoObject prepares a decrypting cipher over the private key for
 * FingerprintManager, and authenticate decrypts the PIN with the unlocked cipher and passes it to
 * the linked PIN authenticator. setPinAuthenticator must be called before authenticate.
 */
package oracle.idm.mobile.auth.local;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

import javax.crypto.Cipher;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.crypto.OMKeyManagerException;
import oracle.idm.mobile.crypto.OMKeyStore;

/**
 * Unlocks the PIN authenticator it is linked to with that PIN, kept encrypted under a key pair
 * of the Android keystore whose private key only a fingerprint unlocks.
 */
public class OMFingerprintAuthenticator extends LocalAuthenticator {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private OMPinAuthenticator pinAuthenticator;

    public void setPinAuthenticator(OMPinAuthenticator pinAuthenticator) {
        this.pinAuthenticator = pinAuthenticator;
    }

    /**
     * @param authData the PIN of the linked PIN authenticator
     */
    @Override
    public void setAuthData(AuthData authData) throws OMAuthenticationManagerException {
        // Fails with NO_FINGERPRINT_ENROLLED before any key is made when there is no sensor or no
        // enrolled fingerprint.
        checkFingerprint();
        if (authData == null || authData.getPin() == null) {
            throw new OMAuthenticationManagerException(OMErrorCode.INVALID_INPUT, "The PIN is required");
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // User authentication guards the private key, so every decryption of the PIN needs a
            // fingerprint, while encrypting it here with the public key does not. A new pair under
            // the same alias replaces the old one, and the stored PIN is overwritten below.
            generator.initialize(new KeyGenParameterSpec.Builder(instanceId,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setUserAuthenticationRequired(true)
                    .build());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, generator.generateKeyPair().getPublic());
            byte[] encryptedPin = cipher.doFinal(authData.getPin().getBytes(StandardCharsets.UTF_8));
            prefs().edit().putString(dataKey(), encode(encryptedPin)).apply();
        } catch (GeneralSecurityException e) {
            throw new OMAuthenticationManagerException(OMErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * @return the crypto object for FingerprintManager.authenticate, whose cipher then opens the
     * kept PIN
     */
    public FingerprintManager.CryptoObject getFingerprintManagerCryptoObject()
            throws OMAuthenticationManagerException, KeyPermanentlyInvalidatedException {
        checkFingerprint();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Loading with null opens the Android keystore without a password; the cipher cannot
            // decrypt until FingerprintManager authenticates it.
            cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(instanceId, null));
            return new FingerprintManager.CryptoObject(cipher);
        } catch (KeyPermanentlyInvalidatedException e) {
            throw e;
        } catch (GeneralSecurityException | IOException e) {
            throw new OMAuthenticationManagerException(OMErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * @param authData the crypto object a fingerprint has unlocked, or the PIN itself
     */
    @Override
    public boolean authenticate(AuthData authData) throws OMAuthenticationManagerException {
        if (pinAuthenticator == null) {
            throw new OMAuthenticationManagerException(OMErrorCode.INTERNAL_ERROR, "No PIN authenticator is linked");
        }
        // Without a crypto object the auth data is taken as the PIN itself and checked by the PIN
        // authenticator directly.
        if (authData == null || authData.getCryptoObject() == null) {
            return pinAuthenticator.authenticate(authData);
        }
        try {
            // A failed decryption becomes INTERNAL_ERROR, while a decrypted PIN that does not
            // match gives false from the PIN authenticator.
            byte[] pin = authData.getCryptoObject().getCipher().doFinal(decode(storedData()));
            return pinAuthenticator.authenticate(new AuthData(new String(pin, StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new OMAuthenticationManagerException(OMErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Changes the PIN of the linked PIN authenticator and keeps the new one.
     */
    public void updateAuthData(AuthData current, AuthData next)
            throws OMAuthenticationManagerException, OMKeyManagerException {
        // The PIN change runs first, so a wrong current PIN throws before the stored encrypted PIN
        // is replaced.
        pinAuthenticator.changeAuthData(current, next);
        setAuthData(next);
    }

    @Override
    public OMKeyStore getKeyStore() {
        // Authentication state lives in the PIN authenticator, so isAuthenticated and getKey here
        // follow it.
        return pinAuthenticator == null ? null : pinAuthenticator.getKeyStore();
    }

    private void checkFingerprint() throws OMAuthenticationManagerException {
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            throw new OMAuthenticationManagerException(OMErrorCode.NO_FINGERPRINT_ENROLLED,
                    OMErrorCode.NO_FINGERPRINT_ENROLLED.getErrorMessage());
        }
    }
}
