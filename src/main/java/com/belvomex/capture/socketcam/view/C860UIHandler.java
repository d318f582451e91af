/*
 * Runs the C860 scanning screen on the HSMDecoder singleton. initEngine activates a licence
 * entitlement read from the app's manifest meta-data, enables each barcode format the engine
 * reports, and sets the decoder's aimer, sound and camera. Decodes arrive through a listener that
 * is added in onViewStart and removed in onViewStop, and each accepted result goes to
 * captureEngine.onDataScanned. Continuous mode reports only results whose bytes differ from the
 * previous decode, while single mode reports one result and finishes the activity. Activation
 * problems show a dialog, and both of its buttons close the activity.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.fullstory.FS;
import com.honeywell.barcode.ActiveCamera;
import com.honeywell.barcode.CaptureRequestBuilderListener;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.license.ActivationManager;
import com.honeywell.license.ActivationResult;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.decode.DecodeResultListener;
import com.belvomex.capture.R;
import com.belvomex.capture.socketcam.engine.CaptureEngineC860;

import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class C860UIHandler extends UIHandler {
    private static final String TAG = C860UIHandler.class.getSimpleName();

    private HSMDecoder mHsmDecoder;
    public String mEntitlementID;

    /**
     * Holds the bytes of the last decode in continuous mode. It is null until the first result
     * arrives.
     */
    byte[] previousData = null;

    public C860UIHandler(WeakReference<Context> mWeakReference) {
        super(mWeakReference);
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        ImageButton proButton = view.findViewById(R.id.btn_menu);
        // This screen has no menu, so the button from the shared layout is hidden.
        proButton.setVisibility(View.GONE);
    }

    @Override
    protected void initEngine(int deviceHandle, boolean isScanContinuousMode) {
        super.initEngine(deviceHandle, isScanContinuousMode);
        mDeviceHandle = deviceHandle;
        mIsScanContinuousMode = isScanContinuousMode;

        ApplicationInfo ai = null;
        try {
            // GET_META_DATA is needed for ai.metaData to be filled from the manifest's meta-data
            // entries.
            ai = mContextWeakReference.get().getPackageManager().getApplicationInfo(mContextWeakReference.get().getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            mEntitlementID = (String) aBundle.get("SWIFT_DECODER_ACTIVATION_ID");

        } catch (PackageManager.NameNotFoundException e) {
            SentryLogcatAdapter.e(TAG, "Unable to get entitlementID");
            // The dialog is shown without returning, so activation and decoder setup below still
            // run.
            showDialog();
        }
        ActivationResult activationResult = ActivationManager.activateEntitlement(mContextWeakReference.get(), String.valueOf(mEntitlementID));

        // Any result other than SUCCESS shows the same dialog, and setup continues past it.
        if (activationResult != ActivationResult.SUCCESS) {
            SentryLogcatAdapter.e(TAG, "Activation failed");
            showDialog();
        }

        captureEngine = CaptureEngineC860.getInstance();
        // The application context is passed so the singleton decoder does not hold on to this
        // activity.
        mHsmDecoder = HSMDecoder.getInstance(mContextWeakReference.get().getApplicationContext());
        mHsmDecoder.setCaptureRequestBuilderListener(new CaptureRequestBuilderListener() {
            @Override
            public void OnCaptureRequestBuilderAvailable(CaptureRequest.Builder builder) {
                // The listener changes nothing; the capture request builder is left as the decoder
                // made it.
                return;
            }
        });

        //Enable symbology
        List<Long> enabledCodeList = captureEngine.getSupportedBarcodeFormats(mDeviceHandle);
        for (Long barcodeFormat : enabledCodeList) {
            // The engine lists formats as Long values, which are narrowed to the int ids that
            // enableSymbology takes.
            mHsmDecoder.enableSymbology(barcodeFormat.intValue());
        }

        mHsmDecoder.enableFlashOnDecode(false);
        // The decoder's own sound and flash are turned off; accepted results get this handler's
        // beep and border blink instead.
        mHsmDecoder.enableSound(false);
        mHsmDecoder.enableAimer(true);
        mHsmDecoder.setAimerColor(Color.RED);
        mHsmDecoder.setOverlayText("");
        mHsmDecoder.setOverlayTextColor(Color.WHITE);
        // Scanning starts on the rear camera, and flipCamera picks the other one from
        // mIsFrontCamera.
        mHsmDecoder.setActiveCamera(ActiveCamera.REAR_FACING);
    }

    /**
     * Handles decoded barcodes
     */
    DecodeResultListener mDecodeResultListener = new DecodeResultListener() {
        @Override
        public void onHSMDecodeResult(HSMDecodeResult[] result) {
            FS.log_d(TAG, "Decoded -- Result : " + result.length);
            // Only the first element of the result array is used; any further results in the same
            // callback are ignored.
            FS.log_d(TAG, "Decoded -- Symbology : " + result[0].getSymbologyId() + " - " + result[0].getSymbology());
            byte[] currentData = result[0].getBarcodeDataBytes();
            if (mIsScanContinuousMode) {
                // Arrays.equals compares contents, and a null previousData never equals real data.
                // Consecutive decodes of A, A, B, A report A, B, A.
                if (!Arrays.equals(currentData, previousData)) {
                    blinkBorderView();
                    beep();
                    captureEngine.onDataScanned(mDeviceHandle, result[0].getBarcodeDataBytes(), result[0].getSymbologyId());
                }
                // previousData is updated on every decode, duplicates included, so a code held in
                // view is reported once, until a different code is read.
                previousData = currentData;
            } else {
                blinkBorderView();
                beep();
                captureEngine.onDataScanned(mDeviceHandle, result[0].getBarcodeDataBytes(), result[0].getSymbologyId());
                // The listener is removed before finish, so a decode that arrives while the
                // activity is closing is not reported a second time.
                mHsmDecoder.removeResultListener(this);
                ((Activity) mContextWeakReference.get()).finish();
            }
        }
    };

    /*
     * Flash
     * */
    @Override
    protected void setFlash(boolean on) {
        if (mHsmDecoder != null) {
            // The null check covers calls made before initEngine has created the decoder.
            mHsmDecoder.toggleFlash(on);
        }
    }

    @Override
    protected void flipCamera() {
        // Switch to the other camera
        mHsmDecoder.setActiveCamera((mIsFrontCamera) ? ActiveCamera.REAR_FACING : ActiveCamera.FRONT_FACING);
        // The flag is toggled after the decoder switches, so it names the camera now in use.
        mIsFrontCamera = !mIsFrontCamera;
    }

    @Override
    protected String getCamDeviceName() {
        return mContextWeakReference.get().getString(R.string.socketcam_c860);
    }

    @Override
    protected void cancelDecode() {
        // Canceling goes straight to the engine for this handle, with no decoder state changed.
        captureEngine.onDataScanCanceled(mDeviceHandle);
    }

    protected void onViewStart() {
        // Registration is paired with onViewStop, so results are delivered only while the activity
        // is started.
        mHsmDecoder.addResultListener(mDecodeResultListener);
    }

    protected void onViewStop() {
        mHsmDecoder.removeResultListener(mDecodeResultListener);
    }

    protected void onViewDestroy() {
        HSMLog.trace();
        // Clearing the listener stops the singleton decoder from keeping a reference to this
        // handler after the activity is gone.
        mHsmDecoder.setCaptureRequestBuilderListener(null);
    }

    public void showDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContextWeakReference.get());
        dialogBuilder.setTitle(R.string.socketcam_c860);
        dialogBuilder.setMessage(R.string.error_activation_failed);
        dialogBuilder.setPositiveButton(R.string.contact_belvomex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/about-us/contact-us"));
                mContextWeakReference.get().startActivity(intent);
                dialog.dismiss();
                ((Activity) mContextWeakReference.get()).finish();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((Activity) mContextWeakReference.get()).finish();
            }
        });
        // The dialog is not stored, and either button ends the activity after dismissing it.
        dialogBuilder.create().show();
    }
}
