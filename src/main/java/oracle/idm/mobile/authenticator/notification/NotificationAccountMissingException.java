package oracle.idm.mobile.authenticator.notification;

/**
 * A specific exception thrown when the account for which a notification is received is
 * not present.
 */
public class NotificationAccountMissingException extends Exception {

    /**
     * Signals that an incoming notification names an account that is not stored on the device.
     */
    public NotificationAccountMissingException(String message) {
        super(message);
    }
}
