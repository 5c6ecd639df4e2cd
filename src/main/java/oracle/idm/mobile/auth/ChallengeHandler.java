/*
 * Handles a username/password challenge by storing the caller's listener and passing the challenge
 * to AuthFlowController.processChallenge with itself as the handler. When a response map comes
 * back through handleResponse, it is checked with the inherited username/password validation. The
 * same map then goes to the stored listener's onSuccess, or the exception's error goes to onError.
 * handleChallenge must run before handleResponse, since the listener is assigned only there.
 */
package oracle.idm.mobile.auth;

import java.util.Map;

import config.ConfigurationProvider;
import logging.AppLogger;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;

class ChallengeHandler extends UsernamePasswordChallengeHandler
{
    private OMMobileSecurityConfiguration configuration;
    private static final String LOG_TAG = ChallengeHandler.class.getSimpleName();
    /**
     * Set by handleChallenge and read by handleResponse; it is null until a challenge has been
     * handled.
     */
    private AuthListener callback;
    
    ChallengeHandler(final OMMobileSecurityConfiguration configuration, final ConfigurationProvider configurationProvider) {
        super(configuration, configurationProvider);
        this.configuration = configuration;
    }
    
    @Override
    protected void handleChallenge(final OMMobileSecurityService omMobileSecurityService, final ChallengeParams challengeParams, final AuthListener callback) {
        AppLogger.debug(LOG_TAG, " createChallengeRequest");
        this.callback = callback;
        AuthFlowController.processChallenge(omMobileSecurityService, challengeParams, this);
    }
    
    @Override
    public void handleResponse(final Map<String, Object> map) {
        AppLogger.debug(LOG_TAG, " proceed");
        try {
            this.verifyResponse(map);
            // Reached only when validation throws nothing, and the map is passed on as received.
            this.callback.onSuccess(map);
        }
        catch (OMMobileSecurityException ex) {
            AppLogger.error(ChallengeHandler.LOG_TAG, "Response Fields are not valid. Error : " + ex.getErrorMessage());
            this.callback.onError(ex.getError());
        }
    }
    
    @Override
    public void verifyResponse(final Map<String, Object> map) throws OMMobileSecurityException {
        AppLogger.debug(LOG_TAG, " validateResponseFields");
        this.validateUsernamePasswordResponse(map);
    }
}
