/*
 * Lets the user turn PIN and fingerprint protection on and off, change the PIN, and toggle a
 * screen-capture preference. The protection switches do not change protection themselves. Instead
 * they start PinSetupActivity, PinChangeActivity or PinInputActivity (for a result, request code
 * 1) with flags describing the change. onResume then reads the real state back from the default
 * PIN and fingerprint authenticators and sets the switches to match. PolicyManager checks can
 * refuse a change and flip the switch back. The restoringState flag keeps the switch listeners
 * idle while saved view state is restored.
 */
package oracle.idm.mobile.authenticator.ui;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import oracle.idm.mobile.auth.local.LocalAuthenticator;
import oracle.idm.mobile.auth.local.OMAuthenticationManager;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.policy.Policy;
import oracle.idm.mobile.authenticator.policy.PolicyManager;

/**
 * This activity provides the UI to display options for protection of the application. It allows
 * user to enable or disable PIN and fingerprint protection, change the PIN and toggle screen
 * capture protection.
 */
public class AppProtectionActivity extends AuthenticationBaseActivity {

    private final static String TAG = AppProtectionActivity.class.getSimpleName();

    /**
     * Looked up and initialized again on each onResume; null if the manager has no authenticator
     * under that name.
     */
    private LocalAuthenticator pinAuthenticator;
    private LocalAuthenticator fingerprintAuthenticator;

    private Button pinChangeButton;
    private Switch pinSwitch;
    private Switch fingerprintSwitch;

    /**
     * Cached from the authenticators in onResume and read by the switch listeners to pick a flow.
     * They keep their previous value when an authenticator is missing or the lookup throws.
     */
    private boolean pinEnabled;
    private boolean fingerprintEnabled;
    /**
     * True only inside onRestoreInstanceState, where restoring the switches' checked state would
     * otherwise reach the listeners and launch PIN screens.
     */
    private boolean restoringState;

    /**
     * Fingerprint needs API 23 or later, detected hardware, a secure lock screen and at least one
     * enrolled fingerprint. If any is missing, the switch is turned back off with a toast. The
     * toast is android_unsupported_version below API 23 or without hardware, and
     * fingerprint_unavailable otherwise. When all hold, fingerprint is enabled through the PIN
     * flow: the existing PIN is verified if one is set, or a PIN is set up first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void enableFingerprintIfAvailable() {
        boolean fingerprintUnsupported = false;
        boolean fingerprintHardwareMissing = false;
        //Enable fingerprint switch button only if below mentioned three cases are true
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            fingerprintUnsupported = true;
            fingerprintHardwareMissing = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected()) {
                fingerprintUnsupported = true;
                fingerprintHardwareMissing = true;
            } else {
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (keyguardManager == null || !keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints())
                    fingerprintUnsupported = true;
            }
        }

        if (fingerprintUnsupported) {
            fingerprintSwitch.setCheckedSilently(false, false);
            Toast.makeText(AppProtectionActivity.this, fingerprintHardwareMissing ?
                    R.string.android_unsupported_version : R.string.fingerprint_unavailable, Toast.LENGTH_LONG).show();
        } else {
            if (pinEnabled)
                startPinInput(true, false, false);
            else
                startPinSetup(true);
        }
    }

    /**
     * Used when the PIN is turned off while fingerprint is on. OK verifies the PIN with both
     * disablePin and disableFingerprint set, so both protections are removed together. Cancel, or
     * cancelling the dialog, puts the PIN switch back on.
     */
    private void showDisablePinDialog() {
        final AlertDialog disablePinDialog = new AlertDialog.Builder(AppProtectionActivity.this).create();
        disablePinDialog.setCanceledOnTouchOutside(false);
        LayoutInflater disablePinDialogLayoutInflater = getLayoutInflater();
        View disablePinDialogView = disablePinDialogLayoutInflater.inflate(R.layout.disable_pin_dialog, null);
        disablePinDialog.setView(disablePinDialogView);
        Button disablePinButton = (Button) disablePinDialogView.findViewById(R.id.okButton1);
        disablePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPinInput(false, true, true);
                disablePinDialog.dismiss();
            }
        });
        Button disablePinCancelButton = (Button) disablePinDialogView.findViewById(R.id.cancelButton1);
        disablePinCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinSwitch.setCheckedSilently(true, false);
                disablePinDialog.dismiss();
            }
        });
        // The back key cancels the dialog; the switch is restored as on Cancel.
        disablePinDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pinSwitch.setCheckedSilently(true, false);
            }
        });
        disablePinDialog.show();
    }

    /**
     * Not started for a result; the new state is picked up by onResume when the user comes back.
     */
    private void startPinSetup(boolean enableFingerprint) {
        // Start pin settings wizard with enableFingerprint parameter.
        Intent intent = new Intent(this, PinSetupActivity.class);
        intent.putExtra("enableFingerprint", enableFingerprint);
        this.startActivity(intent);
    }

    public void openPinChange() {
        Intent intent = new Intent(AppProtectionActivity.this, PinChangeActivity.class);
        startActivity(intent);
    }

    /**
     * The three flags pass through unchanged as extras. This class uses (true,false,false) to add
     * fingerprint, (false,true,false) to remove the PIN, (false,false,true) to remove fingerprint
     * and (false,true,true) to remove both.
     */
    public void startPinInput(boolean enableFingerprint, boolean disablePin, boolean disableFingerprint) {
        // Start pin input with enableFingerprint and disablePin flags.
        Intent intent = new Intent(this, PinInputActivity.class);
        intent.putExtra("enableFingerprint", enableFingerprint);
        intent.putExtra("disablePin", disablePin);
        intent.putExtra("disableFingerprint", disableFingerprint);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_protection);

        // Setup toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pinChangeButton = (Button) findViewById(R.id.change_pin_button);

        pinSwitch = (Switch) findViewById(R.id.security_pin_switch);
        pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (restoringState) {
                    return;
                }
                // Turning the PIN on always goes through setup without fingerprint.
                if (isChecked) {
                    startPinSetup(false);
                } else {
                    // A non-compliant device must keep its PIN, so the switch is flipped back on
                    // and a toast explains why.
                    if (PolicyManager.getInstance().isDeviceNonCompliant()) {
                        pinSwitch.setCheckedSilently(true, false);
                        Toast.makeText(AppProtectionActivity.this, R.string.device_noncompliant, Toast.LENGTH_LONG).show();
                    }
                    else if (fingerprintEnabled) {
                        // With fingerprint on, the user is asked first, because removing the PIN
                        // here removes fingerprint as well.
                        showDisablePinDialog();
                    }
                    else {
                        startPinInput(false, true, false);
                    }
                }
            }
        });

        fingerprintSwitch = (Switch) findViewById(R.id.security_fingerprint_switch);
        fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (restoringState) {
                    return;
                }
                if (isChecked) {
                    enableFingerprintIfAvailable();
                } else {
                    // Under the BIOMETRIC device protection policy, fingerprint cannot be switched
                    // off. The switch is restored and the method returns before any PIN screen
                    // opens.
                    if(PolicyManager.getInstance().getDeviceProtectionPolicy() == Policy.DeviceProtectionPolicy.BIOMETRIC) {
                        fingerprintSwitch.setCheckedSilently(true, false);
                        Toast.makeText(AppProtectionActivity.this, R.string.deviceProtectionPolicy_error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Removing fingerprint alone still requires entering the PIN.
                    startPinInput(false, false, true);
                }
            }
        });

        pinChangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPinChange();
            }
        });

        // Screen capture option
        // Read stored Preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Getting boolean preference. Default value is set to true
        boolean isScreenProtectionEnable = sharedPreferences.getBoolean("isScreenProtectionEnabled", true);
        Switch screenCaptureSwitch = (Switch) findViewById(R.id.security_screen_capture_switch);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write the preference back. A missing preference counts as enabled.
        screenCaptureSwitch.setChecked(isScreenProtectionEnable);

        // Updating switch values on change
        screenCaptureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isOn) {
                // Storing Preferences
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Saved on every change; nothing else on this screen reacts to it.
                sharedPreferences.edit().putBoolean("isScreenProtectionEnabled", isOn).apply();
            }
        }); // end screen capture option

        //UX onclick method for help dialog
        View decyalayout = findViewById(R.id.decyalayout1);
        decyalayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoDialog(R.string.UXpanel_txt, R.string.appprotection_UXinfo, R.string.ok_txt);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up navigation just finishes this activity.
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        Log.v(TAG, "Inside onRestoreInstanceState");
        // Set this flag so that switches won't get triggered
        restoringState = true;
        super.onRestoreInstanceState(inState);
        // Reset the flag
        restoringState = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Inside onResume");
        try {
            // Authenticators are fetched and initialized on every resume, so the flags reflect
            // changes made by the PIN screens launched from here. If the manager throws, the
            // exception is only logged and the fields and flags keep their previous values.
            OMAuthenticationManager authManager = OMAuthenticationManager.getInstance(getApplicationContext());
            pinAuthenticator = authManager.getAuthenticator("__default_pin_authenticator");
            if (pinAuthenticator != null) pinAuthenticator.initialize(getApplicationContext(), "__default_pin_authenticator", null);
            fingerprintAuthenticator = authManager.getAuthenticator("__default_fingerprint_authenticator");
            if (fingerprintAuthenticator != null) fingerprintAuthenticator.initialize(getApplicationContext(), "__default_fingerprint_authenticator", null);
        } catch (OMAuthenticationManagerException ex) {
            Log.d(TAG, ex.getMessage(), ex);
        }

        if (pinAuthenticator != null) {
            pinEnabled = pinAuthenticator.isEnabled();
        }
        if (fingerprintAuthenticator != null) {
            fingerprintEnabled = fingerprintAuthenticator.isEnabled();
        }
        // The switches are forced to match the stored state, which also undoes a switch change
        // left by a flow the user backed out of. The change button is visible only while a PIN
        // exists.
        if (pinEnabled) {
            pinChangeButton.setVisibility(View.VISIBLE);
            pinSwitch.setCheckedSilently(true, false);
        } else {
            pinChangeButton.setVisibility(View.GONE);
            pinSwitch.setCheckedSilently(false, false);
        }

        if (fingerprintEnabled) {
            fingerprintSwitch.setCheckedSilently(true, false);
        } else {
            fingerprintSwitch.setCheckedSilently(false, false);
        }
    }
}
