/*
 * Robolectric tests that drive the authenticator through its lock features: license acceptance,
 * PIN setup, change and removal, failure warnings and lockout, fingerprint unlock, screen-capture
 * blocking, the about and help screens, and the policy-driven gate. Each test seeds accounts with
 * addAccount and policies with policy or setPolicy, then steers screens with open and enter. show
 * runs the screen lifecycles, and most assertions check the screen it returns. restart finishes
 * every screen and replaces the driver to act as a new process, and the tests expect stored
 * settings and accounts to survive it.
 */
package oracle.idm.mobile.authenticator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.authenticator.AppDriver;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.policy.PolicyManager;

@RunWith(RobolectricTestRunner.class)
public class AppProtectionTest {
    /**
     * Key stored on the test account; the tests read it back after unlocking to show the secret
     * comes out intact.
     */
    private static final String SECRET = "JBFHX9CSUMMI2IFV";
    private static final String ISSUER = "https://idcs.example";

    /**
     * Not final because restart swaps in a new AppDriver, so helpers must read this field each
     * time rather than keep a copy.
     */
    private AppDriver driver = new AppDriver();
    /**
     * Taken from the first driver and kept across restart, so every test, before and after a
     * restart, goes through this one application reference.
     */
    private final OMAApplication app = (OMAApplication) driver.app;
    /**
     * Lets tests switch fingerprint hardware on, set the enrolled count and decide whether an
     * authentication succeeds or fails.
     */
    private final ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));

    @Before
    public void setUp() {
        // Marks the license as accepted so launches skip it; commit writes synchronously, so the
        // value is stored before any test launches.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(OMAConstants.eulaStatusKey, OMAConstants.EULAStatus.ACCEPTED.name()).commit();
    }

    @Test
    public void eulaDenyLeavesTheAppAndIsKept() {
        // Without the stored status the launch must stop at the license screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(OMAConstants.eulaStatusKey).commit();
        Activity screen = driver.launch();
        assertEquals(EulaActivity.class, screen.getClass());
        screen.findViewById(R.id.denButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work the dialog button posted, so the home intent has been started before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Denying is not saved as acceptance, so a fresh start shows the license again.
        assertEquals(EulaActivity.class, restart().getClass());
    }

    @Test
    public void pinIsSetFromTheDrawerAndTheSecretsMoveUnderIt() throws Exception {
        addAccount(null);
        Activity screen = open(launch(), R.id.mnu_protect);
        ((Switch) screen.findViewById(R.id.security_pin_switch)).setChecked(true);
        screen = show();
        // Each pair is PIN and confirmation: blank, three digits against the minimum of 4, then a
        // mismatch; messages matches it index for index.
        String[][] refused = {{"", ""}, {"123", "123"}, {"1234", "1243"}};
        String[] messages = {app.getString(R.string.omautn_error_pin_blank), app.getString(R.string.omautn_min_pin_length, 4),
                app.getString(R.string.omautn_pin_mismatch)};
        for (int i = 0; i < refused.length; i++) {
            enter(screen, refused[i]);
            assertEquals(messages[i], errorOf(screen));
        }
        // Refused input leaves the setup screen on top.
        assertEquals(PinSetupActivity.class, show().getClass());
        enter(screen, "1234", "1234");
        assertEquals(AppProtectionActivity.class, show().getClass());
        screen = driver.start(new Intent(app, PinSetupActivity.class)); // a second setup screen refuses and keeps the PIN
        enter(screen, "5678", "5679");
        enter(screen, "5678", "5678");
        assertEquals(app.getString(R.string.omauth_lock_error), errorOf(screen));
        // After the PIN is set, a new process must ask for it, and until then reading accounts
        // throws, which shows the secrets are held under the PIN.
        assertEquals(PinInputActivity.class, restart().getClass());
        try {
            app.getAccountDatabase().getAllAccounts();
            fail("secrets read without the PIN");
        } catch (OMAuthenticationManagerException expected) {
        }
        enter(show(), "1234");
        assertEquals(OMAActivity.class, show().getClass());
        assertEquals(SECRET, app.getAccountDatabase().getAllAccounts().get(0).getKey());
    }

    @Test
    public void lockedAppWarnsLocksOutAndOpensWhereItWas() throws Exception {
        // Warn after 2 failures, lock out after 3, lock again on return to the foreground. Trace:
        // 1111 is failure 1 (plain message), 2222 is failure 2 (warning, 3 − 2 = 1 try left), 3333
        // is failure 3 (lockout).
        addAccount(policy("maxFailuresBeforeWarning", 2, "maxFailuresBeforeLockout", 3,
                "unlockOnAppForegroundEnabled", true, "lockoutEscalationPattern", "LINEAR"));
        setPin();
        // Turning the screen off locks the app without a restart.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Activity screen = show();
        assertEquals(PinInputActivity.class, screen.getClass());
        enter(screen, "1111");
        assertEquals(app.getString(R.string.pin_login_failed), errorOf(screen));
        screen = restart(); // the count goes on
        enter(screen, "2222");
        assertEquals(app.getString(R.string.pin_login_failed_with_lockout_warning, 1), errorOf(screen));
        assertTrue(errorOf(screen).contains("1"));
        enter(screen, "3333");
        controllerOf(show()).recreate(); // turned while locked out: one countdown, one PIN screen after it
        // After the first lockout, three more wrong PINs bring a second lockout that starts at 59
        // s. instead of 29 s.; the correct PIN then opens the accounts.
        screen = lockedOut("29 s.");
        assertEquals(1, driver.screens.stream().filter(open -> open.get() instanceof PinInputActivity).count());
        for (String pin : new String[] {"1111", "2222", "3333"}) {
            enter(screen, pin);
        }
        enter(lockedOut("59 s."), "1234");
        Activity main = show();
        assertEquals(OMAActivity.class, main.getClass());

        ActivityController<? extends Activity> mainScreen = controllerOf(main);
        mainScreen.pause().stop();
        // Waits up to 100 × 100 ms, that is ten seconds, for the app to report itself in the
        // background.
        for (int i = 0; i < 100 && !app.isInBackground(); i++) {
            Thread.sleep(100); // the app counts as left after two seconds in the background
        }
        mainScreen.restart().resume();
        screen = show();
        assertEquals(PinInputActivity.class, screen.getClass());
        enter(screen, "1234");
        // The same main screen instance comes back after the PIN, not a new one.
        assertSame(main, show());
    }

    @Test
    public void changedPinAloneOpensTheApp() throws Exception {
        addAccount(null);
        setPin();
        Activity screen = open(show(), R.id.mnu_protect);
        screen.findViewById(R.id.change_pin_button).performClick();
        screen = show();
        // Each triple is current, new and confirmation: a wrong current PIN, a new PIN of 3
        // digits, and a new PIN equal to the current one.
        String[][] refused = {{"1111", "5678", "5678"}, {"1234", "567", "567"}, {"1234", "1234", "1234"}};
        String[] messages = {app.getString(R.string.pin_login_failed), app.getString(R.string.omautn_min_pin_length, 4),
                app.getString(R.string.omauth_duplicate_pin)};
        for (int i = 0; i < refused.length; i++) {
            ((EditText) screen.findViewById(R.id.current_pin)).setText(refused[i][0]);
            enter(screen, refused[i][1], refused[i][2]);
            assertEquals(messages[i], errorOf(screen));
        }
        ((EditText) screen.findViewById(R.id.current_pin)).setText("1234");
        enter(screen, "5678", "5678");
        assertEquals(AppProtectionActivity.class, show().getClass());
        assertEquals(app.getString(R.string.omautn_pin_changed), ShadowToast.getTextOfLatestToast());

        screen = restart();
        // The old PIN no longer opens the app and leaves the PIN screen up; only the new one does,
        // and the key still reads back.
        enter(screen, "1234");
        assertEquals(PinInputActivity.class, show().getClass());
        enter(screen, "5678");
        assertEquals(OMAActivity.class, show().getClass());
        assertEquals(SECRET, app.getAccountDatabase().getAllAccounts().get(0).getKey());
    }

    @Test
    public void pinTurnedOffAfterConfirmingIt() throws Exception {
        addAccount(null);
        setPin();
        Activity protection = open(show(), R.id.mnu_protect);
        ((Switch) protection.findViewById(R.id.security_pin_switch)).setChecked(false);
        // Turning the PIN off first asks for it on a screen titled with omautn_pin_disable, then
        // returns to the same protection screen with the switch off.
        Activity screen = show();
        assertEquals(app.getString(R.string.omautn_pin_disable), screen.getTitle().toString());
        enter(screen, "1234");
        assertSame(protection, show());
        assertFalse(((Switch) protection.findViewById(R.id.security_pin_switch)).isChecked());
        // With the PIN off a new process goes straight to the accounts, and the secret is still
        // readable.
        assertEquals(OMAActivity.class, restart().getClass());
        assertEquals(SECRET, app.getAccountDatabase().getAllAccounts().get(0).getKey());
    }

    @Test
    public void fingerprintUnlocksOrFallsBackToPin() throws Exception {
        // Hardware present and a secure keyguard but no enrolled prints, so turning fingerprint on
        // is refused with a toast and the switch springs back.
        fingerprints.setIsHardwareDetected(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        setPin();
        Activity protection = open(show(), R.id.mnu_protect);
        Switch fingerprintSwitch = (Switch) protection.findViewById(R.id.security_fingerprint_switch);
        fingerprintSwitch.setChecked(true);
        assertEquals(app.getString(R.string.fingerprint_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(fingerprintSwitch.isChecked());
        // With one enrolled print, turning it on asks for the PIN first.
        fingerprints.setDefaultFingerprints(1);
        fingerprintSwitch.setChecked(true);
        enter(show(), "1234");
        assertSame(protection, show());
        assertTrue(fingerprintSwitch.isChecked());
        Switch pinSwitch = (Switch) protection.findViewById(R.id.security_pin_switch);
        // Turning the PIN off while fingerprint is on opens a dialog; cancelling it leaves the PIN
        // switch on.
        pinSwitch.setChecked(false);
        ShadowDialog.getLatestDialog().cancel(); // the back key
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pinSwitch.isChecked());

        Activity screen = restart();
        assertEquals(FingerprintActivity.class, screen.getClass());
        // A failed scan shows its message in the fingerprint dialog; a successful one needs two
        // seconds of looper time before the accounts open.
        fingerprints.authenticationFails();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.fingerprint_not_recognized),
                ((TextView) fingerprintDialog(screen).findViewById(R.id.fingerprintErrorTextView)).getText().toString());
        fingerprints.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(OMAActivity.class, show().getClass());

        // The dialog's alternate action falls back to the PIN screen.
        fingerprintDialog(restart()).findViewById(R.id.alternate_action).performClick();
        screen = show();
        assertEquals(PinInputActivity.class, screen.getClass());
        enter(screen, "1234");
        Activity main = show();
        assertEquals(OMAActivity.class, main.getClass());
        // With no prints left, the local AUTHENTICATE broadcast asks for the PIN and returns to
        // the same main screen.
        fingerprints.setDefaultFingerprints(0);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.AUTHENTICATE"));
        enter(show(), "1234");
        assertSame(main, show());
    }

    @Test
    public void screenProtectionFollowsTheSetting() {
        Activity main = launch();
        // Screen capture is blocked by default through FLAG_SECURE; switching it off and going
        // back clears the flag on the existing main screen.
        assertTrue(isSecure(main));
        Activity protection = open(main, R.id.mnu_protect);
        ((Switch) protection.findViewById(R.id.security_screen_capture_switch)).setChecked(false);
        shadowOf(protection).clickMenuItem(android.R.id.home);
        assertSame(main, show());
        assertFalse(isSecure(main));
    }

    @Test
    public void aboutShowsTheVersionAndTheEulaAndHelpItsText() {
        Activity main = launch();
        Activity about = open(main, R.id.mnu_about);
        assertTrue(AppDriver.visibleTexts(about).contains(app.getAppVersionName()));
        about.findViewById(R.id.end_user_license_button).performClick();
        Activity eula = show();
        assertEquals(EulaActivity.class, eula.getClass());
        // Opened from about, the license screen hides its accept and deny buttons.
        assertFalse(eula.findViewById(R.id.eula_button_view).isShown());
        shadowOf(eula).clickMenuItem(android.R.id.home);
        assertSame(about, show());
        shadowOf(about).clickMenuItem(android.R.id.home);
        Activity help = open(show(), R.id.mnu_help);
        WebView helpText = (WebView) help.findViewById(R.id.helpWebview);
        // Help text is loaded from the raw help.html resource.
        assertEquals("file:///android_res/raw/help.html", shadowOf(helpText).getLastLoadedUrl());
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertSame(main, show());
    }

    @Test
    public void gateChoosesTheScreenForTheLockAndPolicy() throws Exception {
        // An APP_PIN policy forces PIN setup at launch, and back does not leave the setup screen.
        addAccount(policy("deviceProtectionPolicy", "APP_PIN"));
        Activity screen = launch();
        assertEquals(PinSetupActivity.class, screen.getClass());
        screen.onBackPressed();
        assertSame(screen, show());
        enter(screen, "1234", "1234");
        assertEquals(OMAActivity.class, show().getClass());

        // Raising minPinLength to 6 makes the 4-digit PIN too short, so unlocking leads to the
        // change screen.
        setPolicy(policy("minPinLength", 6));
        enter(restart(), "1234");
        assertEquals(PinChangeActivity.class, show().getClass());

        // BIOMETRIC without hardware says it is unavailable; with hardware but no prints, setup is
        // mandatory; DEVICE_BIOMETRIC_OR_APP_PIN makes it optional and lets the user skip to the
        // PIN.
        setPolicy(policy("deviceProtectionPolicy", "BIOMETRIC"));
        assertLocked(restart(), R.string.policy_fingerprint_not_available);
        fingerprints.setIsHardwareDetected(true);
        assertLocked(restart(), R.string.policy_setup_fingerprint_mandatory);
        setPolicy(policy("deviceProtectionPolicy", "DEVICE_BIOMETRIC_OR_APP_PIN"));
        screen = restart();
        assertLocked(screen, R.string.policy_setup_fingerprint_optional);
        screen.findViewById(R.id.skipFingerprintVerification).performClick();
        enter(show(), "1234");
        assertEquals(OMAActivity.class, show().getClass());

        setPolicy(policy("deviceProtectionPolicy", "BIOMETRIC"));
        fingerprints.setDefaultFingerprints(1);
        screen = restart();
        // With a print enrolled under BIOMETRIC, the PIN screen comes first, flagged to enable
        // fingerprint; later starts go to the fingerprint screen until the prints are removed.
        assertEquals(PinInputActivity.class, screen.getClass());
        assertTrue(screen.getIntent().getBooleanExtra("enableFingerprint", false));
        enter(screen, "1234");
        assertEquals(OMAActivity.class, show().getClass());
        assertEquals(FingerprintActivity.class, restart().getClass());
        fingerprints.setDefaultFingerprints(0);
        assertLocked(restart(), R.string.policy_setup_fingerprint_mandatory);
    }

    /** The lockout screen counts down from the given time left, then the PIN screen returns. */
    private Activity lockedOut(String timeLeft) {
        // The countdown line is add_lockout_txt, a space and the time left; sixty seconds of
        // looper time let it run out.
        assertTrue(AppDriver.visibleTexts(show()).contains(app.getString(R.string.add_lockout_txt) + " " + timeLeft));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Activity screen = show();
        assertEquals(PinInputActivity.class, screen.getClass());
        return screen;
    }

    /**
     * Checks the gate stopped on the locked screen and shows the given message.
     */
    private void assertLocked(Activity screen, int message) {
        assertEquals(AppLockedActivity.class, screen.getClass());
        assertTrue(AppDriver.visibleTexts(screen).contains(app.getString(message)));
    }

    /** An account as enrolment stores it, with the policy its server gave (null: none). */
    private void addAccount(String policyJson) throws Exception {
        UserAccount account = new UserAccount();
        account.setUserName("alice");
        account.setServiceName("Example");
        account.setIssuer(ISSUER);
        account.setKey(SECRET);
        account.setPolicyJson(policyJson);
        app.getAccountDatabase().createAccount(account);
    }

    /** The built-in policy with the given client app settings changed, as a server would send it. */
    private String policy(Object... settings) throws Exception {
        // Settings are read in pairs, name then value, into clientAppSettings; each name must be a
        // String, and an odd count throws ArrayIndexOutOfBoundsException on the missing value.
        JSONObject json = new JSONObject(MFAUtility.readRawResource(app, R.raw.local_policy));
        for (int i = 0; i < settings.length; i += 2) {
            json.getJSONObject("clientAppSettings").put((String) settings[i], settings[i + 1]);
        }
        return json.toString();
    }

    private void setPolicy(String policyJson) {
        // Sent under ISSUER, the same issuer as the account addAccount stores.
        PolicyManager.getInstance().handleNewPolicy(ISSUER, policyJson);
    }

    /** Sets the PIN 1234 from the drawer, as the user does; returns the account list. */
    private Activity setPin() {
        Activity main = launch();
        Activity screen = open(main, R.id.mnu_protect);
        ((Switch) screen.findViewById(R.id.security_pin_switch)).setChecked(true);
        enter(show(), "1234", "1234");
        // After setup, show returns the protection screen, and its home button leads back to the
        // main screen.
        shadowOf(show()).clickMenuItem(android.R.id.home);
        assertSame(main, show());
        return main;
    }

    private Activity open(Activity main, int drawerItem) {
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        ((OMAActivity) main).onNavigationItemSelected(drawer.getMenu().findItem(drawerItem));
        return show();
    }

    private static void enter(Activity screen, String... pins) {
        ((EditText) screen.findViewById(R.id.pin)).setText(pins[0]);
        if (pins.length > 1) {
            ((EditText) screen.findViewById(R.id.confirm_pin)).setText(pins[1]);
        }
        screen.findViewById(R.id.omautn_submit_btn).performClick();
    }

    private static String errorOf(Activity screen) {
        return ((TextView) screen.findViewById(R.id.omautn_lock_error_text)).getText().toString();
    }

    private static android.app.Dialog fingerprintDialog(Activity screen) {
        // Throws NullPointerException if no fragment with this tag is showing.
        return ((DialogFragment) screen.getFragmentManager().findFragmentByTag("fingerprintDialogFragment")).getDialog();
    }

    private static boolean isSecure(Activity screen) {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** The app's process ends and the user starts it again. */
    private Activity restart() {
        // Finishing every screen and letting show settle them runs their teardown before the new
        // driver starts.
        for (ActivityController<? extends Activity> screen : driver.screens) {
            screen.get().finish();
        }
        show();
        driver = new AppDriver();
        return launch();
    }

    private Activity launch() {
        driver.launch();
        return show();
    }

    /**
     * Settles the app and runs the screens' lifecycles as the system does: finished and covered
     * screens pause, the top one resumes.
     */
    private Activity show() {
        // Loops because resuming the top screen can start another one, such as a gate screen,
        // which then needs the same handling.
        while (true) {
            Activity top = driver.settle();
            for (ActivityController<? extends Activity> screen : driver.screens) {
                if (screen.get().isResumed() && screen.get() != top) {
                    // Every resumed screen that is not the top one is paused, as the system pauses
                    // finished and covered screens.
                    screen.pause();
                    app.stopBackgroundTimer(); // on a device the next screen resumes right after
                }
            }
            // Returns once nothing is open or the top screen is already resumed.
            if (top == null || top.isResumed()) {
                return top;
            }
            controllerOf(top).resume();
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> screen : driver.screens) {
            if (screen.get() == activity) {
                return screen;
            }
        }
        // Only screens started by the current driver can be found; one from before a restart is no
        // longer open.
        throw new IllegalArgumentException(activity + " is not open");
    }
}
