/*
 * Deletes an authenticator account on the server from a background thread and then, depending on
 * the reply, removes it from the local account store. The request is signed with the key pair
 * stored under the account id plus "BASE", using headers built by MFAUtility. It is sent through
 * the application's shared connection service. A per-account delete counter in AccountPrefs lets
 * repeated 4xx replies end in a local deletion. The boolean outcome is handed to the optional
 * callback on the main thread.
 */
package oracle.idm.mobile.authenticator;

import android.os.AsyncTask;
import android.util.Log;

import app.localauth.AccountPrefs;

import callback.TaskCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.util.Map;

import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.configuration.KeyStoreManager;

/**
 * AsyncTask that sends a request to delete the IDCS authenticator account.
 */
public class AccountDeletionTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = AccountDeletionTask.class.getSimpleName();
    private String userId;
    private String accountName;
    private String accountId;
    private String identityDomain;
    private String signatureAlgorithm;
    private String baseUrl;
    /**
     * When true, the task changes no local state: the delete counter is not incremented and
     * deleteLocalAccount does nothing, yet success is still reported.
     */
    private boolean localOnly;

    private TaskCallback<Boolean, Void> callback;

    public AccountDeletionTask(String userId, String accountName, String accountId, String identityDomain, String signatureAlgorithm, String baseUrl, TaskCallback<Boolean, Void> callback, boolean localOnly) {
        this.userId = userId;
        this.accountName = accountName;
        this.accountId = accountId;
        this.identityDomain = identityDomain;
        this.signatureAlgorithm = signatureAlgorithm;
        this.baseUrl = baseUrl;
        this.callback = callback;
        this.localOnly = localOnly;
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        Log.d(TAG, "AccountDeletionTask>>doInBackground");
        try {
            // 1. Build the signed request headers.
            KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
            final KeyPair keyPair = keyStoreManager.getKeyPair(accountId + "BASE");
            // The payload is empty, so the signature covers only the timestamp and account id that
            // buildAuthHeaderValue appends.
            String payload = "";
            Map<String, String> httpHeaders = MFAUtility.buildSignedHeaders(identityDomain, signatureAlgorithm, accountId, payload, keyPair);
            URL url;
            // The base URL is concatenated as is, so it must already end with a separator; a base
            // of ".../" and account id "abc" give ".../Authenticators/abc".
            url = new URL(baseUrl + MFAUtility.MFAAPIName.AUTHENTICATORS.getAPIName() + "/" + accountId);

            // 2. Send the request
            oracle.idm.mobile.connection.ConnectionResult result = OMAApplication.getInstance().getConnectionService().request(url, httpHeaders, null, "application/json");

            // Integer division groups status codes by class, so 200 and 204 both give 2 and count
            // as success, and 404 gives 4.
            if (result != null && result.getStatusCode() / 100 == 2) {
                Log.d(TAG, "AccountDeletionTask : response= " + result.getResponseString());
                deleteLocalAccount();
                return true;
            } else if (result != null && result.getStatusCode() / 100 == 4) {
                // the number of attempts after which the account is deleted locally
                int retryCount = 3;
                // The counter is read before it is incremented. The first three 4xx replies read
                // 0, 1 and 2 and raise it to 3, so the fourth reply reads exactly 3 and deletes
                // locally.
                int deleteCount = AccountPrefs.getDeleteCount(null, accountId);

                Log.d(TAG, "AccountDeletionTask : response= " + result.getResponseString() + " deleteAttempts=" + deleteCount);
                if (deleteCount == retryCount) {
                    deleteLocalAccount();
                    return true;
                } else {
                    if(!localOnly) {
                        AccountPrefs.incrementDeleteCount(null, accountId);
                    }
                }
            }
        } catch (MalformedURLException | OMMobileSecurityException e) {
            Log.w(TAG, e.getLocalizedMessage(), e);
        }
        // Reached on a null result, a status outside 2xx and 4xx, a 4xx below the limit, or a URL
        // or key store exception.
        return false;
    }

    /**
     * Removes the account row and then its delete counter, so a later task starts counting from
     * zero; local-only tasks skip both steps.
     */
    private void deleteLocalAccount() {
        if(!localOnly) {
            OMAApplication.getInstance().getAccountDatabase().deleteAccount(userId, accountName);

            // clear the delete count
            AccountPrefs.removeDeleteCount(null, accountId);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(null != callback) {
            callback.onTaskComplete(success, null);
        }
    }
}
