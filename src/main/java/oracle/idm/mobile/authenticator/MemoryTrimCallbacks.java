/*
 * Sets the application's background flag when the system reports TRIM_MEMORY_UI_HIDDEN, meaning
 * the app's UI is no longer visible. All other trim levels, configuration changes and low-memory
 * calls are ignored.
 */
package oracle.idm.mobile.authenticator;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.util.Log;

public class MemoryTrimCallbacks implements ComponentCallbacks2 {
    private static final String TAG = MemoryTrimCallbacks.class.getSimpleName();

    private OMAApplication app;

    public MemoryTrimCallbacks(OMAApplication app) {
        this.app = app;
    }

    @Override
    public void onTrimMemory(int level) {
        Log.v(TAG, "Inside onTrimMemory: level = " + level);
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Log.v(TAG, "Inside onTrimMemory: app is in background");
            app.setInBackground(true);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
