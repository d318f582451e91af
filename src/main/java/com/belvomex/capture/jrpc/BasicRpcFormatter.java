/*
 * Implements RpcFormatter by handing parsing to RpcResponse and rendering to the request's own
 * JSON string method.
 */
package com.belvomex.capture.jrpc;

public final class BasicRpcFormatter implements RpcFormatter {

    @Override
    public RpcResponse parseRpcResponse(String input) {
        return RpcResponse.createFromJsonString(input);
    }

    @Override
    public String renderRpcRequest(RpcRequest request) {
        return request.toJsonString();
    }
}
