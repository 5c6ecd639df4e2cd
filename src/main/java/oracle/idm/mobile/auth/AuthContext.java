package oracle.idm.mobile.auth;

import java.util.EnumMap;
import java.util.Map;

import oracle.idm.mobile.OMMobileSecurityService;

/**
 * What the authentication services of one OMMobileSecurityService share: the service, its
 * authentication services by type, and the current authentication context.
 */
public class AuthContext {
    private final OMMobileSecurityService mobileSecurityService;
    private final Map<AuthenticationService.Type, AuthenticationService> authServices =
            new EnumMap<>(AuthenticationService.Type.class);
    private OMAuthenticationContext authenticationContext;

    AuthContext(OMMobileSecurityService mobileSecurityService) {
        this.mobileSecurityService = mobileSecurityService;
    }

    public OMMobileSecurityService getMobileSecurityService() {
        return mobileSecurityService;
    }

    public OMAuthenticationContext getAuthenticationContext() {
        return authenticationContext;
    }

    void setAuthenticationContext(OMAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    /** The service of this type, or null when there is none. */
    public AuthenticationService getAuthService(AuthenticationService.Type type) {
        return authServices.get(type);
    }

    void addAuthService(AuthenticationService authService) {
        authServices.put(authService.getType(), authService);
    }
}
