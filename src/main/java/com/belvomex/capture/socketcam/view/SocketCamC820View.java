package com.belvomex.capture.socketcam.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belvomex.capture.socketcam.zxing.scanner.DecoratedBarcodeView;

/**
 * View to design Socketcam C820 UI
 */
public class SocketCamC820View extends DecoratedBarcodeView {
	

	/**
     * Constructor of the View
     * @param context Context of View
     * @param attrs Attributes of View
     */
    public SocketCamC820View(Context context, AttributeSet attrs) {
        // DecoratedBarcodeView processes attrs first, and applyAttributes runs only after the
        // parent is built.
        super(context, attrs);
        applyAttributes(context, attrs);
    }
    
    /**
     * Sets the style/attributes to views
     * @param context Context of view
     * @param attrs Attributes
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
	}
}
