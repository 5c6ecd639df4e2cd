/*
 * Shows the about screen: the app version from the application singleton, a privacy-policy string
 * resource parsed from HTML into tappable text, and an image that opens EulaActivity. All wiring
 * happens once in onCreate, after setContentView, because every findViewById lookup depends on the
 * inflated layout.
 */
package oracle.idm.mobile.authenticator.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.R;

public class AboutActivity extends AuthenticationBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);

        ActionBar actionBar = getSupportActionBar();
        // The result is used without a null check, so the activity's theme must supply an action
        // bar for the up arrow to be enabled.
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        OMAApplication omaApplication = OMAApplication.getInstance();
        String versionName = omaApplication.getAppVersionName();
        appVersion.setText(versionName);

        TextView oracleSite = (TextView) findViewById(R.id.oracle_link);

        String html = getString(R.string.privacy_policy_name);
        Spanned sp;
        // Android N and later take a flags argument, and older releases only have the one-argument
        // form, so the version check keeps both paths working.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sp = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            sp = Html.fromHtml(html);
        }

        oracleSite.setText(sp);
        // LinkMovementMethod makes anchors in the spanned text respond to taps; without it the
        // links render but do nothing.
        oracleSite.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView image = (ImageView) findViewById(R.id.end_user_license_button);
        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), EulaActivity.class);
                startActivity(intent);
            }
        });
    }

}
