/*
 * Polls the app-settings policy for every active MFA account and fetches each issuer at most once
 * when it succeeds. Each request is signed with that account's device key, and a 2xx body is
 * parsed and stored for the issuer. Per-issuer outcomes go into a map. If the map holds any entry
 * at the end, the merged policy is rebuilt and the poll time is saved for PolicyPollingScheduler.
 */
package oracle.idm.mobile.authenticator.policy;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.ConnectionService;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.configuration.KeyStoreManager;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.connection.ConnectionResult;

public class PolicyPollingTask extends AsyncTask<Void, Void, Map<String, String>> {

    private static final String TAG = PolicyPollingTask.class.getSimpleName();
    /**
     * Per run: a null value means the issuer's policy was stored, an exception is that issuer's
     * latest failed response, and a missing key means no response was received for it.
     */
    private HashMap<String, Exception> failuresByIssuer;

    @Override
    protected Map<String, String> doInBackground(Void[] voids) {

        AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
        List<MFAAccount> accounts = accountDb.getActiveMfaAccounts();

        failuresByIssuer = new HashMap<>();
        // An issuer whose earlier request failed is tried again with the next account that shares
        // it, and a later success replaces the stored failure.
        for (MFAAccount account : accounts) {
            // skip issuers whose policy was already fetched successfully
            if (failuresByIssuer.containsKey(account.getIssuer()) && failuresByIssuer.get(account.getIssuer()) == null)
                continue;
            String deviceId = account.getDeviceId();
            String loginUrl = account.getLoginUrl();
            String requestSigningAlgorithm = account.getRequestSigningAlgorithm();
            String issuer = account.getIssuer();
            URL url = null;
            try {
                url = new URL(loginUrl + MFAUtility.MFAAPIName.APP_SETTINGS.getAPIName());
            } catch (MalformedURLException e) {
                Log.w(TAG, e.getMessage(), e);
                continue;
            }
            ConnectionService connectionService = OMAApplication.getInstance().getConnectionService();
            try {
                KeyPair keyPair = KeyStoreManager.getInstance().getKeyPair(deviceId + "BASE");
                Map<String, String> signedHeaders = MFAUtility.buildSignedHeaders(issuer, requestSigningAlgorithm, deviceId, "", keyPair);
                ConnectionResult connectionResult = connectionService.fetch(url, signedHeaders);
                if (connectionResult.getStatusCode() / 100 == 2) {
                    // Marked as a success before parsing, so later accounts of this issuer are
                    // skipped even if the parse below throws.
                    failuresByIssuer.put(issuer, null);
                    Policy policy = new PolicyParser(connectionResult.getResponseString()).parse();
                    accountDb.updatePoliciesForIssuer(issuer, connectionResult.getResponseString(), policy);
                    Log.d(TAG, "doInBackground: policy JSON updated for issuer= " + issuer);
                } else {
                    Log.w(TAG, "Polling failed with response code as " +
                        connectionResult.getStatusCode() + " " + connectionResult.getResponseMessage());
                    OMMobileSecurityException error;
                    if (connectionResult.getStatusCode() / 100 == 5) {
                        error = new OMMobileSecurityException(OMErrorCode.SERVER_RETURNED_ERROR, connectionResult.getResponseString());
                    } else {
                        error = new OMMobileSecurityException(OMErrorCode.INTERNAL_ERROR);
                    }
                    // A later failure for the same issuer overwrites this one.
                    failuresByIssuer.put(issuer, error);
                }
            } catch (OMMobileSecurityException ome) {
                // A signing or connection exception is only logged and puts nothing in the map for
                // this issuer.
                Log.e(TAG, ome.getMessage(), ome);
            }
        }
        // Runs when at least one issuer got an HTTP response, success or failure. If every account
        // ended in a bad URL or an exception, the poll time is not updated and the next check is
        // still due.
        if (failuresByIssuer != null && !failuresByIssuer.isEmpty()) {
            PolicyManager policyManager = PolicyManager.getInstance();
            policyManager.deleteMergedPolicy();
            policyManager.getEffectivePolicy();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(OMAApplication.getInstance());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("last_policy_polling_timestamp", System.currentTimeMillis()).apply();
        }
        return null;
    }
}
