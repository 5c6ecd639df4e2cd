/*
 * Builds an OAuth configuration from a loosely typed map. The endpoint URL is parsed first because
 * the superclass needs it, and then the client id and scopes are read and the server type and
 * grant are checked. Any wrong or missing piece ends in an INVALID_INPUT
 * OMMobileSecurityException, so a configuration that is successfully built always has a non-empty
 * client id and a non-null scope set.
 */
package oracle.idm.mobile.configuration;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService.AuthServerType;

/**
 * An OAuth 2.0 configuration from the service's map: token endpoint ("OAMOAuthServiceEndpoint"),
 * resource owner grant, client id and scopes.
 */
public class AuthConfiguration extends OMMobileSecurityConfiguration {
    private final String clientId;
    private final Set<String> scopes;

    @SuppressWarnings("unchecked")
    public AuthConfiguration(Map<String, Object> config) throws OMMobileSecurityException {
        // The call to super must come first, so the URL is parsed in a static helper that can
        // throw before any field is set.
        super(tokenEndpoint(config));
        clientId = (String) config.get("OAuthClientID");
        // The cast is unchecked, and an OAuthScope value that is not a Set throws
        // ClassCastException; a missing one becomes an empty set, never null.
        Set<String> scope = (Set<String>) config.get("OAuthScope");
        scopes = scope != null ? scope : Collections.<String>emptySet();
        // The enums are compared by identity, and TextUtils.isEmpty rejects both a null and an
        // empty client id.
        if (config.get("AuthServerType") != AuthServerType.OAuth20 || TextUtils.isEmpty(clientId)
                || config.get("OAuthAuthorizationGrantType") != OAuthAuthorizationGrantType.RESOURCE_OWNER) {
            throw new OMMobileSecurityException(OMErrorCode.INVALID_INPUT,
                    "An OAuth 2.0 resource owner grant with a client id is needed");
        }
    }

    private static URL tokenEndpoint(Map<String, Object> config) throws OMMobileSecurityException {
        try {
            return new URL((String) config.get("OAMOAuthServiceEndpoint"));
        } catch (MalformedURLException e) {
            // A malformed endpoint is reported as INVALID_INPUT, the same error the checks after
            // it use.
            throw new OMMobileSecurityException(OMErrorCode.INVALID_INPUT, e);
        }
    }

    public String getClientId() {
        return clientId;
    }

    public Set<String> getScopes() {
        return scopes;
    }

    /** The password grant shows no login page; a redirect would come back from the system browser. */
    public BrowserMode getBrowserMode() {
        return BrowserMode.EXTERNAL;
    }
}
