/*
 * Chooses which enrolled accounts should be polled for notifications and starts one background
 * PullNotificationTask for them, letting only one pull run at a time. startPull claims an
 * AtomicBoolean flag. If no account qualifies, it clears the flag itself and calls the listener
 * with nulls. Otherwise the flag stays set until setPullInProgress(false) is called. In
 * BASED_ON_ACCOUNTS_VIEW mode with the grid view, only the account at the saved expanded position
 * is checked. In every other case, each account from getActiveIdcsNotificationAccounts whose
 * policy enables pull is polled.
 */
package oracle.idm.mobile.authenticator.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.TaskCallback;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.policy.PolicyParser;

public class PullNotificationManager {

    private static final String TAG = PullNotificationManager.class.getSimpleName();

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PullNotificationManager instance;

    /**
     * True from the moment startPull claims a pull until setPullInProgress(false) is called.
     */
    private AtomicBoolean pullInProgress;

    private Context context;

    public enum PullNotificationMode {ALL_ACCOUNTS, BASED_ON_ACCOUNTS_VIEW}

    private PullNotificationManager(Context context) {
        this.pullInProgress = new AtomicBoolean(false);
        this.context = context;
    }

    /**
     * The application context is read on every call but used only when the instance is first
     * created.
     */
    public static PullNotificationManager getInstance() {
        Context context = OMAApplication.getInstance().getApplicationContext();
        if (instance == null) {
            instance = new PullNotificationManager(context);
        }
        return instance;
    }

    /**
     * Parses the account's policy JSON on each call and returns the pullEnabled value from its
     * notification settings.
     */
    private boolean isPullEnabled(MFAAccount mfaAccount){
        String policyJson = mfaAccount.getPolicyJson();
        return new PolicyParser(policyJson).parse().getNotificationSettings().pullEnabled;
    }

    public void startPull(PullNotificationMode pullNotificationMode, TaskCallback<Void, Map<String, Object>> listener) {
        Log.v(TAG, "pullNotification");
        List<MFAAccount> mfaAccountList;
        List<MFAAccount> accountsToPoll = new ArrayList<>();
        boolean isPullRequired = false;

        // getAndSet tests and claims the flag in one step. A second caller during a pull returns
        // at once, and its listener is never called.
        if (pullInProgress.getAndSet(true)) {
            Log.v(TAG, "Pull already in progress");
            return;
        }

        OMAApplication omaApplication = OMAApplication.getInstance();
        AccountDb accountDb = omaApplication.getAccountDatabase();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(omaApplication.getApplicationContext());
        // Reads the stored view type name, using LIST when nothing is stored.
        OMAConstants.OtpViewType otpViewType = OMAConstants.OtpViewType.valueOf(sharedPreferences.getString("otpView", OMAConstants.OtpViewType.LIST.name()));

        if (pullNotificationMode == PullNotificationMode.BASED_ON_ACCOUNTS_VIEW && otpViewType == OMAConstants.OtpViewType.GRID) {
            // When no position is saved, position 0, the first account, is used.
            int selectedAccountPosition = sharedPreferences.getInt("EXPANDED_ACCOUNT_POSITION", 0);
            MFAAccount mfaAccount = accountDb.getAccountAt(selectedAccountPosition);

            //If selected account is not push capable, do not perform pull operation
            if (mfaAccount != null
                    && mfaAccount.getDeviceId() != null
                    && mfaAccount.getEnrollmentType() != OMAConstants.EnrollmentType.TOTP
                    && mfaAccount.getPushEnrollmentStatus() != null) {
                if(isPullEnabled(mfaAccount)){
                    isPullRequired = true;
                    accountsToPoll.add(mfaAccount);
                }else{
                    Log.v(TAG, "Pull is not enabled for account " + mfaAccount.getName());
                }
            }else{
                Log.v(TAG, "Pull is not enabled for account" + (mfaAccount != null ? mfaAccount.getName() : null));
            }
        } else {
            // List and null view types, and the ALL_ACCOUNTS mode, all end up here. A null or
            // empty list leaves isPullRequired false.
            mfaAccountList = accountDb.getActiveIdcsNotificationAccounts();
            if (mfaAccountList != null && mfaAccountList.size() > 0) {
                for (MFAAccount mfaAccount : mfaAccountList) {
                    if(isPullEnabled(mfaAccount)){
                       accountsToPoll.add(mfaAccount);
                    }
                }
                if (accountsToPoll.size() > 0){
                    isPullRequired = true;
                }
            }
        }
        if (isPullRequired) {
            // The flag is not cleared here. setPullInProgress(false) has to be called when the
            // task finishes, or every later startPull returns at once.
            new PullNotificationTask(context, accountsToPoll, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.v(TAG, "no accounts to pull");
            // No Accounts to pull
            setPullInProgress(false);
            // Clears the flag before the listener runs, so the listener can start a new pull.
            listener.onTaskComplete(null, null);
        }
    }

    public void setPullInProgress(boolean val) {
        pullInProgress.set(val);
    }
}
