/*
 * Checks an OAM configuration and sends it either to online setup or to offline enrollment. The
 * service type picks a setting type. The shared-secret, notification and combined types have their
 * login URL and auth server types checked, then open OAMOnlineConfigActivity with the
 * configuration. A configuration with no service type has its hashing algorithm and Base32 secret
 * checked and is enrolled at once through AccountEnroller. Each failure logs a specific message
 * but shows one generic error dialog, which is kept so the next run can close it.
 */
package oracle.idm.mobile.authenticator.configuration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

import app.otp.Base32Decoder;
import oracle.idm.mobile.OMMobileSecurityException;
import oracle.idm.mobile.OMMobileSecurityService.AuthServerType;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;
import oracle.idm.mobile.authenticator.ui.OAMOnlineConfigActivity;
import oracle.idm.mobile.crypto.CryptoScheme;

public class ConfigurationValidator {

	private OAMConfiguration configuration;
	private Context context;
	private static final String TAG = ConfigurationValidator.class.getSimpleName();
	/**
	 * Holds the last error dialog shown; processConfigMap dismisses it before validating again, so
	 * dialogs don't stack.
	 */
	private Dialog dialog;

	public ConfigurationValidator(OAMConfiguration configuration, Context context){
		this.configuration = configuration;
		this.context = context;
	}


	private void startConfigActivity(OAMConfiguration configuration) {
		Intent showNextActivityIntent = new Intent(context, OAMOnlineConfigActivity.class);
		showNextActivityIntent.putExtra("configuration", configuration);
		context.startActivity(showNextActivityIntent);
	}

	/**
	 * The user sees only the fixed invalid-configuration title and message; errorMessage goes to
	 * the log under methodName.
	 */
	private void showError(String methodName, String errorMessage){
		Log.e(methodName, errorMessage);
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(R.string.oamc_error_invalid_configuration).setMessage(R.string.oamc_error_invalid_configuration_reach_admin).setIcon(R.drawable.ic_oamc_error);
		alertBuilder.setNeutralButton(R.string.oamc_button_ok, null);
		dialog = alertBuilder.show();
	}

	/**
	 * Verify that all the data required for Enrollment/Reenrollment is passed in and valid,
	 * then continue with the flow for the setting type.
	 */
	public void processConfigMap(){

		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		// Stays null when no service type is given, which sends the flow to the offline branch at
		// the end.
		OAMConfiguration.OAMSettingType settingType = null;
		String methodName = TAG + "_processConfigMap";
		String serviceType = configuration.getServiceType();
		Log.d(methodName, "ServiceType : " + serviceType);
		if(serviceType != null){
			settingType = OAMConfiguration.OAMSettingType.valueOfSettingType(serviceType);
			// This runs before the null check, so an unrecognized service type leaves a null
			// setting type on the configuration.
			configuration.setSettingType(settingType);
			if (settingType == null) {
				showError(methodName, "SettingType not provided!");
				return;
			} else if(TextUtils.isEmpty(configuration.getServiceName())){
				showError(methodName, "ServiceName not provided!");
				return;
			}
		}
			Log.d(methodName, "SettingType : " + settingType);
			String loginUrl = configuration.getLoginUrl();
				// Only URL syntax is checked; no connection is made. The notification and offline
				// branches ignore the result.
				boolean valid = true;
				try {
					new URL(loginUrl);
				} catch (MalformedURLException e) {
					valid = false;
				}
				AuthServerType sharedSecretAuthServerType = null;
				AuthServerType notificationAuthServerType = null;
				// Combined setup needs a valid login URL and HTTPBasicAuth for both the
				// shared-secret and the notification auth types; a missing type is also an error.
				if(settingType == OAMConfiguration.OAMSettingType.BOTH){
					if(valid){
						boolean showErrAndReturn = false;
						String errorMessage = null;
						sharedSecretAuthServerType = configuration.getSsAuthType();
						notificationAuthServerType = configuration.getNotificationAuthType();

						if(sharedSecretAuthServerType != null){
							if(sharedSecretAuthServerType == AuthServerType.HTTPBasicAuth){
								configuration.setSsAuthType(sharedSecretAuthServerType);
							}else{
								errorMessage = "SharedSecret AuthServerType is not valid, only HTTPBasic and OAuth Supported!";
								showErrAndReturn = true;
							}
						}else{
							errorMessage = "SharedSecret AuthServerType not provided!";
							showErrAndReturn = true;
						}

						if(showErrAndReturn){
							showError(methodName, errorMessage);
							return;
						}

						showErrAndReturn = false;
						if(notificationAuthServerType != null){
							if(notificationAuthServerType != AuthServerType.HTTPBasicAuth){
								errorMessage = "Notification AuthServerType is not valid, only HTTPBasic Supported!";
								showErrAndReturn = true;
							}
						}else{
							errorMessage = "Notification AuthServerType not provided!";
							showErrAndReturn = true;
						}
						if(showErrAndReturn){
							showError(methodName, errorMessage);
							return;
						}

					} else {
						showError(methodName, "Invalid Login URL - 1!");
						return;
					}
					startConfigActivity(configuration);
				} else if(settingType == OAMConfiguration.OAMSettingType.SHAREDSECRET){
					if(valid){
						sharedSecretAuthServerType = configuration.getSsAuthType();
						// Shared-secret setup accepts OAuth20 or HTTPBasicAuth; a missing auth
						// type fails as well.
						if(sharedSecretAuthServerType == AuthServerType.OAuth20 || sharedSecretAuthServerType == AuthServerType.HTTPBasicAuth){
							configuration.setSettingType(settingType);
						}else {
							showError(methodName, "Invalid AuthServerType for setting type = " + settingType + ". Only OAuth20 and HTTPBasic supported");
							return;
						}
					}else{
						showError(methodName, "Null or invalid Login URL provided for settingType = SharedSecret");
						return;
					}
					startConfigActivity(configuration);
				} else if(settingType == OAMConfiguration.OAMSettingType.NOTIFICATION){
					// Notification setup ignores the login URL and checks only the notification
					// auth type.
					notificationAuthServerType = configuration.getNotificationAuthType();
					if(notificationAuthServerType == AuthServerType.HTTPBasicAuth) {
						configuration.setSettingType(settingType);
					}else{
						showError(methodName, "Invalid AuthServerType for setting type = " + settingType + ". Only HTTPBasic is supported.");
						return;
					}
					startConfigActivity(configuration);
				} else {
					// Offline enrollment is reached when no service type was given, or for a
					// setting type other than the three above.
					boolean showError = false;
					String cryptoSchemeStr = configuration.getHashingAlgorithm();
					// The default applies only to this check; the enroller reads the hashing
					// algorithm from the configuration again itself.
					CryptoScheme cryptoScheme = OMAConstants.hashScheme;
					if(!TextUtils.isEmpty(cryptoSchemeStr)){
						cryptoScheme = CryptoScheme.getCryptoScheme(cryptoSchemeStr);
						// A name that getCryptoScheme cannot map gives null and fails, as does any
						// scheme outside the four SHA variants.
						showError = ((cryptoScheme == null) || (cryptoScheme != CryptoScheme.SHA1 && cryptoScheme != CryptoScheme.SHA256 
								&& cryptoScheme != CryptoScheme.SHA384 && cryptoScheme != CryptoScheme.SHA512));
								if(showError){
									showError(methodName, "CryptoScheme = " + cryptoSchemeStr + " is Invalid. Only SHA1/SHA256/SHA384/SHA512 are supported.");
									return;
								}
					}

					String secretKey = configuration.getSharedSecret();
					if(TextUtils.isEmpty(secretKey)){
						showError(methodName, "SecretKey not provided!");
						return;
					}

					// The secret is decoded only to prove it is usable Base32. The decoded bytes
					// are dropped, and the enroller gets the encoded string along with the
					// encoding named by the configuration.
					Base32Decoder decoder = new Base32Decoder();
					byte[] rawSecretKey = decoder.decode(secretKey);
					showError = ((rawSecretKey == null) || (rawSecretKey.length == 0));

					if(showError){
						showError(methodName, "Invalid SecretKey for encoding type = " + "BASE32");
						return;
					}
					// The enrolled account is not used here. The enroller's own dialog reports a
					// duplicate, and a security exception becomes a toast.
					AccountEnroller accountEnroller = new AccountEnroller(configuration, context);
					try {
						accountEnroller.performOfflineEnrollment();
					} catch (OMMobileSecurityException e) {
						Log.e(methodName, e.getMessage(), e);
						Toast.makeText(context, R.string.unable_to_process_request, Toast.LENGTH_LONG).show();
					}

				}
	}
 }
