/*
 * Lets the user replace an existing app-lock PIN after proving the current one. onSubmit checks
 * the three fields and authenticates the current PIN through the default PIN authenticator. It
 * then writes the new PIN through the fingerprint authenticator when fingerprint auth data exists,
 * or directly through the PIN authenticator otherwise. finishPinChange records the new length,
 * reschedules authentication and closes or resumes the screen. The wrong-attempt count is read
 * from default shared preferences in onCreate and passed through onWrongPinAttempt on each failed
 * check. A successful check resets that count and clears the lockout before any update is tried.
 */
package oracle.idm.mobile.authenticator.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.LocalBroadcastManager;
import oracle.idm.mobile.auth.local.AuthData;
import oracle.idm.mobile.auth.local.OMAuthenticationManager;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.auth.local.OMFingerprintAuthenticator;
import oracle.idm.mobile.auth.local.OMPinAuthenticator;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.policy.PolicyManager;
import oracle.idm.mobile.crypto.OMKeyManagerException;
import oracle.idm.mobile.crypto.OMSecureStorageException;

/**
 * This Activity provides the interface for allowing the user to change the PIN
 */

public class PinChangeActivity extends PinBaseActivity{
    private static final String TAG = PinChangeActivity.class.getSimpleName();

    /**
     * Holds the PIN the user already has. Its text is authenticated before any change, and it is
     * also compared with the new PIN to reject reuse.
     */
    protected EditText currentPinField;

    /**
     * Running count of failed current-PIN checks. It starts from the stored "wrongPinCounter"
     * preference in onCreate and is replaced by whatever onWrongPinAttempt returns.
     */
    private int wrongPinCounter=0;

    /**
     * Hides the error banner as soon as the current-PIN text changes. The new and confirm fields
     * use the base class watchers instead.
     */
    private TextWatcher hideErrorWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            hideErrorMessage();
        }
    };
    /**
     * Reads the screen-protection preference, which counts as enabled when it has never been
     * stored. When enabled, FLAG_SECURE keeps the window out of screenshots and the recent-apps
     * preview; when disabled, the flag is cleared.
     */
    private void applyScreenProtection(){
        boolean isScreenProtectionEnabled = getPrefs().getBoolean("isScreenProtectionEnabled",true);
        if(isScreenProtectionEnabled)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }


    /**
     * Default shared preferences of the app. The same store holds the screen-protection flag and
     * the wrong-PIN counter.
     */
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
        setContentView(R.layout.omautn_pin_change);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        currentPinField = (EditText) findViewById(R.id.current_pin);
        currentPinField.addTextChangedListener(hideErrorWatcher);
        submitButton = (Button) findViewById(R.id.omautn_submit_btn);
        submitButton.setOnClickListener(submitClickListener);
        pinEditText = (EditText) findViewById(R.id.pin);
        confirmPinEditText = (EditText) findViewById(R.id.confirm_pin);
        pinEditText.addTextChangedListener(pinWatcher);
        confirmPinEditText.addTextChangedListener(confirmPinWatcher);
        confirmPinEditText.setOnEditorActionListener(confirmEditorListener);
        errorText = (TextView) findViewById(R.id.omautn_lock_error_text);
        errorContainer = (ViewGroup) findViewById(R.id.omautn_lock_error_container);
        // Restores a previously stored failure count, or 0 when none was stored.
        wrongPinCounter = PreferenceManager.getDefaultSharedPreferences(this).getInt("wrongPinCounter", 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar up button only finishes the screen and changes nothing.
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
        // Runs on every resume, so a preference change made while this screen was in the
        // background takes effect on return.
        applyScreenProtection();
        super.onResume();
    }
    /**
     * FingerprintManager exists only from API 23, so this method, which reads it, is annotated for
     * that level.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    void onSubmit() {
        // Submit and the keyboard done action are switched off before anything else, so this input
        // cannot be submitted again while it is handled. This method does not switch them back on
        // itself.
        submitButton.setEnabled(false);
        confirmPinEditText.setOnEditorActionListener(null);
        String currentPin = currentPinField.getText().toString();
        String pin = pinEditText.getText().toString();
        String confirmPin = confirmPinEditText.getText().toString();
        // Checks run in order: blank current PIN, blank new or confirm field, minimum length,
        // maximum length, then match. Only the first failing rule is reported.
        if (TextUtils.isEmpty(currentPin)) {
            showErrorResId(R.string.omautn_error_current_pin_blank);
            return;
        } else if (TextUtils.isEmpty(pin) || TextUtils.isEmpty(confirmPin)) {
            showErrorResId(R.string.omautn_error_pin_blank);
            return;
        }
        // The value from getMinPinLength is used as the minimum PIN length here. For example, with
        // a limit of 4, "123" is rejected and "1234" passes this check.
        int minPinLength = getMinPinLength();
        // Lengths above this limit are rejected. For example, a limit of 8 rejects a 9-digit PIN.
        int maxPinLimit = getMaxPinLength();
        if (pin.length() < minPinLength || confirmPin.length() < minPinLength) {
            showError(String.format(getResources().getString(R.string.omautn_min_pin_length), minPinLength));
        }else if(maxPinLimit < pin.length() || maxPinLimit < confirmPin.length()){
            showError(getResources().getString(R.string.omautn_max_pin_length, maxPinLimit));
        }else if (!pin.equals(confirmPin)) {
            showErrorResId(R.string.omautn_pin_confirm_mismatch);
        } else {
            OMPinAuthenticator pinAuthenticator = null;
            OMFingerprintAuthenticator fingerprintAuthenticator = null;
            try {
                OMAuthenticationManager omAuthenticationManager =
                        OMAuthenticationManager.getInstance(getApplicationContext());

                // Both authenticators are looked up by their fixed registered names. If the PIN
                // lookup succeeded and the fingerprint lookup then throws, the PIN authenticator
                // is kept and fingerprint support is dropped for this change.
                pinAuthenticator =
                        (OMPinAuthenticator) omAuthenticationManager.getAuthenticator
                                ("__default_pin_authenticator");
                fingerprintAuthenticator = (OMFingerprintAuthenticator)  omAuthenticationManager.getAuthenticator
                        ("__default_fingerprint_authenticator");
            } catch (OMAuthenticationManagerException e) {
                Log.d(TAG, "To be ignored: " + e.getMessage(), e);
                fingerprintAuthenticator = null;
            }

            // This is null when the manager or the PIN lookup failed. The current PIN cannot be
            // verified then, so the screen fails with an exception.
            if (pinAuthenticator == null) {
                throw new IllegalStateException("PIN Authenticator cannot be null here.");
            }

            // Both PINs are wrapped once and reused for the authentication and for the update
            // calls below.
            AuthData existingAuthData = new AuthData(currentPin);
            AuthData newAuthData = new AuthData(pin);


            boolean authenticated = false;
            try {
                // The authenticator is initialized before use. An exception from initialize or
                // authenticate is logged and leaves authenticated false, so it counts as a wrong
                // PIN.
                pinAuthenticator.initialize(getApplicationContext(),
                        "__default_pin_authenticator",
                        null);
                authenticated = pinAuthenticator.authenticate(existingAuthData);
            } catch (OMAuthenticationManagerException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            if (!authenticated) {
                // Returns before any update, so a wrong current PIN never changes stored data.
                wrongPinCounter = onWrongPinAttempt(wrongPinCounter);
                return;
            }else {
                // A correct current PIN resets the failure count in memory and in storage and
                // lifts any lockout, even if the new PIN is rejected afterwards.
                wrongPinCounter = 0;
                clearWrongPinCounter();
                PolicyManager.getInstance().clearLockout();
            }

            // The comparison comes after authentication, so reusing the current PIN still counts
            // as a successful check. For example, with current and new both "1234", the counter is
            // cleared and then the duplicate error is shown.
            if(currentPin.equals(pin)){
                showErrorResId(R.string.omauth_duplicate_pin);
                return;
            }
            boolean updated = false;

            // When fingerprint auth data exists, the new PIN goes through the fingerprint
            // authenticator. Otherwise only the PIN authenticator's data is changed.
            if (fingerprintAuthenticator != null &&
                    fingerprintAuthenticator.isAuthDataSet()) {
                FingerprintManager fm = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                final boolean isHardwareAvailable = fm.isHardwareDetected();

                // If fingerprint unlock is set up but there is no sensor or no enrolled finger,
                // the change is abandoned with an error. There is no fallback to a plain PIN
                // update.
                if (isHardwareAvailable && fm.hasEnrolledFingerprints()) {
                    try {
                        fingerprintAuthenticator.initialize(getApplicationContext(),
                                "__default_fingerprint_authenticator",
                                null);

                        // Links the PIN authenticator to the fingerprint authenticator before
                        // updateAuthData, which receives both the old and the new PIN.
                        fingerprintAuthenticator.setPinAuthenticator(pinAuthenticator);
                        Log.v(TAG, "Going to update fingerprint auth data");
                        fingerprintAuthenticator.updateAuthData(existingAuthData,
                                newAuthData);
                        // only if the above statement succeeds
                        updated = true;
                    } catch (OMKeyManagerException | OMAuthenticationManagerException e) {
                        Log.e(TAG, e.getMessage(), e);
                        showErrorResId(R.string.omautn_update_pin_failed);
                        // Returns after showing its own error, so the generic failure message
                        // below is not shown again.
                        return;
                    }
                } else {
                    Log.e(TAG, "AppLockType is FINGER_PRINT. But, there are no enrolled fingerprints");
                    showErrorResId(R.string.omautn_error_msg_starting_fp_auth);
                    return;
                }
            } else {
                try {
                    // Used when no fingerprint data exists. An exception leaves updated false and
                    // is reported below.
                    pinAuthenticator.changeAuthData(existingAuthData,
                            newAuthData);
                    // only if the above statement succeeds
                    updated = true;
                } catch (OMAuthenticationManagerException |
                        OMKeyManagerException e) {
                    Log.e(TAG, "New pin failed.", e);
                }
            }
            if(!updated){
                showErrorResId(R.string.omautn_update_pin_failed);
                return;
            }
            // Reached only after one of the two update paths succeeded.
            finishPinChange();
        }
    }
    /**
     * Completes a successful change. It stores the new PIN's length, reschedules the next
     * authentication, broadcasts the change locally, shows a toast and sets RESULT_OK before
     * leaving.
     */
    private void finishPinChange() {
        try {
            // pinEditText still holds the new PIN, so its length is the new PIN's length. The new
            // PIN is already in place by now. If storing fails, the method shows an error and
            // stays on this screen without broadcasting.
            PolicyManager.getInstance().storePinLength(pinEditText.length());
        } catch (OMSecureStorageException | OMAuthenticationManagerException | OMKeyManagerException e) {
            Log.e(TAG, e.getMessage(), e);
            showErrorResId(R.string.omauth_lock_error);
            return;
        }

        PolicyManager.getInstance().scheduleNextAuthentication();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.ACTION_PIN_CHANGED"));
        Toast.makeText(this, R.string.omautn_pin_changed, Toast.LENGTH_LONG).show();
        setResult(Activity.RESULT_OK);
        // The caller may pass the intent of the screen it came from. That intent is resumed only
        // when it targets OMAActivity, with class names compared ignoring case. A missing extra or
        // a missing component just finishes this screen.
        Intent currentActivityIntent =
                getIntent().getParcelableExtra("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT");
        if (currentActivityIntent != null &&
                currentActivityIntent.getComponent() != null &&
                OMAActivity.class.getName().equalsIgnoreCase(currentActivityIntent.getComponent().getClassName())) {
            resumeOriginalIntent();
        } else {
            finish();
        }
    }
    /**
     * Changes visibility only when the banner is not already invisible, so repeated keystrokes
     * cause no redundant view updates.
     */
    private void hideErrorMessage() {
        if (errorContainer.getVisibility() != View.INVISIBLE) {
            errorContainer.setVisibility(View.INVISIBLE);
        }
    }
}
