package com.belvomex.capture.socketcam.rpc;

import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.rpc.RpcClient;

/** The reverse client's RPC: the capture client's calls plus opening a device for the companion. */
public interface TroyRpcClient extends RpcClient {
    void openDevice(String guid, int deviceType, String name, RpcRequest.Callback callback);
}
