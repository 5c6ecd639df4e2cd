/*
 * Shows a fingerprint prompt dialog over its host activity and reports to the activity's Callback,
 * switching to PinInputActivity on error or when the user asks for the PIN. onAttach requires the
 * host to implement Callback, onCreateDialog builds the view and the FingerprintAuthHandler, and
 * onResume applies screen protection and starts listening with the CryptoObject given through
 * setCryptoObject. onPause stops listening. Success dismisses the dialog and hands the
 * CryptoObject back to the host.
 */
package oracle.idm.mobile.authenticator.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import oracle.idm.mobile.authenticator.R;

/**
 * A dialog which uses fingerprint APIs to authenticate the user, and falls back to PIN input.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment
		implements FingerprintAuthHandler.AuthResultListener{

	private static final String TAG = FingerprintAuthenticationDialogFragment.class.getSimpleName();

	private FingerprintManager.CryptoObject cryptoObject;
	private FingerprintAuthHandler fingerprintHelper;

	private Callback callback;
	/**
	 * Set once PIN fallback has begun, so an error and a button press arriving together trigger
	 * only one switch.
	 */
	private boolean dismissed;

	private void applyScreenProtection() {
		// Defaults to true, so FLAG_SECURE is set unless the preference is explicitly false.
		if (getPreferences().getBoolean("isScreenProtectionEnabled", true)) {
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		} else {
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * Method which switches from fingerprint dialog to the embedded pin dialog.
	 */
	private void switchToPinInput() {
		if (dismissed) {
			return;
		}
		dismissed = true;
		// Allows state loss so the dismissal does not fail if the host's state is already saved.
		dismissAllowingStateLoss();
		fingerprintHelper.stopListening();
		// The host is notified before PinInputActivity is started.
		callback.onPinFallbackRequested();
		launchPinInput();
	}

	private void launchPinInput() {
		Intent pinInputDialogIntent = new Intent(getActivity(), PinInputActivity.class);
		pinInputDialogIntent.putExtra("doNothingOnBackPressed", true);
		// This extra is present only when the host was started with the current-activity intent;
		// otherwise PinInputActivity gets none.
		Intent currentActivityIntent = getActivity().getIntent().getParcelableExtra("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT");
		if (currentActivityIntent != null) {
			pinInputDialogIntent.putExtra("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT", currentActivityIntent);
		}
		startActivity(pinInputDialogIntent);
	}

	@Override
	public void onErrorDismiss() {
		Log.v(TAG, "Entering onError");
		switchToPinInput();
	}

	@Override
	public void onSuccessDismiss() {
		Log.v(TAG, "Entering onAuthenticated");
		dismiss();
		// Passes whatever setCryptoObject stored, which is null if it was never called.
		callback.onFingerprintAuthenticated(cryptoObject);
	}

	public SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
		this.cryptoObject = cryptoObject;
	}

	/**
	 * The activity that creates an instance of this dialog fragment must implement
	 * this interface in order to receive event callbacks.
	 */

	public interface Callback {

		void onPinFallbackRequested();

		void onFingerprintAuthenticated(FingerprintManager.CryptoObject cryptoObject);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof FingerprintAuthenticationDialogFragment.Callback)) {
			throw new IllegalStateException(
					"activity should implement FingerprintAuthenticationDialogFragment.Callback");
		}
		callback = (FingerprintAuthenticationDialogFragment.Callback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retains this instance across configuration changes, keeping the handler, CryptoObject
		// and dismissed flag.
		setRetainInstance(true);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceBundle) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.fingerprint_dialog_content, null, false);

		View fallbackButton = v.findViewById(R.id.alternate_action);
		fallbackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchToPinInput();
			}
		});
		ImageView fingerImageView = (ImageView) v.findViewById(R.id.fingerprintIconView);
		TextView errorTextView = (TextView) v.findViewById(R.id.fingerprintErrorTextView);

		FingerprintManager fingerprintManager = (FingerprintManager) getActivity()
				.getSystemService(Context.FINGERPRINT_SERVICE);

		fingerprintHelper = new FingerprintAuthHandler(fingerprintManager, fingerImageView, errorTextView, this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Dialog alertDialog = builder
				.setTitle(R.string.unlock_app)
				.setView(v).create();
		alertDialog.setCanceledOnTouchOutside(false);
		// The fragment's own cancelable flag governs back presses for a DialogFragment, so the
		// dialog closes only through success or PIN fallback.
		setCancelable(false);

		return alertDialog;
	}

	@Override
	public void onPause() {
		super.onPause();
		fingerprintHelper.stopListening();
	}

	@Override
	public void onResume() {
		// enable/disable Screen Protection based on stored value in preference.
		applyScreenProtection();
		super.onResume();
		// Listening restarts on every resume and is stopped in onPause, so it runs only while the
		// fragment is resumed.
		fingerprintHelper.startListening(cryptoObject);
	}
}
