package oracle.idm.mobile.authenticator.pin;

/**
 * Lock modes the app can be in; NONE means no unlock step is required.
 */
public enum AppLockType {
    /**
     * It indicates that the Authenticator App is not locked
     */
    NONE,
    /**
     * It indicates that the App is locked with PIN based Authentication
     */
    PIN,
    /**
     * It indicates that the App is locked with fingerprint based Authentication
     */
    FINGER_PRINT
}
