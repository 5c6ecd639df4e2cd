/*
 * Starts device enrollment for an MFA configuration off the UI thread and keeps what that
 * enrollment reports back. performEnrollment hands this manager, the configuration, the activity
 * and the callback to a DeviceEnrollmentTask. The task is given this manager so it can record the
 * connection result and enrollment state through the setters, which callers then read through the
 * getters. updatePushToken separately forwards a push token to MFAUtility when the configuration
 * is a push service.
 */
package oracle.idm.mobile.authenticator.configuration;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.util.Map;

import oracle.idm.mobile.authenticator.MFAUtility;
import oracle.idm.mobile.authenticator.ResultCallback;
import oracle.idm.mobile.connection.ConnectionResult;

/**
 * A class to trigger the device enrollment as an async task.
 *
 */
public class IDCSDeviceEnrollmentManager {

    private final static String TAG = IDCSDeviceEnrollmentManager.class.getSimpleName();
    private MFAConfiguration configuration;
    private ConnectionResult connection;
    private Activity activity;
    private DeviceEnrollmentState deviceEnrollmentState;
    private ResultCallback<Map<String, Object>> callback;

    /**
     * Leaves the callback null, and performEnrollment passes that null on to the task.
     */
    public IDCSDeviceEnrollmentManager(Activity activity, MFAConfiguration configuration) {
        this.activity = activity;
        this.configuration = configuration;
    }

    public IDCSDeviceEnrollmentManager(Activity activity, MFAConfiguration configuration,
            ResultCallback<Map<String, Object>> callback) {
        this.activity = activity;
        this.configuration = configuration;
        this.callback = callback;

    }

    public DeviceEnrollmentState getDeviceEnrollmentState() {
        return deviceEnrollmentState;
    }

    public ConnectionResult getConnection() {
        return connection;
    }

    /**
     * THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of queuing
     * on the default serial executor. Each call creates a new task, so calling this twice starts
     * two enrollments.
     */
    public void performEnrollment() {
        Log.d(TAG, "performDeviceEnrollmentFlow");
        new DeviceEnrollmentTask(this, configuration, activity, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void updatePushToken(String token) {
        // Acts only when a configuration is set, its service type contains "PUSH" (a
        // case-sensitive match), and the token is non-empty; otherwise the token is dropped
        // without notice.
        if (configuration != null && configuration.getServiceType().contains("PUSH")) {
            if (!TextUtils.isEmpty(token)) {
                MFAUtility.setupPushNotifications(activity, configuration, token);
            }
        }
    }

    public void setDeviceEnrollmentState(DeviceEnrollmentState deviceEnrollmentState) {
        this.deviceEnrollmentState = deviceEnrollmentState;
    }

    public void setConnection(ConnectionResult connection) {
        this.connection = connection;
    }

    /**
     * The enum is package-private and has a single constant, so only code in this package can set
     * or compare these states.
     */
    enum DeviceEnrollmentState {
        POLICY_BEING_ENFORCED,
    }

}
