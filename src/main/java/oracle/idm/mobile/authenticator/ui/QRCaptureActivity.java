/*
 * Turns an account-setup URI, from a deep link or from a QR code decoded off the camera preview,
 * into an authenticator account. processIntent parses the URI into a configuration, first waiting
 * for the phone-state permission when an OAM configuration has no shared secret.
 * processConfiguration then routes it: a configuration with a shared secret is validated and
 * enrolled locally, and any other is validated and handed to an enrollment manager or validator
 * whose result returns through onResult. The camera follows the surface callbacks and
 * onResume/onPause: attachSurfaceCallback opens it at once or waits for surfaceCreated, and
 * releaseCamera tears down the decode thread, controller and camera. Error dialogs reattach the
 * surface when dismissed so scanning resumes, and "deeplink_only" enrollment mode builds no camera
 * view at all.
 */
package oracle.idm.mobile.authenticator.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.result.ParsedResultType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.idm.mobile.OMErrorCode;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService;
import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.ResultCallback;
import oracle.idm.mobile.authenticator.account.UserAccount;
import oracle.idm.mobile.authenticator.configuration.AccountConfiguration;
import oracle.idm.mobile.authenticator.configuration.AccountEnroller;
import oracle.idm.mobile.authenticator.configuration.ConfigurationUriParser;
import oracle.idm.mobile.authenticator.configuration.ConfigurationValidator;
import oracle.idm.mobile.authenticator.configuration.IDCSDeviceEnrollmentManager;
import oracle.idm.mobile.authenticator.configuration.MFAConfiguration;
import oracle.idm.mobile.authenticator.configuration.OAMConfiguration;
import oracle.idm.mobile.authenticator.db.AccountDb;
import oracle.idm.mobile.authenticator.policy.PolicyViolationException;
import oracle.idm.mobile.connection.ConnectionResult;
import oracle.idm.mobile.connection.SSLExceptionEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.support.v4.content.LocalBroadcastManager;
import camera.CameraController;
import camera.CameraUtils;
import certificate.CertificateDecisionListener;
import app.localauth.AccountPrefs;
import app.otp.Base32Decoder;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.Result;

/**
 * Implements SurfaceHolder.Callback to learn when the preview surface exists, and ResultCallback
 * so online enrollment can report its response map back to onResult.
 */
public final class QRCaptureActivity extends AuthenticationBaseActivity
	implements
		SurfaceHolder.Callback,
		ResultCallback<Map<String, Object>>
{
	private static final String TAG = QRCaptureActivity.class.getSimpleName();
	
	/**
	 * Decode worker started on its own thread in openCamera; null whenever the camera has been
	 * released.
	 */
	private QRDecodeThread captureRunnable;
	private Camera camera;
	private boolean hasIntent;
	/**
	 * Last decoded result; while non-null, onKeyDown takes over the back and D-pad center keys.
	 * Cleared by stopScanning and releaseCamera.
	 */
	private Result lastResult;
	/**
	 * Holder this activity is registered on as a callback, kept so releaseCamera can unregister
	 * it.
	 */
	private SurfaceHolder previewHolder;
	private TextView statusText;
	private CameraController cameraController;
	private IDCSDeviceEnrollmentManager enrollmentManager;

	private ProgressDialog progressDialog;
	/**
	 * Configuration of the online enrollment in flight, kept so it can be retried after the user
	 * accepts a server certificate in onResult.
	 */
	private AccountConfiguration pendingConfiguration;

	/**
	 * Set when a permission check fails; hasPermission resets it to false on every call.
	 */
	private boolean permissionNeeded;
	/**
	 * True from the moment a permission request is made until onRequestPermissionsResult, so
	 * processIntent and setupView do not request the same permission twice.
	 */
	private boolean permissionPending;
	
	/**
	 * Holder of the preview SurfaceView, fetched in attachSurfaceCallback and reused by the cancel
	 * button of the name prompt to reopen the camera.
	 */
	private SurfaceHolder viewHolder;
	private Dialog errorDialog;
	
	/**
	 * True between surfaceCreated and surfaceDestroyed, letting attachSurfaceCallback open the
	 * camera directly instead of waiting for a callback that has already fired.
	 */
	private boolean surfaceReady;

	/**
	 * Shared entry for deep-link intents and scanned codes. Failure to parse ends in a
	 * configuration error dialog, while success goes to processConfiguration unless a permission
	 * must be granted first.
	 */
	private void processIntent(Intent intent)
	{
		Log.v(TAG, "processIntent");

		Uri uri = intent.getData();
		
		if (uri != null)
		{
			String errorReason = null;

			// Only a URI with a query string is parsed; a URI with nothing after the path gives
			// the "query is null" error here.
			if (!TextUtils.isEmpty(uri.getEncodedQuery()))
			{
				final AccountConfiguration configuration = new ConfigurationUriParser(intent).parseConfigurationUri();
				if (configuration != null)
				{
					// An OAM configuration with no shared secret needs READ_PHONE_STATE on API 23
					// and later. The method returns without processing, and the intent data is
					// left in place so onRequestPermissionsResult can rerun processIntent on
					// getIntent() once it is granted.
					if (configuration instanceof OAMConfiguration && configuration.getSharedSecret() == null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
					{
						if(!hasPermission(Manifest.permission.READ_PHONE_STATE))
							permissionNeeded = true;

						if (permissionNeeded && !permissionPending)
							requestPermission(Manifest.permission.READ_PHONE_STATE);

						return;
					}

					processConfiguration(configuration);
					return;
				}
				else
					errorReason = "Invalid Config URL, serverType not present";
			}
			else
				errorReason = "Invalid Config URL, query is null";
            showConfigError(TAG, errorReason);
		}
		else
		{
			// With no URI in deeplink_only mode there is nothing to scan, so the screen closes.
			if(AccountPrefs.getEnrollmentType().equals("deeplink_only"))
				finish();
			else
				Log.e(TAG, "uri = null");
		}
	}

	/**
	 * Shows a rationale dialog first when the system says one is due, otherwise requests directly.
	 * The request code 200 is the one onRequestPermissionsResult checks.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestPermission(final String permission)
	{
		Log.d(TAG, "Requesting for permission");

		String msg = null;
		switch(permission) {
			case Manifest.permission.READ_PHONE_STATE:
				msg = getString(R.string.account_add_migration_warning, getString(R.string.permission_camera));
				break;
			case Manifest.permission.CAMERA:
			default:
				msg = getString(R.string.permission_background_denied_message, getString(R.string.permission_camera));
				break;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (shouldShowRequestPermissionRationale(permission)) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder
						.setTitle(R.string.oma_error_title)
						.setMessage(msg)
						.setIcon(R.drawable.ic_security_black_24dp)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										// permissionRequestInProgress is set before the system dialog appears
										// and cleared again in onRequestPermissionsResult.
										permissionRequestInProgress = true;
										requestPermissions(new String[]{permission}, 200);
									}
								})
						.setNegativeButton(R.string.permission_deny_btn, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Refusing at the rationale dialog closes the screen, since
								// neither the camera nor the phone-state flow can continue.
								finish();
							}
						})
						.setCancelable(false);

				alertDialogBuilder.show();
			} else {
				permissionRequestInProgress = true;
				requestPermissions(new String[]{permission}, 200);
			}

			// Set whether the dialog or the direct request was used, so repeated calls from
			// processIntent or setupView stay quiet until the result arrives.
			permissionPending = true;
		}
	}

	/**
	 * Drops any held result and has the decode thread restart the preview. openCamera calls it
	 * once the thread starts, and the back key calls it while a result is held.
	 */
	private synchronized void stopScanning()
	{
		lastResult = null;
		captureRunnable.startPreview();
	}

	/**
	 * Asks for an account name before saving an offline OAM account that arrived without one. A
	 * blank or whitespace-only name shows a toast and leaves the dialog open.
	 */
	private void promptAccountName(final UserAccount userAccount)
	{
		final Dialog dialog = new Dialog(this);

		dialog.setTitle(R.string.add_name_dialog);
		dialog.setCancelable(false);

		dialog.setContentView(R.layout.dialog_for_add_device_name);

		((Button)dialog.findViewById(R.id.view_dadd_btn_ok)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final String name = ((TextView)dialog.findViewById(R.id.view_dadd_txt_devicename)).getText().toString().trim();

				if (TextUtils.isEmpty(name))
					Toast.makeText(QRCaptureActivity.this, R.string.account_name_empty_error, Toast.LENGTH_LONG).show();
				else
				{
					dialog.dismiss();

					final AccountDb                       accountDb = OMAApplication.getInstance().getAccountDatabase();
					
					userAccount.setUserName(name);

					// Duplicates are matched on the entered name together with the service name.
					// An existing pair hands the account to DuplicateAccountDialogActivity instead
					// of saving it.
					if (!accountDb.accountExists(name, userAccount.getServiceName()))
					{
						try
						{
							accountDb.createAccount(userAccount);
							displayOtpScreen(true, null);
						} catch (OMMobileSecurityException e)
						{
							Log.e(TAG, e.getMessage(), e);
							Toast.makeText(QRCaptureActivity.this, R.string.system_error, Toast.LENGTH_LONG).show();
							// A failed save shows both a toast and an error dialog; that dialog's
							// OK button reattaches the surface so scanning restarts.
							showErrorMessage(getString(R.string.system_error));
						}
					}
					else
					{
						final Intent intent = new Intent(QRCaptureActivity.this, DuplicateAccountDialogActivity.class);

						intent.putExtra(OMAConstants.accountKey, userAccount);

						startActivity(intent);
					}
				}
			}
		});

		dialog.findViewById(R.id.view_dadd_btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// Cancelling returns to scanning. openCamera returns at once if a camera is
				// already held.
				openCamera(viewHolder);
			}
		});

		dialog.show();
	}
	
	/**
	 * OK reattaches the surface, so every dismissal of this dialog resumes scanning in camera
	 * mode.
	 */
	private void showErrorMessage(String errorMessage)
	{
		Log.e(TAG, errorMessage);
		final AlertDialog.Builder enrollErorAlertBuilder = new AlertDialog.Builder(this);

		enrollErorAlertBuilder.setMessage(errorMessage).setIcon(R.drawable.ic_error_white_24dp).setTitle(R.string.oma_error_title).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				attachSurfaceCallback();
			}
		});
		enrollErorAlertBuilder.show();
	}
	
	/**
	 * The dialog always shows the same fixed configuration-wrong message; the specific error text
	 * only reaches the log under the given tag. The dialog is stored in errorDialog.
	 */
	private void showConfigError(String tag, String error)
	{
		Log.e(tag, error);
        final AlertDialog.Builder enrollErorAlertBuilder = new AlertDialog.Builder(this);

		enrollErorAlertBuilder.setTitle(R.string.oma_error_title).setMessage(R.string.string_configuration_wrong_message).setIcon(R.drawable.ic_error_white_24dp).setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                attachSurfaceCallback();
            }
        });
		errorDialog = enrollErorAlertBuilder.show();
	}

	/**
	 * Does nothing in deeplink_only mode. Otherwise it opens the camera now if the surface already
	 * exists and no URI is waiting in the intent; else it registers for surfaceCreated and records
	 * the holder for later removal.
	 */
	private void attachSurfaceCallback()
	{
		if(!AccountPrefs.getEnrollmentType().equals("deeplink_only"))
		{
			SurfaceView surfaceView = (SurfaceView)findViewById(R.id.vqr_surfaceview);

			viewHolder = surfaceView.getHolder();
			if (viewHolder == null)
				throw new IllegalStateException("No SurfaceHolder?");

			if (surfaceReady && getIntent().getData() == null)
				openCamera(viewHolder);
			else
			{
				viewHolder.addCallback(this);
				previewHolder = viewHolder;
			}
		}
	}

	/**
	 * Stops the decode thread's looper first, then the controller, then the preview and the camera
	 * itself, and finally unregisters the surface callback. Each reference is nulled so a later
	 * openCamera passes its null check and opens a fresh camera.
	 */
	private void releaseCamera()
	{
		lastResult = null;
		if (captureRunnable != null)
		{
			captureRunnable.quitLooper();
			captureRunnable = null;
		}
		if (cameraController != null)
		{
			cameraController.shutdown();
			cameraController = null;
		}
		if (camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		
		if (previewHolder != null)
		{
			previewHolder.removeCallback(this);
			previewHolder = null;
		}
	}

	/**
	 * Returns true below API 23 and for any permission other than phone state or camera, because
	 * only those two are checked.
	 */
	private boolean hasPermission(String permission)
	{
		permissionNeeded = false;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			switch(permission)
			{
				case Manifest.permission.READ_PHONE_STATE:
					Log.v(TAG, "checking for phone permission");
					if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
						return true;

					Log.v(TAG, "checking for phone permission is false");
					return false;

				case Manifest.permission.CAMERA:
					Log.v(TAG, "checking for camera permission");
					if(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
						return true;

					Log.v(TAG, "checking for camera permission is false");
					return false;
			}
		}

		return true;
	}

	/**
	 * Always starts OMAActivity and finishes this screen. With addAccount it marks the account as
	 * added and shows a toast; a response map passes its senderId and configuration on as extras.
	 */
	private void displayOtpScreen(boolean addAccount, Map<String, Object> responseMap)
	{
		Log.v(TAG, "displayOtpScreen");

		final Intent intent = new Intent(this, OMAActivity.class);

		if (addAccount)
		{
			intent.putExtra(OMAConstants.accountAddedKey, true);
			
			if (responseMap != null)
			{
				intent.putExtra("senderId", (String)responseMap.get("senderId"));
				// The map values must be a String and an MFAConfiguration, or these casts throw
				// ClassCastException; onResult passes its enrollment map here on HTTP 200.
				intent.putExtra("configuration", (MFAConfiguration)responseMap.get("configuration"));
			}
			
			Toast.makeText(this, R.string.string_account_created,
					Toast.LENGTH_LONG).show();
		}
		startActivity(intent);
		finish();
	}

	/**
	 * The preference defaults to true, so FLAG_SECURE (no screenshots, hidden in recents) stays on
	 * unless the user explicitly turned it off.
	 */
	private void applyScreenProtection()
	{
		if (loadPreferences().getBoolean("isScreenProtectionEnabled", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}
	
	/**
	 * Valid means non-empty and at most 50 characters; for example, null, "" and a 51-character
	 * issuer are all rejected.
	 */
	private boolean isValidIssuer(String issuer)
	{
		boolean ret = true;
		
		if (TextUtils.isEmpty(issuer) || issuer.length() > 50)
			ret = false;
		
		return ret;
	}
	
	/**
	 * MFA configurations need a valid issuer and a name, and every configuration needs a secret
	 * that decodes under its declared encoding. The two groups of checks are independent, so one
	 * configuration can raise two error dialogs, for example one for the issuer and one for the
	 * key.
	 */
	private boolean isValidOfflineConfig(AccountConfiguration configuration)
	{
		boolean ret = true;
		
		if (configuration instanceof MFAConfiguration && !isValidIssuer(configuration.getIssuer()))
		{
			showConfigError(TAG, "Issuer is not valid");
			ret = false;
		}
		else if (configuration instanceof MFAConfiguration && configuration.getName() == null)
		{
			showConfigError(TAG, "Name is not provided");
			ret = false;
		}

		String sharedSecret = configuration.getSharedSecret();
		
		if (!TextUtils.isEmpty(sharedSecret))
		{
			// Upper-casing lets "base32" or "Base64" match. The encoding must be non-null whenever
			// a secret is present.
			String sharedSecretEncoding = configuration.getSharedSecretEncoding().toUpperCase();
			// an unknown encoding leaves the key invalid
			boolean keyValid = false;
			
			switch (sharedSecretEncoding)
			{
				case "BASE32":
				{
					// A Base32 secret counts only if it decodes to at least one byte.
					final byte[] toBytes = new Base32Decoder().decode(sharedSecret);
					if (toBytes != null && toBytes.length != 0)
					{
						keyValid = true;
					}
				}
				break;
				case "BASE64":
				{
					byte[] decode = null;
					// A Base64 secret likewise must decode to at least one byte.
					decode = Base64.decode(sharedSecret, Base64.DEFAULT);
	
					if (decode != null && decode.length != 0)
					{
						keyValid = true;
					}
				}
				break;
				case "STRING":
				{
					// A STRING secret is accepted as is; the outer check already proved it
					// non-empty.
					if (!TextUtils.isEmpty(sharedSecret))
						keyValid = true;
				}
				break;
			}

			if (!keyValid)
			{
				showConfigError(TAG, "Invalid Key");
				ret = false;
			}
		}
		else
		{
			showConfigError(TAG, "Key is empty");
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * A missing server type fails at once. For MFA the checks stop at the first missing field, in
	 * the order OTP, name, issuer, login URL, request-signing algorithm, then service type.
	 */
	private boolean isValidOnlineConfig(AccountConfiguration configuration)
	{
		boolean ret = true;
		
		String serverType = configuration.getServerType();
		if (serverType == null)
		{
			ret = false;
			showConfigError("isOnlineConfigValid", "Server Type is not provided");
		}
		else
		{
			if (configuration instanceof MFAConfiguration)
			{
				MFAConfiguration mfaConfiguration = (MFAConfiguration)configuration;
				
				if (mfaConfiguration.getOtp() == null)
				{
					ret = false;
					showConfigError("isOnlineConfigValid", "OTP is not provided");
				}
				else if (mfaConfiguration.getName() == null)
				{
					ret = false;
					showConfigError("isOnlineConfigValid", "Name is not provided");
				}
				else if (!isValidIssuer(mfaConfiguration.getIssuer()))
				{
					showConfigError("isOnlineConfigValid", "Issuer is not valid");
					ret = false;
				}

				else if (configuration.getLoginUrl() == null)
				{
					showConfigError("isOnlineConfigValid", "Login URL is not provided");
					ret = false;
				}
				else if(mfaConfiguration.getRequestSigningAlgorithm() == null)
				{
					showConfigError("isOnlineConfigValid", "RSA is not provided");
					ret = false;
				}
				else if (configuration.getServiceType() == null)
				{
					ret = false;
					showConfigError("isOnlineConfigValid", "Service Type is not provided");
				}
				
			}
			else if (configuration instanceof OAMConfiguration)
			{
				OAMConfiguration oamConfiguration = (OAMConfiguration)configuration;
				
				// OAM needs a service name and a service type. The OAuth 2.0 and push checks below
				// run even after one of these fails, so several dialogs can appear for one
				// configuration.
				if (configuration.getServiceName() == null)
				{
					ret = false;
					showConfigError("isOnlineConfigValid", "ServiceName is not provided");
				}
				else if (configuration.getServiceType() == null)
				{
					ret = false;
					showConfigError("isOnlineConfigValid", "Service Type is not provided");
				}
				else if (configuration.getLoginUrl() == null && !(oamConfiguration.getServiceType().equalsIgnoreCase(OAMConfiguration.OAMSettingType.NOTIFICATION.getValue())))
				{
					showConfigError("isOnlineConfigValid", "Login URL is not provided");
					ret = false;
				}
				// For OAUTH 2.0 check for mandatory configuration for auth flow to start
				OMMobileSecurityService.AuthServerType ssAuthType = oamConfiguration.getSsAuthType();
				// An OAuth 2.0 server needs a service endpoint, client id and scope; only the
				// first missing one is reported.
				if (ssAuthType != null && ssAuthType == OMMobileSecurityService.AuthServerType.OAuth20)
				{
					if (oamConfiguration.getServiceEndpoint() == null)
					{
						ret = false;
						showConfigError("isOnlineConfigValid", "Service endpoint is not provided");
					}
					else if (oamConfiguration.getClientId() == null)
					{
						ret = false;
						showConfigError("isOnlineConfigValid", "Client id is not provided");
					}
					else if (oamConfiguration.getScope() == null)
					{
						ret = false;
						showConfigError("isOnlineConfigValid", "Scope is not provided");
					}
				}
				
				// If the service type is null, the error above is shown and the push block is
				// skipped.
				if (oamConfiguration.getServiceType() != null && (oamConfiguration.getServiceType().equalsIgnoreCase(OAMConfiguration.OAMSettingType.NOTIFICATION.toString()) || oamConfiguration.getServiceType().equalsIgnoreCase(OAMConfiguration.OAMSettingType.BOTH.toString())))
				{
					// Notification and both service types additionally need the push preference
					// endpoint, the challenge answer endpoint and a sender ID, in that order.
					if (oamConfiguration.getPushPreferencesEndpoint() == null)
					{
						ret = false;
						showConfigError("isOnlineConfigValid", "Push preference endpoint is not provided");
					}
					else if (oamConfiguration.getChallengeAnswerEndpoint() == null)
					{
						ret = false;
						showConfigError("isOnlineConfigValid", "Challenge answer endpoint is not provided");
					}
					else if (oamConfiguration.getSenderId() == null)
					{
						ret = false;
						showConfigError("isOnlineConfigValid", "Sender ID is not provided");
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * A non-empty shared secret selects local enrollment; anything else selects online enrollment
	 * against the server named in the configuration.
	 */
	private void processConfiguration(AccountConfiguration configuration)
	{
		Log.v(TAG, "processConfigMap");
		
		/* the URL is handled here, so reset the data in the intent */
		getIntent().setData(null);
		
		String sharedSecret = configuration.getSharedSecret();
		if (sharedSecret != null && !TextUtils.isEmpty(sharedSecret))
		{
			if (isValidOfflineConfig(configuration))
				createOfflineAccount(configuration);
		}
		else
		{
			if (isValidOnlineConfig(configuration))
			{
				// Stored before enrollment starts so the certificate-accept path in onResult can
				// retry with the same configuration.
				pendingConfiguration = configuration;
				createOnlineAccount(configuration);
			}
		}
	}

	/**
	 * Enrolls locally through AccountEnroller. On OMMobileSecurityException only a toast appears
	 * and userAccount stays null, so neither branch below runs.
	 */
	private void createOfflineAccount(AccountConfiguration configuration)
	{
		Log.v(TAG, "handleOfflineAccountCreation");

		UserAccount userAccount = null;
		
		final AccountEnroller accountEnroller = new AccountEnroller(configuration, getApplicationContext());

		try
		{
			userAccount = accountEnroller.performOfflineEnrollment();
		} catch (OMMobileSecurityException e)
		{
			Log.e(TAG, e.getMessage(), e);
			Toast.makeText(this, R.string.system_error, Toast.LENGTH_LONG).show();
		}

		if (userAccount != null)
		{
			// An OAM configuration without a name goes to the name prompt; every other success
			// goes straight to the OTP screen.
			if (configuration instanceof OAMConfiguration && configuration.getName() == null)
				promptAccountName(userAccount);
			else
				displayOtpScreen(true, null);
		}
	}

	/**
	 * Anything that is not a URI is assumed to be a TextParsedResult and opened as a web search.
	 */
	private void openScanResult(final Result scanResult)
	{
		final ParsedResult parsedResult = ResultParser.parseResult(scanResult);
		final Intent intent;

		// URI results open in a viewer, and every other result type is sent as a web search query.
		if (parsedResult.getType() == ParsedResultType.URI)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((URIParsedResult)parsedResult).getURI()));
		else
		{
			intent = new Intent(Intent.ACTION_WEB_SEARCH);
			intent.putExtra(SearchManager.QUERY, ((TextParsedResult)parsedResult).getText());
		}

		startActivity(intent);
	}

	/**
	 * On the fingerprint or PIN enabled or changed broadcasts registered in onCreate, reruns the
	 * MFA enrollment if one has been started; before that, enrollmentManager is null and nothing
	 * happens.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (enrollmentManager != null)
				enrollmentManager.performEnrollment();
		}
	};

	/**
	 * The early return keeps one camera per activity; releaseCamera must run before a reopen.
	 */
	private void openCamera(SurfaceHolder viewHolder)
	{
		if (camera != null)
		{
			Log.e(TAG, "Camera not null on initialization");
			return;
		}

		// Camera.open throws on a connection failure and returns null when there is no back-facing
		// camera; both cases end here with a log and no preview.
		try { camera = Camera.open(); } catch (final Exception e) { Log.w(TAG, "Failed to connect to camera service", e); }
		if (camera == null)
		{
			Log.e(TAG, "Camera is null");
			return;
		}

		CameraUtils.prepareCamera(camera); // Do any Camera-specific configuration here

		try
		{
			// An IOException from the preview display is only logged, and the decode thread below
			// still starts.
			camera.setPreviewDisplay(viewHolder);
			camera.startPreview();
			cameraController = new CameraController(getApplicationContext(), camera);
		} catch (final IOException e) { Log.e(TAG, "Cannot start preview", e); }

		captureRunnable = new QRDecodeThread(QRCaptureActivity.this, camera);
		(new Thread(captureRunnable)).start();
		// Runs after the thread starts so it can clear any stale result and restart the preview
		// through the thread.
		stopScanning();
	}
	
	/**
	 * In deeplink_only mode an empty View is the content and no camera UI exists. Otherwise it
	 * builds the scan layout and asks for the camera permission only when no URI is waiting in the
	 * intent.
	 */
	private void setupView()
	{
		if(AccountPrefs.getEnrollmentType().equals("deeplink_only"))
			setContentView(new View(this));
		else
		{
			setContentView(R.layout.activity_qrcapture);

			statusText = (TextView)findViewById(R.id.vqr_txt_status);

			final Spanned txtHtml;
			// The two-argument fromHtml exists only from API 24, hence the version branch.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				txtHtml = Html.fromHtml(getString(R.string.qr_no_barcode_device), Html.FROM_HTML_MODE_LEGACY);
			else
				txtHtml = Html.fromHtml(getString(R.string.qr_no_barcode_device));

			statusText.setText(txtHtml);
			statusText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(getApplicationContext(), SelectAccountIconActivity.class);
					startActivity(intent);
				}
			});

			if(getIntent().getData() == null)
			{
				if (!hasPermission(Manifest.permission.CAMERA))
					permissionNeeded = true;

				if(permissionNeeded && !permissionPending)
					requestPermission(Manifest.permission.CAMERA);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		hasIntent = getIntent() != null;
		// Keeps the screen awake while the user lines up a code.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Runs before setupView. A deep link processed here clears the intent data, so setupView
		// then asks for the camera; one held back for the phone-state permission keeps its data,
		// so no camera request follows.
		processIntent(getIntent());

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setTitle(getResources().getString(R.string.oma_add_account));

		setupView();

		IntentFilter filter = new IntentFilter("oracle.idm.mobile.authenticator.ACTION_FINGERPRINT_ENABLED");
		filter.addAction("oracle.idm.mobile.authenticator.ACTION_PIN_ENABLED");
		filter.addAction("oracle.idm.mobile.authenticator.ACTION_PIN_CHANGED");
		LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, filter);
	}
	
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

	/**
	 * Creates one non-cancelable dialog on first call and returns that same instance afterwards;
	 * onResult dismisses it.
	 */
	public ProgressDialog getProgressDialog()
	{
		if(progressDialog == null)
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
		}
		
		return progressDialog;
	}

	/**
	 * The superclass finishes the screen, then OMAActivity is started without the account-added
	 * flag.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		displayOtpScreen(false, null);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// While a decoded result is held, back restarts scanning instead of leaving, and D-pad
		// center opens the result.
		if (lastResult != null)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				stopScanning();
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			{
				openScanResult(lastResult);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    protected void onNewIntent(Intent intent)
	{
		Log.i(TAG, "Inside onNewIntent()");
		super.onNewIntent(intent);
		hasIntent = intent != null;

		// setupView runs before setIntent, so getIntent() there still returns the old one. The new
		// intent is set before it is processed, so processConfiguration clears its data.
		setupView();
		setIntent(intent);
		processIntent(intent);
	}

	/**
	 * Frees the camera before the activity leaves the foreground, so other activities can open it.
	 */
	@Override
	public synchronized void onPause()
	{
		releaseCamera();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Both flags are cleared first, so a later check can request again even if the result is
		// not handled below.
		permissionPending = false;
		permissionRequestInProgress = false;
		if (requestCode == 200 && grantResults != null && grantResults.length > 0)
		{
			boolean permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

			if(permissionGranted)
			{
				Log.d(TAG, "Permission granted");
				List<String> permissionsList = Arrays.asList(permissions);
				// Only a granted phone-state permission resumes work here, by reprocessing the
				// intent whose URI processIntent left in place.
				if(permissionsList.contains(Manifest.permission.READ_PHONE_STATE))
					processIntent(getIntent());
			}
			else
			{
				// Denial of either permission closes the screen.
				Log.e(TAG, "Permission denied");
				Toast.makeText(getApplicationContext(), "Permission required!!", Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	public synchronized void onResume()
	{
		// Applied before the window resumes so the secure flag is in effect when content is shown.
		applyScreenProtection();
		super.onResume();
		attachSurfaceCallback();
	}

	public SharedPreferences loadPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * An "mfa" server type runs IDCSDeviceEnrollmentManager, kept in a field so refreshReceiver
	 * can rerun it; any other type is treated as an OAM configuration and passed to
	 * ConfigurationValidator. serverType is non-null here because isValidOnlineConfig rejects a
	 * null one, and the retry from onResult reuses that checked configuration.
	 */
	public void createOnlineAccount(AccountConfiguration configuration)
	{
		final String serverType;
		Log.v(TAG, "handleOnlineAccountCreation");

		serverType = configuration.getServerType();
		// get server type and then invoke respective server

		if (serverType.equals("mfa"))
		{
			enrollmentManager = new IDCSDeviceEnrollmentManager(this, (MFAConfiguration)configuration, this);
			enrollmentManager.performEnrollment();
		}
		else
		{
            ConfigurationValidator configurationValidator = new ConfigurationValidator((OAMConfiguration)configuration, this);
            configurationValidator.processConfigMap();
			Log.d(TAG, "OM_PROP_SERVER_TYPE is " + serverType);
        }
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder vh, int format, int width, int height)
	{
		// nothing to do here
	}

	/**
	 * Opens the camera only when no URI is waiting, so a deep link being processed does not start
	 * a scan.
	 */
	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder)
	{
		Log.i(TAG, "Surface created");

		previewHolder = null;
		surfaceReady = true;
		if(getIntent().getData() == null)
			openCamera(holder);
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.i(TAG, "Surface destroyed");
		previewHolder = null;
		surfaceReady = false;
	}

	/**
	 * Releases the camera before handling the text, then feeds it to processIntent as a new
	 * intent, the same path a deep link takes. Null text gives a null URI and the no-URI branch
	 * there.
	 */
	void handleScanResult(Result sourceResult)
	{
		if (sourceResult != null)
		{
			releaseCamera();

			String acutallyEncodedURL = sourceResult.getText();
			
			Uri sourceResultUri = null;
			if (acutallyEncodedURL != null)
				sourceResultUri = Uri.parse(acutallyEncodedURL);

			processIntent(new Intent().setData(sourceResultUri));
		}
	}

	/**
	 * progressDialog must already exist here, since it is dismissed without a null check. A
	 * resultMap without enrollmentResponse gives a null result and the generic error.
	 */
	@Override
	public void onResult(final Map<String, Object> resultMap, Exception exception)
	{
		final ConnectionResult result = (ConnectionResult)resultMap.get("enrollmentResponse");
		Log.v(TAG, "Inside onTaskComplete: result: " + (result == null ? "null" : result.toString()) + " exception:" + exception);
		progressDialog.dismiss();
		
		String errorMessage = getString(R.string.generic_error_message);
		// Connection failures go to the certificate or SSL branch, a PolicyViolationException ends
		// silently, and every other exception shows the generic message.
		if (exception != null)
		{
			if (exception instanceof OMMobileSecurityException)
			{
				OMMobileSecurityException e = (OMMobileSecurityException)exception;
				if (OMErrorCode.UNABLE_TO_CONNECT_TO_SERVER.getErrorCode().equals(e.getErrorCode()) || OMErrorCode.UNABLE_OPEN_CONNECTION.getErrorCode().equals(e.getErrorCode()) || OMErrorCode.UNABLE_OPEN_SECURE_CONNECTION.getErrorCode().equals(e.getErrorCode()))
				{
					if (e.getExceptionEvent() instanceof SSLExceptionEvent) {
						SSLExceptionEvent exEvent = (SSLExceptionEvent)(e.getExceptionEvent());
						// The first certificate of the chain is the one shown to the user and, on
						// acceptance, added to the trusted store.
						final X509Certificate certificate = exEvent.getCertificateChain()[0];
						showSslErrorDialog(null, exEvent,
								new CertificateDecisionListener() {
									@Override
									public void onAccept() {
										try {
											OMAApplication application = OMAApplication.getInstance();
											application.getConnectionService().getCertificateService().addCertificate(certificate);
											// The connection service is reset so the retry below
											// uses the updated certificates, then enrollment
											// reruns with pendingConfiguration.
											application.resetConnectionService();
											createOnlineAccount(pendingConfiguration);
										} catch (CertificateException ex) {
											Log.e(TAG, ex.getMessage(), ex);
											showErrorMessage(getString(R.string.system_error));
										}
									}

									@Override
									public void onReject() {
										// Rejecting the certificate drops the enrollment and
										// returns to scanning.
										attachSurfaceCallback();
									}
								});
					}
					else
					{
						errorMessage = getString(R.string.ssl_error_message);
						showErrorMessage(errorMessage);
					}
					return;
				}
				else
					errorMessage = getString(R.string.generic_error_message);
			}
			else if (!(exception instanceof PolicyViolationException))
				errorMessage = getString(R.string.generic_error_message);
			else
			{
				// nothing to do here for policy violation
				return;
			}
			showErrorMessage(errorMessage);
			return;
		}

		if (result != null)
		{
			int responseCode = result.getStatusCode();
			// HTTP 200 passes the whole result map to the OTP screen, which reads senderId and
			// configuration from it.
			if (responseCode == HttpURLConnection.HTTP_OK)
			{
				displayOtpScreen(true, resultMap);
				return;
			}
			else if ((responseCode == HttpURLConnection.HTTP_PRECON_FAILED) || (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED))
			{
				try
				{
					String errBody = result.getResponseString();
					JSONObject jsonObject = new JSONObject(errBody);
					// Scans the "errors" array: the first entry whose code is AUTH-1001 or
					// AUTH-1007 stops the loop, and other entries append their originalError. For
					// example, entries with originalError "A" and "B" and no matching code give
					// "AB", with no separator. Each entry needs both "code" and "originalError",
					// or JSONException ends the method without a dialog.
					JSONArray errorArray = jsonObject.getJSONArray("errors");
					StringBuilder errorMessages = new StringBuilder();
					String errCode = null;
					for(int index=0; index < errorArray.length(); index++){
						if("AUTH-1001".equalsIgnoreCase(errorArray.getJSONObject(index).getString("code")) || "AUTH-1007".equalsIgnoreCase(errorArray.getJSONObject(index).getString("code"))){
							errCode = errorArray.getJSONObject(index).getString("code");
							break;
						}
						else if(!TextUtils.isEmpty(errorArray.getJSONObject(index).getString("originalError")))
							errorMessages.append(errorArray.getJSONObject(index).getString("originalError"));
					}
					// No dialog is shown once the activity is finishing.
					if(!isFinishing()) {
						if ("AUTH-1007".equalsIgnoreCase(errCode))
							showErrorMessage(getResources().getString(R.string.string_unregister_message));
						else if ("AUTH-1001".equalsIgnoreCase(errCode))
							showErrorMessage(getResources().getString(R.string.generic_error_message));
						else
							showErrorMessage(errorMessages.toString());
					}
					return;
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					return;
				}
			}
		}
		// Reached for a null result or any status other than 200, 401 and 412, and shows the
		// generic message.
		showErrorMessage(errorMessage);
	}
}
