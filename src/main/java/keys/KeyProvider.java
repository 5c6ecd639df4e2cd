package keys;

import android.content.Context;

/**
 * Gives the crypto service the context it works in, and the key and IV to use when a call passes
 * none.
 */
public class KeyProvider {

    private final Context context;
    private final byte[] key;
    private final byte[] iv;

    public KeyProvider(Context context) {
        this(context, null, null);
    }

    public KeyProvider(Context context, byte[] key, byte[] iv) {
        this.context = context;
        this.key = key;
        this.iv = iv;
    }

    public Context getContext() {
        return context;
    }

    /**
     * @return the default key, or null if there is none
     */
    public byte[] getKey() {
        return key;
    }

    /**
     * @return the default IV, or null if there is none
     */
    public byte[] getIv() {
        return iv;
    }
}
