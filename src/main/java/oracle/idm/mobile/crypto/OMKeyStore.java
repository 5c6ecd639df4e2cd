package oracle.idm.mobile.crypto;

/**
 * The data-encryption key of a local authenticator, available once it has authenticated.
 */
public class OMKeyStore {
    private final byte[] defaultKey;

    public OMKeyStore(byte[] defaultKey) {
        this.defaultKey = defaultKey;
    }

    /**
     * @return the raw AES key
     */
    public byte[] getDefaultKey() {
        return defaultKey;
    }
}
