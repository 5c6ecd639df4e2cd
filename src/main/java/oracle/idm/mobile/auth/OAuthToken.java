package oracle.idm.mobile.auth;

import java.util.Date;

/**
 * An OAuth 2.0 access token; it expires expires_in seconds after it was issued (never when 0).
 */
public class OAuthToken extends OMToken {

    OAuthToken(String value, long expiresInSecs) {
        super("access_token", value, expiresInSecs > 0 ? new Date(System.currentTimeMillis() + expiresInSecs * 1000) : null);
    }
}
