package oracle.idm.mobile.authenticator.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import oracle.idm.mobile.authenticator.OMAConstants;
import oracle.idm.mobile.authenticator.R;

/**
 * Activity that displays the Eula screen. It checks for the
 * acceptance/denial of Eula and shows up accordingly.
 */

public class EulaActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Constant used for debugging
     */
    private static final String TAG = EulaActivity.class.getName();

    /**
     * Internal helper method used for launching the source activity.
     */
    private void launchSourceActivity() {
        Log.d(TAG, "launchSourceActivity");
        // Reads back the intent that the caller stored in this extra; onClick only calls this when
        // the extra is non-null, so intent is never null here.
        Intent intent = getIntent().getParcelableExtra("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT");
        // NEW_TASK lets the stored intent start even though this activity finishes right after the
        // call.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Internal helper method used for checking the acceptance/denial of the
     * EULA. When the EULA is denied (or not yet stored) it shows the
     * accept/deny buttons above the EULA text and disables the home button.
     */
    private void applyEulaState() {

        // A missing EULA status is treated as denied.

        LinearLayout eula_button_view = (LinearLayout) findViewById(R.id.eula_button_view);
        SharedPreferences preferences = getDefaultPreferences();
        OMAConstants.EULAStatus deniedStatus = OMAConstants.EULAStatus.DENIED;
        // Stored values are written with EULAStatus.name(), so valueOf() can parse them back; a
        // missing key falls back to DENIED, so on first launch the accept/deny buttons are shown.
        if (OMAConstants.EULAStatus.valueOf(preferences.getString(OMAConstants.eulaStatusKey, deniedStatus.name())) == deniedStatus) {
            eula_button_view.setVisibility(View.VISIBLE);

            ScrollView scroll_view = (ScrollView) findViewById(R.id.scroll_view);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scroll_view.getLayoutParams();
            // Placing the scroll view above the button bar keeps the EULA text from being hidden
            // behind the buttons once they become visible.
            params.addRule(RelativeLayout.ABOVE, R.id.eula_button_view);
            scroll_view.setLayoutParams(params);
            
            // The home button is turned off while the EULA is not accepted, so it cannot be used
            // to leave the screen without choosing.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        else
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Internal helper method for showing the error dialog on EULA denial.
     */
    private void showDeniedDialog() {
        Log.e(TAG, "Eula denied");
        AlertDialog.Builder denied_alert = new AlertDialog.Builder(this);
        denied_alert.setTitle(R.string.eula_alert_title).setMessage(R.string.eula_denied_alert_msg).setIcon(
                R.drawable.action_bar_notify_warning).setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Exit goes to the device home screen rather than back into the app, because the
                // app stays unusable until the EULA is accepted.
                showHomeScreen();
            }
        });
        denied_alert.show();
    }

    /**
     * Method to display the Home screen on EULA denial.
     *
     */
    private void showHomeScreen() {
        Log.d(TAG, "showHomeScreen");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Helper method used for fetching the default shared preferences.
     *
     * @return the default shared preferences instance
     */
    public SharedPreferences getDefaultPreferences() {
        // Both the status check and the accept/deny writes go through this one store; reading from
        // a different store would show the EULA again after it was accepted.
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accButton:
                // Set the eula state to accepted in the shared preferences
                getDefaultPreferences().edit().putString(OMAConstants.eulaStatusKey, OMAConstants.EULAStatus.ACCEPTED.name())
                        .apply();
                // Check for source details and launch the source activity
                if (getIntent().getParcelableExtra("oracle.idm.mobile.authenticator.CURRENT_ACTIVITY_INTENT") != null) {
                    launchSourceActivity();
                }
                // Finishing after accept keeps this screen out of the back stack whether or not a
                // source activity was launched.
                finish();
                break;
            case R.id.denButton:
                // Set the eula state to denied in the shared preferences and
                // show the error dialog
                getDefaultPreferences().edit().putString(OMAConstants.eulaStatusKey, OMAConstants.EULAStatus.DENIED.name())
                        .apply();
                showDeniedDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        setContentView(R.layout.activity_eula);

        WebView eulaWebview = (WebView) findViewById(R.id.eulaWebview);
        // The EULA text comes from a bundled raw resource, so it is shown without network access.
        eulaWebview.loadUrl("file:///android_res/raw/eula.htm");

        Button accButton = (Button) findViewById(R.id.accButton);
        Button denButton = (Button) findViewById(R.id.denButton);

        accButton.setOnClickListener(this);
        denButton.setOnClickListener(this);

        // Apply the Eula state to validate Eula denial and show up accordingly
        applyEulaState();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
