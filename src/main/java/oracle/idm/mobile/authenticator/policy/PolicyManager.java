/*
 * Keeps one app-wide effective compliance policy, built by merging a bundled local policy with the
 * per-issuer policy JSON stored in the account database, and caches it as a serialized file in the
 * app cache directory. The getters read client app settings or compliance items from that
 * in-memory policy and fall back to fixed defaults while it is null. enforcePolicy checks the
 * Android version, the app version and root status against the compliance items and can open
 * AppLockedActivity, while enforceLockout and getLockoutIntervalInSecs keep the failed-unlock
 * lockout in default shared preferences. Runnables posted on a main-looper Handler mark
 * per-notification authentication windows finished and, after the unlock interval, lock the app
 * and broadcast an authenticate request. The single instance is created lazily from the
 * application context.
 */
package oracle.idm.mobile.authenticator.policy;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.support.v4.content.LocalBroadcastManager;
import app.localauth.LocalAuthCrypto;
import oracle.idm.mobile.auth.local.LocalAuthenticator;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.auth.local.OMDefaultAuthenticator;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.pojo.LocalPolicy;
import oracle.idm.mobile.authenticator.ui.AppLockedActivity;
import oracle.idm.mobile.crypto.OMKeyManagerException;
import oracle.idm.mobile.crypto.OMKeyStore;
import oracle.idm.mobile.crypto.OMSecureStorageException;
import oracle.idm.mobile.crypto.SecureStorage;
import rootcheck.RootChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to manage the compliance policies. It manages the merged (i.e. conflict resolved) effective policy,
 * the lockout state and the authentication timers.
 */
public class PolicyManager {

    private static final String TAG = PolicyManager.class.getSimpleName();
    /**
     * Shared main-looper handler for every timer Runnable; created lazily by getHandler.
     */
    private static Handler handler;
    private static PolicyManager instance;
    private Context context;
    /**
     * In-memory effective policy; null until getEffectivePolicy computes or loads it, and again
     * after deleteMergedPolicy, during which every getter returns its default.
     */
    private Policy policy;
    /**
     * One reusable timer per notification id, so the same Runnable object that was posted can
     * later be removed from the handler.
     */
    private SparseArray<NotificationTimer> notificationTimers;
    private AuthenticationTimeout authenticationTimeout;
    /**
     * Authentication status per notification id, switched to TIMER_RUNNING when a window is
     * scheduled and to TIMER_FINISHED when it is cancelled or expires.
     */
    private SparseArray<NotificationAuthenticationStatus> notificationStatuses;
    /**
     * Integer.MAX_VALUE means the PIN length has not been loaded or is unknown; getPinLength then
     * reads secure storage, and isPinTooShort is always false for this value.
     */
    private int pinLength = Integer.MAX_VALUE;

    private PolicyManager(Context context) {
        this.context = context;
        // Resolving the policy here can load the cache file or query the database and write a new
        // cache file.
        this.policy = getEffectivePolicy();
    }

    /**
     * Stored value -1 means no failure since the last clearLockout. Example with an initial period
     * of 30 s and a maximum of 86400 s: LINEAR returns 30, 60, 90; EXPONENTIAL returns 30, 900,
     * 27000, then 810000 capped to 86400; CONSTANT keeps returning the first stored 30, even if
     * the policy's initial period changes later.
     */
    private int getLockoutIntervalInSecs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int lockoutIntervalInSecs = prefs.getInt("previous_lockout_interval_in_secs", -1);
        Log.v(TAG, "lockoutIntervalInSecs read = " + lockoutIntervalInSecs);
        if (lockoutIntervalInSecs == -1) {
            //First failure
            lockoutIntervalInSecs = getInitialLockoutPeriodInSecs();
            prefs.edit().putInt("previous_lockout_interval_in_secs", lockoutIntervalInSecs).apply();
            Log.v(TAG, "lockoutIntervalInSecs wrote = " + lockoutIntervalInSecs);
        }
        else {
            //Not the first failure
            Policy.LockoutEscalation pattern = getLockoutEscalation();
            switch (pattern) {
                case CONSTANT:
                    //Do nothing
                    break;
                case LINEAR:
                    lockoutIntervalInSecs += getInitialLockoutPeriodInSecs();
                    break;
                case EXPONENTIAL:
                    // The product is taken as long and kept within int, so a large stored value
                    // times a large initial period still reaches the cap below.
                    lockoutIntervalInSecs = (int) Math.min((long) lockoutIntervalInSecs * getInitialLockoutPeriodInSecs(), Integer.MAX_VALUE);
                    break;
            }
            // The cap also applies to CONSTANT, but only to the returned value, because that
            // pattern never writes the stored value again.
            if (lockoutIntervalInSecs > getMaxLockoutIntervalInSecs()) {
                lockoutIntervalInSecs = getMaxLockoutIntervalInSecs();
            }
            // Only the escalating patterns write the new interval back, so the next failure builds
            // on it.
            if (pattern == Policy.LockoutEscalation.LINEAR ||
                    pattern == Policy.LockoutEscalation.EXPONENTIAL) {
                prefs.edit().putInt("previous_lockout_interval_in_secs", lockoutIntervalInSecs)
                        .apply();
                Log.v(TAG, "lockoutIntervalInSecs wrote = " + lockoutIntervalInSecs);
            }
        }
        return lockoutIntervalInSecs;
    }

    /**
     * Returns null when no cache file exists, or when it cannot be read or cast to Policy, so the
     * policy is rebuilt and the cache written again.
     */
    private Policy loadCachedPolicy() {
        Policy cachedPolicy = null;
        File cache = getCacheFile();
        if (cache.exists()) {
            ObjectInputStream ois = null;
            try {
                try {
                    ois = new ObjectInputStream(new FileInputStream(cache));
                    // Any failure, including a class mismatch or a corrupt file, is logged and
                    // yields null, so getEffectivePolicy rebuilds the policy from the database.
                    cachedPolicy = (Policy) ois.readObject();
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            } finally {
                closeQuietly(ois);
            }

            if (cachedPolicy != null) {
                return cachedPolicy;
            }
        }

        return null;
    }

    /**
     * Returns null when the authenticator has no key store; storePinLength, clearPinLength and
     * getPinLength each check for that and stop.
     */
    private SecureStorage createSecureStorage(LocalAuthenticator authenticator) {
        OMKeyStore keyStore = authenticator.getKeyStore();
        if (keyStore == null) {
            Log.e(TAG, "Unexpected: authenticator.getKeyStore is null");
            return null;
        }

        return new SecureStorage(context, keyStore, null);
    }

    private boolean isKeyguardSecure() {
        // True when the device lock screen is protected, for example by a PIN, pattern or
        // password.
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardSecure();
    }


    /**
     * Overwrites the cache file. Any IOException, including NotSerializableException, is rethrown
     * as IllegalStateException, so a failed write reaches getEffectivePolicy or
     * saveEffectivePolicy.
     */
    private void saveCachedPolicy(Policy policy) {
        File cache = getCacheFile();
        ObjectOutputStream oos = null;
        try {
            try {
                oos = new ObjectOutputStream(new FileOutputStream(cache));
                oos.writeObject(policy);
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        } finally {
            closeQuietly(oos);
        }
    }

    /**
     * Close errors are swallowed so they cannot replace the result or exception of the read or
     * write that used the stream.
     */
    private void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Builds one {name, value, action} entry for the enforcePolicy result array; on JSONException
     * it logs and returns the object as filled so far.
     */
    private JSONObject createComplianceJson(String attributeName, String value,
                                            Policy.ComplianceAction complianceAction) {
        JSONObject complianceJson = new JSONObject();
        try {
            complianceJson.put("name", attributeName);
            complianceJson.put("value", value);
            complianceJson.put("action", complianceAction.name());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return complianceJson;
    }

    /**
     * A single reused Runnable, because removeCallbacks only finds the exact instance that was
     * posted.
     */
    private AuthenticationTimeout getAuthenticationTimeout() {
        if (authenticationTimeout == null) {
            authenticationTimeout = new AuthenticationTimeout();
        }
        return authenticationTimeout;
    }

    /**
     * Only OMDefaultAuthenticator gets ensureLocalAuth; an OMAuthenticationManagerException
     * propagates, and initAuthenticator turns it into false.
     */
    private LocalAuthenticator getAuthenticator() throws OMAuthenticationManagerException {
        LocalAuthCrypto localAuthCrypto = new LocalAuthCrypto(context);
        LocalAuthenticator activeAuthenticator = localAuthCrypto.getActiveAuthenticator();
        if (activeAuthenticator instanceof OMDefaultAuthenticator) {
            LocalAuthCrypto.ensureLocalAuth(context, (OMDefaultAuthenticator) activeAuthenticator);
        }

        return activeAuthenticator;
    }

    public static PolicyManager getInstance() {
        // The application context is fetched on every call but used only when the instance is
        // first created, so the singleton never holds an activity.
        Context context = OMAApplication.getInstance().getApplicationContext();
        if (instance == null) {
            instance = new PolicyManager(context);
        }

        return instance;
    }

    /**
     * Creates and registers the timer on first use, so cancelAuthenticationValidInterval also
     * leaves an entry for an id that was never scheduled.
     */
    private NotificationTimer getNotificationTimer(int notificationId) {
        NotificationTimer notificationTimer = getNotificationTimers().get(notificationId);
        if (notificationTimer == null) {
            notificationTimer = new NotificationTimer(notificationId);
            getNotificationTimers().put(notificationId, notificationTimer);
        }

        return notificationTimer;
    }

    private static Handler getHandler() {
        if (handler == null) {
            // The main looper makes every posted Runnable run on the UI thread.
            handler = new Handler(Looper.getMainLooper());
        }

        return handler;
    }

    private File getCacheFile() {
        // Android may clear the cache directory, in which case getEffectivePolicy rebuilds and
        // rewrites the file.
        File cacheDir = context.getCacheDir();
        return new File(cacheDir, "merged_policy.ser");
    }

    public int getMinPinLength() {
        if (policy != null) {
            return policy.getClientAppSettings().minPinLength;
        }

        return 4;
    }

    public SparseArray<NotificationTimer> getNotificationTimers() {
        if (notificationTimers == null) {
            notificationTimers = new SparseArray<>();
        }

        return notificationTimers;
    }

    public SparseArray<NotificationAuthenticationStatus> getNotificationStatuses() {
        if (notificationStatuses == null) {
            notificationStatuses = new SparseArray<>();
        }

        return notificationStatuses;
    }

    public int getUnlockAppIntervalInSecs() {
        if (policy != null) {
            return policy.getClientAppSettings().unlockAppIntervalInSecs;
        }

        return 0;
    }

    /**
     * The issuer's stored policy is replaced first, so the recomputed effective policy already
     * includes it. this.policy then holds a merge of the new policy with that result, while the
     * cache file keeps what getEffectivePolicy wrote until saveEffectivePolicy runs.
     */
    public void handleNewPolicy(String issuer, String policySimpleConfig) {
        Policy newPolicy = new PolicyParser(policySimpleConfig).parse();
        Log.d(TAG, "handleNewPolicy: Policy JSON: " + policySimpleConfig);
        AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
        accountDb.updatePoliciesForIssuer(issuer, policySimpleConfig, newPolicy);

        //Discard the previously cached merged (effective) policy and compute it again
        deleteMergedPolicy();
        Policy mergedEffectivePolicy = getEffectivePolicy();
        // check if there was a previous merged policy.
        if (mergedEffectivePolicy == null) {
            // There was no previous merged policy.
            // set the current new policy as an effective one.
            Log.d(TAG, "handleNewPolicy: No previous new merged policy. Setting current one as new effective policy.");
            this.policy = newPolicy;
        } else {
            //Merge it with the new policy
            Log.d(TAG, "handleNewPolicy: Merging new policy with the existing one...");
            List<Policy> policyList = new ArrayList<Policy>();
            policyList.add(newPolicy);
            policyList.add(mergedEffectivePolicy);
            // The new policy goes first in the list handed to PolicyMerger.
            this.policy = new PolicyMerger().merge(policyList);
            Log.d(TAG, "handleNewPolicy: Merged and cached policies updated.");
        }
    }

    public boolean initAuthenticator() {
        try {
            getAuthenticator();
            return true;
        } catch (OMAuthenticationManagerException e) {
            Log.w(TAG, "initAuthenticator : Exception  ", e);
            return false;
        }
    }

    public boolean isLockedOut() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // lockout_time is an absolute epoch-millisecond end time written by enforceLockout; when
        // it is missing, 0 makes this false.
        long lockoutTime = prefs.getLong("lockout_time", 0);
        return System.currentTimeMillis() < lockoutTime;
    }

    public boolean isDeviceSecure() {
        return isKeyguardSecure();
    }

    /**
     * Any device protection setting other than NONE counts as non-compliant without checking the
     * lock screen. Otherwise the device is non-compliant only when the lock screen is not secure
     * and lockScreenRequired has the value "true" (any case) with action BLOCK. With no policy,
     * both checks fall through to false.
     */
    public boolean isDeviceNonCompliant() {
        Policy.DeviceProtectionPolicy deviceProtectionPolicy = getDeviceProtectionPolicy();
        if (deviceProtectionPolicy != null && !deviceProtectionPolicy.equals(Policy.DeviceProtectionPolicy.NONE)) {
            return true;
        }

        if (policy != null) {
            boolean isDeviceSecure = isDeviceSecure();
            Policy.CompliancePolicyItem devicePasscodeItem = policy.getCompliancePolicy().getLockScreenRequired();
            if (!isDeviceSecure && devicePasscodeItem != null && Boolean.parseBoolean(devicePasscodeItem.value) &&
                    devicePasscodeItem.action == Policy.ComplianceAction.BLOCK) {
                return true;
            }
        }

        return false;
    }

    public boolean isUnlockAppForEachRequestEnabled() {
        if (policy != null) {
            return policy.getClientAppSettings().unlockAppForEachRequestEnabled;
        }

        return false;
    }

    public boolean isUnlockOnAppForegroundEnabled() {
        if (policy != null) {
            return policy.getClientAppSettings().unlockOnAppForegroundEnabled;
        }

        return false;
    }

    /**
     * Gets the application custom/local policy from local resource file
     */
    public Policy readLocalPolicy() {
        Log.d(TAG, "readPolicyFromFile()");
        // This local context shadows the field and is the application context.
        Context context = OMAApplication.getInstance().getApplicationContext();
        String json = MFAUtility.readRawResource(context, R.raw.local_policy);

        try {
            // Only JsonSyntaxException is caught here; in that case the method returns null.
            LocalPolicy localPolicy = new Gson().fromJson(json, LocalPolicy.class);
            Policy policy = localPolicy.toPolicy();
            Log.d(TAG, "localPolicy = " + policy);
            return policy;
        } catch (JsonSyntaxException e) {
            Log.w(TAG, "unable to parse localPolicy", e);
        }

        return null;
    }

    public void clearLockout() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Removing both keys also resets escalation, so the next lockout starts again at the
        // initial period.
        prefs.edit().remove("lockout_time").remove("previous_lockout_interval_in_secs").apply();
    }

    /**
     * getEffectivePolicy writes the file only when it rebuilds, so this call is what persists an
     * in-memory policy such as the merge from handleNewPolicy.
     */
    public void saveEffectivePolicy() {
        saveCachedPolicy(getEffectivePolicy());
    }

    public void scheduleAuthenticationValidInterval(int notificationId) {
        Handler handler = getHandler();
        //Cancel an already scheduled timer
        cancelAuthenticationValidInterval(notificationId);
        handler.postDelayed(getNotificationTimer(notificationId), 2 * 60 * 1000);
        getNotificationStatuses().put(notificationId, NotificationAuthenticationStatus.AUTHENTICATION_TIMER_RUNNING);
        Log.v(TAG, "Scheduled AuthenticationValidInterval for notificationId = " + notificationId);
    }

    public void scheduleNextAuthentication() {
        // getInstance returns this same singleton. An interval of 0 means no periodic
        // re-authentication.
        int intervalInSecs = PolicyManager.getInstance().getUnlockAppIntervalInSecs();
        if (intervalInSecs != 0) {
            Handler handler = getHandler();
            // Removing first restarts the countdown, so only one timeout is ever pending.
            handler.removeCallbacks(getAuthenticationTimeout());
            handler.postDelayed(getAuthenticationTimeout(), intervalInSecs * 1000);
            Log.v(TAG, "Scheduled next authentication to be after " + intervalInSecs +
                    " seconds");
        }
    }

    public void storePinLength(int currentPinLength) throws OMAuthenticationManagerException,
            OMSecureStorageException, OMKeyManagerException {

        // If secure storage cannot be created, the method returns without updating the cached
        // length.
        SecureStorage secureStorageService = createSecureStorage(getAuthenticator());
        if (secureStorageService == null) {
            Log.e(TAG, "Unexpected: secureStorageService is null while storing CurrentPinLength");
            return;
        }

        secureStorageService.store("current_pin_length", currentPinLength);
        // The cache is updated only after the store call returns, because an exception skips this
        // line.
        pinLength = currentPinLength;

    }

    boolean isJailbreakBlocked() {
        if (policy != null) {
            // Blocks only when the value parses as true and the action is BLOCK.
            Policy.CompliancePolicyItem jailBrokenDevice = policy.getCompliancePolicy().getJailBrokenDevice();
            if (jailBrokenDevice != null && Boolean.parseBoolean(jailBrokenDevice.value) &&
                    jailBrokenDevice.action == Policy.ComplianceAction.BLOCK) {
                return true;
            }
        }
        return false;
    }

    boolean isAppVersionBlocked() {
        if (policy != null) {
            Policy.CompliancePolicyItem minAppVersionItem = policy.getCompliancePolicy().getMinAndroidAppVersion();
            // Only the action is checked here; the version comparison is in isAppVersionCompliant,
            // and enforcePolicy needs both.
            if (minAppVersionItem != null && minAppVersionItem.action == Policy.ComplianceAction.BLOCK) {
                return true;
            }
        }

        return false;
    }

    boolean isAndroidVersionBlocked() {
        if (policy != null) {
            Policy.CompliancePolicyItem minAndroidVersionItem = policy.getCompliancePolicy().getMinAndroidVersion();
            if (minAndroidVersionItem != null &&
                    minAndroidVersionItem.action == Policy.ComplianceAction.BLOCK) {
                return true;
            }
        }

        return false;
    }

    public boolean isPinTooShort() {
        // Example: stored length 4 with a policy minimum of 6 gives true; an unknown length
        // (MAX_VALUE) always gives false.
        int currentPinLength = getPinLength();
        int minPinLength = getMinPinLength();
        return currentPinLength < minPinLength;
    }

    public void showAppLockedScreen(AppCompatActivity activity, String reason,
                                    Bundle data) {
        // Built with the application context but started from the given activity.
        Intent appLocked = new Intent(context, AppLockedActivity.class);
        appLocked.putExtra("oracle.idm.mobile.authenticator.ui.Heading",
                context.getString(R.string.app_is_locked));
        appLocked.putExtra("oracle.idm.mobile.authenticator.ui.Description",
                reason);
        if (data != null) {
            // Added after the heading and description, so a bundle key with the same name replaces
            // them.
            appLocked.putExtras(data);
        }

        activity.startActivity(appLocked);
    }

    public boolean isAppVersionCompliant() {
        Policy.Version appVersion = Policy.Version.parse(
                OMAApplication.getInstance().getAppVersionName());
        // A version name that cannot be parsed counts as compliant, and a version equal to the
        // minimum is compliant.
        if (appVersion == null || appVersion.compareTo(getMinAppVersion()) >= 0) {
            return true;
        }

        return false;
    }

    public void cancelAuthenticationValidInterval(int notificationId) {
        Log.v(TAG, "Cancelled AuthenticationValidInterval for notificationId = " + notificationId);
        // The status is set to FINISHED even when no timer was pending.
        getNotificationStatuses().put(notificationId,
                NotificationAuthenticationStatus.AUTHENTICATION_TIMER_FINISHED);
        getHandler().removeCallbacks(getNotificationTimer(notificationId));
    }

    public boolean isAndroidVersionCompliant() {
        // The device release string is compared with getMinAndroidVersion; a string that cannot be
        // parsed counts as compliant.
        Policy.Version deviceVersion = Policy.Version.parse(Build.VERSION.RELEASE);
        if (deviceVersion == null || deviceVersion.compareTo(getMinAndroidVersion()) >= 0) {
            return true;
        }

        return false;
    }

    public void cancelNextAuthentication() {
        Log.v(TAG, "Cancelled the timer for next authentication");
        // Only removes the pending timeout; the app's locked flag is left unchanged.
        getHandler().removeCallbacks(getAuthenticationTimeout());
    }

    public boolean clearPinLength() throws OMAuthenticationManagerException {

        final SecureStorage secureStorageService = createSecureStorage(getAuthenticator());
        if (secureStorageService == null) {
            Log.e(TAG, "Unexpected: secureStorageService is null while deleting CurrentPinLength");
            return false;
        }

        // The sentinel is reset before deleting, so the next getPinLength reads storage again
        // rather than using the old value.
        pinLength = Integer.MAX_VALUE;
        return secureStorageService.delete("current_pin_length");
    }

    public void deleteMergedPolicy() {
        File cacheFile = getCacheFile();
        if (cacheFile != null && cacheFile.exists()) {
            boolean deletionStatus = cacheFile.delete();
            Log.d(TAG, "deleteMergedPolicy : deletionStatus = " + deletionStatus);
        }
        // Until the next getEffectivePolicy call, every getter returns its default.
        policy = null;
    }

    /** Merges the stored policies again, after the account set changed. */
    public void mergePolicies() {
        deleteMergedPolicy();
        // The result is discarded; the call is made for its side effect of setting policy and
        // rewriting the cache file.
        getEffectivePolicy();
    }

    /**
     * Checks the compliance policies and, if showActivity is set and the device is not compliant,
     * presents a {@link AppLockedActivity}
     */
    public PolicyEnforcementResult enforcePolicy(AppCompatActivity activity,
                                                 boolean userTriggered, Intent currentActivityIntent,
                                                 boolean showActivity) {
        JSONArray complianceJsonArray = new JSONArray();
        // Each blocked check appends a message; an empty reason at the end means compliant.
        String reason = "";
        Bundle data = new Bundle();
        if (userTriggered) {
            // The current activity intent goes into the extras only for user-triggered checks.
            data.putParcelable("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT", currentActivityIntent);
        }

        //Check Android version
        if (!isAndroidVersionCompliant() && isAndroidVersionBlocked()) {
            reason =
                    MessageFormat.format(context.getString(R.string.block_msg_app_in_android), getMinAndroidVersion())
                            + "\n\n";

            complianceJsonArray.put(createComplianceJson("minAndroidVersion",
                    Build.VERSION.RELEASE, Policy.ComplianceAction.BLOCK));
        } else {
            complianceJsonArray.put(createComplianceJson("minAndroidVersion",
                    Build.VERSION.RELEASE, Policy.ComplianceAction.ALLOW));
        }

        //Check App version
        if (!isAppVersionCompliant() && isAppVersionBlocked()) {
            reason += context.getString(R.string.block_msg_app_in_current_version,
                    context.getString(R.string.app_name)) + "\n\n";

            complianceJsonArray.put(createComplianceJson("minAndroidAppVersion",
                    OMAApplication.getInstance().getAppVersionName(), Policy.ComplianceAction.BLOCK));
        } else {
            complianceJsonArray.put(createComplianceJson("minAndroidAppVersion",
                    OMAApplication.getInstance().getAppVersionName(), Policy.ComplianceAction.ALLOW));
        }

        //Check jail-broken
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long now = System.currentTimeMillis();
        boolean isJailBroken;
        long checkedAt = now;
        // The root check result is cached for two days. When the cached result is reused, the
        // timestamp of the check is kept, so the two-day window counts from the last real check.
        if (prefs.contains("last_root_check_result")) {
            isJailBroken = prefs.getBoolean("last_root_check_result", false);
            // A missing timestamp defaults to now, so the stored result is treated as fresh.
            long lastTimeStamp = prefs.getLong("last_root_check_timestamp", now);
            if (now > lastTimeStamp + TimeUnit.DAYS.toMillis(2)) {
                //Last check is older than two days, so check again
                isJailBroken = RootChecker.isRooted(context);
            } else {
                checkedAt = lastTimeStamp;
            }
        }
        else {
            isJailBroken = RootChecker.isRooted(context);
        }

        // Written on every call, which also records the first check when nothing was stored.
        prefs.edit().putBoolean("last_root_check_result", isJailBroken)
                .putLong("last_root_check_timestamp", checkedAt)
                .apply();
        if (isJailBroken && isJailbreakBlocked()) {
            reason += context.getString(R.string.block_msg_app_in_jailbroken) +
                    "\n\n";

            complianceJsonArray.put(createComplianceJson("jailBrokenDevice",
                    Boolean.toString(isJailBroken), Policy.ComplianceAction.BLOCK));
        } else {
            complianceJsonArray.put(createComplianceJson("jailBrokenDevice",
                    Boolean.toString(isJailBroken), Policy.ComplianceAction.ALLOW));
        }

        boolean compliant = TextUtils.isEmpty(reason);
        // With showActivity false, the caller only gets the result and decides what to do.
        if (showActivity && !compliant) {
            showAppLockedScreen(activity, reason, data);
        }

        return new PolicyEnforcementResult(complianceJsonArray, compliant);
    }

    public void enforceLockout(AppCompatActivity activity,
                               boolean lockoutTimeNeedsToBeSet, Intent currentActivityIntent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Intent appLocked = new Intent(context, AppLockedActivity.class);
        int lockoutIntervalInSecs;
        // When true, a new, possibly escalated, interval is computed and its absolute end time is
        // stored. When false, only the time left on the stored lockout is used.
        if (lockoutTimeNeedsToBeSet) {
            lockoutIntervalInSecs = getLockoutIntervalInSecs();
            // Multiplied as long, so intervals above about 24.8 days do not overflow.
            long lockoutUntil = System.currentTimeMillis() + (lockoutIntervalInSecs * 1000L);
            prefs.edit().putLong("lockout_time", lockoutUntil).apply();
        }
        else {
            //Get absolute lockout time from pref and calculate the time remaining
            long lockoutTime = prefs.getLong("lockout_time", 0);
            if (lockoutTime > 0) {
                long millisRemaining = lockoutTime - System.currentTimeMillis();
                if (millisRemaining > 0) {
                    // Integer division truncates: 1500 ms remaining gives 1 s, while 999 ms gives
                    // 0, which skips the locked screen.
                    lockoutIntervalInSecs = (int) (millisRemaining / 1000);
                }
                else {
                    lockoutIntervalInSecs = 0;
                }
            }
            else {
                lockoutIntervalInSecs = 0;
            }
        }

        Log.v(TAG, "lockoutIntervalInSecs = " + lockoutIntervalInSecs);
        // With no time left, the flow continues to the current activity intent, if one was given.
        if (lockoutIntervalInSecs > 0) {
            appLocked.putExtra("oracle.idm.mobile.authenticator.ui.LockoutIntervalInSeconds",
                    lockoutIntervalInSecs);
            appLocked.putExtra("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT", currentActivityIntent);
            activity.startActivity(appLocked);
        }
        else {
            if (currentActivityIntent != null) {
                activity.startActivity(currentActivityIntent);
            }
        }
    }

    public int getPinLength() {
        // MAX_VALUE is also returned when storage is missing, holds no value, or throws;
        // exceptions are logged and leave the sentinel, so a later call tries again.
        if (pinLength == Integer.MAX_VALUE) {
            try {
                SecureStorage secureStorageService = createSecureStorage(getAuthenticator());
                if (secureStorageService == null) {
                    Log.e(TAG, "Unexpected: secureStorageService is null " +
                            "while retrieving CurrentPinLength");
                    return Integer.MAX_VALUE;
                }

                Serializable objVal = secureStorageService.get("current_pin_length");

                if (objVal == null) {
                    return Integer.MAX_VALUE;
                }

                // storePinLength stores an int, which is boxed to Integer, so this cast matches
                // what it writes.
                pinLength = (Integer) objVal;
            } catch (OMAuthenticationManagerException | OMSecureStorageException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return pinLength;
    }

    public Policy.DeviceProtectionPolicy getDeviceProtectionPolicy() {
        if (policy != null) {
            return policy.getClientAppSettings().deviceProtectionPolicy;
        }

        return Policy.DeviceProtectionPolicy.NONE;
    }

    public int getInitialLockoutPeriodInSecs() {
        if (policy != null) {
            return policy.getClientAppSettings().initialLockoutPeriodInSecs;
        }

        // Default initial lockout of 30 seconds when no policy is loaded.
        return 30;
    }

    public Policy.LockoutEscalation getLockoutEscalation() {
        if (policy != null) {
            return policy.getClientAppSettings().lockoutEscalationPattern;
        }

        return Policy.LockoutEscalation.CONSTANT;
    }

    public int getMaxFailuresBeforeLockout() {
        if (policy != null) {
            return policy.getClientAppSettings().maxFailuresBeforeLockout;
        }

        // Defaults without a policy: lockout after 10 failures, warning after 5.
        return 10;
    }

    public int getMaxFailuresBeforeWarning() {
        if (policy != null) {
            return policy.getClientAppSettings().maxFailuresBeforeWarning;
        }

        return 5;
    }

    public int getMaxLockoutIntervalInSecs() {
        if (policy != null) {
            return policy.getClientAppSettings().maxLockoutIntervalInSecs;
        }

        // Default maximum lockout of one day (86400 seconds).
        return 24 * 3600;
    }

    /**
     * Resolves the policy in three tiers: the in-memory value, then the cache file, then a fresh
     * merge of the local policy and every stored issuer policy, which is cached and kept.
     */
    public Policy getEffectivePolicy() {
        if (policy != null) {
            return policy;
        } else {
            Policy cachedPolicy = loadCachedPolicy();
            if (cachedPolicy != null) {
                policy = cachedPolicy;
                return cachedPolicy;
            } else {
                //Fetch all policies from the database and merge them
                AccountDb accountDb = OMAApplication.getInstance().getAccountDatabase();
                int count = accountDb.countPolicyAccounts();
                List<String> policies = new ArrayList<String>();
                Policy localPolicy = readLocalPolicy();
                Log.d(TAG, "localPolicy : " + localPolicy.toString());
                // The database query is skipped when no account has a policy, leaving only the
                // local policy to merge.
                if (count > 0) {
                    policies.addAll(accountDb.getPolicyJsons());
                }

                List<Policy> allPolicies = new ArrayList<Policy>();

                //Local policy is added irrespective of MFA policies.
                allPolicies.add(localPolicy);

                for (String policyJson : policies) {
                    // Each stored JSON string is parsed again on every rebuild and added after the
                    // local policy, in the order getPolicyJsons returns.
                    Policy parsedPolicy = new PolicyParser(policyJson).parse();
                    allPolicies.add(parsedPolicy);
                }

                PolicyMerger policyMerger = new PolicyMerger();
                Policy merged = policyMerger.merge(allPolicies);
                // If writing the cache throws IllegalStateException, the merged policy is not
                // assigned to the field.
                saveCachedPolicy(merged);
                policy = merged;
                return merged;
            }
        }
    }

    public Policy.Version getMinAppVersion() {
        if (policy != null) {
            try {
                Policy.Version ver = Policy.Version.parse(policy.getCompliancePolicy().getMinAndroidAppVersion().value);
                if (ver != null) {
                    return ver;
                }
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }

        //Default when the policy has no valid minimum version
        return new Policy.Version(8, 0);
    }

    public Policy.Version getMinAndroidVersion() {
        if (policy != null) {
            try {
                Policy.Version ver = Policy.Version.parse(policy.getCompliancePolicy().getMinAndroidVersion().value);
                if (ver != null) {
                    return ver;
                }
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }

        //Default when the policy has no valid minimum version
        return new Policy.Version(4, 0);
    }

    /**
     * Statuses are kept per notification id in getNotificationStatuses.
     */
    public enum NotificationAuthenticationStatus {
        AUTHENTICATION_UI_NOT_SHOWN,
        AUTHENTICATION_UI_SHOWN,
        AUTHENTICATION_TIMER_RUNNING,
        AUTHENTICATION_TIMER_FINISHED,
    }


    /**
     * Marks the authentication for a notification as finished when the timer expires.
     */
    private class NotificationTimer implements Runnable {
        int notificationId;

        public NotificationTimer(int notificationId) {
            this.notificationId = notificationId;
        }

        @Override
        public void run() {
            Log.v(TAG, "Local timer set for notification id (" + notificationId + ") expired");
            // Runs on the main looper two minutes after scheduleAuthenticationValidInterval,
            // unless it was cancelled first.
            PolicyManager.this.getNotificationStatuses()
                    .put(notificationId,
                            NotificationAuthenticationStatus.AUTHENTICATION_TIMER_FINISHED);
            return;
        }
    }


    /**
     * Locks the app and broadcasts a request to authenticate the user again when the timer expires.
     */
    private class AuthenticationTimeout implements Runnable {
        @Override
        public void run() {
            Log.v(TAG, "Timer expired. Have to authenticate user again.");
            // The locked flag is set before the broadcast, so receivers already see the app as
            // locked.
            OMAApplication.getInstance().setLocked(true);
            Intent authenticateIntent = new Intent("oracle.idm.mobile.authenticator.AUTHENTICATE");
            // LocalBroadcastManager delivers the request only within this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(authenticateIntent);
        }
    }
}
