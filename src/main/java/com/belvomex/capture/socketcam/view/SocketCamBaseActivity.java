/*
 * Base for scanner screens. onCreate reads the device handle and the continuous-scan flag from the
 * launching intent, so subclasses must call super.onCreate before using them.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.os.Bundle;

/** A SocketCam screen: the device handle it scans for and whether it scans continuously. */
public abstract class SocketCamBaseActivity extends Activity {
    public static final String EXTRA_DEVICE_HANDLE = "EXTRA_DEVICE_HANDLE";
    public static final String EXTRA_DECODE_CONTINUOUS_MODE = "EXTRA_DECODE_CONTINUOUS_MODE";

    protected int deviceHandle;
    protected boolean isScanContinuousMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras give handle 0 and single-scan mode.
        deviceHandle = getIntent().getIntExtra(EXTRA_DEVICE_HANDLE, 0);
        isScanContinuousMode = getIntent().getBooleanExtra(EXTRA_DECODE_CONTINUOUS_MODE, false);
    }
}
