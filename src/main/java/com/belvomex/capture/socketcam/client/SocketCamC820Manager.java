/*
 * Runs a barcode capture session for one device handle on top of the scanner's CaptureManager. The
 * constructor configures the session from the activity's intent and starts either single or
 * continuous decoding. Each result or cancellation is forwarded to the capture engine together
 * with that handle, and an optional listener is told whenever a result arrives.
 */
package com.belvomex.capture.socketcam.client;

import android.app.Activity;
import android.os.Bundle;

import com.fullstory.FS;
import com.google.zxing.BarcodeFormat;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.socketcam.zxing.scanner.BarcodeResult;
import com.belvomex.capture.socketcam.zxing.scanner.CaptureManager;
import com.belvomex.capture.socketcam.zxing.scanner.DecoratedBarcodeView;

public class SocketCamC820Manager extends CaptureManager {
    public static final String TAG = "SocketCamC820Manager";

    private int mDeviceHandle;
    private DataDecodedListener dataDecodedListener;
    private CaptureEngine captureEngine;

    /**
     * mIsContinuousMode is set before the decoding choice at the end, since it selects
     * decodeContinuous or decode; savedInstanceState is only passed on to initializeFromIntent.
     */
    public SocketCamC820Manager(Activity activity, Bundle savedInstanceState, DecoratedBarcodeView barcodeView, int deviceHandle, boolean continuousMode, CaptureEngine captureEngine) {
        super(activity, barcodeView);
        mDeviceHandle = deviceHandle;
        mIsContinuousMode = continuousMode;
        this.captureEngine = captureEngine;
        initializeFromIntent(activity.getIntent(),savedInstanceState);
        setShowMissingCameraPermissionDialog(true);
        if (mIsContinuousMode) {
            decodeContinuous();
        } else {
            decode();
        }
    }

    @Override
    protected void returnResult(BarcodeResult result) {
        super.returnResult(result);

        // Notify listener data is decoded.
        if (dataDecodedListener != null) {
            dataDecodedListener.onDataDecoded();
        }

        if (result != null) {
            byte[] dataToSend = result.getText().getBytes();
            BarcodeFormat barcodeFormat = result.getBarcodeFormat();

            if (captureEngine != null) {
                captureEngine.onDataScanned(mDeviceHandle, dataToSend, barcodeFormat);
            }
        }
    }

    public void onDataScanCanceled() {
        FS.log_d(TAG,"onDataScanCanceled");
        if (captureEngine != null) {
            captureEngine.onDataScanCanceled(mDeviceHandle);
        }
    }

    public void setDataDecodedListener(DataDecodedListener listener) {
        dataDecodedListener = listener;
    }

    public interface DataDecodedListener {
        void onDataDecoded();
    }
}
