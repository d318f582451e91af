package com.belvomex.capture.jrpc;

/** A JSON-RPC message that could not be read: its JSON-RPC error code and the cause. */
public final class JsonRpcException extends RuntimeException {
    private final int code;

    private JsonRpcException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public static JsonRpcException parseError(Throwable cause) {
        return new JsonRpcException(-32700, "Parse error", cause);
    }

    public static JsonRpcException invalidRequest(Throwable cause) {
        return new JsonRpcException(-32600, "Invalid request", cause);
    }

    public int getCode() {
        return code;
    }
}
