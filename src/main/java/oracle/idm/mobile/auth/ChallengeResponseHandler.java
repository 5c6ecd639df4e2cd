/*
 * Routes a challenge to a flow controller, then checks the response it gets back against the
 * configured browser mode. In embedded mode the response must carry a WebView, which is handed to
 * a web-view handler together with the listener. Otherwise the response must carry a redirect
 * given as a String or Uri, and it goes straight to the listener's success callback. The listener
 * saved in handleChallenge is the one handleResponse later reports to, so a challenge must be
 * handled before any response.
 */
package oracle.idm.mobile.auth;

import android.net.Uri;
import android.webkit.WebView;

import java.util.Map;

import config.ConfigurationProvider;
import logging.AppLogger;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.auth.webview.WebViewResponseHandler;
import oracle.idm.mobile.configuration.AuthConfiguration;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;

/**
 * Handles a challenge whose response comes either from an embedded web view
 * or from a redirect received by an external browser.
 */
class ChallengeResponseHandler extends UsernamePasswordChallengeHandler {
    protected AuthContext authContext;
    private WebViewResponseHandler webViewHandler;
    private AuthConfiguration authConfiguration;
    /**
     * Set by handleChallenge and read by handleResponse; it is null until a challenge has been
     * handled.
     */
    protected AuthListener listener;
    private static final String TAG = ChallengeResponseHandler.class.getSimpleName();

    protected ChallengeResponseHandler(AuthContext authContext, OMMobileSecurityConfiguration configuration, boolean isWebviewProgressDialogEnabled,
                                       ConfigurationProvider configProvider) {
        super(configuration, configProvider);
        this.authContext = authContext;
        // The cast throws ClassCastException unless the configuration is an AuthConfiguration.
        this.authConfiguration = (AuthConfiguration) super.configuration;
        this.webViewHandler = new WebViewResponseHandler(authContext, isWebviewProgressDialogEnabled);
    }

    @Override
    protected void handleChallenge(OMMobileSecurityService omMobileSecurityService, ChallengeParams challenge, final AuthListener listener) {
        // The listener is stored before processChallenge runs, so it is already set if the
        // response arrives during that call.
        this.listener = listener;
        AuthFlowController.processChallenge(omMobileSecurityService, challenge, this);

    }

    @Override
    /**
     * This method is called when user has provided the challenge response.
     * This method verifies the challenge response and passes to next step for execution.
     */
    public void handleResponse(Map<String, Object> response) {
        AppLogger.debug(TAG, "proceed");

        try {
            verifyResponse(response);
            // Verification has already passed, so in embedded mode the map holds a WebView.
            if (authConfiguration.getBrowserMode() == OMMobileSecurityConfiguration.BrowserMode.EMBEDDED) {
                webViewHandler.processResponse(response, listener);
            } else {
                listener.onSuccess(response);
            }
        } catch (OMMobileSecurityException e) {
            AppLogger.error(TAG, "Response fields are not valid. Error : " + e.getErrorMessage());
            // A failed check reports the error code to the listener rather than throwing.
            listener.onError(e.getError());
        }
    }

    @Override
    public void verifyResponse(Map<String, Object> response) throws OMMobileSecurityException {
        if (authConfiguration.getBrowserMode() == OMMobileSecurityConfiguration.BrowserMode.EMBEDDED) {
            if (!(response.containsKey("webview_key") && response.get("webview_key") instanceof WebView)) {
                throw new OMMobileSecurityException(OMErrorCode.INVALID_CHALLENGE_INPUT_RESPONSE);
            }
        } else {
            Object redirectInfo = response.get("redirect_response_key");
            // A missing key gives null, which matches neither type, so it is rejected like a wrong
            // type.
            if (!(redirectInfo instanceof String || redirectInfo instanceof Uri)) {
                throw new OMMobileSecurityException(OMErrorCode.INVALID_CHALLENGE_INPUT_RESPONSE);
            }
        }
    }

}
