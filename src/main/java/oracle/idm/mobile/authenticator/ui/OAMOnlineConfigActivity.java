/*
 * Collects a username and password for an OAM account whose configuration arrives as an intent
 * extra, then starts enrollment according to the configuration's setting type. Shared-secret
 * setups enroll through OAuth 2.0 or HTTP basic auth, while notification setups register for push
 * through MFAUtility. While work runs, the form is hidden and a progress dialog is shown. onResult
 * then opens the main activity on success, shows the form again for credential errors or
 * conflicts, offers to trust the server certificate on SSL failures, or shows a toast and
 * finishes. A local broadcast receiver, registered in onCreate and unregistered in onDestroy,
 * restores the form when enrollment is cancelled or fails elsewhere.
 */
package oracle.idm.mobile.authenticator.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import android.support.v4.content.LocalBroadcastManager;
import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.ResultCallback;
import oracle.idm.mobile.authenticator.configuration.OAMConfiguration;
import oracle.idm.mobile.authenticator.configuration.OAMConfiguration.OAMSettingType;
import oracle.idm.mobile.authenticator.configuration.OAMOnlineConfiguration;
import oracle.idm.mobile.connection.ConnectionResult;
import oracle.idm.mobile.connection.SSLExceptionEvent;
import app.localauth.AccountPrefs;
import certificate.CertificateDecisionListener;

/**
 * This class captures the OAM Online Configuration related UI and processes the configuration of an OAM Online
 * account.
 */
public class OAMOnlineConfigActivity extends AuthenticationBaseActivity implements ResultCallback<ConnectionResult>,
    View.OnClickListener {

  private static final String TAG = OAMOnlineConfigActivity.class.getName();

  private EditText passwordField;

  private EditText usernameField;

  /**
   * Read from the "configuration" extra in onCreate and replaced in onNewIntent; its setting type
   * and auth server type choose the enrollment path.
   */
  private OAMConfiguration configuration;

  private TextView submitButton;

  private TextView cancelButton;

  private TextView errorText;

  private ProgressDialog progressDialog;

  /**
   * Container of the form; it is hidden while a request runs and made visible again on every
   * outcome that lets the user try again.
   */
  private ScrollView scrollView;

  /**
   * Trimmed username captured on submit. Together with password it builds the
   * OAMOnlineConfiguration in startOnlineConfiguration and onActivityResult; both are set to null
   * in onDestroy.
   */
  private String username;

  private String password;

  /**
   * Receiver triggered when the enrollment is cancelled or fails, so that the form is shown again.
   */
  private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The progress dialog is not cancelable, so it must be dismissed here or it would cover the
      // restored form.
      dismissProgressDialog();
      scrollView.setVisibility(View.VISIBLE);
    }
  };

  /**
   * Dismiss the Progress dialog if it is in visible state.
   */
  private void dismissProgressDialog() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * The "manual" enrollment type leads to the account icon screen and any other type to QR
   * capture; finishing afterwards keeps this form off the back stack.
   */
  private void navigateToNextScreen() {
    Intent nextActivityIntent = null;
    if (AccountPrefs.getEnrollmentType().equals("manual")) {
      nextActivityIntent = new Intent(getApplicationContext(), SelectAccountIconActivity.class);
    } else {
      nextActivityIntent = new Intent(getApplicationContext(), QRCaptureActivity.class);
    }
    startActivity(nextActivityIntent);
    finish();
  }

  private void openMainActivity() {
    Intent intent = new Intent(getApplicationContext(), OMAActivity.class);
    intent.putExtra(OMAConstants.accountAddedKey, true);
    startActivity(intent);
    finish();
  }

  /**
   * Uses the username and password stored on submit. SHAREDSECRET goes to performSharedSecretFlow,
   * and NOTIFICATION or BOTH go to push registration. The certificate onAccept handler also calls
   * this to retry after trusting a certificate.
   */
  private void startOnlineConfiguration() {
    OAMConfiguration.OAMSettingType setting = configuration.getSettingType();
    Log.v(TAG, "setting type is " + setting);
    OAMOnlineConfiguration oamOnlineConfiguration =
        new OAMOnlineConfiguration(username, password, configuration, this);
    if (setting == OAMSettingType.SHAREDSECRET) {
      performSharedSecretFlow(configuration.getSsAuthType(), configuration.getLoginUrl(), setting,
          oamOnlineConfiguration);
    } else if (setting == OAMSettingType.NOTIFICATION || setting == OAMSettingType.BOTH) {
      performMfaFlow(oamOnlineConfiguration);
    }
  }

  /**
   * The window becomes a transparent floating panel of 90% of the display width and 70% of its
   * height; for example, a 1080 by 1920 display gives 972 by 1344. Touching outside does not
   * finish it.
   */
  private void configureWindowSize() {
    setFinishOnTouchOutside(false);
    Drawable d = new ColorDrawable(Color.TRANSPARENT);
    getWindow().setBackgroundDrawable(d);

    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    int height = displayMetrics.heightPixels;
    int width = displayMetrics.widthPixels;
    getWindow().setLayout((int) (width * .9), (int) (height * .7));
  }

  /**
   * Passes the current text of the input fields rather than the stored values, so the username is
   * not trimmed on this path.
   */
  private void performMfaFlow(final OAMOnlineConfiguration oamOnlineConfiguration) {
    MFAUtility.registerPushNotifications(this, configuration, configuration.getSenderId(),
        usernameField.getText().toString(), passwordField.getText().toString(), oamOnlineConfiguration);
  }

  /**
   * Perform enrollment through Shared secret
   *
   * @param authServerType   Server type
   * @param loginUrl         Login URL
   * @param setting          Setting type
   * @param oamOnlineConfig  Online configuration object
   */
  private void performSharedSecretFlow(final OMMobileSecurityService.AuthServerType authServerType,
                                       final String loginUrl,
                                       final OAMSettingType setting,
                                       final OAMOnlineConfiguration oamOnlineConfig) {
    Log.d(TAG, "performSharedSecretOnlyFlow : " + authServerType);
    // OAuth20 enrolls through startEnrollment. HTTPBasicAuth runs NotificationEnrollmentTask, an
    // inner class bound to oamOnlineConfig, with username, password and loginUrl as its arguments
    // in that order. Any other server type starts nothing.
    switch (authServerType) {
      case OAuth20:
        oamOnlineConfig.startEnrollment(this, usernameField.getText().toString(),
            passwordField.getText().toString(), configuration);
        break;
      case HTTPBasicAuth:
        oamOnlineConfig.new NotificationEnrollmentTask(getApplicationContext(),
            setting)
            .execute(usernameField.getText().toString(),
                passwordField.getText().toString(), loginUrl);
        break;
      default:
        break;
    }
  }

  /**
   * Shows an alert with the given error message.
   *
   * @param errorText String - Error message that AlertDialog displays
   */
  private void showErrorDialog(String errorText) {
    Log.e(TAG, errorText);
    AlertDialog.Builder adb = new AlertDialog.Builder(this);
    adb.setMessage(errorText);
    adb.setTitle(R.string.alert_error_title).setNeutralButton(R.string.alert_error_ok, null);
    adb.show();
  }

  private void showProgressDialog() {
    // Made non-cancelable so the back key cannot hide it while the request is in flight; the soft
    // keyboard is also kept hidden.
    progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.pending));
    progressDialog.setCancelable(false);
    progressDialog.show();
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  public void close() {
    finish();
  }

  /**
   * Called on the completion of task. You can do further actions on this result.
   *
   * @param result    the resultant object of the task
   * @param exception Exception encountered on any error
   */
  @Override
  public void onResult(ConnectionResult result, Exception exception) {
    // The exception is examined before the result. Any path that does not return reaches the final
    // toast with the generic R.string.error message, or a message chosen below, and then finishes
    // the activity.
    Log.v(TAG, "Inside onTaskComplete: result: " + result + " exception:" + exception);
    dismissProgressDialog();
    String message = getString(R.string.error);
    if (exception != null) {
      if (exception instanceof OMMobileSecurityException) {
        OMMobileSecurityException e = (OMMobileSecurityException) exception;
        if (OMErrorCode.UNABLE_TO_CONNECT_TO_SERVER.getErrorCode().equals(e.getErrorCode())
            || OMErrorCode.UNABLE_OPEN_CONNECTION.getErrorCode().equals(e.getErrorCode())
            || OMErrorCode.UNABLE_OPEN_SECURE_CONNECTION.getErrorCode().equals(e.getErrorCode())) {
          // Connection failures that carry an SSL event let the user decide on the server
          // certificate instead of failing, and return so the activity stays open.
          if (e.getExceptionEvent() instanceof SSLExceptionEvent) {
            SSLExceptionEvent sslException = (SSLExceptionEvent) e.getExceptionEvent();
            // Index 0 of a TLS certificate chain is the server's own certificate, so that is the
            // one offered for trust.
            final X509Certificate cert = sslException.getCertificateChain()[0];
            showSslErrorDialog(null, sslException, new CertificateDecisionListener() {
              @Override
              public void onAccept() {
                try {
                  OMAApplication omaApplication = OMAApplication.getInstance();
                  omaApplication.getConnectionService().getCertificateService().addCertificate(cert);
                  // The connection service is reset after the certificate is added, so the retry below
                  // uses the new trust.
                  omaApplication.resetConnectionService();
                  // Retries the whole flow with the stored credentials now that the certificate is
                  // accepted.
                  startOnlineConfiguration();
                } catch (CertificateException ex) {
                  Log.e(TAG, ex.getMessage(), ex);
                  Toast.makeText(getApplicationContext(), R.string.certificate_not_added, Toast.LENGTH_LONG)
                      .show();
                }
              }

              @Override
              public void onReject() {
                // The progress dialog was already dismissed at the top of onResult, so restoring
                // the form is enough for the user to try again.
                scrollView.setVisibility(View.VISIBLE);
              }
            });
            return;
          }
          // A connection failure without an SSL event ends with this message in the toast, and the
          // activity finishes.
          message = getString(R.string.unable_to_connect);
        } else if (OMErrorCode.UN_PWD_INVALID.getErrorCode().equals(e.getErrorCode())
            || OMErrorCode.MAX_RETRIES_REACHED.getErrorCode().equals(e.getErrorCode())) {
          // Invalid credentials or reaching the retry limit keeps the activity open and shows the
          // message inline, so the user can correct the input.
          message = getString(R.string.invalid_credentials);
          scrollView.setVisibility(View.VISIBLE);
          errorText.setVisibility(View.VISIBLE);
          errorText.setText(message);
          return;
        }
      } else {
        // For exceptions other than OMMobileSecurityException, their localized message is toasted;
        // an OMMobileSecurityException with any other code keeps the generic message.
        message = exception.getLocalizedMessage();
      }
    } else if (result != null) {
      // Status 200 opens the main activity with the accountAddedKey flag. Status 409 shows the
      // form with an "already exists" toast, and 401 shows the inline credentials error. Any other
      // status, or a null result with no exception, falls through to the generic toast and finish.
      if (result.getStatusCode() == HttpURLConnection.HTTP_OK) {
        openMainActivity();
        return;
      } else if (result.getStatusCode() == HttpURLConnection.HTTP_CONFLICT) {
        scrollView.setVisibility(View.VISIBLE);
        Toast.makeText(getApplicationContext(), getString(R.string.account_already_exists), Toast.LENGTH_LONG).show();
        return;
      } else if (result.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
        message = getString(R.string.invalid_credentials);
        scrollView.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
        return;
      }
    }
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    finish();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // When the activity started with request code 9000 returns, push registration runs again with
    // the stored credentials, whatever the result code.
    if (requestCode == 9000) {
      performMfaFlow(new OAMOnlineConfiguration(username, password, configuration, this));
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // super finishes this activity, and then the user is sent on to the same next screen as
    // Cancel.
    navigateToNextScreen();
  }

  @Override
  public void onClick(View v) {
    final int id = v.getId();
    switch (id) {
      case R.id.authenticate:
        // Only the username is trimmed; the password is taken as typed, so surrounding spaces stay
        // part of it.
        username = usernameField.getText().toString().trim();
        password = passwordField.getText().toString();
        // Empty input shows an error dialog and leaves the form visible. Otherwise the form and
        // keyboard are hidden and the progress dialog is shown before the asynchronous work
        // starts.
        if (TextUtils.isEmpty(username)) {
          showErrorDialog(getResources().getString(R.string.username_empty_error));
        } else if (TextUtils.isEmpty(password)) {
          showErrorDialog(getResources().getString(R.string.password_error));
        } else {
          scrollView.setVisibility(View.GONE);
          InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
          showProgressDialog();
          startOnlineConfiguration();
        }
        break;
      case R.id.cancel:
        navigateToNextScreen();
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(TAG, " onCreate()");
    setContentView(R.layout.activity_oam_configuration);
    configureWindowSize();
    scrollView = (ScrollView) findViewById(R.id.scrollView);
    errorText = (TextView) findViewById(R.id.error_text);
    usernameField = (EditText) findViewById(R.id.username);
    passwordField = (EditText) findViewById(R.id.password);
    submitButton = (TextView) findViewById(R.id.authenticate);
    // An "AccountName" extra, when present, overrides the configuration's name, and that name is
    // prefilled into the username field.
    configuration = (OAMConfiguration) getIntent().getSerializableExtra("configuration");
    String accountName = getIntent().getStringExtra("AccountName");
    boolean isAccountUpdate = getIntent().getBooleanExtra("isAccountUpdate", false);
    configuration.setAccountUpdate(isAccountUpdate);
    configuration.setName(accountName != null ? accountName : configuration.getName());
    cancelButton = (TextView) findViewById(R.id.cancel);
    if (configuration != null) {
      usernameField.setText(configuration.getName(), TextView.BufferType.EDITABLE);
    }
    submitButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);

    // Rejecting an untrusted certificate, cancelling a retry, a failed enrollment and cancelling
    // the duplicate-account dialog all trigger the same form restore in connectionReceiver.
    IntentFilter connectionFilter =
        new IntentFilter("oracle.idm.mobile.authenticator.ACTION_REJECT_UNTRUSTED_CERTIFICATE");
    connectionFilter.addAction("oracle.idm.mobile.authenticator.ACTION_RETRY_CANCELLED");
    connectionFilter.addAction("oracle.idm.mobile.authenticator.ACTION_ENROLLMENT_FAILED");
    connectionFilter.addAction("oracle.idm.mobile.authenticator.ACTION_DUPLICATE_ACCOUNT_DIALOG_CANCELLED");
    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(connectionReceiver, connectionFilter);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);
    // Drops the credentials kept for retries once the activity is destroyed.
    username = null;
    password = null;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Repeats the extra handling of onCreate for a reused instance: the configuration is replaced
    // and the username field refilled, while the typed password and the form's visibility stay as
    // they are.
    configuration = (OAMConfiguration) intent.getSerializableExtra("configuration");
    String accountName = intent.getStringExtra("AccountName");
    boolean isAccountUpdate = intent.getBooleanExtra("isAccountUpdate", false);
    configuration.setAccountUpdate(isAccountUpdate);
    configuration.setName(accountName != null ? accountName : configuration.getName());
    if (configuration != null) {
      usernameField.setText(configuration.getName(), TextView.BufferType.EDITABLE);
    }
  }
}
