package oracle.idm.mobile.authenticator.notification;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Map;

import android.support.v4.content.LocalBroadcastManager;
import logging.AppLogger;
import com.google.firebase.messaging.RemoteMessage;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import notification.push.NotificationHandler;

/**
 * Service that listens to messages for a application registered to GCM or FCM.
 */
public class DefaultMessageListenerService extends FirebaseMessagingService {

    private static final String TAG = DefaultMessageListenerService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Receives each push message and sends it to the OAM or IDCS handler.
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        AppLogger.info(TAG, "From: " + from);

        // When push notifications are turned off the message is dropped after logging its sender.
        if(!MFAUtility.isPushNotificationEnabled()){
            return;
        }

        NotificationHandler notificationHandler;

        //Trying to find out which service this notification came from
        //OAM Notifications should have an "eP"(Encrypted Payload) field
        if(data.containsKey("eP")){
            notificationHandler = new OamNotificationHandler(getApplicationContext());
        } else{
            notificationHandler = new IdcsNotificationHandler(getApplicationContext());
        }

        OMANotification notification = notificationHandler.createNotification(from, data);

        //Since createNotification returned null, do not continue of display to the user
        if(notification == null){
            AppLogger.warn(TAG, "Notification could not be parsed as required fields were absent.");
            return;
        }

        notificationHandler.onNotificationReceived(notification);
    }

    /**
     * Called when the registration token is refreshed.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "onNewToken: Refreshed token = " + refreshedToken);
        OMAApplication application = OMAApplication.getInstance();
        application.setRegistrationTokenRefreshRequired(true);
        application.getAccountDatabase().resetSyncedFlags();
        // Clearing the tokens lets a later registration run with no senderId re-register every
        // sender.
        application.getSenderIdDatabase().clearRegistrationTokens();
        Intent refreshRegistrationTokenIntent = new Intent("oracle.idm.mobile.authenticator.notification.ACTION_REGISTRATION_TOKEN_CHANGED");
        LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(refreshRegistrationTokenIntent);
    }
}
