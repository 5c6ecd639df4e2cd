package oracle.idm.mobile.auth;

/**
 * An authentication service that logs in through a federated login page in a web view; its
 * listener gets the outcome.
 */
public abstract class FederatedAuthenticationService extends AuthenticationService {
    protected AuthListener listener;

    protected FederatedAuthenticationService(AuthContext authContext, UsernamePasswordChallengeHandler challengeHandler) {
        super(authContext, challengeHandler);
    }

    @Override
    public Type getType() {
        return Type.FED_AUTH_SERVICE;
    }

    public AuthListener getListener() {
        return listener;
    }
}
