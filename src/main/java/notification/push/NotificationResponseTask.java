/*
 * Sends the user's allow or deny answer for a stored notification to the account's
 * challenge-answer endpoint on a background thread, then hands the result to a callback on the
 * main thread. doInBackground maps the status to an answer and finds the account if none was
 * given. It then encrypts the answer into a JSON body, posts it, and records the outcome in the
 * notification store. The exception field carries any error from there to onPostExecute.
 */
package notification.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import network.ConnectionFlags;
import app.localauth.LocalAuthCrypto;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.ResultCallback;
import oracle.idm.mobile.authenticator.account.AccountDeletedException;
import oracle.idm.mobile.authenticator.account.OAMAccount;
import oracle.idm.mobile.authenticator.notification.OMANotification;
import oracle.idm.mobile.connection.ConnectionResult;
import oracle.idm.mobile.crypto.CryptoException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationResponseTask extends AsyncTask<Void, Void, ConnectionResult> {

    private static final String LOG_TAG = NotificationResponseTask.class.getSimpleName();
    private OMANotification notification;
    private OMAConstants.NotificationStatus status;
    private OAMAccount account;
    private Context context;
    /**
     * It is set only in doInBackground and read in onPostExecute after that. A non-200 reply does
     * not set it.
     */
    private Exception exception;
    private ResultCallback<ConnectionResult> callback;

    public NotificationResponseTask(
            Context context,
            OMANotification notification,
            OMAConstants.NotificationStatus status,
            OAMAccount account,
            ResultCallback<ConnectionResult> callback) {
        this.context = context;
        this.notification = notification;
        this.status = status;
        this.account = account;
        this.callback = callback;
    }

    @Override
    protected ConnectionResult doInBackground(Void... params) {
        ConnectionResult response = null;
        String answer = null;
        // Only ACCEPTED and REJECTED are sent. Any other status returns null with no exception, so
        // the callback receives two nulls.
        if (status == OMAConstants.NotificationStatus.ACCEPTED) {
            answer = "allow";
        } else if (status == OMAConstants.NotificationStatus.REJECTED) {
            answer = "deny";
        }
        Log.d(LOG_TAG, "Answer to be sent : " + answer);
        if (answer == null) {
            Log.e(LOG_TAG, "Invalid notification status received! Hence " +
                    "returning.");
            return null;
        }
        try {
            // When no account was passed in, it is looked up by the notification's account and
            // company names. If that also fails, the notification is marked EXPIRED and the
            // callback receives an AccountDeletedException.
            if (this.account == null) {
                this.account = OMAApplication.getInstance().getAccountDatabase()
                        .getOAMNotificationAccount(notification.getAccountName(),
                                notification.getCompanyName());
                if (this.account == null) {
                    Log.e(LOG_TAG, "Account is null! Hence returning");
                    OMAApplication.getInstance().getNotificationStore().updateStatus(
                            notification.getNotificationId(),
                            OMAConstants.NotificationStatus.EXPIRED);
                    this.exception = new AccountDeletedException();
                    return null;
                }
            }
            String responseURL = account.getChallengeAnswerEndpoint();
            Log.d(LOG_TAG, "challenge response url: " + responseURL);
            Map<String, String> httpHeadersMap = new HashMap<>();
            httpHeadersMap.put(OMAConstants.HttpHeaders.acceptHeader, "application/json");
            String payload = encryptPayload(this.context, notification.getUsername(),
                    notification.getRequestId(),
                    answer, account);
            String mediaType = "application/json;charset=UTF-8";
            // Whatever the connection service returns is passed on. A null response updates
            // nothing in the store.
            response = OMAApplication.getInstance().getConnectionService().requestWithMode(
                    new URL(responseURL), httpHeadersMap,
                    payload, mediaType,
                    ConnectionFlags.SEND_PAYLOAD | ConnectionFlags.RECEIVE_RESPONSE);
            if (response != null) {
                Log.d(LOG_TAG, "Response code for sending the answer: " + response.getStatusCode());
                // Only a 200 stores the chosen status. A 404 or 422 marks the notification
                // EXPIRED, and any other error code leaves its stored status as it was.
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    OMAApplication.getInstance().getNotificationStore().
                            updateStatus(notification.getNotificationId(), status);
                } else {
                    Log.e(LOG_TAG, "Response code: " + response.getStatusCode() + " Error Body: "
                            + response.getResponseString());
                    if (response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND ||
                            response.getStatusCode() == 422) {
                        OMAApplication.getInstance().getNotificationStore().updateStatus(
                                notification.getNotificationId(),
                                OMAConstants.NotificationStatus.EXPIRED);
                    }
                }
            }
        } catch (MalformedURLException | JSONException e) {
            // URL and JSON errors are wrapped as INTERNAL_ERROR, while security exceptions from
            // the try block are kept as they are. Either way the response, which may be null, is
            // still returned.
            exception = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, e);
            Log.e(LOG_TAG, e.getMessage(), e);
        } catch (OMMobileSecurityException e) {
            exception = e;
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return response;
    }

    /**
     * Runs on the main thread after doInBackground. Without a callback the result is only logged.
     */
    @Override
    protected void onPostExecute(ConnectionResult result) {
        Log.v(LOG_TAG, "Inside onPostExecute");
        if (callback != null) {
            callback.onResult(result, exception);
        } else {
            Log.e(LOG_TAG, "Could not update UI");
        }
    }

    /**
     * Builds the request body. For requestId "r1" and answer "allow" the plaintext is
     * ":r1,:allow", which is AES-CBC encrypted with the account's key and IV and stored under
     * encResp beside tenantName and userInfo. If encryption throws a CryptoException, it is logged
     * and the JSON is returned without encResp.
     */
    private String encryptPayload(Context context, String username,
                                  String requestId, String answer, OAMAccount account)
            throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tenantName", "tenant-001");
        jsonObject.put("userInfo", username);
        String encryptString = ":" + requestId + ",:" + answer;
        String encryptedPayload;
        try {
            encryptedPayload = LocalAuthCrypto.cipherAesCbc(
                    context,
                    encryptString,
                    account.getEncryptionKey(),
                    account.getEncryptionIv());
            jsonObject.put("encResp", encryptedPayload);
            Log.d(LOG_TAG, "encryptedPayload: " + jsonObject.toString());
        } catch (CryptoException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return jsonObject.toString();
    }
}
