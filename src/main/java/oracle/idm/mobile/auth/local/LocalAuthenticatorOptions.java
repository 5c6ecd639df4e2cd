package oracle.idm.mobile.auth.local;

/**
 * Options for {@link LocalAuthenticator#initialize}.
 */
public class LocalAuthenticatorOptions {
    private boolean clearAuthData;

    /**
     * @param clearAuthData forget the stored auth data and key when initializing
     */
    public void setClearAuthData(boolean clearAuthData) {
        this.clearAuthData = clearAuthData;
    }

    public boolean isClearAuthData() {
        return clearAuthData;
    }
}
