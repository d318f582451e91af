package com.honeywell.barcode;

import android.hardware.camera2.CaptureRequest;

/** Lets the app adjust each preview capture request before the camera gets it. */
public interface CaptureRequestBuilderListener {
    void OnCaptureRequestBuilderAvailable(CaptureRequest.Builder builder);
}
