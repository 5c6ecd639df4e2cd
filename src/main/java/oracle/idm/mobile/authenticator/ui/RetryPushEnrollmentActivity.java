/*
 * Offers a retry after a push enrollment failed, either in push (GCM) registration or in the
 * server call, using the account data, credentials and error type passed in the intent. onCreate
 * reads all extras. If an SSL exception is included, it first asks the user to trust the server
 * certificate; otherwise it shows a retry dialog. Both paths lead to performRetry, which starts
 * the work for the error type and finishes the activity. Cancel and reject send a local broadcast
 * so that listeners learn the retry was dropped.
 */
package oracle.idm.mobile.authenticator.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import certificate.CertificateDecisionListener;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.SendDeviceDetailsTask;
import oracle.idm.mobile.authenticator.configuration.AccountConfiguration;
import oracle.idm.mobile.authenticator.configuration.MFAConfiguration;
import oracle.idm.mobile.authenticator.configuration.OAMConfiguration;
import oracle.idm.mobile.authenticator.configuration.OAMOnlineConfiguration;
import oracle.idm.mobile.connection.SSLExceptionEvent;

/**
 * Retry activity for secure push enrollment. GCM registration and device detail update service
 * will be retried.
 */
public class RetryPushEnrollmentActivity extends AuthenticationBaseActivity {

    private static final String TAG = "RetryPushEnrollmentActivity";

    /**
     * Push sender id, passed to registration or to the device-details task.
     */
    private String senderId;

    private String dialogMessage;

    private AccountConfiguration configuration;

    private OAMOnlineConfiguration oamConfiguration;

    private String username;

    private String password;

    /**
     * Chooses both the dialog text and the retry action. Only GCM and SERVER lead to any work.
     */
    private OMAConstants.RetryErrorType errorType;


    /**
     * Perform retry operation based on the failure in enrollment.
     */
    private void performRetry() {

        switch (errorType) {
            case GCM:
                // A GCM failure reruns the whole push registration with every value from the
                // intent.
                MFAUtility.registerPushNotifications(RetryPushEnrollmentActivity.this,
                        configuration, senderId, username, password, oamConfiguration);
                break;
            case SERVER:
                // An MFA account resends its device details. An OAM account runs the enrollment
                // task, an inner class of oamConfiguration, so that extra must be present. Other
                // account types start nothing.
                if (configuration instanceof MFAConfiguration) {
                    new SendDeviceDetailsTask(RetryPushEnrollmentActivity.this,
                            (MFAConfiguration) configuration, senderId).execute();
                } else if (configuration instanceof OAMConfiguration) {
                    oamConfiguration.new PushEnrollmentTask(getApplicationContext(), (OAMConfiguration)
                            configuration, username, password).execute();
                }
                break;
            default:
                break;
        }
        // Finishes without waiting for the started task; its outcome is not handled here.
        finish();
    }


    /**
     * Shows the retry dialog based on the failure in  enrollment.
     */
    public void showRetryDialog() {
        // Other error types leave dialogMessage unset, so the dialog then has no message text.
        switch (errorType) {
            case GCM:
                dialogMessage = getString(R.string.message_gcm_registration_retry);
                break;
            case SERVER:
                dialogMessage = getString(R.string.network_error_description);
                break;
            default:
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(RetryPushEnrollmentActivity.this);
        builder.setMessage(dialogMessage)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_network_error)
                .setPositiveButton(R.string.action_try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        performRetry();
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Tells local listeners the user declined to retry.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("oracle.idm.mobile.authenticator.ACTION_RETRY_CANCELLED"));
                        finish();
                    }
                });

        // Set after show so that neither Back nor an outside touch closes the dialog; one of the
        // two buttons must be chosen.
        final Dialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // The extras must match the keys used by the code that starts this activity.
        configuration = (AccountConfiguration) intent.getSerializableExtra("configuration");
        oamConfiguration = (OAMOnlineConfiguration) intent
                .getSerializableExtra("oamConfiguration");
        senderId = intent.getStringExtra("senderId");
        username = intent.getStringExtra("username");
        password = intent.getStringExtra("password");
        errorType = (OMAConstants.RetryErrorType)
                intent.getSerializableExtra("errorType");

        // Check for SSL Exception
        final OMMobileSecurityException exception = (OMMobileSecurityException) intent
                .getSerializableExtra("sslException");

        // The presence of an sslException extra decides between the certificate prompt and the
        // plain retry dialog.
        if (exception != null) // SSL Exception
        {
            SSLExceptionEvent sslEvent =
                    (SSLExceptionEvent) exception.getExceptionEvent();

            // The first certificate of the chain is the one added to the trust store on accept.
            final X509Certificate certificate = sslEvent
                    .getCertificateChain()[0];

            showSslErrorDialog(null, sslEvent,
                    new CertificateDecisionListener() {
                        @Override
                        public void onAccept() {
                            try {
                                OMAApplication app = OMAApplication.getInstance();
                                // If storing fails, a toast is shown and the activity stays open,
                                // with no retry and no finish.
                                app.getConnectionService().getCertificateService().addCertificate(certificate);
                                // The connection service is reset after the certificate is added so the
                                // retry uses the updated trust store.
                                app.resetConnectionService();
                                // The retry runs only after the certificate is stored and the
                                // service is reset.
                                performRetry();
                            } catch (CertificateException e) {
                                Log.e(TAG, e.getMessage(), e);
                                Toast.makeText(getApplicationContext(),
                                        R.string.certificate_storing_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onReject() {
                            // Rejecting the certificate announces it locally and closes without
                            // retrying.
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
                                    new Intent("oracle.idm.mobile.authenticator.ACTION_REJECT_UNTRUSTED_CERTIFICATE"));
                            finish();
                        }
                    });
        } else // Other exceptions
        {
            // Non-SSL failures go straight to the retry prompt.
            showRetryDialog();
        }
    }
}
