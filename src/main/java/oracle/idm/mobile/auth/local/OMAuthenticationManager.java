/*
 * Keeps one manager per application context and maps instance ids to local authenticators.
 * registerAuthenticator stores the class name under "type."+id, and enable and disable store a
 * flag under "enabled."+id, all in the "om_local_authenticators" private preferences, so they last
 * across restarts. getAuthenticator builds an authenticator from the stored class name on first
 * use and caches it in memory. An id must be registered before it can be enabled, disabled or
 * fetched.
 */
package oracle.idm.mobile.auth.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import oracle.idm.mobile.OMErrorCode;

/**
 * Registers local authenticators by instance id, turns them on and off and gives their
 * instances. Registrations, states and auth data are kept in the app's private preferences.
 */
public class OMAuthenticationManager {
    /**
     * Also read by LocalAuthenticator.isEnabled, so the manager and the authenticator see the same
     * flag.
     */
    static final String ENABLED = "enabled.";
    private static final String TYPE = "type.";
    private static OMAuthenticationManager instance;

    private final Context context;
    private final Map<String, LocalAuthenticator> authenticators = new HashMap<>();

    private OMAuthenticationManager(Context context) {
        this.context = context;
    }

    public static synchronized OMAuthenticationManager getInstance(Context context)
            throws OMAuthenticationManagerException {
        if (context == null) {
            throw new OMAuthenticationManagerException(OMErrorCode.INVALID_INPUT, "Context is required");
        }
        Context appContext = context.getApplicationContext();
        // A different application context replaces the manager, and with it the in-memory cache of
        // authenticator instances; the registrations themselves stay in preferences.
        if (instance == null || instance.context != appContext) {
            instance = new OMAuthenticationManager(appContext);
        }
        return instance;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("om_local_authenticators", Context.MODE_PRIVATE);
    }

    /**
     * @throws OMAuthenticationManagerException INVALID_INPUT if the id is already registered
     */
    public boolean registerAuthenticator(String instanceId, Class<? extends LocalAuthenticator> type)
            throws OMAuthenticationManagerException {
        // A null id or type fails with INVALID_INPUT, as does an id already registered. The check
        // reads preferences, so registering again is refused even after a restart.
        if (instanceId == null || type == null || prefs(context).contains(TYPE + instanceId)) {
            throw new OMAuthenticationManagerException(OMErrorCode.INVALID_INPUT,
                    "Authenticator " + instanceId + " is already registered");
        }
        prefs(context).edit().putString(TYPE + instanceId, type.getName()).apply();
        return true;
    }

    public void enableAuthenticator(String instanceId) throws OMAuthenticationManagerException {
        registered(instanceId);
        prefs(context).edit().putBoolean(ENABLED + instanceId, true).apply();
    }

    /**
     * Turns the authenticator off and forgets its auth data.
     */
    public void disableAuthenticator(String instanceId) throws OMAuthenticationManagerException {
        // The auth data is deleted before the flag is cleared; an unregistered id throws
        // INVALID_INPUT and changes nothing.
        registered(instanceId).deleteAuthData();
        prefs(context).edit().putBoolean(ENABLED + instanceId, false).apply();
    }

    public boolean isAuthenticatorEnabled(String instanceId) {
        return prefs(context).getBoolean(ENABLED + instanceId, false);
    }

    /**
     * @return the authenticator registered under the id, or null if none is
     */
    public LocalAuthenticator getAuthenticator(String instanceId) throws OMAuthenticationManagerException {
        LocalAuthenticator authenticator = authenticators.get(instanceId);
        String type = prefs(context).getString(TYPE + instanceId, null);
        // The class needs an accessible no-argument constructor, else the reflective failure
        // becomes INTERNAL_ERROR. The new instance is only bound to the context and id here, not
        // initialized, so isInitialized stays false until initialize is called.
        if (authenticator == null && type != null) {
            try {
                authenticator = Class.forName(type).asSubclass(LocalAuthenticator.class)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new OMAuthenticationManagerException(OMErrorCode.INTERNAL_ERROR, e.getMessage());
            }
            authenticator.bind(context, instanceId);
            authenticators.put(instanceId, authenticator);
        }
        return authenticator;
    }

    private LocalAuthenticator registered(String instanceId) throws OMAuthenticationManagerException {
        LocalAuthenticator authenticator = getAuthenticator(instanceId);
        if (authenticator == null) {
            throw new OMAuthenticationManagerException(OMErrorCode.INVALID_INPUT,
                    "Authenticator " + instanceId + " is not registered");
        }
        return authenticator;
    }
}
