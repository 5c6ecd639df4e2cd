/*
 * Gates subclasses of this base activity behind local app-lock authentication (PIN or fingerprint)
 * and the device-protection policy from PolicyManager. On resume, and on start while a permission
 * request is in progress, resolveAuthenticationStatus reads the lock type from AppSession and the
 * policy. It then starts PIN setup, fingerprint enabling, a policy locked screen or
 * authenticateByLockType, and stores the outcome in authStatus. authenticateByLockType asks
 * shouldAuthenticateUser whether a challenge is due, and that method records
 * AUTHENTICATION_UI_SHOWN in PolicyManager's shared notification-status map so the same
 * notification is not challenged twice. Receivers for screen-off, a local AUTHENTICATE broadcast
 * and push-channel validation failures re-run these checks or open a retry screen, and a separate
 * method shows an SSL trust dialog.
 */
package oracle.idm.mobile.authenticator.ui;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import applock.AppSession;
import android.support.v4.content.LocalBroadcastManager;
import certificate.CertificateDecisionListener;
import oracle.idm.mobile.auth.ChallengeParams;
import oracle.idm.mobile.auth.local.LocalAuthenticator;
import oracle.idm.mobile.auth.local.OMAuthenticationManager;
import oracle.idm.mobile.auth.local.OMFingerprintAuthenticator;
import oracle.idm.mobile.auth.local.OMPinAuthenticator;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.pin.AppLockType;
import oracle.idm.mobile.authenticator.policy.Policy;
import oracle.idm.mobile.authenticator.policy.Policy.DeviceProtectionPolicy;
import oracle.idm.mobile.authenticator.policy.PolicyManager;
import oracle.idm.mobile.authenticator.policy.PolicyManager.NotificationAuthenticationStatus;
import oracle.idm.mobile.connection.SSLExceptionEvent;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

public abstract class AuthenticationBaseActivity extends BaseActivity {

	private static final String logTag = AuthenticationBaseActivity.class.getSimpleName();

    /**
     * Identifies the notification this screen handles; -1 means none, and shouldAuthenticateUser
     * then records no status, although lookups still query the map with key -1.
     */
    protected int notificationId = -1;

    /**
     * Last result of resolveAuthenticationStatus, written by onResume, by onStart during a
     * permission request and by the screen-off receiver; the AUTHENTICATE receiver does not update
     * it.
     */
    protected AuthenticationStatus authStatus;

    /**
     * Written only by the FINGER_PRINT branch of authenticateByLockType, which initializes it and
     * links the PIN authenticator to it on each call.
     */
    private OMFingerprintAuthenticator fingerprintAuthenticator;

    private AuthenticateReceiver authenticateReceiver;

    private ScreenOffReceiver screenOffReceiver;

    /**
     * Looks up the default PIN authenticator by its registered name; any exception from the
     * manager turns into a null return, so callers must check for null, as authenticateByLockType
     * does by throwing IllegalStateException.
     */
    protected LocalAuthenticator getPinAuthenticator(AppCompatActivity activity) {
		LocalAuthenticator authenticator;
		try {
			OMAuthenticationManager omaAuthManager = OMAuthenticationManager.getInstance(activity.getApplicationContext());
			authenticator = omaAuthManager.getAuthenticator("__default_pin_authenticator");
		}
		catch (Exception ex) {
			authenticator = null;
		}
		return authenticator;
	}

	/**
	 * Decides whether a challenge is due and, if so, marks it as in progress; the authenticator
	 * must be non-null because isAuthenticated is called on it.
	 */
	@SuppressWarnings("unused")
	protected boolean shouldAuthenticateUser(LocalAuthenticator authenticator, boolean appWasInBackground, boolean isLocalAuthenticationTimerExpired, boolean isRequestToServer) {
        PolicyManager policyManager = PolicyManager.getInstance();
        NotificationAuthenticationStatus notificationAuthenticationStatus = policyManager.getNotificationStatuses().get(notificationId);
        boolean isUnlockAppForEachRequestEnabled = policyManager.isUnlockAppForEachRequestEnabled();

        // True if any of these holds: the timer expired; a server request arrives while
        // per-request unlock is enabled and this notification is AUTHENTICATION_UI_NOT_SHOWN or
        // AUTHENTICATION_TIMER_FINISHED; the authenticator is not authenticated; or
        // unlock-on-foreground is enabled and the app was in the background. Example:
        // authenticated, timer running, not a server request, foreground unlock on and
        // appWasInBackground true gives true.
        boolean shouldAuthenticateUser = (isLocalAuthenticationTimerExpired || (isRequestToServer && isUnlockAppForEachRequestEnabled && ((notificationAuthenticationStatus == NotificationAuthenticationStatus.AUTHENTICATION_UI_NOT_SHOWN) || (notificationAuthenticationStatus == NotificationAuthenticationStatus.AUTHENTICATION_TIMER_FINISHED)))
                || !authenticator.isAuthenticated() || (policyManager.isUnlockOnAppForegroundEnabled() && appWasInBackground));


        Log.v(logTag, "shouldAuthenticateUser = " + shouldAuthenticateUser + " \nauthenticator.isAuthenticated() = " + authenticator.isAuthenticated()
                + " appWasInBackground = " + appWasInBackground + " isLocalAuthenticationTimerExpired = " + isLocalAuthenticationTimerExpired
        		+ " isRequestToServer = " + isRequestToServer + " isUnlockAppForEachRequestEnabled = " + isUnlockAppForEachRequestEnabled
        		+ " notificationAuthenticationStatus = " + notificationAuthenticationStatus + "(for NotificationId = " + notificationId + ")");
        if (shouldAuthenticateUser) {
            // The next scheduled authentication is cancelled before the challenge UI is started.
            policyManager.cancelNextAuthentication();
            if (notificationId != -1) {
                // Marking the notification as shown makes later authenticateByLockType calls for
                // it return early instead of opening a second challenge.
                policyManager.getNotificationStatuses().put(notificationId, NotificationAuthenticationStatus.AUTHENTICATION_UI_SHOWN);
            }
        }
		return shouldAuthenticateUser;
	}

    /**
     * Authenticates the user according to the app lock type.
     * @param pForceSwitchToNativePinUI If true, the current activity intent is passed on to the authentication UI.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.M)
    protected AuthenticationStatus authenticateByLockType(AppLockType appLockType, boolean appWasInBackground, boolean isLocalAuthenticationTimerExpired, boolean isRequestToServer, Policy.DeviceProtectionPolicy deviceProtectionPolicy, boolean pForceSwitchToNativePinUI){
        // there is no need to show the authentication challenge if the authentication UI is already shown
        if (PolicyManager.getInstance().getNotificationStatuses().get(notificationId) == NotificationAuthenticationStatus.AUTHENTICATION_UI_SHOWN) {
            // This status is written by shouldAuthenticateUser just before a challenge screen
            // starts, so the check stops duplicate challenges for one notification.
            return AuthenticationStatus.AUTHENTICATION_UI_SHOWN;
        }
        // local authentication timer expired, the app is locked
        if (isLocalAuthenticationTimerExpired) {
            // Clears the application's locked flag; the expiry still reaches
            // shouldAuthenticateUser through isLocalAuthenticationTimerExpired, which forces a
            // challenge there.
            OMAApplication.getInstance().setLocked(false);
        }

        Bundle bundle = new Bundle();
        // The current intent travels to the challenge screen under CURRENT_ACTIVITY_INTENT; the
        // fingerprint dialog fragment reads this extra and forwards it to PinInputActivity.
        if (pForceSwitchToNativePinUI) {
            bundle.putParcelable("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT", getIntent());
        }
        if (appLockType == AppLockType.PIN) {
            // pin is already set
            LocalAuthenticator localAuthenticator = getPinAuthenticator(this);
            // Null here means the lookup in getPinAuthenticator threw.
            if (localAuthenticator == null) throw new IllegalStateException("authenticator must not be null here");
            if (shouldAuthenticateUser(localAuthenticator, appWasInBackground, isLocalAuthenticationTimerExpired, isRequestToServer)) {
                Intent pinInputIntent = new Intent(this, PinInputActivity.class);
                // back press is disabled unless this is a request to the server
                pinInputIntent.putExtra("doNothingOnBackPressed", !isRequestToServer);
                // For calls from resolveAuthenticationStatus isRequestToServer is false, so back
                // presses are ignored and verifyPin is false; a server request enables both back
                // handling and PIN verification.
                pinInputIntent.putExtra("verifyPin", isRequestToServer);
                pinInputIntent.putExtras(bundle);
                startActivity(pinInputIntent);
                return AuthenticationStatus.AUTHENTICATION_UI_SHOWN;
            } else {
                return AuthenticationStatus.AUTHENTICATED;
            }
        } else if (appLockType == AppLockType.FINGER_PRINT) {
            try {
                OMAuthenticationManager omAuthenticationManager = OMAuthenticationManager.getInstance(getApplicationContext());
                // Both authenticators are initialized under their registered names, and the PIN
                // one is attached to the fingerprint one, before shouldAuthenticateUser queries
                // isAuthenticated; a failed cast, a null lookup or a failure here lands in the
                // catch below.
                fingerprintAuthenticator = (OMFingerprintAuthenticator) omAuthenticationManager.getAuthenticator("__default_fingerprint_authenticator");
                if (fingerprintAuthenticator == null) throw new IllegalStateException("authenticator must not be null here");
                fingerprintAuthenticator.initialize(getApplicationContext(), "__default_fingerprint_authenticator", null);
                OMPinAuthenticator pinAuthenticator = (OMPinAuthenticator) omAuthenticationManager.getAuthenticator("__default_pin_authenticator");
                pinAuthenticator.initialize(getApplicationContext(), "__default_pin_authenticator", null);
                fingerprintAuthenticator.setPinAuthenticator(pinAuthenticator);

                if (shouldAuthenticateUser(fingerprintAuthenticator, appWasInBackground, isLocalAuthenticationTimerExpired, isRequestToServer)) {
                    FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

                    // we can show the authentication challenge with fingerprint
                    if (fingerprintManager.hasEnrolledFingerprints()) {

                        Intent fingerPrintIntent = new Intent(this, FingerprintActivity.class);
                        fingerPrintIntent.putExtras(bundle);
                        startActivity(fingerPrintIntent);

                        // FingerprintActivity is started and the caller is told a challenge is
                        // showing.
                        return AuthenticationStatus.AUTHENTICATION_UI_SHOWN;
                    }
                    else {

                        Log.e(logTag, "AppLockType is FINGER_PRINT. But, there are no enrolled fingerprints");

                        // No enrolled fingerprints: a mandatory BIOMETRIC policy shows the locked
                        // screen with the FingerprintRequired flag, otherwise the result is set to
                        // -1 (Activity.RESULT_OK) with the bundle and no activity is started here.
                        if (deviceProtectionPolicy == DeviceProtectionPolicy.BIOMETRIC) {
                            bundle.putBoolean("oracle.idm.mobile.authenticator.ui.FingerprintRequired", true);
                            PolicyManager.getInstance().showAppLockedScreen(this, getString(R.string.policy_setup_fingerprint_mandatory), bundle);
                            return AuthenticationStatus.POLICY_VIOLATION_UI_SHOWN;
                        }

                        // no fingerprint enrolled and biometric is not required: fall back to pin unlock
                        setResultWithExtras(-1, bundle);

                        return AuthenticationStatus.AUTHENTICATION_UI_SHOWN;
                    }
                } else {
                    return AuthenticationStatus.AUTHENTICATED;
                }
            }
            catch (Exception ex) {
                // Every exception in the fingerprint branch, including the IllegalStateException
                // thrown above, takes the same PIN hand-off as the no-fingerprint case: result -1
                // with the bundle.
                Log.e(logTag, ex.getMessage(), ex);
                // hand off to PIN based authentication
                setResultWithExtras(-1, bundle);
                return AuthenticationStatus.AUTHENTICATION_UI_SHOWN;
            }

        } else { // no lock is set, hence no authentication is required
            // Reached for NONE, for null and for any other lock type.
            return AuthenticationStatus.AUTHENTICATED;
        }
    }

    /**
     * This method is used for resolving the exact {@link AuthenticationStatus}.
     */
    @TargetApi(Build.VERSION_CODES.M)
	public AuthenticationStatus resolveAuthenticationStatus(boolean appWasInBackground, boolean forceSwitchToNativeUI) {

        /*
         * Authenticate user to device.
         *
         * If policy is biometric, set up fingerprint. Else, there is an alternative
         * for fingerprint in the form of pin.
         *
         */

        AppSession appSession = AppSession.getInstance();
        AppLockType appLockType = appSession.getLockType();
        PolicyManager policyManager = PolicyManager.getInstance();
        // A PIN must be set up when no lock exists (null or NONE) and the policy reports the
        // device as non-compliant.
        boolean showDeviceNonCompliant = (appLockType == null || appLockType == AppLockType.NONE) && policyManager.isDeviceNonCompliant();
        DeviceProtectionPolicy deviceProtectionPolicy = policyManager.getDeviceProtectionPolicy();
        // Defaults to false, so fingerprint is offered under the optional policy until the user
        // has chosen to skip it.
        boolean skipFingerprint = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("skipFingerprint", false);
        Bundle bundle = new Bundle();
        if (forceSwitchToNativeUI) {
            bundle.putParcelable("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT", getIntent());
        }

        boolean fingerprintNeeded = appLockType != AppLockType.FINGER_PRINT;
        // Fingerprint enabling is attempted only when it is not already the lock type and the
        // policy is BIOMETRIC, or DEVICE_BIOMETRIC_OR_APP_PIN without a skip. Example: lock PIN,
        // optional policy, skip false gives true; with skip true it gives false and normal lock
        // handling follows.
        fingerprintNeeded = fingerprintNeeded && ((deviceProtectionPolicy == DeviceProtectionPolicy.DEVICE_BIOMETRIC_OR_APP_PIN && !skipFingerprint) || deviceProtectionPolicy == DeviceProtectionPolicy.BIOMETRIC);

        if (fingerprintNeeded) {

            // check if biometric is required
            boolean biometricRequired = false;

            // Mandatory biometric: before Android M or without fingerprint hardware the app is
            // locked as "not available"; with hardware but no enrolled finger it is locked with
            // FingerprintRequired; only enrolled fingerprints let the flow go on.
            if (deviceProtectionPolicy == DeviceProtectionPolicy.BIOMETRIC) {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    PolicyManager.getInstance().showAppLockedScreen(this, getString(R.string.policy_fingerprint_not_available), bundle);
                    return AuthenticationStatus.POLICY_VIOLATION_UI_SHOWN;
                } else {
                    FingerprintManager fingerprintManager = (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);

                    // check if fingerprint hardware is available
                    if (fingerprintManager.isHardwareDetected()) {

                        if (fingerprintManager.hasEnrolledFingerprints()) {
                            biometricRequired = true;
                        } else {
                            bundle.putBoolean("oracle.idm.mobile.authenticator.ui.FingerprintRequired", true);
                            PolicyManager.getInstance().showAppLockedScreen(this, getString(R.string.policy_setup_fingerprint_mandatory), bundle);
                            return AuthenticationStatus.POLICY_VIOLATION_UI_SHOWN;
                        }

                    } else {
                        PolicyManager.getInstance().showAppLockedScreen(this, getString(R.string.policy_fingerprint_not_available), bundle);
                        return AuthenticationStatus.POLICY_VIOLATION_UI_SHOWN;
                    }
                }

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                // Optional policy on Android M or later: hardware without enrolled fingerprints
                // shows the locked screen with FingerprintOptional. Missing hardware, or an older
                // platform, leaves biometricRequired false, so the flow falls through to normal
                // lock handling.
                FingerprintManager fingerprintManager = (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);

                // check if fingerprint hardware is available
                if (fingerprintManager.isHardwareDetected()) {
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        biometricRequired = true;
                    } else {
                        bundle.putBoolean("oracle.idm.mobile.authenticator.ui.FingerprintOptional", true);
                        PolicyManager.getInstance().showAppLockedScreen(this, getString(R.string.policy_setup_fingerprint_optional), bundle);
                        return AuthenticationStatus.POLICY_VIOLATION_UI_SHOWN;
                    }
                }

            }

            // Reached only with enrolled fingerprints; a device with no lock first sets up a PIN,
            // otherwise the existing PIN is entered, and both screens get enableFingerprint.
            if (biometricRequired) {

                Intent intent;
                if (showDeviceNonCompliant) {
                    // pin needs to be set up first
                    Log.d(logTag, "Policy requires PIN but we don't have it. Let's set one up...");
                    intent = new Intent(this, PinSetupActivity.class);
                    intent.putExtra("enableFingerprint", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    return AuthenticationStatus.FINGERPRINT_BEING_ENABLED;

                } else {
                    // pin is already set
                    intent = new Intent(this, PinInputActivity.class);
                    intent.putExtra("enableFingerprint", true);
                    intent.putExtra("doNothingOnBackPressed", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    return AuthenticationStatus.FINGERPRINT_BEING_ENABLED;
                }
            }
        }

        // Stays AUTHENTICATED only if neither branch below changes it.
        AuthenticationStatus authenticationStatus = AuthenticationStatus.AUTHENTICATED;

        // Same non-compliance case as above, but without fingerprint enabling: PIN setup with back
        // presses ignored.
        if (showDeviceNonCompliant) {
            Log.d(logTag, "onResume: Policy requires PIN but we don't have it. Let's set one up...");
            Intent intent = new Intent(this, PinSetupActivity.class);
            intent.putExtras(bundle);
            intent.putExtra("doNothingOnBackPressed", true);
            startActivity(intent);
            authenticationStatus = AuthenticationStatus.PIN_BEING_ENABLED;

        } else {
            // The application's locked flag serves as the timer-expired input, and this path is
            // never a server request.
            boolean isTimerExpired = OMAApplication.getInstance().isLocked();
            authenticationStatus = authenticateByLockType(appLockType, appWasInBackground, isTimerExpired, false, deviceProtectionPolicy, forceSwitchToNativeUI);

            // A too-short PIN is checked only after a successful authentication; any other status
            // skips the check, so a PIN change never interrupts a challenge.
            if (authenticationStatus == AuthenticationStatus.AUTHENTICATED && policyManager.isPinTooShort()) {
                Intent intent = new Intent(this, PinChangeActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);

                authenticationStatus = AuthenticationStatus.PIN_BEING_CHANGED;
            }
        }
		return authenticationStatus;
	}

    /**
     * Registers with the activity's Context rather than LocalBroadcastManager, because screen-off
     * is a system broadcast; unregistering in onPause or onStop catches the
     * IllegalArgumentException raised for a receiver that is not registered.
     */
    private void registerScreenOffReceiver(){

        IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, screenOffFilter);
    }

    private String getCommonName(X500Name x500Name) {
        // Takes the first CN only; a name without CN is shown whole.
        if (x500Name.getRDNs(BCStyle.CN).length == 0) {
            return x500Name.toString();
        }
        // The value of the first attribute of the first CN entry is converted to a string with
        // IETFUtils.
        return IETFUtils.valueToString(x500Name.getRDNs(BCStyle.CN)[0].getFirst().getValue());
    }

    /**
     * Registered with LocalBroadcastManager only between onResume and onPause, so failures
     * broadcast while paused are picked up by the direct check in onResume instead.
     */
    private BroadcastReceiver pushChannelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showRetryPushChannelValidation();
        }
    };

    private void showRetryPushChannelValidation() {
        // Compares exact class names, so the retry screen does not start itself again.
        if (getClass().getName().equals(RetryPushChannelValidationActivity.class.getName())) {
            Log.d(logTag, "The current activity is RetryPushChannelValidationActivity. Hence, not starting it again.");
            return;
        }

        // Missing preference yields an empty set, and nothing is started.
        Set<String> stringSet = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getStringSet("pushChannelValidationFailedNotificationIds", new HashSet<String>());
        Log.d(logTag, "PUSH_CHANNEL_VALIDATION_FAILED_NOTIFICATION_IDS = " + stringSet);
        if (stringSet.size() > 0) {
            Intent intent = new Intent(getApplicationContext(), RetryPushChannelValidationActivity.class);
            // The stored IDs are copied into a list because the intent extra takes an ArrayList.
            intent.putStringArrayListExtra("pushChannelValidationFailedNotificationIds", new ArrayList(stringSet));
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        // Both receivers are created once per activity instance and registered or unregistered in
        // the lifecycle methods below.
        screenOffReceiver = new ScreenOffReceiver();
        authenticateReceiver = new AuthenticateReceiver();
    }

    @Override
    protected void onPause() {
        Log.v(logTag, "onPause()");

        super.onPause();

        // While a permission request is in progress the screen-off receiver stays registered
        // through pause and is unregistered in onStop instead, matching its registration in
        // onStart.
        if(!permissionRequestInProgress){
            try{
                unregisterReceiver(screenOffReceiver);
            }
            catch(IllegalArgumentException ex){
                Log.w(logTag, "exception while unregistering receiver.", ex);
            }
        }

        // Local receivers are unregistered on every pause, whatever the permission state.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushChannelReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(authenticateReceiver);
    }

    @Override
    protected void onResume() {
        Log.v(logTag, "onResume");

        // The background flag is captured before super.onResume() and before any receiver
        // registration.
        boolean appWasInBackground = ((OMAApplication) getApplication()).isInBackground();
        Log.v(logTag, "onResume appWasInBackground = " + appWasInBackground);

        super.onResume();

        registerScreenOffReceiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(pushChannelReceiver, new IntentFilter("oracle.idm.mobile.authenticator.notification.action.PUSH_CHANNEL_VALIDATION_FAILED"));

        LocalBroadcastManager.getInstance(this).registerReceiver(authenticateReceiver, new IntentFilter("oracle.idm.mobile.authenticator.AUTHENTICATE"));

        // Catches validation failures stored while the local receiver was unregistered.
        showRetryPushChannelValidation();

        // Resolution runs last, after all receivers are registered.
        authStatus = resolveAuthenticationStatus(appWasInBackground, false);
    }

    @Override
    protected void onStart() {
        Log.v(logTag, "onStart: permissionRequestInProgress = " + permissionRequestInProgress);
        // Only during a permission request does onStart register the screen-off receiver and
        // resolve authentication; onStop undoes the registration under the same flag.
        if(permissionRequestInProgress){
            boolean appWasInBackground = ((OMAApplication) getApplication()).isInBackground();
            Log.v(logTag, "onStart appWasInBackground = " + appWasInBackground);

            super.onStart();

            registerScreenOffReceiver();

            authStatus = resolveAuthenticationStatus(appWasInBackground, false);

        }
        else{
            super.onStart();
        }

    }

    @Override
    protected void onStop() {
        Log.v(logTag, "onStop()");

        super.onStop();
        // Pairs with the registration in onStart for the permission-request case.
        if(permissionRequestInProgress){
            try{
                unregisterReceiver(screenOffReceiver);
            }
            catch(IllegalArgumentException ex){
                Log.w(logTag, "exception while unregistering receiver.", ex);
            }
        }
    }


    /**
     * Shows a dialog asking the user whether to trust an untrusted server certificate.
     */
    public void showSslErrorDialog(ChallengeParams challengeParams, SSLExceptionEvent sslExceptionEvent, CertificateDecisionListener certificateDecisionListener) {

        X509Certificate certificate = null;
        URL serverURL = null;
        // Challenge parameters take precedence over the SSL event; in both cases the first
        // certificate of the chain is shown, and with neither present only the generic warning
        // appears.
        if (challengeParams != null) {
            Map<String, Object> parameters = challengeParams.getParameters();
            certificate = ((X509Certificate[])parameters.get("untrusted_server_certificate_chain_key"))[0];
            serverURL = (URL)parameters.get("untrusted_server_url_key");
        }
        else if (sslExceptionEvent != null) {
            certificate = sslExceptionEvent.getCertificateChain()[0];
            serverURL = sslExceptionEvent.getServerUrl();
        }

        String errMess = getString(R.string.untrusted_connection);

        if (certificate != null) {
            // Format and display server certificate details if possible.
            String subjectCNName, issuerCNName;
            // Names come from the certificate's subject and issuer CN; if the holder cannot be
            // built, the full distinguished-name strings are shown instead.
            try {
                X509CertificateHolder x509CertificateHolder = new JcaX509CertificateHolder(certificate);
                X500Name issuer = x509CertificateHolder.getIssuer();
                X500Name subject = x509CertificateHolder.getSubject();
                subjectCNName = getCommonName(subject);
                issuerCNName = getCommonName(issuer);
            } catch (CertificateEncodingException e) {
                Log.e(logTag, e.getMessage(), e);
                subjectCNName = certificate.getSubjectDN().getName();
                issuerCNName = certificate.getIssuerDN().getName();
            }

            // Only the host is shown, not the port or path.
            String serverURLStr = serverURL != null ? serverURL.getHost() : null;

            errMess += "\n\n";

            errMess += getString(R.string.certificate_details);
            errMess += "\n\n";

            errMess += getString(R.string.issued_to, subjectCNName) + "\n";
            errMess += getString(R.string.issued_by, issuerCNName);
            // The host line is added only when a server URL was found.
            errMess +=  serverURLStr != null ? "\n" + getString(R.string.host) + " " + serverURLStr : "";
            // Validity dates use the default locale's date format.
            errMess += "\n" + getString(R.string.valid_from, SimpleDateFormat.getDateInstance().format(certificate.getNotBefore()), SimpleDateFormat.getDateInstance().format(certificate.getNotAfter()));
        }

        // Non-cancelable, so back presses and outside touches leave it open and the listener hears
        // only Accept or Reject clicks.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.security_alert)
                .setMessage(errMess)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        certificateDecisionListener.onAccept();
                    }
                })
                .setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        certificateDecisionListener.onReject();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Broadcast receiver to listen to "oracle.idm.mobile.authenticator.AUTHENTICATE" intent broadcast
     */
    public class AuthenticateReceiver extends BroadcastReceiver{

        /**
         * Passes true for the timer-expired flag, which forces shouldAuthenticateUser to require a
         * challenge for PIN or fingerprint locks unless this notification's UI is already shown;
         * the returned status is discarded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            AppSession appSession = AppSession.getInstance();
            AppLockType appLockType = appSession.getLockType();

            // No need to check for appWasInBackground, here. We definitely need to show the authentication
            // dialog.
            boolean appWasInBackground = false;

            // is called when we want to show the auth dialog explicitly. Hence, we're making a trivial call to
            // authenticateByLockType here to show the auth dialog.
            authenticateByLockType(appLockType, appWasInBackground, true, false, PolicyManager.getInstance().getDeviceProtectionPolicy(), false);
        }
    }

    /**
     * Broadcast receiver to listen to "android.intent.action.SCREEN_OFF" intent broadcast
     */
    public class ScreenOffReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only admits SCREEN_OFF; the check guards against any other action.
            if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                // The background flag set next is also what onResume and onStart read later as
                // appWasInBackground.
                Log.v(logTag, "Screen is OFF");
                ((OMAApplication)getApplication()).setInBackground(true);

                // the app is treated as being in the background, so authentication is resolved again
                authStatus = resolveAuthenticationStatus(true,  false);
            }

        }
    }

}
