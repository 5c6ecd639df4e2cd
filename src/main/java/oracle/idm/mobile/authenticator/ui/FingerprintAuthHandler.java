/*
 * Runs a fingerprint authentication on API 23 and shows its progress in an icon and a status line.
 * startListening opens a session with a fresh CancellationSignal, the FingerprintManager callbacks
 * below update the views, and stopListening cancels the session. Help and failure messages appear
 * in the error colour and go back to the hint after 1600 ms. Success, or the first error, is
 * passed to the AuthResultListener only after a short delay, so the user sees the result first.
 * The selfCancelled flag links stopListening to onAuthenticationError, so a cancel that this code
 * asked for is not shown as an error.
 */
package oracle.idm.mobile.authenticator.ui;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import oracle.idm.mobile.authenticator.R;

@TargetApi(23)
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

	private static final String TAG = FingerprintAuthHandler.class.getSimpleName();

	private final FingerprintManager fingerprintManager;
	private final ImageView icon;
	private final TextView statusText;
	private final AuthResultListener listener;
	private CancellationSignal cancellationSignal;
	/**
	 * False while a session runs. It becomes true either through stopListening or on the first
	 * error, and after that later errors are ignored until startListening sets it back to false.
	 */
	private AtomicBoolean selfCancelled = new AtomicBoolean(false);

	/**
	 * Restores the idle hint text, the grey colour and the default icon; showMessage posts it.
	 */
	private Runnable resetHintRunnable = new Runnable() {
		@Override
		public void run() {
			statusText.setTextColor(statusText.getResources().getColor(R.color.colorTextGrey, null));
			statusText.setText(statusText.getResources().getString(R.string.fingerprint_hint));
			icon.setImageResource(R.drawable.ic_fp_40px);
		}
	};

	FingerprintAuthHandler(FingerprintManager fingerprintManager, ImageView icon, TextView statusText, AuthResultListener listener) {
		this.fingerprintManager = fingerprintManager;
		this.icon = icon;
		this.statusText = statusText;
		this.listener = listener;
	}

	private void showMessage(CharSequence errString) {
		icon.setImageResource(R.drawable.ic_fingerprint_error);
		statusText.setText(errString);
		statusText.setTextColor(statusText.getResources().getColor(R.color.colorError, null));
		// Any pending reset is removed first, so the hint comes back 1600 ms after the latest
		// message and not after the first one.
		statusText.removeCallbacks(resetHintRunnable);
		statusText.postDelayed(resetHintRunnable, 1600);
	}

	public boolean isFingerprintAvailable() {
		// Check if the fingerprint sensor is present
		if (!fingerprintManager.isHardwareDetected()) {
			return false;
		}

		// Checks whether at least one fingerprint is registered
		if (!fingerprintManager.hasEnrolledFingerprints()) {
			return false;
		}
		return true;
	}

	public void startListening(FingerprintManager.CryptoObject cryptoObject) {

		if (!isFingerprintAvailable()) {
			return;
		}

		cancellationSignal = new CancellationSignal();
		selfCancelled.set(false);
		// This object receives the callbacks, and the signal is kept so that stopListening can
		// cancel this exact session.
		fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
		icon.setImageResource(R.drawable.ic_fp_40px);
	}

	public void stopListening() {
		if (cancellationSignal != null) {
			// The flag is set before cancel, so the error callback that cancelling triggers finds
			// it already true and shows nothing.
			selfCancelled.set(true);
			cancellationSignal.cancel();
			// A null signal means no session is running, so a second stopListening call does
			// nothing.
			cancellationSignal = null;
		}
	}

	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString) {

		Log.e(TAG, "onAuthenticationError: errString = " + errString + " mSelfCancelled = " + selfCancelled);

		// compareAndSet lets only the first error of a session update the views and schedule
		// onErrorDismiss, and it skips the error entirely after stopListening.
		if (selfCancelled.compareAndSet(false, true)) {
			showMessage(errString);
			icon.postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onErrorDismiss();
				}
			}, 1600);
		}
	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
		showMessage(helpString);
	}

	@Override
	public void onAuthenticationFailed() {
		showMessage(icon.getResources().getString(R.string.fingerprint_not_recognized));
	}

	@Override
	public void onAuthenticationSucceeded(
		FingerprintManager.AuthenticationResult result) {
		// Removing the pending reset stops an earlier message's timer from replacing the success
		// text with the hint.
		statusText.removeCallbacks(resetHintRunnable);
		icon.setImageResource(R.drawable.ic_fingerprint_success);
		statusText.setTextColor(statusText.getResources().getColor(R.color.colorText, null));
		statusText.setText(statusText.getResources().getString(R.string.fingerprint_success));
		icon.postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onSuccessDismiss();
			}
		}, 1300);
	}


	public interface AuthResultListener {

		void onSuccessDismiss();

		void onErrorDismiss();
	}
}
