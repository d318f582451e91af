/*
 * Adapts a JSON-RPC response to a PropertyCallback: an RPC error becomes a CaptureError, and
 * otherwise the property object inside the result is parsed.
 */
package com.belvomex.capture.client;

import com.belvomex.capture.CaptureError;
import com.belvomex.capture.Property;
import com.belvomex.capture.client.callbacks.PropertyCallback;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.jrpc.RpcResponse;

import org.json.JSONObject;

/** Turns a property request's RPC response into a PropertyCallback's error or property. */
public final class PropertyCallbackAdapter implements RpcRequest.Callback {
    private final PropertyCallback callback;

    public PropertyCallbackAdapter(PropertyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(RpcResponse response) {
        if (response.getError() != null) {
            callback.onComplete(new CaptureError(response.getError()), null);
            return;
        }
        JSONObject result = response.getResult();
        // A null result, or a result whose property object is missing or has no id, reaches the
        // callback as two nulls.
        callback.onComplete(null, result == null ? null : Property.valueOf(result.optJSONObject("property")));
    }
}
