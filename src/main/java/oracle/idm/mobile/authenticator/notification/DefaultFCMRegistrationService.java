package oracle.idm.mobile.authenticator.notification;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Set;

import android.support.v4.content.LocalBroadcastManager;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.db.SenderIdDb;

/**
 * Registers the app with FCM to receive notifications.
 * If senderId is not specified registration will be performed for all available senderIds in the
 * DB which don't have token associated with it.
 */
public class DefaultFCMRegistrationService extends IntentService {

    /**
     * The simple class name doubles as the worker thread name passed to IntentService.
     */
    private static final String TAG = DefaultFCMRegistrationService.class.getSimpleName();

    public DefaultFCMRegistrationService() {
        super(TAG);
    }

    /**
     * Send broadcast indicating that registration has failed.
     *
     * @param errorMessage The error message if registration fails.
     */
    private void broadcastFailure(String senderId, String errorMessage) {
        // Notify to UI that registration failed
        Intent registrationComplete = new Intent("registrationFailed");
        registrationComplete.putExtra("senderId", senderId);
        registrationComplete.putExtra("registrationFailedErrorMessage", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Send broadcast indicating that registration has completed.
     *
     * @param token RegistrationToken.
     */
    private void broadcastComplete(String senderId, String token) {
        // Notify to UI that registration is complete and show the registration id.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("tokenId", token);
        registrationComplete.putExtra("senderId", senderId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Method to retrieve fcm token for given sender id.
     *
     * @param senderId sender identifier.
     * @return registered token for sender id.
     * @throws IOException if the token could not be obtained
     */
    private String fetchFcmToken(String senderId) throws IOException {
        Log.d(TAG, "senderId being registered with FCM: " + senderId);
        String token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
        Log.d(TAG, "FCM Registration Token: " + token);
        return token;
    }

    /**
     * Method to store registration token for senderId.
     *
     * @param senderId sender Id
     * @param token    registered token.
     */
    private void storeToken(String senderId, String token) {
        SenderIdDb senderIdDb = OMAApplication.getInstance().getSenderIdDatabase();
        // Chooses update or insert because saveEntry alone fails on an existing primary key.
        if (senderIdDb.hasSenderId(senderId)) {
            // updating the new registration token on database table
            senderIdDb.updateRegistrationToken(senderId, token);
        } else {
            // Add new sender id to db
            senderIdDb.saveEntry(senderId, token);
        }
    }

    /*
     * Registers the given senderId, or all senderIds without a token, and broadcasts the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Log.d(TAG, "Inside onHandleIntent");
        OMAApplication application = OMAApplication.getInstance();
        String senderId = intent.getStringExtra("senderId");
        String token = null;
        Set<String> senderIds = null;

        // Without a senderId extra, the service registers every stored sender id that has no
        // token.
        if (senderId == null) {
            //collect all sender ids which have no token yet
            senderIds = application.getSenderIdDatabase().getSenderIdsWithoutToken();
            // getSenderIdsWithoutToken returns null when nothing matches, so both null and empty
            // mean nothing to do.
            if (senderIds == null || senderIds.isEmpty()) {
                Log.w(TAG, "No registration is required, as all senderIds are registered.");
                // Still broadcasts completion, with null sender and token, so listeners waiting on
                // registration are released.
                broadcastComplete(null, null);
                return;
            }
        }

        try {
            if (senderId != null) {
                // The old token must be read before storeToken overwrites it, otherwise the change
                // check below would always see equal tokens.
                String oldToken = application.getSenderIdDatabase().getRegistrationToken(senderId);
                token = fetchFcmToken(senderId);
                storeToken(senderId, token);
                // A missing old or new token counts as first registration, not a change, so
                // account sync flags are left alone.
                if (TextUtils.isEmpty(token) || TextUtils.isEmpty(oldToken) || token.equalsIgnoreCase(oldToken)) {
                    Log.v(TAG, "FCM Registration token for senderId: " + senderId + " has NOT changed or is obtained for first time.");
                } else {
                    Log.w(TAG, "FCM Registration token for senderId: " + senderId + " has changed.");
                    //Flag the token refresh and mark accounts using this senderId as not synced.
                    application.setRegistrationTokenRefreshRequired(true);
                    // Accounts using this sender are marked unsynced so the new token can be sent
                    // to their servers.
                    application.getAccountDatabase().updateSyncStateBySender(senderId, false);
                    Intent tokenChangeIntent = new Intent("oracle.idm.mobile.authenticator.notification.ACTION_REGISTRATION_TOKEN_CHANGED");
                    LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(tokenChangeIntent);
                }
            }

            if (senderId != null) {
                broadcastComplete(senderId, token);
            } else {
                // Registration stops at the first failing sender; the ones before it keep their
                // stored tokens.
                for (String deviceSenderId : senderIds) {
                    token = fetchFcmToken(deviceSenderId);
                    storeToken(deviceSenderId, token);
                }
                // Only the token of the last sender registered in the loop is broadcast.
                broadcastComplete(null, token);
            }
        } catch (Exception e) {
            // Some error occurred notify UI that registration has failed
            Log.d(TAG, "Failed to complete token refresh", e);
            // Any exception, including the IOException from fetchFcmToken, is reported as a
            // failure; senderId is null in the all-senders case.
            broadcastFailure(senderId, e.getMessage());
        }
    }
}
