/*
 * Verifies the user by fingerprint. onCreate fetches the default fingerprint and PIN
 * authenticators from the shared authentication manager, attaches the PIN authenticator to the
 * fingerprint one, and shows a dialog fragment built around the fingerprint crypto object. The
 * dialog then reports back through onFingerprintAuthenticated or onPinFallbackRequested. If setup
 * fails, the activity sets a result with an error string id (or -1) and the caller's original
 * intent, then finishes. fingerprintAuthenticator is assigned in onCreate and used again in the
 * success callback, so that callback depends on onCreate having completed its setup.
 */
package oracle.idm.mobile.authenticator.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.auth.local.OMAuthenticationManager;
import oracle.idm.mobile.auth.local.OMAuthenticationManagerException;
import oracle.idm.mobile.auth.local.OMFingerprintAuthenticator;
import oracle.idm.mobile.auth.local.OMPinAuthenticator;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.policy.PolicyManager;

/**
 * Activity for verifying the user via Fingerprint. It also allows a fallback to
 * PIN authentication
 * 
 * This activity displays the Fingerprint dialog, and handles the corresponding
 * callbacks
 */
public class FingerprintActivity extends BaseActivity implements FingerprintAuthenticationDialogFragment.Callback {

    /**
     * Constant used for tagging debug logs
     */
    private static final String TAG = "FingerprintActivity";

    /**
     * Instance of the Fingerprint authenticator
     */
    private OMFingerprintAuthenticator fingerprintAuthenticator;

    @TargetApi(23)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The caller's intent, if one was passed under this extra key, is copied into the result
        // bundle so the receiver of the result can still reach it.
        Intent sourceIntent = getIntent().getParcelableExtra("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT");
        Bundle resultBundle = new Bundle();
        if (sourceIntent != null) {
            resultBundle.putParcelable("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT", sourceIntent);
        }
        // -1 means no specific message. It stays -1 for a generic exception, and for an
        // authentication manager error whose code is not the no-fingerprint-enrolled code.
        int errorResId = -1;

        try {
            OMAuthenticationManager authMgr = OMAuthenticationManager.getInstance(getApplicationContext());
            fingerprintAuthenticator = (OMFingerprintAuthenticator) authMgr
                    .getAuthenticator("__default_fingerprint_authenticator");

            if (fingerprintAuthenticator != null) {
                fingerprintAuthenticator.initialize(getApplicationContext(), "__default_fingerprint_authenticator", null);
            } else {
                // Thrown inside the try, so the generic catch below logs it and the activity
                // finishes with error id -1.
                throw new IllegalStateException("authenticator must not be null here");
            }

            OMPinAuthenticator pinAuthenticator = (OMPinAuthenticator) authMgr
                    .getAuthenticator("__default_pin_authenticator");
            pinAuthenticator.initialize(getApplicationContext(), "__default_pin_authenticator", null);
            // The PIN authenticator is attached before the crypto object is made to build the crypto object
            // for the dialog.
            fingerprintAuthenticator.setPinAuthenticator(pinAuthenticator);

            FingerprintManager.CryptoObject crypto = fingerprintAuthenticator.getFingerprintManagerCryptoObject();

            FingerprintAuthenticationDialogFragment fragment = new FingerprintAuthenticationDialogFragment();
            fragment.setCryptoObject(crypto);
            fragment.show(getFragmentManager(), "fingerprintDialogFragment");

            // Returning here skips the error result and finish below, so the activity stays open
            // until one of the dialog callbacks ends it.
            return;
        } catch (KeyPermanentlyInvalidatedException ex) {
            // Android's keystore throws this when the fingerprint-bound key can no longer be used,
            // which is reported to the caller as fingerprint_not_registered.
            Log.e(TAG, "A new fingerprint was added to this device. So, your PIN is required." + ex.getMessage(), ex);
            errorResId = R.string.fingerprint_not_registered;
        } catch (OMAuthenticationManagerException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            if (ex.getErrorCode().equals(OMErrorCode.NO_FINGERPRINT_ENROLLED.getErrorCode())) {
                errorResId = R.string.no_fingerprint_found;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        // Reached only when setup failed. For example, no enrolled fingerprint gives
        // no_fingerprint_found plus the source intent.
        setResultWithExtras(errorResId, resultBundle);
        finish();
    }

    /**
     * Callback method for successful Fingerprint authentication.
     */
    @Override
    public void onFingerprintAuthenticated(FingerprintManager.CryptoObject cryptoObject) {
        Log.d(TAG, "Inside onAuthenticated");
        Intent sourceIntent = getIntent().getParcelableExtra("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT");
        Bundle bundle = new Bundle();
        if (sourceIntent != null) {
            bundle.putParcelable("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT", sourceIntent);
        }

        try {
            // The crypto object handed back by the dialog is wrapped in AuthData for the
            // authenticator's own check. Both a false result and an exception end with result -1
            // and finish.
            boolean result = fingerprintAuthenticator.authenticate(new oracle.idm.mobile.auth.local.AuthData(cryptoObject));
            Log.d(TAG, "Authentication status = " + result);
            if (!result) {
                // Authentication failed due to some reason.
                setResultWithExtras(-1, bundle);
                FingerprintActivity.this.finish();
            } else {
                // Authentication Success
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.AUTHENTICATION_SUCCESSFUL"));
                // Success is announced by a local broadcast before the next authentication is
                // scheduled and the original intent is resumed.
                PolicyManager.getInstance().scheduleNextAuthentication();
                resumeOriginalIntent();
            }
        } catch (OMAuthenticationManagerException e) {
            Log.d(TAG, e.getMessage(), e);
            setResultWithExtras(-1, bundle);
            FingerprintActivity.this.finish();
        }
    }

    /**
     * Call back when fallback for PIN authentication has been requested.
     */
    @Override
    public void onPinFallbackRequested() {
        Log.d(TAG, "Inside onCancelled");
        // Finishes without setting any result or extras, unlike the failure paths.
        finish();
    }
}
