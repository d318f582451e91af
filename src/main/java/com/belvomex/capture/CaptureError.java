/*
 * Carries one capture failure as an immutable code and message; RPC errors are copied into the
 * same shape, so callers handle one error type.
 */
package com.belvomex.capture;

import com.belvomex.capture.jrpc.RpcError;

/** An error of the capture SDK: a (negative) code and a message. */
public final class CaptureError {
    private final int code;
    private final String message;

    public CaptureError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public CaptureError(RpcError error) {
        this(error.getCode(), error.getMessage());
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Gives text such as CaptureError(-5, timeout).
        return "CaptureError(" + code + ", " + message + ")";
    }
}
