/*
 * Authentication service that performs no network exchange. Challenge input is handed back
 * unchanged, and proceeding is always allowed. Handling only settles a pending context's status by
 * checking its validity against AuthFlowController's identifier.
 */
package oracle.idm.mobile.auth;

import java.util.Map;

import logging.AppLogger;
import oracle.idm.mobile.auth.AuthListener;
import oracle.idm.mobile.connection.ConnectionResult;

public class PassthroughAuthenticationService extends AuthenticationService {
	private static final String TAG = PassthroughAuthenticationService.class.getSimpleName();

	PassthroughAuthenticationService(AuthContext authContext,
			UsernamePasswordChallengeHandler authChallengeService) {
		super(authContext, authChallengeService);
	}

	@Override
	public void collectChallengeInput(
			final Map<String, Object> map, final AuthListener inputCallback) {
		AppLogger.debug(TAG, "collectChallengeInput");
		// Passes the same map back to the callback without prompting or validation.
		inputCallback.onSuccess(map);

	}

	@Override
	public Type getType() {
		return null;
	}

	@Override
	public boolean canProceed(OMAuthenticationContext authenticationContext,
			final boolean isInvalidateException) {
		// Returns true regardless of the context or the invalidation flag.
		return true;
	}

	@Override
	public ConnectionResult handleAuthentication(
			final AuthListener authCallback,
			final OMAuthenticationContext context) {
		AppLogger.debug(TAG, "handleAuthentication");

		// Only a pending context is resolved; a finished one keeps its status.
		if (context.getStatus() == null
				|| context.getStatus() == OMAuthenticationContext.Status.IN_PROGRESS) {
			// Example: a null or IN_PROGRESS status becomes SUCCESS when isValid(identifier, true)
			// is true; otherwise it is set to IN_PROGRESS.
			context.setStatus(context
					.isValid(AuthFlowController.getInstance().getIdentifier(), true)
							? OMAuthenticationContext.Status.SUCCESS
							: OMAuthenticationContext.Status.IN_PROGRESS);
		}
		// No request is made, so there is no connection result to return.
		return null;

	}

	/**
	 * All renew, expiry, attempt and invalidate flags are ignored; nothing changes here.
	 */
	@Override
	public void updateState(final OMAuthenticationContext context,
			final boolean renew, final boolean expired, final boolean attempts,
			final boolean invalidate) {

	}

}
