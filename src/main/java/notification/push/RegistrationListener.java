/*
 * Callbacks that PushRegistrationManager relays from registration success and failure broadcasts.
 */
package notification.push;

public interface RegistrationListener {

    void onRegistrationComplete(String senderId, String deviceToken);

    void onRegistrationFailed(String senderId, String errorMessage);

}
