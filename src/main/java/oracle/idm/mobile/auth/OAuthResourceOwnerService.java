/*
 * Runs the resource owner password grant. collectChallengeInput asks the challenge handler for a
 * user name and password. handleAuthentication then reads them from the authentication context's
 * params and posts them as a form to the configured authentication URL. On success it adds an
 * OAuthToken to the context and marks the context SUCCESS; a failed response, or a body that is
 * not JSON, becomes an OMMobileSecurityException.
 */
package oracle.idm.mobile.auth;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.configuration.AuthConfiguration;
import oracle.idm.mobile.connection.ConnectionHandler;
import oracle.idm.mobile.connection.ConnectionResult;

/**
 * The OAuth 2.0 resource owner password grant (RFC 6749, 4.3): asks for the user's name and
 * password, posts them with the client id and scopes to the token endpoint and keeps the access
 * token in the authentication context.
 */
class OAuthResourceOwnerService extends AuthenticationService {

    OAuthResourceOwnerService(AuthContext authContext, UsernamePasswordChallengeHandler challengeHandler) {
        super(authContext, challengeHandler);
    }

    @Override
    public void collectChallengeInput(Map<String, Object> inputParams, AuthListener inputCallback) {
        challengeHandler.handleChallenge(authContext.getMobileSecurityService(),
                new ChallengeParams(OMAuthenticationChallengeType.USERNAME_PWD_REQUIRED), inputCallback);
    }

    @Override
    public Type getType() {
        return Type.OAUTH20_RO_SERVICE;
    }

    @Override
    public ConnectionResult handleAuthentication(AuthListener authListener, OMAuthenticationContext context)
            throws OMMobileSecurityException {
        OMMobileSecurityService service = authContext.getMobileSecurityService();
        AuthConfiguration configuration = (AuthConfiguration) service.getConfiguration();
        Map<String, Object> input = context.getContextParams();
        // The password may come as a char array or as a string; a non-empty char array wins, else
        // the string under password_key is used.
        char[] passwordChars = (char[]) input.get("password_as_char_array_key");
        String password = passwordChars != null && passwordChars.length > 0
                ? new String(passwordChars) : (String) input.get("password_key");
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        try {
            // Each value is URL-encoded. Scope is left out when no scopes are configured, else the
            // scopes are joined with spaces, so "openid" and "profile" are sent as
            // scope=openid+profile.
            String body = "grant_type=password&username=" + encode((String) input.get("username_key"))
                    + "&password=" + encode(password) + "&client_id=" + encode(configuration.getClientId())
                    + (configuration.getScopes().isEmpty() ? "" : "&scope=" + encode(TextUtils.join(" ", configuration.getScopes())));
            ConnectionResult result = new ConnectionHandler(service.getApplicationContext()).requestWithMode(
                    configuration.getAuthenticationUrl(), headers, body, "application/x-www-form-urlencoded", 0);
            // The body is parsed before the status is checked so that error responses give their
            // error and error_description. A body that is not JSON throws JSONException, which
            // ends as SERVER_RETURNED_ERROR.
            JSONObject json = new JSONObject(result.getResponseString());
            if (!result.isSuccess()) {
                // invalid_grant: the user's name or password is wrong
                throw new OMMobileSecurityException("invalid_grant".equals(json.optString("error"))
                        ? OMErrorCode.UN_PWD_INVALID : OMErrorCode.SERVER_RETURNED_ERROR,
                        json.optString("error_description", result.getResponseMessage()));
            }
            // optLong gives 0 when expires_in is absent, which OAuthToken takes as a token that
            // never expires.
            context.getTokens().add(new OAuthToken(json.getString("access_token"), json.optLong("expires_in")));
            context.setStatus(OMAuthenticationContext.Status.SUCCESS);
            return result;
        } catch (JSONException | UnsupportedEncodingException e) {
            throw new OMMobileSecurityException(OMErrorCode.SERVER_RETURNED_ERROR, e);
        }
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
