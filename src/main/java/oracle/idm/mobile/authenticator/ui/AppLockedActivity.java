/*
 * Shows a lockout screen whose heading, description and optional countdown come from intent
 * extras, and leaves it through resumeOriginalIntent. When a lockout interval is given, a
 * one-second timer rewrites the status text with the remaining time and resumes the original
 * intent when it finishes. When either fingerprint flag is set, onResume resumes as soon as the
 * device reports enrolled fingerprints. The optional flag also shows a skip button that stores a
 * preference before resuming. The back key does nothing, so these are the only ways out.
 */
package oracle.idm.mobile.authenticator.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.MessageFormat;

import oracle.idm.mobile.authenticator.R;

/**
 * Provides a UI to indicate that the app is locked, optionally counting down the remaining lockout
 * time.
 */
public class AppLockedActivity extends BaseActivity {

    private TextView statusText;
    /**
     * Set in onCreate only when a lockout interval is supplied, and before the timer starts,
     * because onTick prepends it to every update.
     */
    private String lockoutPrefix;
    private boolean fingerprintOptional;
    //UX for biometric
    private boolean fingerprintRequired;
    /**
     * Null when no lockout interval was passed. Otherwise onDestroy cancels it, so it cannot tick
     * or resume after the activity is gone.
     */
    private CountDownTimer countDownTimer;

    /**
     * Return formatted remaining time string in h m s format
     */
    private String formatRemainingTime(int timeRemaining) {
        String formattedString = "";
        int hours, minutes;
        // Splits the seconds into hours, minutes and seconds; 3725 gives 1, 2 and 5. The hours and
        // minutes parts are dropped when zero, but the seconds part is always present, so 0 yields
        // only the seconds text. The result always ends with a period.
        hours = timeRemaining / 3600;
        timeRemaining %= 3600;
        minutes = timeRemaining / 60;
        timeRemaining %= 60;
        int seconds = timeRemaining;

        if (hours > 0) {
            formattedString += MessageFormat.format(getString(R.string.h_txt), hours);
            formattedString += " ";
        }
        if (minutes > 0) {
            formattedString += MessageFormat.format(getString(R.string.m_txt), minutes);
            formattedString += " ";
        }
        formattedString += MessageFormat.format(getString(R.string.s_txt), seconds);
        formattedString += ".";
        return formattedString;
    }

    private void startCountdown(int interval) {
        // The interval is in seconds and is converted to milliseconds, with one tick per second.
        // The timer is kept in a field, so onDestroy cancels it when the activity goes away.
        countDownTimer = new CountDownTimer(interval * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The millisecond count is cast to int and then divided by 1000, which truncates,
                // so 4999 ms shows as 4 seconds.
                statusText.setText(lockoutPrefix + formatRemainingTime((int) millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                resumeOriginalIntent();
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // Back press is ignored on the lockout screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_locked);

        // Setup toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle(R.string.app_locked_txt);

        statusText = (TextView) findViewById(R.id.status_text);

        fingerprintOptional = getIntent().getBooleanExtra("oracle.idm.mobile.authenticator.ui.FingerprintOptional", false);
        fingerprintRequired = getIntent().getBooleanExtra("oracle.idm.mobile.authenticator.ui.FingerprintRequired", false);

        if (fingerprintOptional) {
            Button skipFingerprintButton = (Button) findViewById(R.id.skipFingerprintVerification);
            skipFingerprintButton.setVisibility(View.VISIBLE);
            skipFingerprintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Written before resuming the original intent, so the skip choice persists
                    // under the key skipFingerprint.
                    editor.putBoolean("skipFingerprint", true).apply();
                    resumeOriginalIntent();
                }
            });
        }

        TextView headingText = (TextView) findViewById(R.id.heading_text);
        String heading = getIntent().getStringExtra("oracle.idm.mobile.authenticator.ui.Heading");
        // An empty or missing heading hides the view rather than leaving a blank line.
        if (!TextUtils.isEmpty(heading))
            headingText.setText(heading);
        else
            headingText.setVisibility(View.GONE);
        String description = getIntent().getStringExtra("oracle.idm.mobile.authenticator.ui.Description");
        if (!TextUtils.isEmpty(description)) {
            statusText.setText(description);
        }
        // -1 is the sentinel for no countdown. Any other value, including 0, shows the remaining
        // time and starts a timer.
        int lockoutInSeconds = getIntent().getIntExtra("oracle.idm.mobile.authenticator.ui.LockoutIntervalInSeconds", -1);

        if (lockoutInSeconds != -1) {
            lockoutPrefix = getString(R.string.add_lockout_txt) + " ";
            // Shown at once with the full interval, before the first tick, and replaces any
            // description set above.
            statusText.setText(lockoutPrefix + formatRemainingTime(lockoutInSeconds));
            startCountdown(lockoutInSeconds);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        //UX to resume original intent when fingerprint is available in device and optional/required
        if (fingerprintOptional || fingerprintRequired) {
            // Runs on every resume, not only the first, so coming back here once fingerprints are
            // enrolled leaves the screen at once. FingerprintManager exists only from API 23, so
            // on older devices the flags have no effect here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                if (fingerprintManager.hasEnrolledFingerprints())
                    resumeOriginalIntent();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
