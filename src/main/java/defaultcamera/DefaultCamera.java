/*
 * Drives one camera2 camera through a process-wide instance. open checks the camera permission and
 * opens the first camera facing the chosen way. When the camera opens, startSession creates a
 * capture session that targets a 640x480 YUV frame reader plus the preview surface when one
 * exists, and repeatPreview keeps a repeating request running on that session. Each frame's
 * luminance plane goes to the decoder only while scanning is on. setPreviewSurface rebuilds the
 * session, setTorch re-issues the request, and setFrontFacing reopens the device.
 */
package defaultcamera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.honeywell.barcode.CaptureRequestBuilderListener;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.misc.HSMLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera2 camera: opens the rear or front camera, runs a repeating preview request into the
 * preview surface and a frame reader, and hands frames to the decoder while scanning.
 */
public class DefaultCamera {
    /**
     * The requested frame size; readFrame passes the image's own width and height on to the
     * decoder.
     */
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;
    private static DefaultCamera instance;

    /**
     * Read by open when it picks a lens. setFrontFacing reopens a camera that is already open,
     * while writing this field directly takes effect only at the next open.
     */
    public boolean frontFacing;

    private final Context context;
    /**
     * The main-looper handler on which device, session and frame-reader callbacks are delivered.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader frameReader;
    private Surface previewSurface;
    private CaptureRequestBuilderListener captureListener;
    private boolean torch;
    private boolean scanning;
    private boolean arPluginEnabled;

    private DefaultCamera(Context context) {
        this.context = context;
    }

    public static synchronized DefaultCamera getInstance(Context context) {
        if (instance == null) instance = new DefaultCamera(context.getApplicationContext());
        return instance;
    }

    public boolean isReady() {
        // Becomes true only after onOpened has run; open returns before that, because openCamera
        // completes asynchronously.
        return device != null;
    }

    /** Opens the camera of the chosen facing; without the camera permission it stays closed. */
    public void open() {
        // A device that is already open is kept as is.
        if (device != null) return;
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            HSMLog.e("camera permission not granted");
            return;
        }
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            int facing = frontFacing ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            // Takes the first matching id in list order; a camera that reports no lens facing is
            // skipped.
            for (String id : manager.getCameraIdList()) {
                Integer lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lens != null && lens == facing) {
                    manager.openCamera(id, new CameraDevice.StateCallback() {
                        @Override
                        public void onOpened(CameraDevice camera) {
                            device = camera;
                            // Starting the session here picks up a preview surface that was set
                            // before the device opened.
                            startSession();
                        }

                        @Override
                        public void onDisconnected(CameraDevice camera) {
                            camera.close();
                            device = null;
                        }

                        @Override
                        public void onError(CameraDevice camera, int error) {
                            HSMLog.e("camera error " + error);
                            camera.close();
                            device = null;
                        }
                    }, handler);
                    // Returns once a request has been issued; the log below runs only when no
                    // camera matched.
                    return;
                }
            }
            HSMLog.e("no camera facing " + facing);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /** The preview view's surface is ready (or gone, with null). */
    void setPreviewSurface(Surface surface) {
        previewSurface = surface;
        // Before the device opens, the surface is only stored, and onOpened includes it later.
        if (device != null) startSession();
    }

    private void startSession() {
        try {
            // The old session is closed first, and its repeating request stops with it.
            if (session != null) session.close();
            session = null;
            if (frameReader == null) {
                // Created once and reused across sessions; with a limit of two images and
                // acquireLatestImage, older frames are dropped rather than queued.
                frameReader = ImageReader.newInstance(FRAME_WIDTH, FRAME_HEIGHT, ImageFormat.YUV_420_888, 2);
                frameReader.setOnImageAvailableListener(this::readFrame, handler);
            }
            List<Surface> targets = new ArrayList<>();
            targets.add(frameReader.getSurface());
            // A null preview surface still yields a session that targets only the frame reader, so
            // frames can be decoded without a visible preview.
            if (previewSurface != null) targets.add(previewSurface);
            device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    session = s;
                    repeatPreview();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession s) {
                    HSMLog.e("capture session failed");
                }
            }, handler);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    private void repeatPreview() {
        // Does nothing until a session is configured; onConfigured calls this again, so a torch
        // setting made earlier is applied then.
        if (session == null || device == null) return;
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(frameReader.getSurface());
            if (previewSurface != null) builder.addTarget(previewSurface);
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            builder.set(CaptureRequest.FLASH_MODE, torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            // The listener sees the builder after the defaults above are set, so its own settings
            // override them.
            if (captureListener != null) captureListener.OnCaptureRequestBuilderAvailable(builder);
            session.setRepeatingRequest(builder.build(), null, handler);
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    private void readFrame(ImageReader reader) {
        // Takes the newest frame and discards older ones; returns null when no frame is ready.
        Image image = reader.acquireLatestImage();
        if (image == null) return;
        try {
            ByteBuffer y = image.getPlanes()[0].getBuffer();
            // Copies plane 0, the Y plane of YUV_420_888, into a new array so that the image can
            // be closed in finally.
            byte[] luminance = new byte[y.remaining()];
            y.get(luminance);
            onFrame(luminance, image.getWidth(), image.getHeight());
        } finally {
            image.close();
        }
    }

    /** A preview frame's luminance plane; it goes to the decoder while scanning. */
    public void onFrame(byte[] luminance, int width, int height) {
        // Frames are dropped unless scanning is on and the device is open; after close, both
        // conditions are false.
        if (scanning && device != null) HSMDecoder.getInstance(context).onFrame(luminance, width, height);
    }

    void setScanning(boolean enable) {
        scanning = enable;
    }

    public boolean isTorchOn() {
        return torch;
    }

    public void setTorch(boolean on) {
        torch = on;
        // Re-issues the repeating request so the new flash mode takes effect; without a session
        // only the flag is stored.
        repeatPreview();
    }

    public void setFrontFacing(boolean front) {
        frontFacing = front;
        if (device != null) {
            // Only an open camera is reopened; otherwise the new facing applies at the next open.
            close();
            open();
        }
    }

    public void setCaptureListener(CaptureRequestBuilderListener listener) {
        captureListener = listener;
    }

    public void enableArPlugin(boolean enable) {
        arPluginEnabled = enable;
    }

    public void stopPreview() {
        try {
            if (session != null) {
                session.stopRepeating();
                session.close();
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
        // Cleared even when stopping threw, so the next startSession begins with no session.
        session = null;
    }

    public void close() {
        stopPreview();
        if (device != null) device.close();
        device = null;
        // Scanning is switched off, so a later open feeds no frames until setScanning(true) is
        // called again.
        scanning = false;
    }
}
