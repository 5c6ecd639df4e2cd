/*
 * Enables or removes the PUSH notification channel for an MFA account against the server, off the
 * main thread. To enable, it takes the sender id from the account, or fetches it once with a
 * request signed by the device's BASE key and stores it. It then asks PushRegistrationManager for
 * a push token. If there is no token, or registration is forced, it registers a listener and
 * starts registration, and a fresh task started from that listener does the actual enable and
 * reports the result. Otherwise it posts a signed JSON payload holding a PUSH public key and moves
 * the enrollment status through INITIATED to ENROLLED or DISABLED. Failures are kept in the
 * exception field and handed to the callback together with the result in onPostExecute.
 */
package oracle.idm.mobile.authenticator.configuration;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;

import network.ConnectionFlags;
import notification.push.PushRegistrationManager;
import notification.push.RegistrationListener;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.ConnectionService;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.ResultCallback;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.ui.RetryPushEnrollmentActivity;
import oracle.idm.mobile.connection.ConnectionResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class PushChannelTask.
 */
public class PushChannelTask extends AsyncTask<Void, Integer, ConnectionResult> {

    /** The Constant LOG_TAG. */
    private static String LOG_TAG = PushChannelTask.class.getSimpleName();

    /** The forceRegister. */
    private boolean forceRegister = true;

    /** The activity. */
    private WeakReference<Activity> activityRef;

    /** The callback. */
    private WeakReference<ResultCallback<ConnectionResult>> callbackRef;

    /** The account. */
    private MFAAccount account;

    /** Whether the push channel is enabled (true) or deleted (false). */
    private boolean enable;

    /** The result. */
    private ConnectionResult result;

    /** The exception. */
    private OMMobileSecurityException exception;

    /** The gcm registration in progress. */
    private boolean gcmPending;

    /** The sender id. */
    private String senderId;

    /**
     * Instantiates a new push channel task.
     *
     * @param activity
     *            the activity
     * @param callback
     *            the callback
     * @param enable
     *            the enable
     * @param account
     *            the account
     * @param forceRegister
     *            the force register
     */
    public PushChannelTask(Activity activity, ResultCallback<ConnectionResult> callback, boolean enable,
        MFAAccount account, boolean forceRegister) {

        // The four-argument constructor leaves forceRegister at its initial true; the registration
        // listener builds the follow-up task with false so that task uses the token it now has
        // instead of starting another registration.
        this(activity, callback, enable, account);
        this.forceRegister = forceRegister;

    }

    /**
     * Instantiates a new push channel task.
     *
     * @param activity
     *            the activity
     * @param callback
     *            the callback
     * @param enable
     *            the enable
     * @param account
     *            the account
     */
    public PushChannelTask(Activity activity, ResultCallback<ConnectionResult> callback, boolean enable,
        MFAAccount account) {

        // Weak references keep a long-running task from holding the activity and callback alive;
        // if either has been collected, onPostExecute and the registration listener quietly skip
        // their work.
        this.activityRef = new WeakReference<>(activity);
        this.callbackRef = new WeakReference<>(callback);
        this.enable = enable;
        this.account = account;
        // gcmPending starts false so onPostExecute reports the result unless doInBackground hands
        // reporting over to a follow-up task.
        gcmPending = false;
    }

    /**
     * Builds the push payload.
     *
     * @param pushToken
     *            the push token
     * @return the string
     * @throws KeyStoreException
     *             the key store exception
     * @throws OMMobileSecurityException
     *             the OM mobile security exception
     */
    private String buildPushPayload(String pushToken) throws KeyStoreException, OMMobileSecurityException {
        // The body has the shape {"packageId":..., "deviceId":..., "pushToken":...,
        // "authTypes":["PUSH"], "publicKeys":{"PUSH": base64 key}}.
        JSONObject top = new JSONObject();
        try {
            KeyStoreManager kms = KeyStoreManager.getInstance();
            KeyPair pushkp;

            // Key aliases are the device id plus a suffix; device id "d1" gives "d1PUSH" here and
            // "d1BASE" for the signing key.
            String pushKeyId = account.getDeviceId() + "PUSH";
            Log.v(LOG_TAG, "push key id is : " + pushKeyId);

            // An existing push key is reused, so repeated enables for the same device send the
            // same public key; a new one is generated only on the first enable.
            if (kms.containsKey(pushKeyId)) {
                pushkp = kms.getKeyPair(pushKeyId);
            } else {
                // the push key uses the same size as the base key
                KeyPair baseKeyPair = kms.getKeyPair(account.getDeviceId() + "BASE");
                // The modulus bit length sets the new key's size, so a 2048-bit BASE key yields a
                // 2048-bit push key; the cast requires the BASE key to be RSA.
                int keySize = ((RSAPublicKey)baseKeyPair.getPublic()).getModulus().bitLength();
                pushkp = kms.generateKeyPair(pushKeyId, account.getRequestSigningAlgorithm(), keySize);
            }

            if (pushkp == null) {
                throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, "Push key pair is null");
            }

            // NO_WRAP keeps the Base64 text on one line so it fits in a single JSON string value.
            String base64PushKey = Base64.encodeToString(pushkp.getPublic().getEncoded(), Base64.NO_WRAP);

            JSONObject publicKeys = new JSONObject();
            JSONArray authTypes = new JSONArray();
            authTypes.put("PUSH");

            publicKeys.put("PUSH", base64PushKey);

            top.put("packageId", OMAApplication.getInstance().getPackageName());
            top.put("deviceId", account.getDeviceId());
            top.put("pushToken", pushToken);
            top.put("authTypes", authTypes);
            top.put("publicKeys", publicKeys);

        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return top.toString();
    }

    /**
     * Delete push channel request.
     */
    private ConnectionResult deletePushChannel() {

        // Channel requests are signed with the BASE key pair, the same alias the other requests
        // use.
        String clientAlias = account.getDeviceId() + "BASE";
        ConnectionService connectionService = OMAApplication.getInstance().getConnectionService();
        ConnectionResult response = null;
        try {

            KeyPair aliasPair = KeyStoreManager.getInstance().getKeyPair(clientAlias);
            String signingAlgorithm = account.getRequestSigningAlgorithm();
            String issuer = account.getIssuer();

            // No body is sent, so null is passed as the signed payload, where fetchSenderId passes
            // an empty string.
            Map headers = MFAUtility.buildSignedHeaders(issuer, signingAlgorithm,
                account.getDeviceId(),
                null, aliasPair);
            // For device "d1" this gives loginUrl + the authenticators API name +
            // "/d1/Channels/PUSH".
            String endPointURLString = account.getLoginUrl() + MFAUtility.MFAAPIName.AUTHENTICATORS.getAPIName() + "/" +
                account.getDeviceId() + "/" + "Channels" + "/" + "PUSH";
            URL deletePushChannelURL;

            deletePushChannelURL = new URL(endPointURLString);

            response = connectionService.requestWithRetry(deletePushChannelURL, headers, null,
                "application/json",
                ConnectionFlags.SEND_PAYLOAD | ConnectionFlags.RECEIVE_RESPONSE);

            Log.v(LOG_TAG, "response in deletePushChannelRequest is" + response.getResponseString());

            // Integer division keeps only the status class: 204 / 100 = 2 counts as success, 404 /
            // 100 = 4 does not. A non-2xx answer leaves the stored status as it was and sets no
            // exception, so the callback must inspect the response.
            if (response.getStatusCode() / 100 == 2) {
                AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
                accountDb.updatePushEnrollment(account.getDeviceId(), OMAConstants.EnrollmentStatus.DISABLED);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, e.getLocalizedMessage());
            exception = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
        } catch (OMMobileSecurityException e) {
            exception = e;
            Log.e(LOG_TAG, exception.getLocalizedMessage());
        }
        return response;
    }

    /**
     * Fetches the sender id from the server.
     *
     * @return the string
     */
    private String fetchSenderId() {
        Log.v(LOG_TAG, "Get senderId from server");
        String deviceId = account.getDeviceId();
        String loginUrl = account.getLoginUrl();
        String signingAlgorithm = account.getRequestSigningAlgorithm();
        String issuer = account.getIssuer();
        StringBuilder strBuilder = new StringBuilder(loginUrl);

        URL formattedLoginURL = null;
        // The query asks only for the senderId attribute, for example loginUrl + API name +
        // "/d1?attributes=senderId".
        strBuilder.append(MFAUtility.MFAAPIName.AUTHENTICATORS.getAPIName()).
            append("/").append(deviceId).append("?attributes=senderId");

        try {
            formattedLoginURL = new URL(strBuilder.toString());
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown unchecked, so it escapes doInBackground instead of being
            // reported through the callback.
            throw new IllegalStateException(e.getMessage(), e);
        }

        ConnectionService connectionService = OMAApplication.getInstance().getConnectionService();
        ConnectionResult result;
        String senderId = null;
        try {
            KeyStoreManager kms = KeyStoreManager.getInstance();
            KeyPair baseKP = kms.getKeyPair(deviceId + "BASE");
            // An empty string is signed as the payload because this request carries no body.
            Map headers = MFAUtility.buildSignedHeaders(
                issuer, signingAlgorithm, deviceId, "", baseKP);
            result = connectionService.fetch(formattedLoginURL, headers);
            if (result.isSuccess()) {
                Log.v(LOG_TAG, "success response is" + result.getResponseString());
                String response = result.getResponseString();
                JSONObject json = new JSONObject(response);
                // getString throws JSONException when the key is absent, and that is mapped to
                // INTERNAL_ERROR below.
                senderId = json.getString("senderId");
            } else if (result.isServerError()) {
                // The server's response text becomes the exception message so the callback can
                // show what the server said.
                exception = new OMMobileSecurityException(OMErrorCode.SERVER_RETURNED_ERROR,
                    result.getResponseString());
            } else {
                exception = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
            }
            Log.v(LOG_TAG, "response is" + result);
        } catch (OMMobileSecurityException e) {
            exception = e;
            Log.e(LOG_TAG, exception.getMessage(), exception);
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            exception = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
        }
        // Null on every failure path, each of which sets exception first.
        return senderId;
    }

    /**
     * Enable push request.
     *
     * @param token
     *            the token
     * @return the connection result
     */
    private ConnectionResult enablePushChannel(final String token) {
        String endPointURLString;

        ConnectionService service = OMAApplication.getInstance().getConnectionService();
        AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
        // INITIATED is recorded before any network work, so the stored status shows an attempt in
        // progress until a 2xx answer or an exception changes it.
        accountDb.updatePushEnrollment(account.getDeviceId(), OMAConstants.EnrollmentStatus.INITIATED);
        ConnectionResult result = null;
        try {
            String payload = buildPushPayload(token);
            Log.v(LOG_TAG, "postPushChannelEnableRequest payload is : " + payload);

            KeyPair baseKP = KeyStoreManager.getInstance().getKeyPair(
                account.getDeviceId() + "BASE");
            String signingAlgorithm = account.getRequestSigningAlgorithm();
            String issuer = account.getIssuer();

            // The signed headers cover this exact payload, so it must be built first and sent
            // unchanged.
            Map headers = MFAUtility.buildSignedHeaders(
                issuer, signingAlgorithm, account.getDeviceId(), payload, baseKP);

            endPointURLString = account.getLoginUrl() + MFAUtility.MFAAPIName.AUTHENTICATORS.getAPIName() + "/" +
                account.getDeviceId() + "/" + "Channels";
            URL url = new URL(endPointURLString);
            result = service.requestWithMode(url, headers, payload,
                "application/json", ConnectionFlags.SEND_PAYLOAD | ConnectionFlags.RECEIVE_RESPONSE);

            Log.v(LOG_TAG, "response in postPushChannelEnableRequest is" + result.getResponseString());
            Log.v(LOG_TAG, "response in failure postPushChannelEnableRequest is" + result.getResponseString());

            // Only a 2xx answer marks the account ENROLLED; any other status leaves INITIATED in
            // place with no exception set.
            if (result.getStatusCode() / 100 == 2) {
                accountDb.updatePushEnrollment(account.getDeviceId(), OMAConstants.EnrollmentStatus.ENROLLED);
            }
        } catch (MalformedURLException | KeyStoreException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            exception = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
        } catch (OMMobileSecurityException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            // Security failures are wrapped so callers can tell an enable failure apart from the
            // other errors.
            exception = new PushChannelEnableRequestFailedException(e);
        } finally {
            // The check reads the task's exception field, so any failure caught above reverts the
            // status to DISABLED rather than leaving INITIATED behind.
            if (exception != null) {
                accountDb.updatePushEnrollment(account.getDeviceId(), OMAConstants.EnrollmentStatus.DISABLED);
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected ConnectionResult doInBackground(Void... params) {

        if (enable) {

            // The sender id is cached on the account and in the database, so the server is asked
            // only when neither holds one.
            if (TextUtils.isEmpty(account.getSenderId())) {
                senderId = fetchSenderId();
                if (TextUtils.isEmpty(senderId)) {
                    Log.e(LOG_TAG, "Sender Id is empty");
                    // Returning null here still reaches onPostExecute, which passes null along
                    // with whatever exception fetchSenderId set. If the server returned an empty
                    // id, that exception is null.
                    return null;
                }
                // The database row is located by account name and service name, and the in-memory
                // account is updated as well so later tasks see the cached value.
                OMAApplication.getInstance().getAccountDatabase().updateSenderId(account.getName(), account.getServiceName(),
                    senderId);
                account.setSenderId(senderId);
            } else {
                senderId = account.getSenderId();
            }

            // Without Play Services nothing is sent; result stays null and the callback receives
            // null with no exception.
            if (MFAUtility.isPlayServicesAvailable(activityRef.get())) {

                final PushRegistrationManager registrationManager = PushRegistrationManager.getInstance();
                String token = registrationManager.resolveSenderId(senderId);

                // A missing token, or the forced registration used on first construction, routes
                // to registration; otherwise the known token is used at once.
                if (TextUtils.isEmpty(token) || forceRegister)  {

                    // the result is delivered by a new task once registration completes
                    gcmPending = true;

                    registrationManager.ensureReceiversRegistered();

                    registrationManager.addListener(new RegistrationListener() {

                        @Override
                        public void onRegistrationComplete(String senderId,
                            String pushToken) {
                            // The listener removes itself first so one completion starts only one
                            // follow-up task.
                            registrationManager.removeListener(this);
                            Activity context = activityRef.get();
                            ResultCallback<ConnectionResult> callback = callbackRef.get();
                            if (context != null && callback != null) {

                                // forceRegister false lets the new task use the freshly resolved
                                // token; if the token still resolves empty, it registers again.
                                PushChannelTask pushTask = new PushChannelTask(context,
                                    callback, enable, account, false);
                                pushTask.execute();
                            }

                        }

                        @Override
                        public void onRegistrationFailed(String senderId, String errorId) {
                            Log.e(LOG_TAG, "GCM registration failed");
                            Activity context = activityRef.get();
                            // With the activity gone, the listener is simply removed; otherwise it
                            // stays registered while the retry screen is shown with the sender id
                            // and a GCM error type.
                            if (context == null) {
                                registrationManager.removeListener(this);
                            } else {
                                Intent intent = new Intent(context, RetryPushEnrollmentActivity.class);
                                intent.putExtra("senderId", senderId);
                                intent.putExtra("errorType", OMAConstants
                                    .RetryErrorType.GCM);
                                // NEW_TASK is added to the intent before it is started from the
                                // listener callback.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        }
                    });

                    // Registration starts only after the listener is added, so its completion
                    // can't be missed.
                    registrationManager.startRegistrationService(senderId);

                } else {
                    result = enablePushChannel(token);
                }

            }
        } else {
            result = deletePushChannel();
        }

        // Returns the result field, which is still null when registration was started or Play
        // Services were missing.
        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(ConnectionResult result) {
        super.onPostExecute(result);
        ResultCallback<ConnectionResult> callback = callbackRef.get();
        // Reporting is skipped while registration is pending because the follow-up task delivers
        // the outcome, and skipped as well if the callback was collected.
        if (!gcmPending && callback != null) {
            callback.onResult(result, exception);
        }

    }

}
