/*
 * Callbacks through which the reverse client reports connection-state changes and RPC errors, and
 * hands off data source status updates and reads for a device, addressed by handle or by name.
 */
package com.belvomex.capture.socketcam.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.client.ConnectionState;

import java.util.HashMap;

public interface ReverseClientListener {
  void onConnectionStateChange(ConnectionState connectionState);
  void onError(CaptureError error);
  boolean setDataSourceStatus(int dataSourceId, int dataSourceState, int deviceHandle);
  HashMap<String, Integer> getDataSourceStates(int deviceHandle);
  HashMap<String, Integer> getDataSourceStates(String deviceName);
}
