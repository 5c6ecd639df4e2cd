package keys;

import android.content.Context;

/**
 * Hands the crypto service the app's context; the callers pass their keys with each call.
 */
public class KeyProvider {
    private final Context context;

    public KeyProvider(Context context) {
        this(context, null, null);
    }

    public KeyProvider(Context context, String alias, char[] password) {
        this.context = context;
    }
}
