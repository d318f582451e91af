package com.belvomex.capture.rpc;

/** Makes the next polling request of a subscription (null: nothing to poll). */
public interface RpcPollingRequestGenerator {
    String getPollingRequest();
}
