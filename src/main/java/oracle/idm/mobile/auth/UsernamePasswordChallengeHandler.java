/*
 * Base for challenge handlers that collect a username, a password and, when the configuration
 * requires it, an identity domain. Subclasses implement handleChallenge, handleResponse and
 * verifyResponse; this class supplies the shared checks. validateUsernamePasswordResponse checks a
 * response map in a fixed order: an embedded exception first, then emptiness, then username and
 * identity domain, then password. It throws the first failure as a checked
 * OMMobileSecurityException without declaring it. addToContext copies values into the
 * authentication context reached through contextHolder.
 */
package oracle.idm.mobile.auth;

import android.text.TextUtils;

import java.util.Map;

import logging.AppLogger;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.configuration.OMMobileSecurityConfiguration;
import config.ConfigurationProvider;
import util.CharArrayUtils;

public abstract class UsernamePasswordChallengeHandler {

	protected OMMobileSecurityConfiguration configuration;
	protected ConfigurationProvider callback;

	private static final String LOG_TAG = UsernamePasswordChallengeHandler.class.getSimpleName();

	protected AuthContext contextHolder;

	protected UsernamePasswordChallengeHandler(AuthContext context,
			OMMobileSecurityConfiguration configuration,
			ConfigurationProvider callback) {

		this.contextHolder = context;
		this.configuration = configuration;
		this.callback = callback;
	}

	/**
	 * contextHolder is not assigned by this constructor and stays null.
	 */
	protected UsernamePasswordChallengeHandler(
			OMMobileSecurityConfiguration configuration,
			ConfigurationProvider callback) {
		this.configuration = configuration;
		this.callback = callback;
	}

	protected abstract void handleChallenge(OMMobileSecurityService client,
			ChallengeParams params, AuthListener listener);

	public abstract void handleResponse(Map<String, Object> response);

	public abstract void verifyResponse(Map<String, Object> response)
			throws OMMobileSecurityException;

	/**
	 * Returns true only when both password forms are missing or empty, and false for a null
	 * response.
	 */
	public boolean isPasswordMissing(Map<String, Object> response) {
		// The casts expect a char[] and a String under these keys; a value of another type raises
		// ClassCastException.
		if (response != null
				&& CharArrayUtils
						.isEmpty((char[]) response
								.get("password_as_char_array_key"))
				&& TextUtils.isEmpty((String) response
						.get("password_key"))) {
			return true;
		} else {
			return false;
		}
	}

	protected void addToContext(Map<String, Object> params) {
		OMAuthenticationContext authenticationContext = contextHolder
				.getAuthenticationContext();
		// If the holder has no authentication context yet, the params are dropped without error.
		if (authenticationContext != null) {
			authenticationContext.getContextParams().putAll(params);
		}
	}

	public void validateUsernamePasswordResponse(Map<String, Object> response) {
		try {
			AppLogger.debug(LOG_TAG, " validateUsernamePasswordResponse");

			// An exception placed in the response wins over every field check and is rethrown as
			// is. A key mapped to null falls through to the checks below.
			if ((response != null)
					&& (response.containsKey("mobileSecurityException"))) {
				OMMobileSecurityException mobileSecurityException = (OMMobileSecurityException) response
						.get("mobileSecurityException");
				if (mobileSecurityException != null) {
					throw mobileSecurityException;
				}

			}

			OMMobileSecurityException exception = null;
			// A null or empty response reports only USERNAME_REQUIRED, never the combined error.
			if ((response == null) || (response.isEmpty())) {
				exception = new OMMobileSecurityException(
						OMErrorCode.USERNAME_REQUIRED);

				throw exception;
			}

			String username = (String) response
					.get("username_key");
			String iddomain = (String) response
					.get("iddomain_key");

			boolean usernameEmpty = TextUtils.isEmpty(username);

			// The domain counts as missing only when the configuration requires it. For example,
			// an empty username with an empty, required domain gives
			// USERNAME_AND_IDENTITY_DOMAIN_REQUIRED; if the domain is not required, the same input
			// gives USERNAME_REQUIRED.
			boolean idDomainEmpty = false;
			if ((configuration.isIdentityDomainRequired()) && TextUtils.isEmpty(iddomain)) {
				idDomainEmpty = true;
			}

			if (usernameEmpty && idDomainEmpty) {
				exception = new OMMobileSecurityException(
						OMErrorCode.USERNAME_AND_IDENTITY_DOMAIN_REQUIRED);

				throw exception;
			} else if (usernameEmpty) {
				exception = new OMMobileSecurityException(
						OMErrorCode.USERNAME_REQUIRED);

				throw exception;
			} else if (idDomainEmpty) {
				exception = new OMMobileSecurityException(
						OMErrorCode.IDENTITY_DOMAIN_REQUIRED);

				throw exception;
			}

			// Password is checked last, so a response missing both username and password reports
			// only the username error.
			if (isPasswordMissing(response)) {
				exception = new OMMobileSecurityException(
						OMErrorCode.PASSWORD_REQUIRED);

				throw exception;
			}
		} catch (OMMobileSecurityException e) {
			// Rethrowing through sneakyThrow lets the checked exception leave a method that
			// declares no throws clause.
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception without declaring it in the signature
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original exception object propagates
		// unchanged. The RuntimeException return type only lets callers write "throw
		// sneakyThrow(e)".
		throw (T) thrown;
	}

}
