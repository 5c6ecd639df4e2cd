package oracle.idm.mobile.authenticator.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;

/**
 * Base of every screen: the first-run EULA gate, the app's background timer, going back to the
 * screen that asked for authentication, the fall back to the PIN, and simple dialogs.
 */
public class BaseActivity extends AppCompatActivity {
    static final String CURRENT_ACTIVITY_INTENT = "oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT";

    /** Set while a runtime-permission dialog is up, so that its pause does not count as leaving the app. */
    protected boolean permissionRequestInProgress;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String eulaStatus = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(OMAConstants.eulaStatusKey, OMAConstants.EULAStatus.DENIED.name());
        if (!(this instanceof EulaActivity) && !OMAConstants.EULAStatus.ACCEPTED.name().equals(eulaStatus)) {
            startActivity(new Intent(this, EulaActivity.class).putExtra(CURRENT_ACTIVITY_INTENT, getIntent()));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((OMAApplication) getApplication()).stopBackgroundTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!permissionRequestInProgress) {
            ((OMAApplication) getApplication()).startBackgroundTimer();
        }
    }

    /** Up closes the screen, back to the one that opened it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Starts the screen that asked for authentication, if any, and closes this one. */
    void resumeOriginalIntent() {
        Intent originalIntent = getIntent().getParcelableExtra(CURRENT_ACTIVITY_INTENT);
        if (originalIntent != null) {
            startActivity(originalIntent);
        }
        finish();
    }

    /**
     * Hands the unlock over to the PIN, showing the given error there unless it is -1. This screen
     * stays: the lock gate opens the PIN over the screen it guards.
     */
    void setResultWithExtras(int errorResId, Bundle extras) {
        Intent pinInputIntent = new Intent(this, PinInputActivity.class);
        pinInputIntent.putExtras(extras);
        pinInputIntent.putExtra("doNothingOnBackPressed", true);
        if (errorResId != -1) {
            pinInputIntent.putExtra("errorMessageId", errorResId);
        }
        startActivity(pinInputIntent);
    }

    public void showInfoDialog(int titleResId, int messageResId, int buttonResId) {
        new AlertDialog.Builder(this).setTitle(titleResId).setMessage(messageResId)
                .setPositiveButton(buttonResId, null).show();
    }

    void showErrorDialog(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message)
                .setPositiveButton(R.string.ok, listener).show();
    }

    void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    void showProgressMessage(String message) {
        showProgress();
        progressDialog.setMessage(message);
    }

    void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
