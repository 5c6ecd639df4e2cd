package oracle.idm.mobile.configuration;

/**
 * The OAuth 2.0 grants the SDK makes; RESOURCE_OWNER: the user's name and password for a token.
 */
public enum OAuthAuthorizationGrantType {
    RESOURCE_OWNER
}
