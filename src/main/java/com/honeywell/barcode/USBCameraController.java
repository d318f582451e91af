package com.honeywell.barcode;

import android.content.Context;

/** The USB camera's controller; it only keeps whether the AR plugin is registered. */
public class USBCameraController {
    private static USBCameraController instance;
    private boolean arPluginRegistered;

    private USBCameraController() {}

    public static synchronized USBCameraController getInstance(Context context) {
        if (instance == null) instance = new USBCameraController();
        return instance;
    }

    public void RegisterARPlugin(boolean register) {
        arPluginRegistered = register;
    }
}
