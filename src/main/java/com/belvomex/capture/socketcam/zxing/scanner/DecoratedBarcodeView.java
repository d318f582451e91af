package com.belvomex.capture.socketcam.zxing.scanner;

import android.content.Context;
import android.util.AttributeSet;

import com.belvomex.capture.socketcam.engine.CaptureEngineC820;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

/** The served scanner view, decoding the formats that the C820 engine has enabled for a device. */
public class DecoratedBarcodeView extends com.journeyapps.barcodescanner.DecoratedBarcodeView {
    public DecoratedBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Without a running C820 engine every format is decoded. */
    public void setupDecoderForDeviceHandle(int deviceHandle) {
        CaptureEngineC820 engine = CaptureEngineC820.getInstance();
        setDecoderFactory(new DefaultDecoderFactory(engine == null ? null : engine.getSupportedBarcodeFormats(deviceHandle)));
    }
}
