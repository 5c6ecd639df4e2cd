/*
 * Shows the app's bundled help page in a WebView, with the action bar's up arrow enabled.
 */
package oracle.idm.mobile.authenticator.ui;

import android.os.Bundle;
import android.webkit.WebView;

import oracle.idm.mobile.authenticator.R;

/**
 *
 *  Activity that shows the bundled help page.
 *
 */
public class HelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView helpWebView = (WebView) findViewById(R.id.helpWebview);
        // The android_res URL reads the page directly from the app's raw resources.
        helpWebView.loadUrl("file:///android_res/raw/help.html");
    }
}
