/*
 * Binds an opened device's handle to its Device description and to the CaptureEngine that serves
 * it.
 */
package com.belvomex.capture.troy;

import com.belvomex.capture.Property;
import com.belvomex.capture.engine.CaptureEngine;
import com.belvomex.capture.types.Device;

/** An opened SocketCam device: its handle, what it is, and the engine that answers its properties. */
public final class SocketCamDevice {
    private final int handle;
    private final Device device;
    private final CaptureEngine engine;

    public SocketCamDevice(int handle, Device device, CaptureEngine engine) {
        this.handle = handle;
        this.device = device;
        this.engine = engine;
    }

    public int getHandle() {
        return handle;
    }

    public String getDeviceName() {
        return device.getName();
    }

    /**
     * Both property calls pass this device's handle, so the engine applies them to this device;
     * nothing is returned here, so any answer arrives through the engine.
     */
    public void getProperty(Property property) {
        engine.getProperty(property, handle);
    }

    public void setProperty(Property property) {
        engine.setProperty(property, handle);
    }
}
