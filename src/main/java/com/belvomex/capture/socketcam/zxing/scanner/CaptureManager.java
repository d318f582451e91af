package com.belvomex.capture.socketcam.zxing.scanner;

import android.app.Activity;

/**
 * The served scanner's capture manager, with a continuous mode: decodeContinuous keeps scanning and
 * hands each result to returnResult without finishing the activity.
 */
public class CaptureManager extends com.journeyapps.barcodescanner.CaptureManager {
    protected boolean mIsContinuousMode;
    private final DecoratedBarcodeView barcodeView;

    public CaptureManager(Activity activity, DecoratedBarcodeView barcodeView) {
        super(activity, barcodeView);
        this.barcodeView = barcodeView;
    }

    public void decodeContinuous() {
        barcodeView.decodeContinuous(result -> returnResult(new BarcodeResult(result)));
    }

    @Override
    protected void returnResult(com.journeyapps.barcodescanner.BarcodeResult rawResult) {
        returnResult(new BarcodeResult(rawResult));
    }

    /** A single scan ends with the result handed back and the activity finished; a continuous one goes on. */
    protected void returnResult(BarcodeResult result) {
        if (!mIsContinuousMode) super.returnResult(result);
    }
}
