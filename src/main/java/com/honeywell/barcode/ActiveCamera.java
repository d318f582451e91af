/*
 * Camera choice that HSMDecoder.setActiveCamera passes on to the camera bridge.
 */
package com.honeywell.barcode;

public enum ActiveCamera {
    REAR_FACING,
    FRONT_FACING
}
