package oracle.idm.mobile.auth;

import java.util.Map;

import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.connection.ConnectionResult;

/**
 * One way of authenticating: it collects its input through its challenge handler, then
 * authenticates with the input kept in the authentication context.
 */
public abstract class AuthenticationService {

    public enum Type {
        OAUTH20_RO_SERVICE,
        FED_AUTH_SERVICE
    }

    protected final AuthContext authContext;
    protected final UsernamePasswordChallengeHandler challengeHandler;

    protected AuthenticationService(AuthContext authContext, UsernamePasswordChallengeHandler challengeHandler) {
        this.authContext = authContext;
        this.challengeHandler = challengeHandler;
    }

    /** Collects the input the service needs and hands it to the callback's onSuccess. */
    public abstract void collectChallengeInput(Map<String, Object> inputParams, AuthListener inputCallback);

    public abstract Type getType();

    /**
     * Authenticates with the context's input. A service that is done sets the context's status to
     * SUCCESS; one that goes on later reports to the listener.
     */
    public abstract ConnectionResult handleAuthentication(AuthListener authListener, OMAuthenticationContext context)
            throws OMMobileSecurityException;

    /** Whether the flow may go on after an error; yes, unless a service says otherwise. */
    public boolean canProceed(OMAuthenticationContext context, boolean isInvalidateException) {
        return true;
    }

    /** Lets a service update its own state after a renewal, expiry, failed attempts or invalidation. */
    public void updateState(OMAuthenticationContext context, boolean renew, boolean expired, boolean attempts,
                            boolean invalidate) {
    }
}
