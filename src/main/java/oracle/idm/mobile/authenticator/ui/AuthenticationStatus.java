package oracle.idm.mobile.authenticator.ui;

/**
 * Represents the status of the user authentication at the current point in time.
 */
public enum AuthenticationStatus {

    /*
     * The user is authenticated.
     */
    AUTHENTICATED,

    /*
     * The authentication screen is currently displayed.
     */
    AUTHENTICATION_UI_SHOWN,

    /*
     * The non compliance screen is currently displayed.
     */
    POLICY_VIOLATION_UI_SHOWN,

    /*
     * To determine whether fingerprint authentication is currently being
     * enabled.
     */
    FINGERPRINT_BEING_ENABLED,

    /*
     * To determine whether pin authentication is currently being enabled.
     */
    PIN_BEING_ENABLED,

    /*
     * To determine whether pin is currently being changed.
     */
    PIN_BEING_CHANGED
}
