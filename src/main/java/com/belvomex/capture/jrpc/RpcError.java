/*
 * Models a JSON-RPC error as an immutable code, message and optional data object, built either
 * directly or from a parsed error object. A static table supplies default messages for known
 * codes, and toJsonObject turns the error back into JSON. Equality and hashing use the code alone.
 */
package com.belvomex.capture.jrpc;

import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.json.JsonObject;
import com.belvomex.utils.MapUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class RpcError implements JsonObject {
    // default messages by error code
    private static final Map<Integer, String> messages;

    static {
        HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
        hashMap.put(1, "Wait timeout");
        hashMap.put(-32700, "Parse error");
        hashMap.put(-32600, "Invalid request");
        hashMap.put(-32601, "Method not found");
        hashMap.put(-32602, "Invalid method parameter(s)");
        hashMap.put(-32603, "Internal error");
        hashMap.put(-32500, "Connection error");
        messages = Collections.unmodifiableMap(hashMap);
    }

    private final int code;
    private final String message;
    private final JSONObject data;

    public RpcError(int code) {
        // Looks the code up in the default table: -32601 gives "Method not found", while an
        // unlisted code such as 5 gets an empty message.
        this(code, MapUtils.getOrDefault(messages, code, ""));
    }

    public RpcError(int code, String message) {
        this(code, message, null);
    }

    public RpcError(int code, String message, @Nullable JsonObject data) {
        this.code = code;
        this.message = message;
        // Data is converted to a JSONObject once, here; a null argument leaves the field null.
        this.data = (data != null) ? data.toJsonObject(): null;
    }

    /**
     * static RPCError factory via JSON.
     */
    public static RpcError createFromJSONObject(JSONObject errorObject) throws JSONException {
        // getInt throws JSONException when code is absent or not numeric, so that case fails; a
        // missing message gets placeholder text instead.
        int code = errorObject.getInt("code");
        String message = errorObject.optString(
                "message",
                "Unknown - no message provided"
        );
        JSONObject data = errorObject.optJSONObject("data");
        return new RpcError(code, message, new JsonObjectWrapper(data));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RpcError rpcError = (RpcError) o;
        // Message and data are ignored, so errors with the same code compare equal;
        // RpcResponse.equals inherits this through its error field.
        return code == rpcError.code;
    }

    @Override
    public int hashCode() {
        // Like equals, the hash depends on code alone.
        return code;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            return new JSONObject()
                .put("code", code)
                .put("message", message)
                .put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
