package config;

import android.os.Handler;

import challenge.ChallengeEvent;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.auth.ChallengeParams;
import oracle.idm.mobile.auth.OMAuthenticationContext;
import oracle.idm.mobile.auth.UsernamePasswordChallengeHandler;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;

/**
 * The app's callback from the identity service: setup and authentication results, and the
 * challenges the app answers.
 */
public interface ConfigurationProvider {

    void onSetupResult(OMMobileSecurityService service, OMMobileSecurityConfiguration configuration,
                       OMMobileSecurityException exception);

    void onSetupError(OMMobileSecurityService service, OMMobileSecurityException exception);

    void onAuthenticationResult(OMMobileSecurityService service, OMAuthenticationContext context,
                                OMMobileSecurityException exception);

    void onChallenge(OMMobileSecurityService service, ChallengeParams params,
                     UsernamePasswordChallengeHandler handler);

    void onChallengeEvent(OMMobileSecurityService service, ChallengeParams params, ChallengeEvent event);

    /**
     * @return the handler whose thread the callbacks run on, or null for the service's choice
     */
    Handler getHandler();
}
