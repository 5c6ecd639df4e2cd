package camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.List;

/**
 * Camera settings for scanning QR codes from the preview frames.
 */
public final class CameraUtils {

    /** Largest preview the decoder is given, in pixels. */
    private static final int MAX_PREVIEW_PIXELS = 1280 * 720;

    private CameraUtils() {
    }

    /**
     * Sets a focus mode for scanning, the NV21 preview format the decoder reads, and the largest
     * preview size up to 1280x720 (the smallest size if none fits).
     */
    public static void prepareCamera(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        Camera.Size best = null;
        Camera.Size smallest = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int pixels = size.width * size.height;
                if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
                    best = size;
                }
                if (smallest == null || pixels < smallest.width * smallest.height) {
                    smallest = size;
                }
            }
        }
        if (best == null) {
            best = smallest;
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
    }
}
