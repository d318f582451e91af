/*
 * Receives an engine's results for a device: property get and set answers, successful or failed,
 * decoded scans and cancellations, and data source statuses.
 */
package com.belvomex.capture.socketcam.engine;

import com.belvomex.capture.Property;
import com.belvomex.capture.troy.PropertyError;

import java.util.HashMap;

/** Where an engine sends property answers, scans and data-source settings. */
public interface CaptureEngineListener {
    void onGetPropertyResponse(int deviceHandle, Property property);

    void onSetPropertyResponse(int deviceHandle, Property property);

    void onGetPropertyFailedResponse(int deviceHandle, Property property, PropertyError error);

    void onSetPropertyFailedResponse(int deviceHandle, Property property, PropertyError error);

    /**
     * The payload is raw bytes tagged with the id of the data source that decoded them.
     */
    void sendData(int deviceHandle, byte[] data, int dataSourceId);

    void sendDataCanceled(int deviceHandle);

    boolean setDataSourceStatus(int dataSourceId, int status, int deviceHandle);

    HashMap<String, Integer> getDataSourceStates(int deviceHandle);

    /**
     * Data source states can be asked for by device handle or by device name.
     */
    HashMap<String, Integer> getDataSourceStates(String deviceName);
}
