package oracle.idm.mobile.auth.local;

import android.hardware.fingerprint.FingerprintManager;

/**
 * What a user gives to authenticate: a PIN, or a crypto object that a fingerprint has unlocked.
 */
public class AuthData {
    private final String pin;
    private final FingerprintManager.CryptoObject cryptoObject;

    public AuthData(String pin) {
        this.pin = pin;
        this.cryptoObject = null;
    }

    public AuthData(FingerprintManager.CryptoObject cryptoObject) {
        this.pin = null;
        this.cryptoObject = cryptoObject;
    }

    public String getPin() {
        return pin;
    }

    public FingerprintManager.CryptoObject getCryptoObject() {
        return cryptoObject;
    }
}
