package com.belvomex.capture.rpc;

import com.belvomex.capture.jrpc.RpcError;

import org.json.JSONObject;

/** What the reverse-client RPC connection reports: its state and the companion's property requests. */
public interface TroyRpcClientListener {
    void onConnected(int handle);

    void onDisconnected();

    void onError(RpcError error);

    void onConnectionFailure(RpcError error);

    void onGetPropertyRequest(JSONObject params);

    void onSetPropertyRequest(JSONObject params);
}
