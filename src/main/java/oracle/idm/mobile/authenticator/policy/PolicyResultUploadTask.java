/*
 * Reports the device's compliance enforcement result to the server for each active account whose
 * stored result differs from the current one. Each account's stored result is updated after a 200
 * response. Once every needed upload has succeeded, the status is also saved in shared
 * preferences, where isResultSentToServer checks it.
 */
package oracle.idm.mobile.authenticator.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.HttpURLConnection;
import java.util.List;

import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.connection.ConnectionResult;

public class PolicyResultUploadTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = PolicyResultUploadTask.class.getSimpleName();
    private PolicyEnforcementResult result;

    public PolicyResultUploadTask(PolicyEnforcementResult result) {
        this.result = result;
    }

    /**
     * True only when the saved status string equals the given one exactly, so a different status,
     * or none saved yet, reads as not sent.
     */
    public static boolean isResultSentToServer(Context context, String complianceStatusString) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String lastResultSentToServer = sharedPref.getString("policyEnforcementResultSentToServer", "");
        return lastResultSentToServer.equals(complianceStatusString);
    }

    private void uploadResultToAccounts() {
        AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
        List<MFAAccount> activeMfaAccounts = accountDb.getActiveMfaAccounts();
        // The status is compared as its string form, both with each account's stored value and
        // with the value saved in preferences.
        String complianceStatusString = result.getComplianceStatus().toString();
        boolean allSent = true;
        for (MFAAccount mfaAccount : activeMfaAccounts) {
            // Accounts already holding this status are skipped and do not affect allSent.
            if (complianceStatusString.equals(mfaAccount.getCompliancePolicyEnforcementResult())) {
                Log.v(TAG, "CompliancePolicyEnforcementResult has NOT changed");
            } else {
                Log.d(TAG, "CompliancePolicyEnforcementResult has changed for " + mfaAccount.getDeviceId());
                try {
                    ConnectionResult connectionResult = OMAApplication.getInstance().getConnectionService().sendDeviceDetails(mfaAccount, this.result);
                    // Only exactly 200 counts as delivered; any other code, including other 2xx
                    // codes, leaves allSent false.
                    if (connectionResult.getStatusCode() == HttpURLConnection.HTTP_OK) {
                        // The stored result is updated by issuer, not by device id.
                        accountDb.updateCompliancePolicyResult(mfaAccount.getIssuer(), complianceStatusString);
                    } else {
                        Log.e(TAG, "Policy update failed: " + connectionResult.getStatusCode() + ": " + connectionResult.getResponseMessage());
                        allSent = false;
                    }
                } catch (OMMobileSecurityException e) {
                    allSent = false;
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        // Also true when there are no active accounts or none needed an upload, so the status is
        // saved in those cases too.
        if (allSent) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(OMAApplication.getInstance().getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("policyEnforcementResultSentToServer", complianceStatusString).apply();
        }
    }

    @Override
    protected Void doInBackground(Void[] voids) {
        uploadResultToAccounts();
        return null;
    }
}
