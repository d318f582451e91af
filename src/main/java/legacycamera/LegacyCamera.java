/*
 * Holds one android.hardware.Camera through a process-wide instance. getCamera opens the first
 * camera whose facing matches frontFacing the first time it is needed, and the other methods and
 * LegacyPreview all go through it. setFrontFacing and release close the camera, so the next
 * getCamera opens again with the current facing.
 */
package legacycamera;

import android.content.Context;
import android.hardware.Camera;

import com.honeywell.misc.HSMLog;

/** The android.hardware.Camera camera, for devices without a usable camera2. */
@SuppressWarnings("deprecation")
public class LegacyCamera {
    private static LegacyCamera instance;
    private Camera camera;
    private boolean frontFacing;

    private LegacyCamera() {}

    public static synchronized LegacyCamera getInstance(Context context) {
        if (instance == null) instance = new LegacyCamera();
        return instance;
    }

    /** The open camera, opened on first use; null when none can be opened. */
    public Camera getCamera() {
        if (camera == null) {
            int facing = frontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Stops at the first camera that opens; a matching camera that throws is logged, and
            // the search moves on to later ids.
            for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == facing) {
                    try {
                        camera = Camera.open(id);
                    } catch (RuntimeException e) {
                        HSMLog.e(e);
                    }
                }
            }
        }
        // Stays null when no camera matches or every matching camera fails to open, and the next
        // call tries again.
        return camera;
    }

    public boolean isReady() {
        return camera != null;
    }

    public void setTorch(boolean on) {
        Camera c = getCamera();
        // Opens the camera if needed; when none is available, the torch request is ignored.
        if (c == null) return;
        Camera.Parameters parameters = c.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        c.setParameters(parameters);
    }

    public void setFrontFacing(Boolean front) {
        // When the facing is unchanged, the open camera is kept.
        if (front == frontFacing) return;
        frontFacing = front;
        release();
    }

    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
        }
        camera = null;
    }
}
