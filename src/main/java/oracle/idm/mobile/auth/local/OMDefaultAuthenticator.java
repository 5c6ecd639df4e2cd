package oracle.idm.mobile.auth.local;

import oracle.idm.mobile.crypto.OMKeyStore;

/**
 * The authenticator in force while no app lock is set: it needs no user secret and keeps its key
 * in the app's private storage.
 */
public class OMDefaultAuthenticator extends LocalAuthenticator {

    @Override
    public void setAuthData(AuthData authData) {
        prefs().edit().putString(dataKey(), encode(takeKey())).apply();
    }

    @Override
    public boolean authenticate(AuthData authData) throws OMAuthenticationManagerException {
        keyStore = new OMKeyStore(decode(storedData()));
        return true;
    }

    /**
     * Completes the hand-over of the key (see getKey) once another authenticator protects it:
     * this one forgets it.
     */
    public void commit() {
        deleteAuthData();
    }
}
