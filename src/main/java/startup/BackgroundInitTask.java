package startup;

import android.os.AsyncTask;

import oracle.idm.mobile.authenticator.OMAApplication;
import oracle.idm.mobile.authenticator.policy.PolicyManager;

/**
 * Opens the app's databases and loads the local authenticator off the main thread.
 */
public class BackgroundInitTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        OMAApplication.getInstance().initDatabases();
        PolicyManager.getInstance().initAuthenticator();
        return null;
    }
}
