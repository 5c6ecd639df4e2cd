/*
 * Retries the push-channel validation for the notifications whose ids come in the launching
 * intent, sending an accepted enrollment response for one notification at a time. onCreate finds
 * the stored notifications for those ids and shows an error dialog, whose Try Again button starts
 * a PushEnrollTask for the current notification. onResult gets the task's outcome. On HTTP 200 it
 * drops the id from the persisted failed-id set, removes the notification from the pending set
 * through the shared iterator, and sends the next one without asking. Other outcomes show the
 * dialog again, and cancelling or closing it clears the stored ids and finishes.
 */
package oracle.idm.mobile.authenticator.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import logging.AppLogger;
import notification.push.PushEnrollTask;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.ResultCallback;
import oracle.idm.mobile.authenticator.notification.OMANotification;
import oracle.idm.mobile.connection.ConnectionResult;
import oracle.idm.mobile.connection.SSLExceptionEvent;

/**
 * This activity is used to retry failed notification and sends the response back to the server.
 */
public class RetryPushChannelValidationActivity extends AuthenticationBaseActivity implements
        ResultCallback<ConnectionResult> {

    private static final String TAG = "RetryPushChannelValidationActivity";

    /**
     * Notifications not yet validated. Entries leave only through notificationIterator after a
     * success, so each error dialog lists the one in flight and those after it.
     */
    private Set<OMANotification> pendingNotifications;

    /**
     * Ids of the failed notifications, as strings. Each success removes one, and the remaining
     * list is written back to preferences.
     */
    private ArrayList<String> failedNotificationIds;

    private ProgressDialog progressDialog;
    /**
     * The one cursor over pendingNotifications. onResult calls remove on it, which works because
     * currentNotification is always taken with next() before its task starts.
     */
    private Iterator<OMANotification> notificationIterator;
    /**
     * The notification whose response is in flight. Try Again resends this same one.
     */
    private OMANotification currentNotification;
    private String message;


    /**
     * Dismisses the progress dialog if its showing.
     */
    private void dismissProgressDialog() {
        // The progress dialog exists only after Try Again was pressed, so the first dialog from
        // onCreate finds it null.
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
        }
    }


    /**
     * Constructs the notification summary text shown in the alert, one notification per line.
     *
     * @param notifications the pending notifications
     * @return the notification summary text
     */
    private String buildNotificationText(Set<OMANotification> notifications) {
        StringBuilder textBuilder = new StringBuilder();
        for (OMANotification notification : notifications) {
            // Every body is preceded by a line break, so bodies "A" and "B" give "\nA\nB", and an
            // empty set gives "".
            textBuilder.append("\n").append(notification.getBody());
        }
        return textBuilder.toString();
    }

    /**
     * Removes the stored failed notification ids from the preferences.
     */
    private void clearFailedNotificationIds() {
        // commit writes synchronously, so the key is gone before the finish that follows each
        // call.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .remove("pushChannelValidationFailedNotificationIds").commit();
    }


    private void showErrorDialog(String error, boolean showTryAgain) {


        String pushNotifications = getString(R.string.push_authentication_string);
        String notificationText = buildNotificationText(pendingNotifications);


        // Header, the notification bodies, and a blank line; the error text is appended after it
        // in the dialog message.
        message = pushNotifications + notificationText + "\n\n";

        dismissProgressDialog();
        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(RetryPushChannelValidationActivity.this);
        errorBuilder.setTitle(R.string.text_challenge_response_failed).setMessage(message + error);
        int buttonTextResId = R.string.action_close;
        // showTryAgain is false only for a non-200 HTTP status, which leaves just a Close button
        // and no way to retry.
        if (showTryAgain) {
            errorBuilder.setPositiveButton(R.string.action_try_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Non-cancelable spinner that stays up while the chain of tasks runs, until
                    // showErrorDialog or the last success dismisses it.
                    progressDialog = ProgressDialog.show(RetryPushChannelValidationActivity.this, null, getString(R.string.progress_authenticating), true, false);
                    // Passing this activity as the callback routes the task's result to onResult.
                    new PushEnrollTask(getApplicationContext(), currentNotification, OMAConstants.AuthScenario.ENROLLMENT, OMAConstants.NotificationStatus.ACCEPTED, "", RetryPushChannelValidationActivity.this, null).execute();
                }
            });
            // With a retry offered, the negative button reads Cancel instead of Close; both do the
            // same thing.
            buttonTextResId = R.string.action_cancel;
        }
        // Clearing the stored ids here drops every remaining notification, not only the current
        // one. setCancelable(false) forces a button choice.
        errorBuilder.setNegativeButton(buttonTextResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                clearFailedNotificationIds();
                Log.d(TAG, "Removed PUSH_CHANNEL_VALIDATION_FAILED_NOTIFICATION_IDS");
                finish();
            }
        }).setCancelable(false);
        AlertDialog errorDialog = errorBuilder.create();
        errorDialog.show();
    }

    /**
     * Stores a set copy of the remaining ids under the key that clearFailedNotificationIds
     * removes. apply writes in the background.
     */
    private void saveFailedNotificationIds() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putStringSet("pushChannelValidationFailedNotificationIds",
                        new HashSet<>(failedNotificationIds)).apply();
        Log.d(TAG, "Updated PUSH_CHANNEL_VALIDATION_FAILED_NOTIFICATION_IDS = " + failedNotificationIds);
    }



    @Override
    public void onResult(ConnectionResult result, Exception exception) {
        AppLogger.debug(TAG, "Inside onTaskComplete: result: " + result + " exception:" + exception);
        // Default text, kept when both arguments are null or when a security exception has another
        // error code.
        String error = getString(R.string.unknown_error);

        if (exception != null) {
            if (exception instanceof OMMobileSecurityException) {
                OMMobileSecurityException ex = (OMMobileSecurityException) exception;
                // The if has no braces and only wraps the SSL check. An SSL event gives the SSL
                // message, and any other event gives the network message.
                if (OMErrorCode.UNABLE_TO_CONNECT_TO_SERVER.getErrorCode().equals(ex.getErrorCode()) ||
                        (OMErrorCode.UNABLE_OPEN_CONNECTION.getErrorCode().equals(ex.getErrorCode())) ||
                        (OMErrorCode.UNABLE_OPEN_SECURE_CONNECTION.getErrorCode().equals(ex.getErrorCode())))
                    if (ex.getExceptionEvent() instanceof SSLExceptionEvent) {
                        error = getString(R.string.error_ssl_exception_occurred);
                    } else {
                        error = getString(R.string.network_error_description);
                    }
            } else {
                // Exceptions of other types show their own localized message.
                error = exception.getLocalizedMessage();
            }
            showErrorDialog(error, true);

        } else if (result != null) {
            if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
                // The id is matched by its decimal string form, as it was stored.
                failedNotificationIds.remove(Integer.toString(currentNotification.getNotificationId()));
                saveFailedNotificationIds();
                notificationIterator.remove(); // This will retain failed validation in list
                // The next notification is sent at once, with the progress dialog still showing.
                if (notificationIterator.hasNext()) {
                    currentNotification = notificationIterator.next();
                    new PushEnrollTask(getApplicationContext(), currentNotification, OMAConstants.AuthScenario.ENROLLMENT, OMAConstants.NotificationStatus.ACCEPTED, "", RetryPushChannelValidationActivity.this, null).execute();
                } else {
                    dismissProgressDialog();
                    Toast.makeText(getApplicationContext(), R.string.validation_completed, Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // A response that isn't 200 is not retried; only Close is offered.
                error = getString(R.string.error_not_found);
                showErrorDialog(error, false);
            }
        } else {
            showErrorDialog(error, true);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The intent must carry this list. Every later step works from it.
        failedNotificationIds = intent.getStringArrayListExtra("pushChannelValidationFailedNotificationIds");
        pendingNotifications = OMAApplication.getInstance().getNotificationStore().getByIds(new HashSet<>(failedNotificationIds));
        notificationIterator = pendingNotifications.iterator();
        if (notificationIterator.hasNext()) {
            currentNotification = notificationIterator.next();
            // Nothing is sent until the user presses Try Again, because the previous attempt
            // already failed.
            showErrorDialog(getString(R.string.network_error_description), true);
        } else {
            // No stored notification matches the ids, so the stale ids are cleared and the
            // activity closes, as there is nothing to retry.
            clearFailedNotificationIds();
            finish();
        }


    }
}
