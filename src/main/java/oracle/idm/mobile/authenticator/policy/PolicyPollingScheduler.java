/*
 * Decides whether a policy poll is due. It compares the time of the last recorded poll with the
 * polling frequency in the effective policy, and starts a PolicyPollingTask on the thread pool
 * when the period has passed. The timestamp it reads is the one PolicyPollingTask writes.
 */
package oracle.idm.mobile.authenticator.policy;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import oracle.idm.mobile.authenticator.OMAApplication;

/**
 * Utility that enables the server to be polled when the policy specifies polling.
 */
public class PolicyPollingScheduler {

    private static Date getLastPollingTime() {
        SharedPreferences preferences = getPreferences();
        // With no poll recorded, the default 0 gives the epoch, so the first check is always due.
        long lastPollingTime = preferences.getLong("last_policy_polling_timestamp", 0L);
        return new Date(lastPollingTime);
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(OMAApplication.getInstance());
    }

    private static boolean isPollDue(int policyUpdateFreqInDays) {
        // Example: a frequency of 7 days is 604,800,000 ms, so a poll is due only once the current
        // time is strictly past the last poll plus that amount.
        long ms = TimeUnit.DAYS.toMillis(policyUpdateFreqInDays);
        return System.currentTimeMillis() > getLastPollingTime().getTime() + ms;
    }

    public static void pollPolicyIfDue() {
        Policy policy = PolicyManager.getInstance().getEffectivePolicy();
        // Nothing is scheduled while there is no effective policy or it has no client app
        // settings.
        if (policy != null && policy.getClientAppSettings() != null &&
                isPollDue(policy.getClientAppSettings().policyUpdateFreqInDays)) {
            new PolicyPollingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

}
