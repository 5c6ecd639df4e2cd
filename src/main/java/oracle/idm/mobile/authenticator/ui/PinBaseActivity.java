/*
 * Gives the PIN screens one base that their subclasses fill in: they assign the field and button
 * views, attach the shared watchers and listeners, and implement onSubmit, which both the submit
 * button and the keyboard's Done action call. Wrong PINs are counted in the default shared
 * preferences under "wrongPinCounter", and PolicyManager supplies the warning and lockout limits.
 * The lock methods register and enable or disable named authenticators in OMAuthenticationManager
 * and keep the lock type in AppSession in step with them.
 */
package oracle.idm.mobile.authenticator.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.localauth.LocalAuthCrypto;
import applock.AppSession;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.auth.local.AuthData;
import oracle.idm.mobile.auth.local.LocalAuthenticator;
import oracle.idm.mobile.auth.local.OMAuthenticationManager;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.auth.local.OMDefaultAuthenticator;
import oracle.idm.mobile.auth.local.OMFingerprintAuthenticator;
import oracle.idm.mobile.auth.local.OMPinAuthenticator;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.pin.AppLockType;
import oracle.idm.mobile.authenticator.policy.PolicyManager;
import oracle.idm.mobile.crypto.OMKeyManagerException;

/**
 * Base of the PIN screens: the fields and listeners they share, error display, the wrong-PIN
 * counter with its warning and lockout, and turning the app lock on and off.
 */
public abstract class PinBaseActivity extends BaseActivity {
    /**
     * Only the upper bound is fixed here; getMinPinLength takes the lower bound from the policy
     * instead.
     */
    private static final int MAX_PIN_LENGTH = 12;
    /**
     * The names under which the PIN and fingerprint authenticators are looked up, registered,
     * enabled and disabled; enabling and disabling must use the same name to reach the same
     * authenticator.
     */
    private static final String PIN_AUTHENTICATOR = "__default_pin_authenticator";
    private static final String FINGERPRINT_AUTHENTICATOR = "__default_fingerprint_authenticator";

    /**
     * None of these views is assigned here, but displayError uses errorText, errorContainer and
     * submitButton, so a subclass must set them before any error is shown.
     */
    EditText pinEditText;
    EditText confirmPinEditText;
    Button submitButton;
    Button secondaryButton;
    TextView errorText;
    ViewGroup errorContainer;

    /**
     * Forwards every text change to onPinChanged, which does nothing here until a subclass
     * overrides it.
     */
    final TextWatcher pinWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onPinChanged();
        }
    };

    final TextWatcher confirmPinWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onConfirmPinChanged();
        }
    };

    /**
     * Enter on a hardware keyboard arrives as IME_NULL, so both it and Done submit; returning true
     * consumes the action so the keyboard's default handling does not also run.
     */
    final TextView.OnEditorActionListener pinEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                onSubmit();
                return true;
            }
            return false;
        }
    };

    /**
     * The confirm field shares the same listener, so Done on either field submits.
     */
    final TextView.OnEditorActionListener confirmEditorListener = pinEditorListener;

    final View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSubmit();
        }
    };

    /**
     * The only way out offered is a full app data reset; the null negative listener just dismisses
     * the dialog.
     */
    final View.OnClickListener forgotPinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(PinBaseActivity.this).setTitle(R.string.forgot_pin_title)
                    .setMessage(R.string.forgot_pin_message)
                    .setPositiveButton(R.string.reset_app_data, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MFAUtility.clearAppData(getApplicationContext());
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        }
    };

    abstract void onSubmit();

    protected void onPinChanged() {
    }

    protected void onConfirmPinChanged() {
    }

    protected void cancelAndClose() {
        finish();
    }

    protected void showErrorResId(int errorResId) {
        displayError(getString(errorResId));
    }

    protected void showError(String message) {
        displayError(message);
    }

    /**
     * Re-enables submit so the user can try again, and reattaches the editor listener to the
     * confirm field when the screen has one, otherwise to the PIN field.
     */
    private void displayError(String message) {
        errorText.setText(message);
        errorContainer.setVisibility(View.VISIBLE);
        submitButton.setEnabled(true);
        (confirmPinEditText != null ? confirmPinEditText : pinEditText).setOnEditorActionListener(pinEditorListener);
    }

    /** Counts a wrong PIN: an error, a warning with the attempts left, or the lockout. */
    int onWrongPinAttempt(int count) {
        count++;
        PolicyManager policyManager = PolicyManager.getInstance();
        int maxFailures = policyManager.getMaxFailuresBeforeLockout();
        if (count >= maxFailures) {
            // The counter is cleared before the lockout, so counting starts again from zero
            // afterwards.
            clearWrongPinCounter();
            policyManager.enforceLockout(this, true, getIntent());
            finish();
            return 0;
        }
        // Only counts below the lockout limit are stored; apply writes in the background, and the
        // caller also gets the count returned.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("wrongPinCounter", count).apply();
        if (count >= policyManager.getMaxFailuresBeforeWarning()) {
            showError(getString(R.string.pin_login_failed_with_lockout_warning, maxFailures - count));
        } else {
            showErrorResId(R.string.pin_login_failed);
        }
        return count;
    }

    void clearWrongPinCounter() {
        // Removing the key, rather than writing 0, leaves no entry until the next wrong PIN.
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("wrongPinCounter").apply();
    }

    /** The shortest PIN the policy allows. */
    int getMinPinLength() {
        return PolicyManager.getInstance().getMinPinLength();
    }

    int getMaxPinLength() {
        return MAX_PIN_LENGTH;
    }

    /** Puts the fingerprint lock on top of the PIN, which it unlocks. */
    void enableFingerprintLock(String pin, OMPinAuthenticator pinAuthenticator) throws OMAuthenticationManagerException {
        // Missing hardware and having no enrolled finger both give the same
        // NO_FINGERPRINT_ENROLLED error, and nothing is changed before that check.
        FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()
                || !fingerprintManager.hasEnrolledFingerprints()) {
            throw new OMAuthenticationManagerException(OMErrorCode.NO_FINGERPRINT_ENROLLED,
                    OMErrorCode.NO_FINGERPRINT_ENROLLED.getErrorMessage());
        }
        OMAuthenticationManager manager = OMAuthenticationManager.getInstance(getApplicationContext());
        // Registration happens only once, but the authenticator is enabled on every call.
        if (manager.getAuthenticator(FINGERPRINT_AUTHENTICATOR) == null) {
            manager.registerAuthenticator(FINGERPRINT_AUTHENTICATOR, OMFingerprintAuthenticator.class);
        }
        manager.enableAuthenticator(FINGERPRINT_AUTHENTICATOR);
        OMFingerprintAuthenticator fingerprintAuthenticator =
                LocalAuthCrypto.getFingerprintAuthenticator(getApplicationContext());
        // The fingerprint authenticator is handed the PIN authenticator and the PIN itself as its
        // auth data, so it can pass the PIN on when a finger is recognised.
        fingerprintAuthenticator.setPinAuthenticator(pinAuthenticator);
        fingerprintAuthenticator.setAuthData(new AuthData(pin));
        // The lock type is set last, so an exception in any earlier step leaves AppSession's lock
        // type unchanged.
        AppSession.getInstance().setLockType(AppLockType.FINGER_PRINT);
    }

    /**
     * Turns the fingerprint lock, or the PIN lock, off. Without the PIN, the data-encryption key
     * goes back to the default authenticator, so the stored secrets stay readable.
     */
    void disableAppLock(AppLockType appLockType) throws OMAuthenticationManagerException, OMKeyManagerException {
        Context context = getApplicationContext();
        OMAuthenticationManager manager = OMAuthenticationManager.getInstance(context);
        AppSession appSession = AppSession.getInstance();
        // Turning off the fingerprint lock falls back to the PIN lock, and only when fingerprint
        // was the current type; the PIN authenticator itself is not touched.
        if (appLockType == AppLockType.FINGER_PRINT) {
            if (manager.getAuthenticator(FINGERPRINT_AUTHENTICATOR) != null) {
                manager.disableAuthenticator(FINGERPRINT_AUTHENTICATOR);
            }
            if (appSession.getLockType() == AppLockType.FINGER_PRINT) {
                appSession.setLockType(AppLockType.PIN);
            }
        } else if (appLockType == AppLockType.PIN) {
            LocalAuthenticator pinAuthenticator = manager.getAuthenticator(PIN_AUTHENTICATOR);
            // The key is handed over only when a PIN was actually set; otherwise the PIN
            // authenticator is just disabled.
            if (pinAuthenticator != null && pinAuthenticator.isAuthDataSet()) {
                PolicyManager policyManager = PolicyManager.getInstance();
                policyManager.clearPinLength();
                policyManager.cancelNextAuthentication();
                // The default authenticator takes the PIN authenticator's key before the PIN
                // authenticator is disabled below, and ensureLocalAuth is then run with it.
                OMDefaultAuthenticator defaultAuthenticator = LocalAuthCrypto.registerDefaultAuthenticator(context);
                defaultAuthenticator.setKey(LocalAuthCrypto.getPinAuthenticator(context).getKey());
                LocalAuthCrypto.ensureLocalAuth(context, defaultAuthenticator);
            }
            if (pinAuthenticator != null) {
                manager.disableAuthenticator(PIN_AUTHENTICATOR);
            }
            // The lock type becomes NONE even when no PIN authenticator was registered; any other
            // AppLockType value changes nothing.
            appSession.setLockType(AppLockType.NONE);
        }
    }
}
