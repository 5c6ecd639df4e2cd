/*
 * Declares how authentication services are obtained: a default service bound to a listener, a
 * service chosen from a connection result and authentication context, and a decorated version of
 * an existing service.
 */
package oracle.idm.mobile.auth;

import oracle.idm.mobile.auth.AuthListener;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.connection.ConnectionResult;

interface AuthenticationServiceFactory {

	AuthenticationService createDefaultService(AuthListener authCallback)
			throws OMMobileSecurityException;

	AuthenticationService createServiceForContext(
			ConnectionResult connectionResult,
			OMAuthenticationContext authenticationContext)
					throws OMMobileSecurityException;

	AuthenticationService decorateService(
			AuthenticationService authenticationService);
}
