/*
 * Wraps a library scan result. The parent gets only the decoded result and a null source image, so
 * getBitmap is overridden to return the wrapped result's bitmap.
 */
package com.belvomex.capture.socketcam.zxing.scanner;

import android.graphics.Bitmap;

/** A scanner result, as the served scanner makes it. */
public class BarcodeResult extends com.journeyapps.barcodescanner.BarcodeResult {
    private final com.journeyapps.barcodescanner.BarcodeResult scanned;

    public BarcodeResult(com.journeyapps.barcodescanner.BarcodeResult scanned) {
        super(scanned.getResult(), null);
        this.scanned = scanned;
    }

    @Override
    public Bitmap getBitmap() {
        return scanned.getBitmap();
    }
}
