package oracle.idm.mobile.auth.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.crypto.OMKeyManagerException;
import oracle.idm.mobile.crypto.OMKeyStore;

/**
 * An authenticator registered with {@link OMAuthenticationManager} under an instance id. Its auth
 * data protects a data-encryption key, which {@link #getKeyStore()} gives once it has
 * authenticated.
 */
public abstract class LocalAuthenticator {
    private static final SecureRandom RANDOM = new SecureRandom();

    Context context;
    String instanceId;
    OMKeyStore keyStore;
    private byte[] key;
    private boolean initialized;

    void bind(Context context, String instanceId) {
        this.context = context.getApplicationContext();
        this.instanceId = instanceId;
    }

    public void initialize(Context context, String instanceId, LocalAuthenticatorOptions options)
            throws OMAuthenticationManagerException {
        if (context == null || TextUtils.isEmpty(instanceId)) {
            throw new OMAuthenticationManagerException(OMErrorCode.INVALID_INPUT,
                    "Context and instance id are required");
        }
        bind(context, instanceId);
        if (options != null && options.isClearAuthData()) {
            deleteAuthData();
        }
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isEnabled() {
        return prefs().getBoolean(OMAuthenticationManager.ENABLED + instanceId, false);
    }

    public boolean isAuthDataSet() {
        return prefs().contains(dataKey());
    }

    public abstract void setAuthData(AuthData authData)
            throws OMAuthenticationManagerException, OMKeyManagerException;

    /**
     * @return whether the auth data is right; if so the key store is available
     */
    public abstract boolean authenticate(AuthData authData) throws OMAuthenticationManagerException;

    public boolean isAuthenticated() {
        return getKeyStore() != null;
    }

    /**
     * @return the key store, or null before authentication
     */
    public OMKeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * @return the data-encryption key, to hand over to another authenticator with setKey
     */
    public byte[] getKey() throws OMAuthenticationManagerException {
        if (getKeyStore() == null) {
            throw new OMAuthenticationManagerException(OMErrorCode.INTERNAL_ERROR,
                    "Local authentication has not taken place");
        }
        return getKeyStore().getDefaultKey();
    }

    /**
     * Sets the data-encryption key that the next setAuthData protects; without one it makes a new
     * key.
     */
    public void setKey(byte[] key) {
        this.key = key;
    }

    byte[] takeKey() {
        byte[] dataKey = key != null ? key : randomBytes(32);
        key = null;
        return dataKey;
    }

    void deleteAuthData() {
        prefs().edit().remove(dataKey()).apply();
        keyStore = null;
    }

    SharedPreferences prefs() {
        return OMAuthenticationManager.prefs(context);
    }

    String dataKey() {
        return "data." + instanceId;
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    String storedData() throws OMAuthenticationManagerException {
        String stored = prefs().getString(dataKey(), null);
        if (stored == null) {
            throw new OMAuthenticationManagerException(OMErrorCode.INTERNAL_ERROR,
                    "Auth data of " + instanceId + " is not set");
        }
        return stored;
    }
}
