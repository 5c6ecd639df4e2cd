/*
 * Holds process-wide state for the authenticator: a static instance set in onCreate, lazily
 * created databases and connection service, lock and running flags, and a timer-driven background
 * flag. onCreate records the instance, starts the app session, registers memory-trim callbacks and
 * compares stored and current version codes. On an upgrade it re-merges and saves policies before
 * creating the notification channel. The token-refresh flag and version code live in default
 * shared preferences, while the lock, running and background flags live only in memory.
 */
package oracle.idm.mobile.authenticator;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import applock.AppSession;
import notification.db.NotificationStore;

import notification.push.NotificationHandler;

import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.db.SenderIdDb;
import oracle.idm.mobile.authenticator.policy.PolicyManager;

/**
 * OMAApplication represents the application.
 */
public class OMAApplication extends Application {
    private final static String TAG = OMAApplication.class.getSimpleName();

    /**
     * Null until onCreate runs; every getInstance caller depends on that assignment.
     */
    private static OMAApplication instance;
    private ConnectionService connectionService;
    private MemoryTrimCallbacks componentCallbacks;
    private boolean appUpgraded;
    private AccountDb accountDatabase;
    private NotificationStore notificationStore;
    private SenderIdDb senderIdDatabase;
    private boolean policyUpdateInProgress;


    public static OMAApplication getInstance() {
        return instance;
    }

    /**
     * Marks the app as upgraded when the stored version code is older than the current one.
     */
    public void checkVersionUpgrade() {
        int oldVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt("versionCode", 0);
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        // The stored value defaults to 0, so a first start with no stored version counts as an
        // upgrade too; the current version code is stored for the next start.
        if (versionCode > oldVersionCode) {
            setUpgraded(true);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("versionCode", versionCode).apply();
        }
    }

    /**
     * Each store is created on first use and the same object is returned afterwards; initDatabases
     * touches all three to create them up front.
     */
    public AccountDb getAccountDatabase() {
        if (null == accountDatabase) {
            accountDatabase = new AccountDb(getApplicationContext());
        }
        return accountDatabase;
    }

    private String appVersionName;

    /**
     * Gets the current application's versionName defined in manifest.
     * The value is cached after the first successful lookup.
     *
     * @return the current version name, or the previously cached value if the lookup fails.
     */

    public String getAppVersionName() {
        // A null or empty version name triggers a new lookup, so a failed lookup is retried on the
        // next call.
        if (TextUtils.isEmpty(appVersionName)) {

            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // Version not found
                Log.e(TAG, e.getLocalizedMessage(), e);
            }
        }
        return appVersionName;
    }

    public NotificationStore getNotificationStore() {

        if (null == notificationStore) {
            notificationStore = new NotificationStore(getApplicationContext());
        }
        return notificationStore;
    }

    public ConnectionService getConnectionService() {

        if (null == connectionService) {
            connectionService = new ConnectionService(getApplicationContext());
        }
        return connectionService;
    }

    public SenderIdDb getSenderIdDatabase() {
        if (null == senderIdDatabase) {
            senderIdDatabase = new SenderIdDb(getApplicationContext());
        }
        return senderIdDatabase;
    }

    public void initDatabases() {
        getAccountDatabase();
        getNotificationStore();
        getSenderIdDatabase();
    }

    public boolean isPolicyUpdateInProgress() {
        return policyUpdateInProgress;
    }

    public boolean isLocked() {
        return locked;
    }

    private boolean locked;
    private boolean appRunning;

    public boolean isAppRunning() {
        return appRunning;
    }

    public boolean isRegistrationTokenRefreshRequired() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isRegistrationTokenRefreshRequired", false);
    }

    // releases the reference to the connection service
    public void resetConnectionService() {
        connectionService = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before checkVersionUpgrade, because setUpgraded reaches the preferences through
        // getInstance().
        instance = this;
        appRunning = true;
        AppSession.getInstance().init(this);
        // Register the component callbacks
        componentCallbacks = new MemoryTrimCallbacks(this);
        registerComponentCallbacks(componentCallbacks);
        //Check for app version change
        checkVersionUpgrade();
        if (appUpgraded) {
            Log.d(TAG, "app is upgraded. reevaluating merged policies");
            PolicyManager.getInstance().mergePolicies();
            PolicyManager.getInstance().saveEffectivePolicy();
            Log.d(TAG, "reevaluating merged policies completed.");
        }

        NotificationHandler.createNotificationChannel(getApplicationContext());

    }

    public void setUpgraded(boolean upgraded) {
        appUpgraded = upgraded;
        // Only an upgrade resets the stored polling timestamp to 0; clearing the flag leaves it as
        // it is.
        if (upgraded) {
            PreferenceManager.getDefaultSharedPreferences(OMAApplication.getInstance()).edit()
                    .putLong("last_policy_polling_timestamp", 0)
                    .apply();
        }
    }

    public void setPolicyUpdateInProgress(boolean inProgress) {
        this.policyUpdateInProgress = inProgress;
    }

    public void markAppStopped() {
        appRunning = false;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setRegistrationTokenRefreshRequired(boolean value) {
        Log.v(TAG, "setRegistrationTokenRefreshRequired: " + value);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isRegistrationTokenRefreshRequired", value).apply();
    }

    private boolean inBackground;
    private Timer backgroundTimer;
    private TimerTask backgroundTimerTask;

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    /**
     * Marks the app as in background only if 2 seconds pass without stopBackgroundTimer cancelling
     * the task; the task runs on the timer's own thread. Each call builds a new Timer and task,
     * replacing the references to earlier ones.
     */
    public void startBackgroundTimer() {
        //recreate new
        backgroundTimer = new Timer();

        //Create a new time task
        backgroundTimerTask = new TimerTask() {
            @Override
            public void run() {
                Log.v(TAG, "app is in background");
                setInBackground(true);
            }
        };

        //schedule the timer, after the delay of 2 seconds
        backgroundTimer.schedule(backgroundTimerTask, 2000);
        Log.v(TAG, "Scheduled ActivityTransitionTimer");
    }

    /**
     * Cancels the pending task and the timer, then clears the flag at once, so returning within
     * the 2 seconds never marks the app as backgrounded.
     */
    public void stopBackgroundTimer() {
        //if a timer has already been scheduled, we cancel it
        if (backgroundTimerTask != null) {
            backgroundTimerTask.cancel();
        }
        if (backgroundTimer != null) {
            backgroundTimer.cancel();
        }

        Log.v(TAG, "Stopped ActivityTransitionTimer");
        setInBackground(false);
    }

    public boolean isInBackground() {
        return inBackground;
    }
}
