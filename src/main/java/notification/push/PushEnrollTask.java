/*
 * Sends a signed response for a push notification's request to the server of the account that owns
 * the notification's device id, on a background thread. doInBackground finds the account, builds
 * the payload and signed headers from the device key pair, and posts to the app-auth-requests
 * endpoint for the request id. It then updates the notification store and enrollment state from
 * the status code. onPostExecute broadcasts success and reports to the callback. With no callback,
 * it instead records a failure in shared preferences and broadcasts it.
 */
package notification.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import android.support.v4.content.LocalBroadcastManager;
import network.ConnectionFlags;
import logging.AppLogger;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.ResultCallback;
import oracle.idm.mobile.authenticator.account.AccountDeletedException;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.configuration.KeyStoreManager;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.notification.OMANotification;
import oracle.idm.mobile.connection.ConnectionResult;

public class PushEnrollTask extends AsyncTask<Void, Void, ConnectionResult> {

    private static final String LOG_TAG = PushEnrollTask.class.getSimpleName();
    private OMAConstants.AuthScenario authScenario;
    private OMAConstants.NotificationStatus notificationStatus;
    private String extra;
    private Context context;
    private String requestId;
    private String loginUrl;
    private ResultCallback<ConnectionResult> callback;
    private Exception exception;
    private String deviceId, issuer, signingAlgorithm;
    private OMANotification notification;
    private String challenge;

    /**
     * The device id, request id and login URL are read from the notification here, so it must not
     * be null. The challenge and extra go unchanged into the response payload.
     */
    public PushEnrollTask(
            Context context,
            OMANotification notification,
            OMAConstants.AuthScenario authScenario,
            OMAConstants.NotificationStatus notificationStatus,
            String extra,
            ResultCallback<ConnectionResult> callback,
            String challenge) {

        this.authScenario = authScenario;
        this.notificationStatus = notificationStatus;
        this.extra = extra;
        this.context = context;
        this.callback = callback;
        this.deviceId = notification.getDeviceId();
        this.requestId = notification.getRequestId();
        this.notification = notification;
        this.challenge = challenge;
        this.loginUrl = notification.getLoginUrl();
    }

    @Override
    protected ConnectionResult doInBackground(Void... params) {
        Log.v(LOG_TAG, "Inside doInBackground");

        ConnectionResult response = null;
        // The application context is cast to OMAApplication to reach the account database, which
        // is reused on success to update enrollment.
        final AccountDb accountDb = ((OMAApplication) this.context.getApplicationContext())
                .getAccountDatabase();

        MFAAccount account = accountDb.getAccountByDeviceId(deviceId);

        // A notification whose device id matches no account is marked EXPIRED and reported as
        // AccountDeletedException without contacting the server.
        if (account == null) {
            OMAApplication.getInstance().getNotificationStore().updateStatus(
                    notification.getNotificationId(), OMAConstants.NotificationStatus.EXPIRED);

            exception = new AccountDeletedException();
            return null;
        }

        // A login URL carried by the notification is used first. A null or empty one falls back to
        // the account's URL.
        if (loginUrl == null || loginUrl.isEmpty()) {
            loginUrl = account.getLoginUrl();
        }
        signingAlgorithm = account.getRequestSigningAlgorithm();
        issuer = account.getIssuer();
        Log.v(LOG_TAG, "login URL is "+ loginUrl);

        final String responsePayload = MFAUtility.buildNotificationResponsePayload(
                deviceId, OMAConstants.EnrollmentType.PUSH, authScenario, notificationStatus, extra, notification.getContextId(),
                challenge);
        try {
            // The key pair is stored under the device id plus "BASE", so device "d1" uses alias
            // "d1BASE". The same payload string is passed to buildSignedHeaders and sent as the
            // body.
            final KeyPair keyPair = KeyStoreManager.getInstance().getKeyPair(
                    deviceId + "BASE");
            final Map<String, String> headers = MFAUtility.buildSignedHeaders(
                    issuer, signingAlgorithm, deviceId, responsePayload, keyPair);

            // The URL is plain concatenation: the login URL, then the APPAUTHREQUESTS API name,
            // then "/" and the request id.
            final URL url = new URL(loginUrl + MFAUtility.MFAAPIName.APPAUTHREQUESTS.getAPIName()
                    + "/" + requestId);

            response = OMAApplication.getInstance().getConnectionService().requestWithOptions(url, headers,
                    responsePayload, "application/json",
                    ConnectionFlags.SEND_PAYLOAD | ConnectionFlags.RECEIVE_RESPONSE);
            // On 200 the stored notification takes the status being sent. For the ENROLLMENT
            // scenario, the device's push enrollment also becomes ENROLLED.
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                Log.v(LOG_TAG, "response is :" + response.getResponseString());
                ((OMAApplication) this.context.getApplicationContext()).getNotificationStore().
                        updateStatus(notification.getNotificationId(),
                                notificationStatus);

                if (authScenario == OMAConstants.AuthScenario.ENROLLMENT) {
                    accountDb.updatePushEnrollment(deviceId,
                            OMAConstants.EnrollmentStatus.ENROLLED);
                }
            } else {
                Log.e(LOG_TAG, "Response code: " + response.getStatusCode() +
                        " Error Body: " + response.getResponseString());
                // Any code of 400 or above marks the notification EXPIRED. Other non-200 codes,
                // such as 3xx, are only logged.
                if (response.getStatusCode() >= 400) {
                    OMAApplication.getInstance().getNotificationStore().
                            updateStatus(notification.getNotificationId(),
                                    OMAConstants.NotificationStatus.EXPIRED);
                }
            }
        } catch (MalformedURLException e) {
            // A malformed URL is wrapped as INTERNAL_ERROR, while an OMMobileSecurityException
            // from the try block is kept as it is. The response, which may be null, is returned
            // either way.
            exception = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, e);
            AppLogger.error(LOG_TAG, e.getMessage(), e);
        } catch (OMMobileSecurityException e) {
            exception = e;
            AppLogger.error(LOG_TAG, e.getMessage(), e);
        }
        return response;
    }

    @Override
    protected void onPostExecute(ConnectionResult connectionResult) {
        AppLogger.debug(LOG_TAG, "Inside onPostExecute");
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);

        //Broadcast Push Notification Enabled Successfully.
        if (connectionResult != null && connectionResult.getStatusCode() == HttpURLConnection.HTTP_OK) {
            // The enabled broadcast goes out on every 200, whether or not a callback exists.
            Intent intent = new Intent(
                    "oracle.idm.mobile.authenticator.ACTION_NOTIFICATION_ENABLED");
            intent.putExtra("deviceId", deviceId);

            bm.sendBroadcast(intent);
        }
        //Notify listener with connection result
        if (callback != null) {
            // When a callback exists, it alone handles failures. The preference record and failure
            // broadcast below run only when there is no callback.
            callback.onResult(connectionResult, exception);
        }
        //Broadcast push channel validation failed.
        else if (connectionResult == null ||
                connectionResult.getStatusCode() != HttpURLConnection.HTTP_OK) {
            // Failed notification ids build up as strings in a default-preferences set, so an id
            // added twice is stored once. apply writes the change asynchronously.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

            Set<String> pushChannelValidationFailedNotificationIds
                    = prefs.getStringSet("pushChannelValidationFailedNotificationIds", new HashSet<String>());

            if (pushChannelValidationFailedNotificationIds.size() > 0) {
                // Copy the stored set, which must not be modified in place.
                pushChannelValidationFailedNotificationIds
                        = new HashSet<String>(pushChannelValidationFailedNotificationIds);
            }

            pushChannelValidationFailedNotificationIds.add(Integer.toString(notification.getNotificationId()));

            prefs.edit().putStringSet("pushChannelValidationFailedNotificationIds",
                    pushChannelValidationFailedNotificationIds).apply();

            Log.d(LOG_TAG, "PUSH_CHANNEL_VALIDATION_FAILED_NOTIFICATION_IDS = " + pushChannelValidationFailedNotificationIds);

            Intent intent = new Intent(
                    "oracle.idm.mobile.authenticator.notification.action.PUSH_CHANNEL_VALIDATION_FAILED");
            // The broadcast has no extras, so receivers must read the ids from the preference.
            bm.sendBroadcast(intent);

        }
    }
}
