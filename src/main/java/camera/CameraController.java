package camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the camera focusing while the preview runs, where the focus mode needs autoFocus calls
 * (auto or macro); other modes focus by themselves.
 */
public class CameraController implements Camera.AutoFocusCallback, Runnable {

    private static final long FOCUS_INTERVAL_MILLIS = 2000;

    private final Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    public CameraController(Context context, Camera camera) {
        this.camera = camera;
        String focusMode = camera.getParameters().getFocusMode();
        running = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)
                && (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
                || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode));
        if (running) {
            run();
        }
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        try {
            camera.autoFocus(this);
        } catch (RuntimeException e) {
            // The camera failed to focus this time; try again later.
            handler.postDelayed(this, FOCUS_INTERVAL_MILLIS);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (running) {
            handler.postDelayed(this, FOCUS_INTERVAL_MILLIS);
        }
    }

    public void shutdown() {
        running = false;
        handler.removeCallbacks(this);
        try {
            camera.cancelAutoFocus();
        } catch (RuntimeException e) {
            // The camera may already be released.
        }
    }
}
