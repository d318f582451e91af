/*
 * Lazily creates one shared bridge that sends each camera call to one of three back ends, chosen
 * by two static flags when the constructor runs: a USB camera manager reached through reflection,
 * LegacyCamera, or DefaultCamera. The constructor creates the camera object, and showPreview later
 * builds the matching preview view and adds it to the decode component. Scanning and destroy calls
 * act on that preview, so showPreview has to run before them. The USB classes are looked up and
 * called only by name at run time, and any reflection failure is logged through HSMLog and
 * swallowed.
 */
package camerabridge;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

import legacycamera.LegacyCamera;
import legacycamera.LegacyPreview;
import defaultcamera.DefaultCamera;
import defaultcamera.DefaultPreview;

import com.honeywell.barcode.ActiveCamera;
import com.honeywell.barcode.CaptureRequestBuilderListener;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.barcode.USBCameraController;
import com.honeywell.misc.HSMLog;

/** Routes camera operations to the USB camera, the legacy camera or the default camera implementation. */
public class CameraBridge {
    private static CameraBridge instance;
    /**
     * Stored by the constructor and used by showPreview to build the legacy and default preview
     * views, in place of the decode component passed to that method.
     */
    private static Context context;

    //flags
    private static boolean useLegacy = false;
    /**
     * When both flags are true, the constructor and most methods test the USB branch first, so it
     * wins.
     */
    private static boolean useUsbCamera2 = false;

    //variables
    private final boolean isDisabled;
    /**
     * Held as Object because the USB classes are only loaded by name at run time.
     */
    private static Object previewLayer, usbManager;
    /**
     * Used to look up methods such as stopPreview or startScanning by name; previewLayerClass is
     * assigned only in showPreview.
     */
    private static Class previewLayerClass, usbManagerClass;
    private static DefaultCamera defaultCamera;
    private static LegacyCamera legacyCamera;
    /**
     * The preview views stay null until showPreview creates one.
     */
    private static DefaultPreview defaultPreview;
    private static LegacyPreview legacyPreview;


    /**
     * Creates only the back end selected by the flags and leaves the other camera fields null;
     * enableArPlugin and setActiveCamera rely on that null to pick a branch.
     */
    private CameraBridge(Context c) {
        context = c;
        isDisabled = false;
        if (useUsbCamera2) {
            try {
                usbManagerClass = Class.forName("com.honeywell.swiftusbcamera.usbcamera2.USB_Camera_2_Manager");
                Class[] ctype = {Context.class};
                Object[] cargs = {c};
                // Calls the public constructor that takes a Context; if the class is missing or
                // the constructor fails, the error is logged and usbManager stays null.
                usbManager = usbManagerClass.getConstructor(ctype).newInstance(cargs);
            } catch (Exception e) {
                HSMLog.e(e);
            }
        } else if (useLegacy) {
            legacyCamera = LegacyCamera.getInstance(c);
        } else {
            defaultCamera = DefaultCamera.getInstance(c);
        }
    }

    /**
     * Returns the singleton instance, creating it on first use.
     */
    public static CameraBridge getInstance(Context c) {
        // The first caller's Context is kept, and later calls return the same instance whatever
        // Context they pass.
        if (instance == null) {
            instance = new CameraBridge(c);
        }
        return instance;
    }

    /**
     * Destroy the camera preview surface.
     */
    public void destroy() {
        if (useUsbCamera2) {
            try {
                Class[] ctype = new Class[]{};
                Method destroySurfaceMethod = previewLayerClass.getMethod("destroySurface", ctype);
                destroySurfaceMethod.invoke(previewLayer);
            } catch (Exception e) {
                HSMLog.e(e);
            }
        } else if (!isDisabled && !useLegacy) {
            defaultPreview.destroy();
        }
    }


    /**
     * For the USB back end this returns false without asking the camera.
     */
    public boolean isReady() {
        boolean ret = false;
        if (!useUsbCamera2) {
            if (isDisabled || useLegacy) {
                ret = legacyCamera.isReady();
            } else {
                ret = defaultCamera.isReady();
            }
        }
        return ret;
    }

    public void stopPreview2() {
        if (useUsbCamera2) {
            try {
                Class[] ctype = new Class[]{};
                Method stopPreviewMethod = usbManagerClass.getMethod("stopPreview", ctype);
                stopPreviewMethod.invoke(usbManager);
            } catch (Exception e) {
                HSMLog.e(e);
            }
        } else if (!isDisabled && !useLegacy) {
            defaultCamera.stopPreview();
        } else {
            // The legacy path stops the preview on the underlying camera object returned by
            // getCamera.
            legacyCamera.getCamera().stopPreview();
        }

    }

    /**
     * The parameter named context is the decode component that receives the view; it is not the
     * static context field.
     */
    public void showPreview(HSMDecodeComponent context, FrameLayout.LayoutParams lp) {
        if (useUsbCamera2) {
            try {
                HSMLog.d("hsm jni", "calling USB_Camera_2_PreviewLayer");

                previewLayerClass = Class.forName("com.honeywell.swiftusbcamera.usbcamera2.USB_Camera_2_PreviewLayer");
                Class[] ctype = {HSMDecodeComponent.class};
                Object[] cargs = {context};
                previewLayer = previewLayerClass.getConstructor(ctype).newInstance(cargs);
                // Changes the caller's layout params in place, and only for the USB layer; the
                // other views use lp as given.
                lp.gravity = Gravity.CENTER;
                context.addView((View) previewLayer, lp);
            } catch (Exception e) {
                HSMLog.e(e);
            }
        } else if (isDisabled || useLegacy) {
            legacyPreview = new LegacyPreview(CameraBridge.context);
            context.addView(legacyPreview, lp);
        } else {
            defaultPreview = new DefaultPreview(CameraBridge.context);
            context.addView(defaultPreview, lp);
        }

    }


    /**
     * Does not test useUsbCamera2, so it only chooses between the legacy camera and the default
     * camera.
     */
    public void setTorch(boolean isEnabled) {
        if (isDisabled || useLegacy) {
            legacyCamera.setTorch(isEnabled);
        } else {
            defaultCamera.setTorch(isEnabled);
        }
    }



    public void enableArPlugin(boolean b) {
        if (useUsbCamera2) {
            USBCameraController.getInstance(context).RegisterARPlugin(b);
        } else {
            // Needs a default camera and no legacy camera, so with the legacy back end the call
            // does nothing.
            if (legacyCamera == null && defaultCamera != null && !isDisabled && !useLegacy) {
                defaultCamera.enableArPlugin(b);
            }
        }
    }

    /**
     * Only the USB and default back ends are closed here; with the legacy back end the call does
     * nothing.
     */
    public void close() {
        if (useUsbCamera2) {
            try {
                Class[] ctype = new Class[]{};
                Method closeMethod = usbManagerClass.getMethod("closeCamera", ctype);
                closeMethod.invoke(usbManager);
            } catch (Exception e) {
                HSMLog.e(e);
            }
        } else if (!isDisabled && !useLegacy) {
            HSMLog.d("CAM", "Stopping preview of camera");
            defaultCamera.close();
        }
    }

    public void setScanning(Boolean enable) {
        if (useUsbCamera2) {
            if (enable) {
                try {
                    Class[] ctype = new Class[]{};
                    // The method is resolved on every call through previewLayerClass, so
                    // showPreview must have set that class first.
                    Method scanMethod = previewLayerClass.getMethod("startScanning", ctype);
                    scanMethod.invoke(previewLayer);
                } catch (Exception e) {
                    HSMLog.e(e);
                }
            } else {
                try {
                    Class[] ctype = new Class[]{};
                    Method scanMethod = previewLayerClass.getMethod("stopScanning", ctype);
                    scanMethod.invoke(previewLayer);
                } catch (Exception e) {
                    HSMLog.e(e);
                }
            }
        } else if (!isDisabled && !useLegacy) {
            if (enable) {
                defaultPreview.startScanning();
            } else {
                defaultPreview.stopScanning();
            }
        } else {
            if (enable) {
                legacyPreview.startScanning();
            } else {
                legacyPreview.stopScanning();
            }
        }
    }

    /**
     * Picks its branch from whichever camera object exists rather than from the flags.
     */
    public void setActiveCamera(ActiveCamera type) {
        try {
            HSMLog.trace();
            if (legacyCamera != null) {
                legacyCamera.setFrontFacing(type == ActiveCamera.FRONT_FACING);
            } else if (defaultCamera != null && !isDisabled && !useLegacy) {
                // The default camera is switched only when its current facing differs from the
                // request: a front-facing camera asked for REAR_FACING gets setFrontFacing(false),
                // while asking for the facing it already has makes no call.
                if (defaultCamera.frontFacing && type.equals(ActiveCamera.REAR_FACING)) {
                    defaultCamera.setFrontFacing(false);
                }
                if (!defaultCamera.frontFacing && type.equals(ActiveCamera.FRONT_FACING)) {
                    defaultCamera.setFrontFacing(true);
                }
            }
        } catch (Exception e) {
            HSMLog.e(e);
        }
    }

    /**
     * Only the default back end takes a capture listener; with the other back ends the listener is
     * ignored.
     */
    public void setCaptureListener(CaptureRequestBuilderListener listener) {
        if (!isDisabled && !useLegacy && !useUsbCamera2) {
            defaultCamera.setCaptureListener(listener);
        }
    }
}
