package com.belvomex.capture.client.callbacks;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;

public interface PropertyCallback {
    /** Exactly one of error and property is set. */
    void onComplete(CaptureError error, Property property);
}
