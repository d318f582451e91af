/*
 * Converts between request and response objects and their string wire form.
 */
package com.belvomex.capture.jrpc;

public interface RpcFormatter {

    RpcResponse parseRpcResponse(String input);

    String renderRpcRequest(RpcRequest request);
}
