/*
 * Handles a username/password challenge in one of two modes fixed at construction. When an Android
 * HttpAuthHandler is supplied, validated credentials go straight to that handler and validation
 * errors go to the federated-auth service's listener. Without a handler, handleChallenge stores
 * the listener and routes the challenge through AuthFlowController. handleResponse then reports
 * the validated fields, or the error, to that listener.
 */
package oracle.idm.mobile.auth;

import android.webkit.HttpAuthHandler;

import java.util.Map;

import logging.AppLogger;
import util.CharArrayUtils;
import config.ConfigurationProvider;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;

class HttpAuthChallengeService extends UsernamePasswordChallengeHandler {

	/**
	 * Looked up only when an HttpAuthHandler is supplied; in that mode its listener receives
	 * validation errors.
	 */
	private FederatedAuthenticationService fedAuthService;
	private HttpAuthHandler authHandler;

	private boolean hasAuthHandler;
	/**
	 * Caller's map; in handler mode the entered username is written into it with put.
	 */
	private Map<String, Object> credentials;
	private AuthListener listener;

	HttpAuthChallengeService(final AuthContext authContext,
			final ConfigurationProvider configProvider,
			HttpAuthHandler authHandler,
			final Map<String, Object> authCreds) {
		// Chains to the configuration-based constructor so the base handler is built from the
		// security service's own configuration before the handler-specific fields are set.
		this(authContext, authContext
				.getMobileSecurityService().getConfiguration(), configProvider);
		credentials = authCreds;
		hasAuthHandler = authHandler != null;
		this.authHandler = authHandler;
		if (hasAuthHandler) {
			fedAuthService = (FederatedAuthenticationService) authContext
					.getAuthService(AuthenticationService.Type.FED_AUTH_SERVICE);
		}
	}

	HttpAuthChallengeService(final AuthContext authContext,
			final OMMobileSecurityConfiguration omMobileSecurityConfiguration,
			final ConfigurationProvider configProvider) {
		super(authContext,
				omMobileSecurityConfiguration, configProvider);

	}

	@Override
	protected void handleChallenge(OMMobileSecurityService omMobileSecurityService, final ChallengeParams params,
			final AuthListener listener) {
		AppLogger.debug(TAG, " createChallengeRequest");
		// The non-handler branch of handleResponse reports through this field, so this call must
		// come before the response.
		this.listener = listener;
		AuthFlowController.processChallenge(omMobileSecurityService, params, this);
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void handleResponse(Map<String, Object> responseParams) {
		AppLogger.debug(TAG, " proceed");
		if (hasAuthHandler) {
			try {
				verifyResponse(responseParams);
				String userName = (String) responseParams.get("username_key");
				credentials.put("username_key", userName);

				// The char-array password is preferred; only when CharArrayUtils.isEmpty reports
				// it null or empty is the plain string under password_key passed instead.
				final char[] password = (char[]) responseParams
						.get("password_as_char_array_key");
				if (!CharArrayUtils.isEmpty(password)) {
					authHandler.proceed(userName, new String(password));
				} else {
					authHandler.proceed(userName, (String) responseParams
							.get("password_key"));
				}
			} catch (OMMobileSecurityException e) {
				AppLogger.error(TAG, "Response Fields are not valid. Error : "
						+ e.getErrorMessage());
				// No failure reaches the HttpAuthHandler itself; only the federated service's
				// listener, if it has one, is told.
				final AuthListener fedListener = fedAuthService.getListener();
				if (fedListener != null) {
					fedListener.onError(e.getError());
				}
			}

		} else {
			try {
				verifyResponse(responseParams);
				this.listener.onSuccess(responseParams);
			} catch (final OMMobileSecurityException e) {
				AppLogger.error(TAG, "Response Fields are not valid. Error : "
						+ e.getErrorMessage());
				// Calls addToContext before onError, so the rejected fields are already recorded
				// when the listener reacts.
				this.addToContext(responseParams);
				this.listener.onError(e.getError());
			}
		}
	}

	@Override
	public void verifyResponse(Map<String, Object> params)
			throws OMMobileSecurityException {
		AppLogger.debug(TAG, " validateResponseFields");
		validateUsernamePasswordResponse(params);
	}

	private static final String TAG = HttpAuthChallengeService.class.getSimpleName();
}
