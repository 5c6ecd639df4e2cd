/*
 * Synchronizes one MFA account with its server through two signed requests: it fetches the
 * app-settings policy and then refreshes the OTP shared secret. doInBackground runs syncPolicy,
 * then runs refreshSharedSecret only if error is still null. Both steps record a failure in the
 * shared error field. onPostExecute reads that field on the UI thread to report the error or to
 * finish the success path. The account database is looked up at the start of doInBackground and
 * kept in a field that syncPolicy uses, so that assignment has to come first.
 */
package oracle.idm.mobile.authenticator.policy;

import android.os.AsyncTask;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.util.Map;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.ConnectionService;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.account.LogoDownloadTask;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.configuration.KeyStoreManager;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.connection.ConnectionResult;
import callback.TaskCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that fetches the account's app settings policy and, only if that succeeds,
 * refreshes its OTP shared secret. On success it hands the callback to a logo download task
 * instead of completing it here, when the fetched policy names a logo.
 */
public class AccountPolicySyncTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = AccountPolicySyncTask.class.getSimpleName();
    private TaskCallback<Void, Void> callback;
    /**
     * Null while every step has succeeded. Because the secret refresh is skipped after a policy
     * failure, a policy error is never overwritten by a later step.
     */
    private Exception error;
    /**
     * Null until doInBackground assigns it, just before syncPolicy uses it.
     */
    private AccountDb accountDatabase;
    private MFAAccount account;

    public AccountPolicySyncTask(TaskCallback<Void, Void> callback, MFAAccount mfaAccount) {
        this.account = mfaAccount;
        this.callback = callback;
    }

    private boolean isSuccess() {
        return error == null;
    }

    /**
     * Builds the app-settings URL from the account's login URL. It signs the headers with the
     * device key pair stored under deviceId + "BASE" and an empty body string. A status is classed
     * by its hundreds digit: 2xx stores the policy, 5xx records SERVER_RETURNED_ERROR with the
     * response body, and anything else (for example 404) records INTERNAL_ERROR without it.
     */
    private void syncPolicy() {
        String deviceId = account.getDeviceId();
        String loginUrl = account.getLoginUrl();
        String requestSigningAlgorithm = account.getRequestSigningAlgorithm();
        String issuer = account.getIssuer();
        URL url = null;
        try {
            url = new URL(loginUrl + MFAUtility.MFAAPIName.APP_SETTINGS.getAPIName());
        } catch (MalformedURLException e) {
            error = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, e);
            Log.e(TAG, e.getMessage(), e);
            return;
        }
        ConnectionService connectionService = OMAApplication.getInstance().getConnectionService();
        try {
            KeyPair keyPair = KeyStoreManager.getInstance().getKeyPair(deviceId + "BASE");
            Map<String, String> signedHeaders = MFAUtility.buildSignedHeaders(issuer, requestSigningAlgorithm, deviceId, "", keyPair);
            ConnectionResult connectionResult = connectionService.fetch(url, signedHeaders);
            // Integer division groups status codes, so 200 and 204 both count as success and 302
            // does not.
            if (connectionResult.getStatusCode() / 100 == 2) {
                String responseBody = connectionResult.getResponseString();
                Policy policy = new PolicyParser(responseBody).parse();
                // The raw body and its parsed form come from the same response, so the stored JSON
                // and the stored Policy always match.
                accountDatabase.updatePoliciesForIssuer(issuer, responseBody, policy);
                // The logo address is read from the fetched policy, not the one stored before.
                account.setPolicyJson(responseBody);
                Log.d(TAG, "policy JSON updated for " + deviceId);
                PolicyManager policyManager = PolicyManager.getInstance();
                // The merged policy is dropped first and getEffectivePolicy is called after it, so
                // the effective policy is requested only once the old merged copy is gone.
                policyManager.deleteMergedPolicy();
                policyManager.getEffectivePolicy();
            } else {
                if (connectionResult.getStatusCode() / 100 == 5) {
                    Log.e(TAG, "Sync failed with response code as " +
                        connectionResult.getStatusCode() + " " + connectionResult.getResponseMessage());
                    error = new OMMobileSecurityException(OMErrorCode.SERVER_RETURNED_ERROR,
                        connectionResult.getResponseString());
                } else {
                    Log.e(TAG, "Sync failed with response code as " + connectionResult.getStatusCode() + " " +
                        connectionResult.getResponseMessage());
                    error = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
                }
            }
        } catch (OMMobileSecurityException ome) {
            error = ome;
            Log.e(TAG, ome.getMessage(), ome);
        }
    }

    /**
     * Requests only the otpSecret attribute, for example at loginUrl + the authenticators path +
     * "/" + deviceId + "?attributes=otpSecret", signed the same way as the policy request. A 2xx
     * body must hold a string otpSecret; otherwise a JSONException sets INTERNAL_ERROR. The secret
     * is written before the last-key-update time, so that time is recorded only after the secret
     * write returns.
     */
    private void refreshSharedSecret() {
        String deviceId = account.getDeviceId();
        String loginUrl = account.getLoginUrl();
        String requestSigningAlgorithm = account.getRequestSigningAlgorithm();
        String issuer = account.getIssuer();

        URL url = null;
        StringBuilder urlStringBuilder = new StringBuilder(loginUrl);
        urlStringBuilder.append(MFAUtility.MFAAPIName.AUTHENTICATORS.getAPIName())
            .append("/")
            .append(deviceId)
            .append("?attributes=")
            .append("otpSecret");
        try {
            url = new URL(urlStringBuilder.toString());
        } catch (MalformedURLException e) {
            // The MalformedURLException is stored as is here, not wrapped as in syncPolicy, so the
            // callback may receive either exception type.
            error = e;
            Log.e(TAG, e.getMessage(), e);
            return;
        }

        ConnectionService connectionService = OMAApplication.getInstance().getConnectionService();
        try {

            KeyPair keyPair = KeyStoreManager.getInstance().getKeyPair(deviceId + "BASE");
            Map<String, String> signedHeaders = MFAUtility.buildSignedHeaders(issuer, requestSigningAlgorithm, deviceId, "", keyPair);
            ConnectionResult connectionResult = connectionService.fetch(url, signedHeaders);
            if (connectionResult.getStatusCode() / 100 == 2) {
                String responseBody = connectionResult.getResponseString();
                try {
                    // Reads the account database from the application again rather than from the
                    // accountDatabase field.
                    AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
                    JSONObject jsonObject = new JSONObject(responseBody);
                    accountDb.updateOtpSecret(deviceId, jsonObject.getString("otpSecret"));
                    accountDb.updateLastKeyUpdate(deviceId, System.currentTimeMillis());
                } catch (JSONException e) {
                    error = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR, e);
                    Log.e(TAG, e.getMessage(), e);
                }
            } else {
                if (connectionResult.getStatusCode() / 100 == 5) {
                    Log.e(TAG, "Shared secret refresh failed with response code as " +
                        connectionResult.getStatusCode() + " " + connectionResult.getResponseMessage());
                    error = new OMMobileSecurityException(OMErrorCode.SERVER_RETURNED_ERROR,
                        connectionResult.getResponseString());
                } else {
                    Log.e(TAG, "Shared secret refresh failed with response code as " +
                        connectionResult.getStatusCode() + " " + connectionResult.getResponseMessage());
                    error = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
                }
            }
        } catch (OMMobileSecurityException ome) {
            error = ome;
            Log.e(TAG, ome.getMessage(), ome);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Must run before syncPolicy, which writes through this field.
        accountDatabase = OMAApplication.getInstance().getAccountDatabase();
        syncPolicy();
        // Skipping the refresh after a policy failure keeps the policy error as the one reported.
        if (error == null)
            refreshSharedSecret();
        return null;
    }

    /**
     * Returns null when logoUrl is missing; throws a RuntimeException, not a checked error, when
     * the JSON cannot be parsed.
     */
    public String parseLogoUrl(String policyJson) {
        try {
            return new JSONObject(policyJson).optString("logoUrl", null);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (isSuccess()) { //error == null means success

            // The logo task takes over the callback, so onTaskComplete is not called from this class
            // on success, unless the policy has no logo to download.
            String logoUrl = parseLogoUrl(account.getPolicyJson());
            if (logoUrl == null) {
                if (callback != null) {
                    callback.onTaskComplete(null, null);
                }
            } else {
                new LogoDownloadTask(callback, OMAApplication.getInstance(), account.getIconName(),
                    null, logoUrl, account.getLoginUrl())
                    .execute();
            }

            // This is logged as soon as the logo task has been started, before any logo has
            // downloaded.
            Log.d(TAG, "Successfully completed Account Sync.");

        } else {
            // The callback is optional; with none, a failure is only visible in the log.
            if (callback != null) {
                callback.onTaskComplete(null, error);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // onPreExecute runs on the UI thread before doInBackground, so the callback hears of the
        // start before any network request.
        if (callback != null) {
            callback.onTaskStarted();
        }
    }
}
