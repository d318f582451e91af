/*
 * Copies a CaptureError's code and message into a PropertyError through its builder; the class
 * cannot be instantiated.
 */
package com.belvomex.capture.socketcam.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.troy.PropertyError;

final class Convert {
    private Convert() {}

    static PropertyError toPropertyError(CaptureError error) {
        return new PropertyError.Builder().setErrorCode(error.getCode()).setErrorMessage(error.getMessage()).build();
    }
}
