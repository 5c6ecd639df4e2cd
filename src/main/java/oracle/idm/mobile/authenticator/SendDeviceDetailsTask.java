/*
 * Registers the device for push with the server in the background. doInBackground clears a "sent"
 * preference, runs policy enforcement synchronously, builds a payload carrying the configuration's
 * request id, signs it with the device key pair and posts it to the authenticators endpoint.
 * Exceptions are stored in sendError instead of being thrown. onPostExecute then acts on the UI
 * thread: a 2xx status marks the account as synced, either of two connection errors opens the
 * retry screen, and every other outcome shows a toast.
 */
package oracle.idm.mobile.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.util.Map;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.configuration.KeyStoreManager;
import oracle.idm.mobile.authenticator.configuration.MFAConfiguration;
import oracle.idm.mobile.authenticator.policy.PolicyEnforcementResult;
import oracle.idm.mobile.authenticator.policy.PolicyManager;
import oracle.idm.mobile.authenticator.ui.RetryPushEnrollmentActivity;
import oracle.idm.mobile.connection.ConnectionResult;

import network.ConnectionFlags;

public class SendDeviceDetailsTask extends AsyncTask<Void, Void, ConnectionResult> {

    private static final String TAG = SendDeviceDetailsTask.class.getSimpleName();
    /**
     * Must be an AppCompatActivity because doInBackground casts it for policy enforcement. It also
     * supplies the context, starts the retry screen and shows the toast.
     */
    private Activity activity;
    private MFAConfiguration configuration;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute only after
     * doInBackground returns.
     */
    private OMMobileSecurityException sendError;
    String senderId;

    public SendDeviceDetailsTask(Activity activity, MFAConfiguration configuration, String senderId) {
        this.activity = activity;
        this.configuration = configuration;
        this.senderId = senderId;
    }

    @Override
    protected ConnectionResult doInBackground(Void... params) {
        ConnectionResult connectionResult = null;

        // Set to false before the request and back to true in the finally block, so it reads false
        // only while a send is running and ends true whether or not the send succeeded.
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putBoolean("isDeviceDetailsSentToServer", false).apply();
        // enforce policy synchronously
        PolicyManager policyManager = PolicyManager.getInstance();
        // The cast throws ClassCastException if the activity is not an AppCompatActivity; nothing
        // here catches it.
        PolicyEnforcementResult enforcementResult = policyManager.enforcePolicy((AppCompatActivity) activity, false, null, false);

        String postData = MFAUtility.buildPushRegistrationPayload(activity.getApplicationContext(), senderId, configuration.getRequestId(), enforcementResult);
        String keyAlias = configuration.getDeviceId() + "BASE";
        ConnectionService connectionService = OMAApplication.getInstance().getConnectionService();
        try {
            KeyPair keyPair = KeyStoreManager.getInstance().getKeyPair(keyAlias);
            Map<String, String> httpParams = MFAUtility.buildRequestHeaders(configuration, postData, keyPair, false);
            // Uses the same URL shape and flags as ConnectionService.sendDeviceDetails, but the
            // headers come from the configuration instead of an account.
            connectionResult = connectionService.requestWithOptions(new URL(configuration.getLoginUrl() + MFAUtility.MFAAPIName.AUTHENTICATORS.getAPIName() + "/" + configuration.getDeviceId()), httpParams, postData, "application/json", ConnectionFlags.SEND_PAYLOAD | ConnectionFlags.RECEIVE_RESPONSE);
            Log.v(TAG, "response in sendDeviceDetailsToServer is" + connectionResult.getResponseString());

        } catch (OMMobileSecurityException exception) {
            Log.e(TAG, exception.getMessage(), exception);
            sendError = exception;
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
            sendError = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, e);
        }
        finally {
            PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putBoolean("isDeviceDetailsSentToServer", true).apply();
        }
        // Null whenever an exception was caught, which sends onPostExecute past the success
        // branch.
        return connectionResult;
    }

    @Override
    protected void onPostExecute(ConnectionResult connectionResult) {
        super.onPostExecute(connectionResult);
        Log.v(TAG, "response in sendDeviceDetailsToServer is : " + connectionResult);
        // Integer division groups status codes by their first digit; 204 / 100 is 2 and counts as
        // success, while 301 / 100 is 3 and does not.
        if (connectionResult != null && ((connectionResult.getStatusCode() / 100) == 2)) {
            OMAApplication.getInstance().getAccountDatabase().updateSyncState(configuration.getName(), configuration.getServiceName(), true);
        } else if (sendError != null && (OMErrorCode.UNABLE_TO_CONNECT_TO_SERVER.getErrorCode().equals(sendError.getErrorCode()) || OMErrorCode.UNABLE_OPEN_CONNECTION.getErrorCode().equals(sendError.getErrorCode()))) {
            Intent retryIntent = new Intent(activity, RetryPushEnrollmentActivity.class);
            // The configuration travels in the intent together with the sender id and the SERVER
            // error type, so the retry screen can repeat the same enrollment.
            retryIntent.putExtra("configuration", configuration);
            retryIntent.putExtra("senderId", senderId);
            retryIntent.putExtra("errorType", OMAConstants.RetryErrorType.SERVER);
            retryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(retryIntent);
        } else {
            Toast.makeText(activity, R.string.some_unexpected_error_occurred, Toast.LENGTH_SHORT).show();
        }
    }
}
