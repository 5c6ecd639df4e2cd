/*
 * Enrolls an MFA account. It first registers the authenticator, unless the enrollment manager
 * reports a policy being enforced, in which case the manager's stored registration response is
 * reused. It saves the returned policy without its secret and enforces that policy. On compliance
 * it sends the device details, posts a TOTP computed from the returned secret and stores the
 * account. Failures are kept in fields rather than thrown, and onPostExecute hands the responses
 * and any error to the callback, unless a duplicate-account dialog has taken over.
 */
package oracle.idm.mobile.authenticator.configuration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import network.ConnectionFlags;
import app.otp.Base32Decoder;
import app.otp.OtpGenerator;
import app.localauth.AccountPrefs;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.ConnectionService;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.ResultCallback;
import oracle.idm.mobile.authenticator.account.LogoDownloadTask;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.policy.PolicyEnforcementResult;
import oracle.idm.mobile.authenticator.policy.PolicyManager;
import oracle.idm.mobile.authenticator.policy.PolicyViolationException;
import oracle.idm.mobile.authenticator.ui.AuthenticationBaseActivity;
import oracle.idm.mobile.authenticator.ui.AuthenticationStatus;
import oracle.idm.mobile.authenticator.ui.DuplicateAccountDialogActivity;
import oracle.idm.mobile.authenticator.ui.QRCaptureActivity;
import oracle.idm.mobile.connection.ConnectionResult;
import oracle.idm.mobile.crypto.CryptoException;
import oracle.idm.mobile.crypto.CryptoScheme;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to register the authenticator, submit the app auth request and enroll the account. This
 * uses an AsyncTask, which is an Android API which runs a task in a background thread instead of
 * the main activity thread.
 *
 * The result is passed back in a hash map, where some values can be null.
 */
class DeviceEnrollmentTask extends AsyncTask<Void, Integer, Void> {

    private final String TAG = DeviceEnrollmentTask.class.getSimpleName();

    /**
     * Shared with the caller across runs: it keeps the registration response, through
     * getConnection and setConnection, and the enrollment state that decides whether registration
     * is repeated.
     */
    private IDCSDeviceEnrollmentManager enrollmentManager;

    /**
     * Set when the duplicate-account dialog is launched; onPostExecute then skips the logo
     * download and the callback, leaving the outcome to that dialog.
     */
    private boolean duplicateDialogShown = false;

    private MFAConfiguration configuration;

    private Context context;

    private ProgressDialog progressDialog;

    /**
     * Starts as the manager's stored response, so a run that skips registration can still reach
     * the policy check, the device-details payload and the sender id.
     */
    private ConnectionResult registrationResponse;

    /**
     * The response reported to the callback. It holds whichever was set last: the failed
     * registration, the device-details response or the rejected app auth response.
     */
    private ConnectionResult enrollmentResponse;

    private ResultCallback<Map<String, Object>> callback;

    /**
     * A null error does not mean success, because non-2xx responses are reported only through
     * enrollmentResponse and leave this field null.
     */
    private Exception error;

    /**
     * Filled by handlePolicyCheck before enrollAccount reads its compliance status.
     */
    private PolicyEnforcementResult policyResult;

    private MFAAccount account;

    DeviceEnrollmentTask(IDCSDeviceEnrollmentManager enrollmentManager, MFAConfiguration mfaConfiguration,
                         Context context, ResultCallback<Map<String, Object>> callback) {

        this.enrollmentManager = enrollmentManager;
        configuration = mfaConfiguration;
        this.context = context;
        this.callback = callback;
        registrationResponse = enrollmentManager.getConnection();
    }

    /**
     * Any value may be null; senderId is parsed afresh from registrationResponse each time this is
     * called.
     */
    private Map<String, Object> buildResultMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("enrollmentResponse", enrollmentResponse);
        result.put("configuration", configuration);
        result.put("senderId", extractSenderId());
        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The context must be a QRCaptureActivity, or this cast throws ClassCastException before
        // any work starts.
        progressDialog = ((QRCaptureActivity) context).getProgressDialog();
        progressDialog.show();
        progressDialog.setMessage(context.getResources().getString(R.string.loading_message));
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // Register the authenticator with the server; the response carries
            // the shared secret and the policy.
            if (enrollmentManager.getDeviceEnrollmentState() !=
                    IDCSDeviceEnrollmentManager.DeviceEnrollmentState.POLICY_BEING_ENFORCED) {

                String registrationPayload =
                        MFAUtility.buildPostAuthenticatorsPayload(configuration, context);
                // Every signed request in this task uses the key pair stored under the device id
                // followed by BASE; device id abc gives alias abcBASE.
                String alias = configuration.getDeviceId() + "BASE";
                KeyPair retrievedKeyPair =
                        KeyStoreManager.getInstance().getKeyPair(alias);
                Map<String, String> headers =
                        MFAUtility.buildRequestHeaders(configuration, registrationPayload,
                                retrievedKeyPair, true);

                URL url = new URL(configuration.getLoginUrl() +
                        MFAUtility.MFAAPIName.AUTHENTICATORS.getAPIName());

                registrationResponse = OMAApplication.getInstance().getConnectionService().requestWithMode(url,
                        headers, registrationPayload,
                        "application/json", ConnectionFlags.SEND_PAYLOAD
                        | ConnectionFlags.RECEIVE_RESPONSE);

                enrollmentManager.setConnection(registrationResponse);
                // Status codes are bucketed by hundreds: 200 or 201 gives 2 and continues, while
                // 401 gives 4. A missing or failed response becomes the enrollment response, and
                // the task ends with error still null.
                if (registrationResponse == null || (registrationResponse != null &&
                        registrationResponse.getStatusCode() / 100 != 2)) {

                    enrollmentResponse = registrationResponse;
                    return null;
                }
                // save policy now, without the shared secret
                String issuer = configuration.getIssuer();
                PolicyManager policyManager = PolicyManager.getInstance();
                // The policy is saved before any compliance check, keyed by issuer, with otpSecret
                // removed. A non-JSON body throws JSONException, which is turned into
                // INTERNAL_ERROR below.
                JSONObject policyJson = new JSONObject(registrationResponse.getResponseString());
                policyJson.remove("otpSecret");
                policyManager.handleNewPolicy(issuer, policyJson.toString());
            }

            // while the policy is being enforced, the registration response kept by the
            // enrollment manager is reused
            handlePolicyCheck(registrationResponse);
        } catch (MalformedURLException e) {
            // Each caught exception is logged and recorded in error, and doInBackground still
            // returns normally so that onPostExecute reports it.
            error = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
            Log.e(TAG, e.getMessage(), e);
        } catch (JSONException e) {
            error = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
            Log.e(TAG, e.getMessage(), e);
        } catch (OMMobileSecurityException e) {
            error = e;
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * First handle compliance, if device is compliant then check App Settings
     *
     * @param registrationResponse The post authenticator request response
     */
    private void handlePolicyCheck(ConnectionResult registrationResponse) throws OMMobileSecurityException {
        // The context must also be an AppCompatActivity here and an AuthenticationBaseActivity
        // below for these casts to succeed.
        policyResult = PolicyManager.getInstance().enforcePolicy((android.support.v7.app.AppCompatActivity) context, false, null, true);

        if (policyResult.isCompliant()) {
            // check App Settings
            AuthenticationStatus authStatus =
                    ((AuthenticationBaseActivity) context).resolveAuthenticationStatus(false, false);

            if (authStatus == AuthenticationStatus.AUTHENTICATED) {
                // Device details are sent only after both compliance and app settings pass. The
                // OTP step runs only if that call returns 2xx; otherwise the failed response stays
                // in enrollmentResponse.
                enrollmentResponse = sendDeviceDetails(registrationResponse.getResponseString(), policyResult);
                if (enrollmentResponse == null || (enrollmentResponse != null &&
                        enrollmentResponse.getStatusCode() / 100 != 2)) {
                    Log.e(TAG, "Enrollment failed");
                    if (enrollmentResponse != null) {
                        Log.e(TAG, "Response: "+enrollmentResponse.getStatusCode() +": " + enrollmentResponse.getResponseMessage());
                    }
                } else {
                    generateOtpAndSubmit(registrationResponse.getResponseString());
                }
            } else {
                // Recording this state makes the next run skip registration and go straight back
                // to the policy check with the stored registration response.
                enrollmentManager.setDeviceEnrollmentState(IDCSDeviceEnrollmentManager.DeviceEnrollmentState.POLICY_BEING_ENFORCED);
                error = new PolicyViolationException("App Settings policy is violated");
            }
        } else {
            // A non-compliant device still reports its details, passing the policy result to the
            // payload builder, and the policy violation then replaces any error that
            // sendDeviceDetails set.
            enrollmentResponse = sendDeviceDetails(registrationResponse.getResponseString(), policyResult);
            error = new PolicyViolationException("Compliance policy is violated");
        }
    }

    /**
     * Send the device details of the registered authenticator to the server
     *
     * @param registrationResponse The post authenticator request response
     * @param result  policy check result
     */
    private ConnectionResult sendDeviceDetails(String registrationResponse,
                                               PolicyEnforcementResult result) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The flag is cleared before sending and set to true in the finally block, so it reads
        // false only while this request is in progress, and true afterwards whether the request
        // succeeded or not.
        sharedPreferences.edit()
                .putBoolean("isDeviceDetailsSentToServer", false).apply();
        ConnectionResult deviceDetailsResponse = null;
        String senderId = null;
        try {
            // A missing senderId is only logged, and the payload is then built with null.
            senderId = new JSONObject(registrationResponse)
                    .getString("senderId");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String payload = MFAUtility.buildPushRegistrationPayload(context, senderId, configuration.getRequestId(), result);
        String alias = configuration.getDeviceId() + "BASE";
        try {

            ConnectionService connectionService = OMAApplication.getInstance().getConnectionService();
            KeyPair retrievedKeyPair = KeyStoreManager.getInstance().getKeyPair(alias);

            Map<String, String> headers = MFAUtility.buildRequestHeaders(configuration,payload, retrievedKeyPair, false);

            // Device details go to the authenticators path followed by a slash and the device id,
            // while registration posts to the authenticators path itself.
            URL url = new URL(configuration.getLoginUrl() +
                    MFAUtility.MFAAPIName.AUTHENTICATORS.getAPIName() + "/"
                    + configuration.getDeviceId());
            deviceDetailsResponse =
                    connectionService.requestWithOptions(url, headers, payload,
                            "application/json", ConnectionFlags.SEND_PAYLOAD |
                                    ConnectionFlags.RECEIVE_RESPONSE);

            Log.v(TAG, "response in sendDeviceDetailsToServer is" + deviceDetailsResponse.getResponseString());
            return deviceDetailsResponse;
        } catch (MalformedURLException e) {
            error = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
            Log.e(TAG, e.getLocalizedMessage(), e);
        } catch (OMMobileSecurityException e) {
            error = e;
            Log.e(TAG, e.getLocalizedMessage(), e);
        } finally {
            SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            sharedPrefs.edit()
                    .putBoolean("isDeviceDetailsSentToServer", true).apply();
        }
        return deviceDetailsResponse;
    }

    /**
     * Generate an OTP token for the given OTP hashing and length parameters from the shared secret
     * in the response, and post it with an app auth request.
     *
     * @param registrationResponse The post authenticator request response
     */
    private void generateOtpAndSubmit(String registrationResponse) throws OMMobileSecurityException {

        byte[] key = null;
        try {
            JSONObject jObject = new JSONObject(registrationResponse);
            String otpSecret = jObject.getString("otpSecret");

            //Convert base32 encoded string to byte array
            if (configuration.getSharedSecretEncoding().equalsIgnoreCase("BASE32")) {
                key = new Base32Decoder().decode(otpSecret);
            }
            else if (configuration.getSharedSecretEncoding().equalsIgnoreCase("BASE64")) {
                key = Base64.decode(otpSecret, Base64.DEFAULT);
            }
            String algorithm = configuration.getHashingAlgorithm();
            CryptoScheme cryptoScheme = CryptoScheme.getCryptoScheme(algorithm);
            long otpDuration = configuration.getOtpDuration();

            int otpLength = configuration.getOtpLength();

            if(key == null) {
                Log.e(TAG, "Key is null");
                throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
            }
            String generatedOTP;
            try {
                // The time input is the current Unix time in whole seconds. The period, digit
                // count and hashing scheme all come from the parsed configuration, for example a
                // 30-second period with 6 digits.
                generatedOTP = OtpGenerator.formatTotp(context,
                        System.currentTimeMillis() / 1000,
                        0,
                        otpDuration,
                        key,
                        otpLength,
                        false,
                        cryptoScheme);
                // Submitting inside this try lets a CryptoException from generation become
                // INTERNAL_ERROR, while a security exception from the post is rethrown unchanged.
                postAppAuthRequest(generatedOTP, registrationResponse);
            } catch (CryptoException e) {
                Log.e(TAG, e.getMessage(), e);
                throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
            } catch (OMMobileSecurityException e) {
                Log.e(TAG, e.getMessage(), e);
                throw e;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
        }
    }

    void postAppAuthRequest(String generatedOTP, String registrationResponse) throws OMMobileSecurityException {
        // The app auth request carries the generated OTP and is signed with the same device key
        // alias as the other requests.
        String payload = MFAUtility.buildAppAuthRequestPayload(configuration, generatedOTP);

        String alias = configuration.getDeviceId() + "BASE";
        KeyPair retrievedKeyPair = KeyStoreManager.getInstance().getKeyPair(alias);
        Map<String,String> headers = MFAUtility.buildRequestHeaders(configuration,payload, retrievedKeyPair, false);
        ConnectionService connectionService = OMAApplication.getInstance().getConnectionService();

        URL url = null;
        try {
            url = new URL(configuration.getLoginUrl() +
                    MFAUtility.MFAAPIName.APPAUTHREQUESTS.getAPIName());
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
        }

        ConnectionResult cr = connectionService.requestWithMode(url, headers, payload,
                "application/json", ConnectionFlags.SEND_PAYLOAD
                | ConnectionFlags.RECEIVE_RESPONSE);
        Log.v(TAG, "response in postAppAuthRequest is" + (cr != null ? cr.getResponseString() : null));

        // The account is stored, as ENROLLED, only after the server accepts the OTP. On failure
        // the rejected or missing response replaces the device-details response sent to the
        // callback.
        if (cr != null && cr.getStatusCode() / 100 == 2) {
            enrollAccount(registrationResponse);
        } else {
            enrollmentResponse = cr;
        }
    }


    /**
     * Create the OTP/PUSH account and store it in the account database, or show the duplicate
     * account dialog if the account already exists
     *
     * @param registrationResponse The post authenticator request response
     */
    void enrollAccount(String registrationResponse) throws OMMobileSecurityException {
        // Assigned to the field before parsing, so a partly built account stays there if a later
        // step throws.
        account = new MFAAccount();
        try {
            JSONObject jObject = new JSONObject(registrationResponse);
            String otpSecret = jObject.getString("otpSecret");
            // Both otpSecret and senderId must be present; getString throws JSONException when
            // either is missing, and that is reported as INTERNAL_ERROR.
            String senderId = jObject.getString("senderId");
            account.setSenderId(senderId);
            long otpDuration = configuration.getOtpDuration();
            int otpLength = configuration.getOtpLength();
            String serviceName;
            String sharedSecretEncoding = configuration.getSharedSecretEncoding();
            // The service type must exactly name an EnrollmentType constant, which is why the
            // parser maps TOTP+PUSH to TOTPAndPUSH. Otherwise valueOf throws
            // IllegalArgumentException, which is not caught here.
            OMAConstants.EnrollmentType enrollmentType = OMAConstants.EnrollmentType.valueOf(configuration.getServiceType());


            String algorithm = configuration.getHashingAlgorithm();
            CryptoScheme cryptoScheme = CryptoScheme.getCryptoScheme(algorithm);
            // The server's companyName replaces any service name taken from the URI, and optString
            // yields an empty string when the key is absent. This name, together with the account
            // name, is what the duplicate check below looks up.
            serviceName = jObject.optString("companyName");
            configuration.setServiceName(serviceName);
            account.initialize(configuration.getLoginUrl(), configuration.getDeviceId(), configuration.getName(),
                    configuration.getIssuer(), configuration.getServiceName(), enrollmentType,
                    configuration.getRequestSigningAlgorithm());
            account.setKeyParameters(otpDuration, otpSecret, otpLength, cryptoScheme, sharedSecretEncoding);
            account.setOtpEnrollmentStatus(OMAConstants.EnrollmentStatus.ENROLLED);
            // OTP counts as enrolled at once, while push enrollment is only marked as initiated,
            // and only for the TOTPAndPUSH and PUSH service types.
            if (configuration.getServiceType().equals(OMAConstants.EnrollmentType.TOTPAndPUSH.toString()) ||
                    configuration.getServiceType().equals(OMAConstants.EnrollmentType.PUSH.toString())) {
                account.setPushEnrollmentStatus(OMAConstants.EnrollmentStatus.INITIATED);
            }

            // Like the policy saved earlier, the stored policy leaves out otpSecret; the secret
            // reaches the account through setKeyParameters instead.
            jObject.remove("otpSecret");
            account.setPolicyJson(jObject.toString());
            account.setCompliancePolicyEnforcementResult(policyResult.getComplianceStatus().toString());
            account.setIconName(configuration.getIssuer());

            AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
            // An existing row marked deleted is replaced and its delete counter reset, while a
            // live row opens the duplicate dialog instead of a write. Only a brand-new account
            // triggers mergePolicies.
            if (accountDb.accountExists(account.getName(), account.getServiceName())) {
                if (accountDb.isAccountDeleted(account.getName(), account.getServiceName())) {
                    // new enrollment succeeded so reset count
                    accountDb.deleteAccount(account.getName(), account.getServiceName());
                    AccountPrefs.removeDeleteCount(context, account.getDeviceId());
                    accountDb.createAccount(account);
                } else {
                    duplicateDialogShown = true;
                    if (progressDialog != null){
                        progressDialog.dismiss();
                    }
                    Intent mIntent = new Intent(context, DuplicateAccountDialogActivity.class);
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The dialog receives the built account, the sender id and the configuration,
                    // so it can finish the enrollment decision without this task.
                    mIntent.putExtra(OMAConstants.accountKey, account);
                    mIntent.putExtra("senderId", extractSenderId());
                    mIntent.putExtra("configuration", configuration);
                    context.startActivity(mIntent);
                }


            } else {
                accountDb.createAccount(account);
                // apply new policy with above enrollment
                PolicyManager.getInstance().mergePolicies();
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            throw new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, e);
        } catch (OMMobileSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
            throw e;
        }
    }

    private String extractSenderId() {
        // Returns null when there is no response body, when senderId is missing (get throws, and
        // the exception is logged) or when it is not a JSON string, for example a number.
        if (registrationResponse == null ||
                             TextUtils.isEmpty(registrationResponse.getResponseString())) {
            return null;
        }

        String senderId = null;
        try {
            JSONObject response = new JSONObject(registrationResponse.getResponseString());
            Object senderIdObj = response.get("senderId");
            if (senderIdObj instanceof String) {
                senderId = (String) senderIdObj;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return senderId;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

    }

    @Override
    protected void onPostExecute(Void result) {
        if (!duplicateDialogShown) {
            // The logo download starts only when no error was recorded and the registration body
            // exists, taking the issuer and login URL from the configuration.
            if (error == null && (registrationResponse != null) && (registrationResponse.getResponseString() != null)) {
                LogoDownloadTask logoTask = new LogoDownloadTask(null,
                        context,
                        configuration.getIssuer(),
                        registrationResponse.getResponseString(),
                        null,
                        configuration.getLoginUrl());
                logoTask.execute();
            }
            Map<String, Object> resultMap = buildResultMap();
            // In this branch the callback is always invoked, with error possibly null and map
            // values possibly null.
            callback.onResult(resultMap, error);
        } else {
            Log.v(TAG, "Accounts already exists, Duplicate account dialog is shown");
        }
    }
}
