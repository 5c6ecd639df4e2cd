package oracle.idm.mobile.auth;

/**
 * What a challenge asks the app for: the user's name and password, or whether to trust a server
 * certificate chain that nothing trusts yet.
 */
public enum OMAuthenticationChallengeType {
    USERNAME_PWD_REQUIRED,
    UNTRUSTED_SERVER_CERTIFICATE
}
