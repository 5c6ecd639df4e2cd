/*
 * Creates the first app-lock PIN, optionally enabling fingerprint unlock in the same step.
 * onSubmit validates the two fields and makes sure the default PIN authenticator is registered and
 * enabled. It refuses to continue if that authenticator already holds a PIN. Otherwise it keys the
 * authenticator from the default authenticator, stores the PIN and authenticates it once as a
 * check before committing. It then either enables fingerprint or sets the session lock type to
 * PIN, records the PIN length and broadcasts the result. When the doNothingOnBackPressed extra is
 * set, back is ignored and the up button is hidden, so the screen can only be left through setup.
 */
package oracle.idm.mobile.authenticator.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import applock.AppSession;
import app.localauth.LocalAuthCrypto;
import android.support.v4.content.LocalBroadcastManager;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.auth.local.AuthData;
import oracle.idm.mobile.auth.local.LocalAuthenticator;
import oracle.idm.mobile.auth.local.OMAuthenticationManager;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.auth.local.OMDefaultAuthenticator;
import oracle.idm.mobile.auth.local.OMPinAuthenticator;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.pin.AppLockType;
import oracle.idm.mobile.authenticator.policy.PolicyManager;
import oracle.idm.mobile.crypto.OMKeyManagerException;
import oracle.idm.mobile.crypto.OMSecureStorageException;

/**
 * This Activity provides to create the PIN
 */

public class PinSetupActivity extends PinBaseActivity {
    private static final String TAG = PinSetupActivity.class.getSimpleName();

    /**
     * Disables fingerprint and then PIN locking in separate try blocks, so a failure on the first
     * still lets the second run. Each failure is only logged at debug level.
     */
    private void resetLockTypes() {
        try {
            disableAppLock(AppLockType.FINGER_PRINT);
        } catch (OMAuthenticationManagerException | OMKeyManagerException e) {
            Log.d(TAG, e.getMessage(), e);
        }
        try {
            disableAppLock(AppLockType.PIN);
        } catch (OMAuthenticationManagerException | OMKeyManagerException e) {
            Log.d(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sets FLAG_SECURE when the screen-protection preference is on or was never stored, and clears
     * it otherwise.
     */
    private void applyScreenProtection(){
        boolean isScreenProtectionEnabled = getPrefs().getBoolean("isScreenProtectionEnabled", true);
        if(isScreenProtectionEnabled)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }


    public SharedPreferences getPrefs(){
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Called when the activity is first created
     * @param savedInstanceState {@link Bundle} containing saved instance state of Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.omautn_pin_setup);
        // The up button stays hidden when doNothingOnBackPressed is set, matching onBackPressed,
        // which ignores back in that case.
        if(!getIntent().getBooleanExtra("doNothingOnBackPressed", false)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        submitButton = (Button) findViewById(R.id.omautn_submit_btn);
        submitButton.setOnClickListener(submitClickListener);
        pinEditText = (EditText) findViewById(R.id.pin);
        confirmPinEditText = (EditText) findViewById(R.id.confirm_pin);
        pinEditText.addTextChangedListener(pinWatcher);
        confirmPinEditText.addTextChangedListener(confirmPinWatcher);
        confirmPinEditText.setOnEditorActionListener(confirmEditorListener);
        errorText = (TextView) findViewById(R.id.omautn_lock_error_text);
        errorContainer = (ViewGroup) findViewById(R.id.omautn_lock_error_container);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is resumed
     */
    @Override
    synchronized public void onResume() {
        applyScreenProtection();
        super.onResume();
    }

    @Override
    void onSubmit() {
        // Disables submission first, so one PIN cannot be submitted twice.
        submitButton.setEnabled(false);
        confirmPinEditText.setOnEditorActionListener(null);
        String pin = pinEditText.getText().toString();
        String confirmPin = confirmPinEditText.getText().toString();
        // Checks run blank, minimum length, maximum length, then match, and only the first failure
        // is shown. For example, with a minimum of 4, "12" against "123456" reports the minimum
        // length rather than the mismatch.
        if (TextUtils.isEmpty(pin) || TextUtils.isEmpty(confirmPin)) {
            super.showErrorResId(R.string.omautn_error_pin_blank);
            return;
        }

        // The same length rules as PIN change apply. The value from getMinPinLength is the minimum
        // length, and getMaxPinLength is the maximum.
        int minPinLength = getMinPinLength();
        int maxPinLimit = getMaxPinLength();
        if (pin.length() < minPinLength || confirmPin.length() < minPinLength) {
            super.showError(String.format(getResources().getString(R.string.omautn_min_pin_length), minPinLength));
        }else if(maxPinLimit < pin.length() || maxPinLimit < confirmPin.length()){
            super.showError(getResources().getString(R.string.omautn_max_pin_length, maxPinLimit));
        } else if (!pin.equals(confirmPin)) {
            super.showErrorResId(R.string.omautn_pin_mismatch);
        } else {
            // Without the manager nothing can be set up. The overridden error method is used here,
            // so the lock types are also reset.
            OMAuthenticationManager omAuthenticationManager = null;

            try {
                omAuthenticationManager
                        = OMAuthenticationManager.getInstance(getApplicationContext());
            } catch (OMAuthenticationManagerException e) {
                Log.e(TAG, e.getMessage(), e);
                showErrorResId(R.string.omauth_lock_error);
                return;
            }

            // A lookup exception is ignored and treated like an unregistered authenticator, which
            // the next block then registers.
            LocalAuthenticator pinAuthenticator = null;
            try {
                pinAuthenticator =
                        omAuthenticationManager.getAuthenticator(
                                "__default_pin_authenticator");
            } catch (OMAuthenticationManagerException e) {
                Log.d(TAG, "To be ignored: " + e.getMessage(), e);
            }

            PolicyManager policyManager = PolicyManager.getInstance();
            try {
                // First-time setup registers OMPinAuthenticator under the default name, enables it
                // and fetches the instance again. The cast at the fingerprint step below relies on
                // this name being mapped to that class.
                if (pinAuthenticator == null) {
                    omAuthenticationManager.registerAuthenticator("__default_pin_authenticator",
                            OMPinAuthenticator.class);
                    omAuthenticationManager.enableAuthenticator("__default_pin_authenticator");
                    pinAuthenticator =
                            omAuthenticationManager.getAuthenticator(
                                    "__default_pin_authenticator");

                }

                // Initialized before isAuthDataSet, setKey and setAuthData are used on it.
                pinAuthenticator.initialize(getApplicationContext(),
                        "__default_pin_authenticator",
                        null);


                // Setup refuses to overwrite an existing PIN, and leaves its lock types on. Changing
                // it must go through the current-PIN check on the change screen.
                if (pinAuthenticator.isAuthDataSet()) {
                    Log.e(TAG, "PIN is already set. So, it cannot be set again. PIN can only be changed now.");
                    super.showErrorResId(R.string.omauth_lock_error);
                    return;
                }

                // The default authenticator supplies the PIN authenticator's key. ensureLocalAuth
                // prepares it first, and its state is committed only after the new PIN
                // authenticates.
                OMDefaultAuthenticator defaultAuthenticator =
                        LocalAuthCrypto.registerDefaultAuthenticator(getApplicationContext());

                LocalAuthCrypto.ensureLocalAuth(getApplicationContext(),
                        defaultAuthenticator);
                pinAuthenticator.setKey(defaultAuthenticator.getKey());
                AuthData authData = new AuthData(pin);
                pinAuthenticator.setAuthData(authData);

                Log.i(TAG, "authData set successfully");

                // Authenticating with the data just stored confirms the PIN works before anything
                // is committed. A false result aborts with the lock error, which also resets the
                // lock types.
                boolean authenticated = pinAuthenticator.authenticate(authData);

                Log.i(TAG, "authenticated = " + authenticated);
                if (!authenticated) {
                    showErrorResId(R.string.omauth_lock_error);
                    return;
                } else {
                    // Commit and scheduling happen only after a successful check.
                    defaultAuthenticator.commit();
                    policyManager.scheduleNextAuthentication();
                }
            } catch (OMAuthenticationManagerException
                    | OMKeyManagerException e) {
                Log.e(TAG, e.getMessage(), e);
                showErrorResId(R.string.omauth_lock_error);
                return;
            }

            // With enableFingerprint, the fingerprint lock is set up from the new PIN and the
            // length is stored afterwards. Any exception shows an error through this class's
            // override, which runs resetLockTypes and so also disables the PIN lock.
            if (getIntent().getBooleanExtra("enableFingerprint", false)) {
                try {
                    enableFingerprintLock(pin, (OMPinAuthenticator) pinAuthenticator);
                    policyManager.storePinLength(pin.length());
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.omautn_pin_set), Toast.LENGTH_LONG).show();
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.ACTION_FINGERPRINT_ENABLED"));
                    resumeOriginalIntent();
                } catch (OMAuthenticationManagerException e) {
                    Log.d(TAG, e.getMessage(), e);
                    // An error code for no enrolled fingerprint gets its own message. Other
                    // authentication errors share the generic lock error.
                    if (e.getErrorCode().equals(OMErrorCode.NO_FINGERPRINT_ENROLLED.getErrorCode())) {
                        showErrorResId(R.string.omautn_error_msg_starting_fp_auth);
                    } else {
                        showErrorResId(R.string.omauth_lock_error);
                    }
                } catch (OMSecureStorageException | OMKeyManagerException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showErrorResId(R.string.omauth_lock_error);
                }
            } else {
                // Without fingerprint, the session lock type becomes PIN before the length is
                // stored. If storing then fails, the overridden error method disables the lock
                // types again.
                AppSession.getInstance().setLockType(AppLockType.PIN);
                try {
                    policyManager.storePinLength(pin.length());
                } catch (OMSecureStorageException | OMAuthenticationManagerException | OMKeyManagerException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showErrorResId(R.string.omauth_lock_error);
                    return;
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.omautn_pin_set), Toast.LENGTH_LONG).show();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.ACTION_PIN_ENABLED"));
                resumeOriginalIntent();
            }
        }
    }

    @Override
    protected void onPinChanged() {
        if (errorContainer.getVisibility() != View.INVISIBLE) {
            errorContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onConfirmPinChanged() {
        onPinChanged();
        return;
    }

    /**
     * An error shown through these also disables both lock types, so a failed attempt does not
     * leave a half-set lock behind. Validation messages, and the refusal of an existing PIN, are
     * shown without this and leave the lock types as they are.
     */
    @Override
    protected void showErrorResId(int errorResId) {
        super.showErrorResId(errorResId);
        resetLockTypes();
    }

    @Override
    protected void showError(String msg) {
        super.showError(msg);
        resetLockTypes();
    }

    @Override
    public void onBackPressed() {
        if(!getIntent().getBooleanExtra("doNothingOnBackPressed", false)) {
            super.onBackPressed();
        }
    }
}
