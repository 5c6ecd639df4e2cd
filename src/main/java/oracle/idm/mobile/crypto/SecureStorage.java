/*
 * Keeps Serializable values in a private SharedPreferences file, each one encrypted under the raw
 * AES key of the given OMKeyStore. store serializes the value with Java serialization,
 * Base64-encodes the bytes and encrypts that text through CryptoService's random-IV encrypt. get
 * reverses these steps, and delete removes the entry. The key is fetched from the key store on
 * every call, so a read needs the same key that wrote the value.
 */
package oracle.idm.mobile.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import oracle.idm.mobile.OMErrorCode;

/**
 * A persistent key/value store whose values are encrypted with the AES key of an authenticator's
 * key store.
 */
public class SecureStorage {
    private final SharedPreferences prefs;
    private final OMKeyStore keyStore;
    /**
     * The key provider is passed as null because every call hands its own key to the service.
     */
    private final CryptoService crypto = new CryptoService(null);

    /**
     * @param name the name of the store; null for the default one
     */
    public SecureStorage(Context context, OMKeyStore keyStore, String name) {
        // A null name selects the file om_secure_storage.
        this.prefs = context.getSharedPreferences(name == null ? "om_secure_storage" : name,
                Context.MODE_PRIVATE);
        this.keyStore = keyStore;
    }

    public void store(String key, Serializable value) throws OMSecureStorageException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            }
            // The serialized bytes become Base64 text first because encrypt takes a String, so the
            // stored value is Base64 twice over.
            String plain = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            // apply changes the in-memory preferences at once and writes them to disk in the
            // background, so a get that follows sees the new value.
            prefs.edit().putString(key, crypto.encrypt(plain, CryptoScheme.AES, null, null,
                    keyStore.getDefaultKey())).apply();
        } catch (IOException | CryptoException e) {
            throw new OMSecureStorageException(OMErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * @return the stored value, or null if there is none
     */
    public Serializable get(String key) throws OMSecureStorageException {
        String stored = prefs.getString(key, null);
        // A stored null also reads back as null, the same as a missing key.
        if (stored == null) {
            return null;
        }
        try {
            // urlSafe false matches the standard Base64 that the random-IV encrypt writes.
            String plain = crypto.decrypt(stored, CryptoScheme.AES, null, null, false,
                    keyStore.getDefaultKey());
            try (ObjectInputStream in = new ObjectInputStream(
                    new ByteArrayInputStream(Base64.decode(plain, Base64.NO_WRAP)))) {
                return (Serializable) in.readObject();
            }
        } catch (IOException | ClassNotFoundException | CryptoException e) {
            // A wrong key, a corrupt entry and a class that cannot be found all surface as
            // OMSecureStorageException with INTERNAL_ERROR.
            throw new OMSecureStorageException(OMErrorCode.INTERNAL_ERROR, e);
        }
    }

    /**
     * @return whether a value was stored under the key
     */
    public boolean delete(String key) {
        // contains is read before the removal, so the result reports the state before the call.
        boolean existed = prefs.contains(key);
        prefs.edit().remove(key).apply();
        return existed;
    }
}
