/*
 * Prompts for the app-lock PIN and, once it is verified, carries out what the launching intent
 * asked for. The lock type in AppSession decides the authenticator, so a fingerprint lock checks
 * the same PIN text through the fingerprint authenticator. Intent extras drive the screen:
 * disablePin, disableFingerprint and verifyPin pick the title, and errorMessageId shows a message
 * on open. After success, enableFingerprint, the disable flags and reEnableFingerprint are tried
 * in that order before a plain unlock. Failed attempts pass the counter loaded from preferences to
 * onWrongPinAttempt; success resets it, clears the lockout and reschedules the next
 * authentication.
 */
package oracle.idm.mobile.authenticator.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.auth.local.OMPinAuthenticator;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.pin.AppLockType;
import oracle.idm.mobile.authenticator.policy.PolicyManager;
import oracle.idm.mobile.crypto.OMKeyManagerException;

/**
 * This Activity provides to prompt for PIN
 */

public class PinInputActivity extends PinBaseActivity {
    private static final String TAG = PinInputActivity.class.getSimpleName();

    /**
     * Failure count for this prompt. It is loaded in onCreate from the "wrongPinCounter"
     * preference and replaced by onWrongPinAttempt on each failed attempt.
     */
    private int wrongPinCounter=0;

    /**
     * Sets FLAG_SECURE when the screen-protection preference is on, which is also the case when it
     * was never stored, and clears the flag otherwise.
     */
    private void applyScreenProtection(){
        boolean isScreenProtectionEnabled = getPrefs().getBoolean("isScreenProtectionEnabled",true);
        if(isScreenProtectionEnabled)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Maps the session lock type to an authenticator. PIN and FINGER_PRINT each get their own, and
     * any other type throws IllegalStateException, which the catch below does not absorb. A lookup
     * exception is only logged and leaves null, which also ends in IllegalStateException, so
     * callers never receive null.
     */
    private LocalAuthenticator getAuthenticator() {
        AppLockType appLockType = AppSession.getInstance().getLockType();
        LocalAuthenticator authenticator = null;

        try {
            if (appLockType == AppLockType.PIN) {
                authenticator = LocalAuthCrypto.getPinAuthenticator(getApplicationContext());
            } else if (appLockType == AppLockType.FINGER_PRINT) {
                authenticator = LocalAuthCrypto.getFingerprintAuthenticator(getApplicationContext());
            } else {
                throw new IllegalStateException("appLockType is neither PIN nor FINGER_PRINT");
            }
        } catch (OMAuthenticationManagerException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (authenticator == null) {
            throw new IllegalStateException("Authenticator cannot be null here.");
        }
        return authenticator;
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
        setContentView(R.layout.omautn_pin_input);
        configureTitle();

        // verifyPin only swaps the field hint here. configureTitle reads the same extra for the
        // title.
        if(getIntent().getBooleanExtra("verifyPin", false)) {
            TextInputLayout textInputLayout =  (TextInputLayout)findViewById(R.id.pin_text_input_layout);
            textInputLayout.setHint(getString(R.string.omauth_verify_pin_hint));
        }

        pinEditText = (EditText) findViewById(R.id.pin);
        pinEditText.addTextChangedListener(pinWatcher);
        pinEditText.setOnEditorActionListener(pinEditorListener);

        submitButton = (Button) findViewById(R.id.omautn_submit_btn);
        submitButton.setOnClickListener(submitClickListener);

        secondaryButton = (Button) findViewById(R.id.forgot_pin_btn);
        secondaryButton.setOnClickListener(forgotPinClickListener);
        errorText = (TextView) findViewById(R.id.omautn_lock_error_text);
        errorContainer = (ViewGroup) findViewById(R.id.omautn_lock_error_container);
        // -1 means no message. Any other resource id is shown as soon as the screen opens.
        int errorMessageId = getIntent().getIntExtra("errorMessageId", -1);
        if(errorMessageId!=-1){
            showErrorResId(errorMessageId);
        }
        wrongPinCounter = PreferenceManager.getDefaultSharedPreferences(this).getInt("wrongPinCounter",0);
    }
    /**
     * The disable flags take precedence: both set, either one alone, then verifyPin, then the
     * default title. Only the disable cases show the up button. For example, disablePin true with
     * verifyPin true gets the PIN-disable title and an up button.
     */
    private void configureTitle() {
        boolean disablePin = getIntent().getBooleanExtra("disablePin", false);
        boolean disableFp = getIntent().getBooleanExtra("disableFingerprint", false);
        boolean verifyPin = getIntent().getBooleanExtra("verifyPin", false);
        if (disablePin && disableFp) {
            setTitle(R.string.omautn_pin_fp_disable_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (disablePin && (!disableFp)) {
            setTitle(R.string.omautn_pin_disable);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else if ((!disablePin) && disableFp) {
            setTitle(R.string.omautn_fp_disable_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else if(verifyPin){
            setTitle(R.string.omautn_enter_pin);
        } else {
            setTitle(R.string.omautn_pin_title);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Finishes directly, without the cancellation broadcast that onBackPressed sends.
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
        // Runs on every resume, so a screen-protection change made elsewhere applies when the user
        // returns.
        applyScreenProtection();
        super.onResume();
    }

    /**
     * Hides the soft keyboard, then hands control back through resumeOriginalIntent instead of
     * finishing.
     */
    @Override
    protected void cancelAndClose() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(pinEditText.getWindowToken(), 0);
        resumeOriginalIntent();
    }

    @Override
    void onSubmit() {
        // Submission controls are disabled first, so the same input cannot be sent twice.
        submitButton.setEnabled(false);
        pinEditText.setOnEditorActionListener(null);
        boolean authenticated;
        String pin = pinEditText.getText().toString();
        // The field is cleared right after reading, whatever the outcome, so the typed PIN does
        // not stay on screen.
        pinEditText.setText("");
        if (TextUtils.isEmpty(pin)) {
            showErrorResId(R.string.omautn_error_pin_blank);
            return;
        }
        // Can throw IllegalStateException when the session lock type is neither PIN nor
        // fingerprint.
        LocalAuthenticator authenticator = getAuthenticator();
        authenticated = false;
        try {
            Log.v(TAG, "Authenticator used for authentication: " + authenticator.getClass().getSimpleName());
            AuthData authData = new AuthData(pin);
            authenticated = authenticator.authenticate(authData);
        } catch (OMAuthenticationManagerException e) {
            // treated as a failed attempt
        }

        if (!authenticated) {
            // A wrong PIN or any authentication exception lands here. The counter returned by
            // onWrongPinAttempt is kept for the next try.
            wrongPinCounter = onWrongPinAttempt(wrongPinCounter);
        }else {
            // Success is announced locally before the follow-up action, so listeners hear of it
            // even if that action fails.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.AUTHENTICATION_SUCCESSFUL"));
            PolicyManager policyManager = PolicyManager.getInstance();
            policyManager.scheduleNextAuthentication();
            wrongPinCounter = 0;
            clearWrongPinCounter();
            policyManager.clearLockout();
            // RESULT_OK is set once the PIN is verified, whether or not the requested enable or
            // disable step then succeeds.
            setResult(Activity.RESULT_OK);
            boolean disablePin = getIntent().getBooleanExtra("disablePin", false);
            boolean disableFp = getIntent().getBooleanExtra("disableFingerprint", false);
            boolean enableFp = getIntent().getBooleanExtra("enableFingerprint", false);
            boolean requestForReEnroll = getIntent().getBooleanExtra("reEnableFingerprint", false);

            // Only one follow-up runs, in this order: enable fingerprint, disable one or both
            // locks, re-enroll fingerprint, otherwise a plain unlock.
            if (enableFp) {
                try {
                    OMPinAuthenticator pinAuthenticator = LocalAuthCrypto.getPinAuthenticator(getApplicationContext());
                    // Uses the verified PIN text to set up fingerprint unlock. On failure the
                    // screen stays open with an error, and an error code for no enrolled
                    // fingerprint gets its own message.
                    enableFingerprintLock(pin, pinAuthenticator);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.ACTION_FINGERPRINT_ENABLED"));
                    resumeOriginalIntent();
                } catch (OMAuthenticationManagerException e) {
                    Log.d(TAG, e.getMessage(), e);
                    if (e.getErrorCode().equals(OMErrorCode.NO_FINGERPRINT_ENROLLED.getErrorCode())) {
                        showErrorResId(R.string.omautn_error_msg_starting_fp_auth);
                    } else {
                        showErrorResId(R.string.omauth_lock_error);
                    }
                }
            } else if (disablePin || disableFp){
                Toast toast;
                try {
                    // With both flags set, the fingerprint lock is disabled before the PIN lock.
                    // If either call throws, no toast is shown and the screen stays open with the
                    // lock error.
                    if (disablePin && disableFp) {
                        disableAppLock(AppLockType.FINGER_PRINT);
                        disableAppLock(AppLockType.PIN);
                        toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.omautn_disable_pin_fp), Toast.LENGTH_LONG);
                    } else if (disablePin) {
                        disableAppLock(AppLockType.PIN);
                        toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.omautn_disable_pin), Toast.LENGTH_LONG);
                    } else {
                        disableAppLock(AppLockType.FINGER_PRINT);
                        toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.omautn_disable_fp), Toast.LENGTH_LONG);
                    }
                    toast.show();
                    resumeOriginalIntent();
                } catch (OMAuthenticationManagerException | OMKeyManagerException e) {
                    Log.e(TAG, e.getMessage(), e);
                    showErrorResId(R.string.omauth_lock_error);
                }
            } else if (requestForReEnroll) {
                try {
                    // Re-enrolment removes the fingerprint lock and sets it up again with the
                    // verified PIN. Unlike the enable path, a failure only shows a toast, and the
                    // original intent is resumed either way.
                    disableAppLock(AppLockType.FINGER_PRINT);

                    OMPinAuthenticator pinAuthenticator =
                            LocalAuthCrypto.getPinAuthenticator(getApplicationContext());
                    enableFingerprintLock(pin, pinAuthenticator);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.ACTION_FINGERPRINT_ENABLED"));
                } catch (OMAuthenticationManagerException | OMKeyManagerException e) {
                    Log.e(TAG, e.getMessage(), e);
                    Toast.makeText(this, R.string.omauth_fp_re_enroll_failed, Toast.LENGTH_LONG).show();
                }
                resumeOriginalIntent();
            } else {
                // Plain unlock: the keyboard is hidden and the interrupted screen is resumed.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pinEditText.getWindowToken(), 0);
                resumeOriginalIntent();
            }
        }
    }

    /**
     * Base class hook for edits to the PIN field. It hides the error banner, changing visibility
     * only when the banner is not already invisible.
     */
    @Override
    protected void onPinChanged() {
        if (errorContainer.getVisibility() != View.INVISIBLE) {
            errorContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handled exactly like an edit to the PIN field.
     */
    @Override
    protected void onConfirmPinChanged() {
        onPinChanged();
        return;
    }

    /**
     * With doNothingOnBackPressed set, back is ignored entirely: no cancellation broadcast is sent
     * and the screen stays open. Otherwise listeners are told the prompt was cancelled before the
     * default back handling runs.
     */
    @Override
    public void onBackPressed() {
        if(!getIntent().getBooleanExtra("doNothingOnBackPressed", false)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.AUTHENTICATION_CANCELLED"));
            super.onBackPressed();
        }
    }
}
