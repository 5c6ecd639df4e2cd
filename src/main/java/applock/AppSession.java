package applock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import oracle.idm.mobile.authenticator.pin.AppLockType;

/**
 * The app's lock type (none, PIN or fingerprint). Once the application has given it its context,
 * the lock type is kept in the app's preferences across restarts.
 */
public class AppSession {

    private static final String LOCK_TYPE_KEY = "appLockType";
    private static AppSession instance;

    private SharedPreferences preferences;
    private AppLockType lockType = AppLockType.NONE;

    private AppSession() {
    }

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    /**
     * Reads the kept lock type; the application calls this when it starts.
     */
    public synchronized void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        lockType = AppLockType.valueOf(preferences.getString(LOCK_TYPE_KEY, AppLockType.NONE.name()));
    }

    public synchronized AppLockType getLockType() {
        return lockType;
    }

    public synchronized void setLockType(AppLockType lockType) {
        this.lockType = lockType == null ? AppLockType.NONE : lockType;
        if (preferences != null) {
            preferences.edit().putString(LOCK_TYPE_KEY, this.lockType.name()).apply();
        }
    }
}
