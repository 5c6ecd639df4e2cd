/*
 * Checks end to end how the authenticator obtains, caches, merges and enforces server policies and
 * keeps its server accounts in step with the server, plus direct checks of the parser, the merger,
 * lockout timing and root-check reuse. Most tests begin with enroll(), which opens an enrollment
 * link from the server's admin API and waits for one active account. serve() then edits the
 * server's policy, and launchPolled() restarts the app with the polling timestamp made stale so
 * that start fetches the policy. Replacing the driver field models a new start of the app, while
 * the server field lasts the whole test and is stopped after it. Waits go through await(), which
 * lets the app and its services run until a condition holds.
 */
package oracle.idm.mobile.authenticator.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import app.localauth.AccountPrefs;
import idserver.IdentityServer;
import oracle.idm.mobile.authenticator.AppDriver;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.MFAAccount;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.ui.AddAccountActivity;
import oracle.idm.mobile.authenticator.ui.AppLockedActivity;
import oracle.idm.mobile.authenticator.ui.OMAActivity;
import oracle.idm.mobile.authenticator.ui.OTPFragment;
import oracle.idm.mobile.authenticator.ui.PinSetupActivity;

/** Server policies and server accounts, run from the app's start against the identity server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    /**
     * The first argument is the port: the retry test reads the port from httpUrl() and starts a
     * new server on it. As a field initializer, this runs once per test, since JUnit builds a new
     * instance for each test.
     */
    private IdentityServer server = IdentityServer.start(0, 0);
    private AppDriver driver;

    /**
     * Declares Exception because the field initializer calling IdentityServer.start runs inside
     * this constructor, and Java requires constructors to declare any checked exception an
     * instance initializer can throw.
     */
    public PolicyTest() throws Exception {
    }

    /**
     * Stops whatever server the field holds at the end, which is the restarted one in the retry
     * test; some tests have already stopped it by then.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void policyComesWithEnrollmentAndByPollingAndIsKept() throws Exception {
        // The policy delivered with the enrollment is the effective one straight away, before any
        // poll.
        enroll();
        Policy.AppSettings settings = PolicyManager.getInstance().getEffectivePolicy().getClientAppSettings();
        assertEquals(Policy.LockoutEscalation.LINEAR, settings.lockoutEscalationPattern);
        assertEquals(300, settings.unlockAppIntervalInSecs);
        // Raises the PIN length and the lockout count and asks for 8-digit codes with a 60-second
        // step; serve merges these keys into the server's current policy.
        serve("{\"clientAppSettings\":{\"minPinLength\":6,\"maxFailuresBeforeLockout\":20},\"totpSettings\":{\"passcodeLength\":8,\"totpTimeStep\":60}}");
        launchPolled();
        // Overwrites the serialized merged policy with three bytes that cannot be deserialized, so
        // the next start must get by without that cache.
        Files.write(new File(driver.app.getCacheDir(), "merged_policy.ser").toPath(), new byte[] {1, 2, 3}); // the cache left truncated
        driver = new AppDriver(); // a restart
        settings = PolicyManager.getInstance().getEffectivePolicy().getClientAppSettings();
        // 6 comes from the polled policy, so the policy outlived the damaged cache.
        assertEquals(6, settings.minPinLength);
        // The server sent 20, yet 10 is expected: the higher count from the poll does not loosen
        // the effective lockout threshold.
        assertEquals(10, settings.maxFailuresBeforeLockout);
        // The polled TOTP settings also reach the stored account: 8 digits and a 60-second
        // validity.
        UserAccount shown = OMAApplication.getInstance().getAccountDatabase().getAllAccounts().get(0);
        assertEquals(8, shown.getOtpLength());
        assertEquals(60, shown.getOtpValidity());
    }

    @Test
    public void updateToANewVersionPollsThePolicyAtTheNextStart() throws Exception {
        enroll();
        // versionCode is a preference the app writes, 1 here after the first start.
        assertEquals(1, prefs().getInt("versionCode", 0)); // stored at the first start
        // Models a start after an update: an older stored version code and a poll that has just
        // happened, which would otherwise hold off the next poll.
        prefs().edit().putInt("versionCode", 0).putLong("last_policy_polling_timestamp", System.currentTimeMillis()).commit();
        ((OMAApplication) driver.app).checkVersionUpgrade(); // as the start after an update does
        // checkVersionUpgrade cleared the polling timestamp to 0, so the next start treats the
        // polling period as over, and it stored the current version code again.
        assertEquals(0, prefs().getLong("last_policy_polling_timestamp", -1));
        assertEquals(1, prefs().getInt("versionCode", 0));
    }

    @Test
    public void policyThatRequiresAPinOrFingerprintAsksForItWithItsSettings() throws Exception {
        enroll();
        // Robolectric's shadow is set to report fingerprint hardware and one enrolled fingerprint,
        // so the biometric half of the policy can be offered.
        FingerprintManager fingerprints = (FingerprintManager) driver.app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager fingerprint = Shadow.extract(fingerprints);
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
        // DEVICE_BIOMETRIC_OR_APP_PIN makes device protection mandatory; the remaining keys should
        // reach PolicyManager's getters unchanged.
        serve("{\"clientAppSettings\":{\"deviceProtectionPolicy\":\"DEVICE_BIOMETRIC_OR_APP_PIN\",\"minPinLength\":6,\"maxFailuresBeforeWarning\":2,"
                + "\"maxFailuresBeforeLockout\":4,\"unlockOnAppForegroundEnabled\":true,\"unlockAppIntervalInSecs\":60}}");
        launchPolled();
        // After the poll, the next start must stop at PIN setup, with fingerprint turned on
        // through the enableFingerprint extra.
        driver = new AppDriver();
        Activity pinSetup = launch(() -> driver.current() instanceof PinSetupActivity);
        assertTrue(pinSetup.getIntent().getBooleanExtra("enableFingerprint", false));
        PolicyManager policy = PolicyManager.getInstance();
        assertEquals(6, policy.getMinPinLength());
        assertEquals(2, policy.getMaxFailuresBeforeWarning());
        assertEquals(4, policy.getMaxFailuresBeforeLockout());
        assertTrue(policy.isUnlockOnAppForegroundEnabled());
        assertEquals(60, policy.getUnlockAppIntervalInSecs());
    }

    @Test
    public void deviceThatFailsTheComplianceIsLockedAndReported() throws Exception {
        // Installs a package before enrollment so that the jailbroken-device rule fails on this
        // device, as the jailbroken block message asserted later shows.
        PackageInfo root = new PackageInfo();
        root.packageName = "com.topjohnwu.magisk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(root);
        MFAAccount account = enroll();
        // Three BLOCK rules the device cannot meet: an OS version of 99.0, an app version of 2.0
        // and a device that is not rooted; a compliancePolicy change replaces the server's whole
        // array.
        serve("{\"compliancePolicy\":[{\"name\":\"minAndroidVersion\",\"value\":\"99.0\",\"action\":\"BLOCK\"},"
                + "{\"name\":\"minAndroidAppVersion\",\"value\":\"2.0\",\"action\":\"BLOCK\"},{\"name\":\"jailBrokenDevice\",\"value\":\"true\",\"action\":\"BLOCK\"}]}");
        launchPolled();
        driver = new AppDriver();
        Activity locked = launch(() -> driver.current() instanceof AppLockedActivity);
        // The texts on the locked screen, joined; they are passed as the assertion message so a
        // failure shows what was on screen.
        String description = AppDriver.visibleTexts(locked).toString();
        assertTrue(description, description.contains("99.0") && description.contains(locked.getString(R.string.block_msg_app_in_jailbroken)));
        assertTrue(description.contains(locked.getString(R.string.block_msg_app_in_current_version, locked.getString(R.string.app_name))));
        // The app reports the block to the server; the device record reads BLOCKED once that
        // report has arrived.
        await(() -> details(account).contains("BLOCKED"));
        // The report lists the failed app-version rule with the value 1.0 rather than the policy's
        // 2.0.
        assertTrue(details(account).contains("{\"name\":\"minAndroidAppVersion\",\"value\":\"1.0\",\"action\":\"BLOCK\"}"));
    }

    @Test
    public void saveOnTheEditScreenSyncsPolicyAndSecret() throws Exception {
        MFAAccount account = enroll();
        // Timestamp of the key from enrollment, compared after the save to show that the secret
        // was renewed.
        long enrolled = account.getLastKeyUpdateTimestamp();
        Policy stored = new PolicyParser(account.getPolicyJson()).parse(); // as kept once the server refuses pulls: no logo address
        // updatePoliciesForDevice stores both the JSON and the parsed policy for the account's
        // device id.
        OMAApplication.getInstance().getAccountDatabase().updatePoliciesForDevice(account.getDeviceId(), stored.toJson().toString(), stored);
        // The logo file lives in the companyIcon app directory under the account's icon name.
        File logo = new File(driver.app.getDir("companyIcon", Context.MODE_PRIVATE), account.getIconName());
        serve("{\"clientAppSettings\":{\"minPinLength\":8}}");
        Activity edit = openEdit();
        // Opening the edit screen downloads the logo; it is then deleted so that only the save can
        // write it again.
        await(() -> logo.length() > 0);
        assertTrue(logo.delete());
        // Save asks the server for the policy and the secret; a toast reports success.
        edit.findViewById(R.id.save_button).performClick();
        assertEquals(edit.getString(R.string.policy_update_success), awaitToast());
        assertTrue(logo.length() > 0); // from the address the server sent now
        assertEquals(8, PolicyManager.getInstance().getMinPinLength());
        // A later key timestamp shows the secret was replaced as well as the policy.
        assertTrue(account().getLastKeyUpdateTimestamp() > enrolled);
        // With the server down, the same button must report a network error instead of success.
        server.stop();
        edit.findViewById(R.id.save_button).performClick();
        assertEquals(edit.getString(R.string.unable_connect_network_error), awaitToast());
    }

    @Test
    public void pinSetFromTheDrawerAfterEnrollingKeepsTheDeviceKey() throws Exception {
        enroll();
        OMAActivity home = (OMAActivity) driver.current();
        // Selects the drawer's protect item as a tap would, which opens the protection settings
        // screen.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.mnu_protect));
        Activity protection = driver.settle();
        ((CompoundButton) protection.findViewById(R.id.security_pin_switch)).setChecked(true);
        Activity pinSetup = driver.settle();
        ((EditText) pinSetup.findViewById(R.id.pin)).setText("1234");
        ((EditText) pinSetup.findViewById(R.id.confirm_pin)).setText("1234");
        pinSetup.findViewById(R.id.omautn_submit_btn).performClick();
        // The screen shown after the PIN is set is closed to return to the account list.
        driver.settle().finish();
        Activity edit = openEdit();
        // The save succeeding after a PIN was set is what shows the device key from enrollment
        // survived the PIN setup.
        edit.findViewById(R.id.save_button).performClick();
        assertEquals(edit.getString(R.string.policy_update_success), awaitToast());
    }

    @Test
    public void pushSwitchOnTheEditScreenOpensAndClosesTheChannel() throws Exception {
        MFAAccount account = enroll();
        Activity edit = openEdit();
        CompoundButton push = edit.findViewById(R.id.policy_switch_button_id);
        // The first tap enrolls push; the server's device record then holds a pushKey.
        push.performClick();
        await(() -> account().getPushEnrollmentStatus() == OMAConstants.EnrollmentStatus.ENROLLED);
        assertTrue(push.isChecked() && details(account).contains("\"pushKey\""));
        // The second tap disables push, and the server records pushStatus DISABLED.
        push.performClick();
        await(() -> account().getPushEnrollmentStatus() == OMAConstants.EnrollmentStatus.DISABLED);
        assertTrue(details(account).contains("\"pushStatus\":\"DISABLED\""));
        // With the server down, a third tap fails and shows an alert; its negative button
        // dismisses it, and the switch must fall back to off.
        server.stop();
        push.performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.settle();
        assertFalse(push.isChecked());
    }

    @Test
    public void deletedServerAccountIsRemovedOnceTheServerDeletesTheDevice() throws Exception {
        MFAAccount account = enroll();
        // Long-press the account, pick delete from the action bar, then confirm with the dialog's
        // remove button.
        pick(R.id.action_delete_account);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_remove).performClick();
        // The account leaves the active list at once but stays soft-deleted until the server
        // confirms the deletion.
        assertTrue(accounts().isEmpty());
        await(() -> deleted().isEmpty());
        // The server answers NOT-FOUND for the device, so the deletion reached it.
        assertTrue(details(account).contains("NOT-FOUND"));
    }

    @Test
    public void deletionIsRetriedOnLaterStartsAndCountedRefusalsEndIt() throws Exception {
        MFAAccount account = enroll();
        // Kept so that the server can be started again at the address the app already knows.
        int port = new URL(server.httpUrl()).getPort();
        server.stop();
        pick(R.id.action_delete_account);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_remove).performClick();
        // AsyncTask.SERIAL_EXECUTOR runs its tasks one at a time in order, so once this countdown
        // runs, the deletion attempt queued before it has finished.
        CountDownLatch attempted = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(attempted::countDown);
        attempted.await();
        // The failed attempt leaves the account soft-deleted, and a connection failure does not
        // count as a refusal.
        assertEquals(1, deleted().size());
        assertEquals(0, AccountPrefs.getDeleteCount(null, account.getDeviceId()));
        // A new server on the same port with no record of the device, so each later deletion is
        // refused.
        server = IdentityServer.start(port, 0); // back, but it does not know the device any more
        // Each start makes one more attempt and raises the delete count by one, from 1 to 3.
        for (int count = 1; count <= 3; count++) {
            // A copy of count, because the lambda can only capture an effectively final variable.
            int refusals = count;
            driver = new AppDriver();
            launch(() -> AccountPrefs.getDeleteCount(null, account.getDeviceId()) == refusals);
        }
        // On the fourth start the counted refusals end the retries, and the soft-deleted account
        // is removed.
        driver = new AppDriver();
        launch(() -> deleted().isEmpty());
    }

    @Test
    public void unsyncedPushAccountIsSentOnStartAndMarkedSynced() throws Exception {
        MFAAccount account = enroll();
        // Enrolling push from the edit screen leaves a push account that is not yet synced with
        // the server.
        openEdit().findViewById(R.id.policy_switch_button_id).performClick();
        await(() -> account().getPushEnrollmentStatus() == OMAConstants.EnrollmentStatus.ENROLLED);
        assertFalse(pushAccount().isSyncedWithServer());
        // The next start sends that account and marks it synced; the server's device record then
        // holds a pushToken under details.
        driver = new AppDriver();
        launch(() -> pushAccount().isSyncedWithServer());
        assertTrue(details(account).contains("\"details\":{\"pushToken\""));
    }

    @Test
    public void companyLogoFromTheServerIsTheAccountIcon() throws Exception {
        enroll();
        // The wait ends only when the file is non-empty and decodes as a bitmap, so a partly
        // written file does not pass.
        File logo = new File(driver.app.getDir("companyIcon", Context.MODE_PRIVATE), account().getIconName());
        await(() -> logo.length() > 0 && BitmapFactory.decodeFile(logo.getPath()) != null);
        ImageView icon = openEdit().findViewById(R.id.add_account_icon);
        // The edit screen's icon shows the downloaded bitmap, 48 pixels wide.
        assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void parserReadsFullAndPartialServerPolicies() {
        // A full policy nested under settings with a top-level logoUrl; enum values such as block,
        // exponential and app_pin are written in lower case and come back upper-cased.
        Policy full = new PolicyParser("{\"settings\":{\"totpSettings\":{\"passcodeLength\":8,\"hashingAlgorithm\":\"SHA256\",\"keyRefreshIntervalInDays\":30,"
                + "\"totpTimeStep\":60},\"compliancePolicy\":[{\"name\":\"minAndroidVersion\",\"value\":\"9.0\",\"action\":\"block\"}],"
                + "\"clientAppSettings\":" + settings(3, 6, 60, 3600, 6, "exponential", 4096, 2, 120, true, "app_pin")
                + ",\"notificationSettings\":{\"pullEnabled\":true}},\"logoUrl\":\"http://127.0.0.1/logo\"}").parse();
        assertEquals("8 SHA256 60", full.getTotpSettings().passcodeLength + " " + full.getTotpSettings().hashingAlgorithm + " " + full.getTotpSettings().totpTimeStep);
        assertEquals("3 6 60 3600 6 EXPONENTIAL 4096 2 120 true APP_PIN", describe(full.getClientAppSettings()));
        assertEquals(Policy.ComplianceAction.BLOCK, full.getCompliancePolicy().getMinAndroidVersion().action);
        assertTrue(full.getNotificationSettings().pullEnabled);
        // A partial policy: the TOTP block is empty and only three client settings are given, so
        // the rest take the parser's defaults.
        Policy partial = new PolicyParser("{\"totpSettings\":{},\"clientAppSettings\":{\"minPinLength\":6,\"lockoutEscalationPattern\":\"LINEAR\","
                + "\"deviceProtectionPolicy\":\"NONE\"},\"compliancePolicy\":[{\"name\":\"jailBrokenDevice\",\"value\":\"true\"}]}").parse();
        // Defaults for TOTP: 6 digits and a 30-second step.
        assertEquals(6 + " " + 30, partial.getTotpSettings().passcodeLength + " " + partial.getTotpSettings().totpTimeStep);
        // Defaults for client settings: a warning after 5 failures, lockout after 10, a 30 s first
        // lockout, 86400 s at most, 2048-bit keys, a 7-day update interval, a 0 s unlock interval
        // and the unlock flags off.
        assertEquals("5 10 30 86400 6 LINEAR 2048 7 0 false NONE", describe(partial.getClientAppSettings()));
        // A compliance rule without an action is dropped, so the jailbroken rule reads as null.
        assertEquals(null, partial.getCompliancePolicy().getJailBrokenDevice());
        // Rejected inputs: no clientAppSettings at all, clientAppSettings without the escalation
        // pattern and protection policy that the partial one had, and text that is not JSON.
        for (String bad : new String[] {"{\"totpSettings\":{}}", "{\"totpSettings\":{},\"clientAppSettings\":{\"minPinLength\":6}}", "policy"}) {
            try {
                new PolicyParser(bad).parse();
                fail(bad);
            } catch (PolicyParserException expected) {
            }
        }
    }

    @Test
    public void mergerKeepsTheStricterValueOfEachSetting() {
        // Each setting of the strict policy is the stricter one: fewer failures allowed, longer
        // lockouts, a longer PIN, exponential escalation, a bigger key, more frequent updates, a
        // longer unlock interval, all unlock flags on and biometric protection.
        Policy loose = new PolicyParser("{\"totpSettings\":{},\"clientAppSettings\":" + settings(5, 10, 30, 3600, 4, "CONSTANT", 2048, 7, 0, false, "NONE")
                + ",\"compliancePolicy\":[{\"name\":\"minAndroidVersion\",\"value\":\"4.0\",\"action\":\"ALLOW\"},"
                + "{\"name\":\"jailBrokenDevice\",\"value\":\"true\",\"action\":\"ALLOW\"}]}").parse();
        Policy strict = new PolicyParser("{\"totpSettings\":{},\"clientAppSettings\":" + settings(2, 4, 60, 7200, 6, "EXPONENTIAL", 4096, 1, 120, true, "BIOMETRIC")
                + ",\"compliancePolicy\":[{\"name\":\"minAndroidVersion\",\"value\":\"9.0\",\"action\":\"BLOCK\"}]}").parse();
        // Merged in both orders, so the result must not depend on which policy comes first.
        for (Policy merged : new Policy[] {new PolicyMerger().merge(Arrays.asList(loose, strict)), new PolicyMerger().merge(Arrays.asList(strict, loose))}) {
            assertEquals("2 4 60 7200 6 EXPONENTIAL 4096 1 120 true BIOMETRIC", describe(merged.getClientAppSettings()));
            Policy.CompliancePolicyItem minAndroid = merged.getCompliancePolicy().getMinAndroidVersion();
            assertEquals("9.0 BLOCK", minAndroid.value + " " + minAndroid.action);
        }
        // Only the loose policy has a jailbroken rule, so the merge keeps it with its ALLOW
        // action.
        assertEquals(Policy.ComplianceAction.ALLOW, new PolicyMerger().merge(Arrays.asList(loose, strict)).getCompliancePolicy().getJailBrokenDevice().action);
        // Merging leaves its inputs as they were.
        assertEquals("5 10 30 3600 4 CONSTANT 2048 7 0 false NONE", describe(loose.getClientAppSettings()));
    }

    @Test
    public void lockoutEscalatesByThePolicysPattern() throws Exception {
        driver = new AppDriver();
        // The EULA is marked accepted so that launch reaches the app's screens rather than the
        // agreement.
        prefs().edit().putString("eula_status", "ACCEPTED").commit();
        AppCompatActivity activity = (AppCompatActivity) driver.launch();
        PolicyManager policy = PolicyManager.getInstance();
        // Each row: the escalation pattern, the five lockout intervals expected, the first lockout
        // period and the maximum. LINEAR adds the first period each time: 30, 60, 90. EXPONENTIAL
        // raises the first period to the power of the failure number and caps it: 30, 30*30=900,
        // 27000, 810000, then 24300000 capped to 2592000; with 3600, 3600*3600 is above 604800, so
        // each later interval is the cap.
        String[][] patterns = {{"CONSTANT", "[30, 30, 30, 30, 30]", "30", "2592000"}, {"LINEAR", "[30, 60, 90, 120, 150]", "30", "2592000"},
                {"EXPONENTIAL", "[30, 900, 27000, 810000, 2592000]", "30", "2592000"}, {"EXPONENTIAL", "[3600, 604800, 604800, 604800, 604800]", "3600", "604800"}};
        for (String[] pattern : patterns) {
            // handleNewPolicy installs the policy for tenant1 in place of the previous row's.
            policy.handleNewPolicy("tenant1", "{\"totpSettings\":{},\"clientAppSettings\":"
                    + settings(5, 10, Integer.parseInt(pattern[2]), Integer.parseInt(pattern[3]), 4, pattern[0], 2048, 7, 0, false, "NONE") + "}");
            // Resets the failures so each pattern starts from its first lockout.
            policy.clearLockout();
            List<Integer> intervals = new ArrayList<>();
            for (int failure = 0; failure < 5; failure++) {
                // Each call counts one failure and starts the lockout screen with the interval as
                // an extra.
                policy.enforceLockout(activity, true, null);
                intervals.add(shadowOf(activity).getNextStartedActivity().getIntExtra("oracle.idm.mobile.authenticator.ui.LockoutIntervalInSeconds", 0));
                assertTrue(policy.isLockedOut());
            }
            assertEquals(pattern[0], pattern[1], intervals.toString());
        }
    }

    @Test
    public void rootCheckIsReusedForTwoDaysFromTheCheckAndTheResultSerializes() throws Exception {
        driver = new AppDriver();
        prefs().edit().putString("eula_status", "ACCEPTED").commit();
        AppCompatActivity activity = (AppCompatActivity) driver.launch();
        // A check made one day ago, inside the two-day window in which its result is reused.
        long checked = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        prefs().edit().putBoolean("last_root_check_result", false).putLong("last_root_check_timestamp", checked).commit();
        PolicyEnforcementResult result = PolicyManager.getInstance().enforcePolicy(activity, false, null, false);
        // The timestamp is unchanged, so enforcePolicy reused the stored result instead of running
        // the check again.
        assertEquals(checked, prefs().getLong("last_root_check_timestamp", 0));
        // The result goes through Java serialization and back; the compliance status must come
        // back the same.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(result);
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(result.getComplianceStatus().toString(), ((PolicyEnforcementResult) read).getComplianceStatus().toString());
    }

    /**
     * Builds a clientAppSettings object in the order describe prints it; the one unlock flag sets
     * all three unlock settings.
     */
    private static String settings(int warning, int lockout, int initial, int max, int pin, String pattern, int keyLength, int days,
            int unlockInterval, boolean unlock, String protection) {
        return String.format("{\"maxFailuresBeforeWarning\":%d,\"maxFailuresBeforeLockout\":%d,\"initialLockoutPeriodInSecs\":%d,"
                + "\"maxLockoutIntervalInSecs\":%d,\"minPinLength\":%d,\"lockoutEscalationPattern\":\"%s\",\"keyPairLength\":%d,"
                + "\"policyUpdateFreqInDays\":%d,\"unlockAppIntervalInSecs\":%d,\"unlockOnAppStartEnabled\":%b,\"unlockAppForEachRequestEnabled\":%b,"
                + "\"unlockOnAppForegroundEnabled\":%b,\"deviceProtectionPolicy\":\"%s\"}",
                warning, lockout, initial, max, pin, pattern, keyLength, days, unlockInterval, unlock, unlock, unlock, protection);
    }

    /**
     * Prints the settings on one line for comparisons; the three unlock flags print as one value,
     * true only when all three are on.
     */
    private static String describe(Policy.AppSettings s) {
        return s.maxFailuresBeforeWarning + " " + s.maxFailuresBeforeLockout + " " + s.initialLockoutPeriodInSecs + " " + s.maxLockoutIntervalInSecs
                + " " + s.minPinLength + " " + s.lockoutEscalationPattern + " " + s.keyPairLength + " " + s.policyUpdateFreqInDays
                + " " + s.unlockAppIntervalInSecs + " " + (s.unlockOnAppStartEnabled && s.unlockAppForEachRequestEnabled && s.unlockOnAppForegroundEnabled)
                + " " + s.deviceProtectionPolicy;
    }

    private MFAAccount enroll() throws Exception {
        // A new driver for each enrollment, with the EULA accepted and notification and camera
        // permissions granted up front.
        driver = new AppDriver();
        prefs().edit().putString("eula_status", "ACCEPTED").commit();
        shadowOf(driver.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA);
        // The server's admin API creates an enrollment and returns its link under uri.
        JSONObject enrollment = admin("POST", "admin/enrollments", "{}");
        // Opened as a VIEW intent, the way a tapped enrollment link reaches the app.
        driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse(enrollment.getString("uri"))));
        await(() -> driver.current() instanceof OMAActivity && accounts().size() == 1);
        return account();
    }

    /** Serves the stand-in's policy with the given parts changed. */
    private void serve(String changes) throws Exception {
        // Fetches the server's current policy so that only the given keys change.
        JSONObject policy = admin("GET", "admin/policy", null);
        JSONObject change = new JSONObject(changes);
        // For these two parts the changes are merged key by key into the existing object, so
        // {"clientAppSettings":{"minPinLength":8}} leaves every other setting as it was;
        // getJSONObject throws if the server policy lacks the part.
        for (String part : new String[] {"clientAppSettings", "totpSettings"}) {
            JSONObject values = change.optJSONObject(part);
            for (int i = 0; values != null && i < values.names().length(); i++) {
                policy.getJSONObject(part).put(values.names().getString(i), values.get(values.names().getString(i)));
            }
        }
        // A compliancePolicy array replaces the server's whole array rather than being merged into
        // it.
        if (change.has("compliancePolicy")) {
            policy.put("compliancePolicy", change.getJSONArray("compliancePolicy"));
        }
        admin("PUT", "admin/policy", policy.toString());
    }

    /** A start once the polling period is over: the app fetches the policy. */
    private void launchPolled() throws Exception {
        driver = new AppDriver();
        // A timestamp of 1 ms after the epoch puts the last poll long in the past.
        prefs().edit().putLong("last_policy_polling_timestamp", 1).commit();
        // The app writes a newer timestamp once it has polled, which ends the wait.
        launch(() -> prefs().getLong("last_policy_polling_timestamp", 0) > 1);
    }

    private Activity launch(Callable<Boolean> done) throws Exception {
        driver.launch();
        return await(done);
    }

    /** Long-press on the first account, then the action-bar item. */
    private Activity pick(int item) throws Exception {
        OMAActivity home = (OMAActivity) driver.current();
        OTPFragment list = (OTPFragment) home.getSupportFragmentManager().findFragmentById(R.id.otpfragment);
        // Long-pressing position 0 starts the fragment's action mode.
        list.onItemLongClick(0);
        // actionMode is private, so it is read by reflection to reach the menu; renaming that
        // field breaks this helper.
        Field mode = OTPFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(list)).getMenu().performIdentifierAction(item, 0);
        return driver.settle();
    }

    private Activity openEdit() throws Exception {
        pick(R.id.action_edit_account);
        return await(() -> driver.current() instanceof AddAccountActivity);
    }

    /** Lets the app run, with the services it starts, until done (30 s at most). */
    private Activity await(Callable<Boolean> done) throws Exception {
        return driver.await(30_000, done);
    }

    private String awaitToast() throws Exception {
        // Cleared first so that a toast from an earlier step cannot end the wait.
        ShadowToast.reset();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private List<MFAAccount> accounts() {
        return OMAApplication.getInstance().getAccountDatabase().getActiveMfaAccounts();
    }

    private List<MFAAccount> deleted() {
        return OMAApplication.getInstance().getAccountDatabase().getSoftDeletedMfaAccounts();
    }

    private UserAccount pushAccount() {
        // The first push account the database returns; the tests that call it enroll a single
        // account.
        return OMAApplication.getInstance().getAccountDatabase().getPushAccounts(true).get(0);
    }

    private MFAAccount account() {
        return accounts().get(0);
    }

    private String details(MFAAccount account) {
        // The server's admin record of the device as JSON text, checked with contains.
        return admin("GET", "admin/devices/" + account.getDeviceId(), null).toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(driver.app);
    }

    /**
     * Wraps any failure in IllegalStateException so callers need not declare checked exceptions.
     */
    private JSONObject admin(String method, String path, String body) {
        try {
            return new JSONObject(AppDriver.admin(server, method, path, body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
