/*
 * A SurfaceView that shows the shared legacy camera's preview. surfaceCreated attaches the holder
 * and starts the preview. startScanning registers this view as the preview callback, and each
 * frame then goes to the decoder along with the preview size read from the camera's parameters.
 * stopScanning unregisters the callback, and surfaceDestroyed stops the preview.
 */
package legacycamera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;

/** Shows the legacy camera's preview and hands its frames to the decoder while scanning. */
@SuppressWarnings("deprecation")
public class LegacyPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final LegacyCamera legacyCamera;
    private boolean scanning;

    public LegacyPreview(Context context) {
        super(context);
        legacyCamera = LegacyCamera.getInstance(context);
        getHolder().addCallback(this);
    }

    public void startScanning() {
        scanning = true;
        Camera camera = legacyCamera.getCamera();
        // Frames flow only while this callback is registered; onPreviewFrame also checks the flag,
        // so frames that arrive after stopScanning are ignored.
        if (camera != null) camera.setPreviewCallback(this);
    }

    public void stopScanning() {
        scanning = false;
        Camera camera = legacyCamera.getCamera();
        if (camera != null) camera.setPreviewCallback(null);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!scanning) return;
        // The size is read from the camera's current parameters on each frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21: the first width x height bytes are the luminance plane.
        HSMDecoder.getInstance(getContext()).onFrame(data, size.width, size.height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Camera camera = legacyCamera.getCamera();
            if (camera != null) {
                // The preview can start only after the holder's surface exists, which is why this
                // happens in surfaceCreated.
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Camera camera = legacyCamera.getCamera();
        // Only stops the preview; the camera stays open until LegacyCamera.release is called.
        if (camera != null) camera.stopPreview();
    }
}
