/*
 * Represents a JSON-RPC request whose parameters are held either as a JSON array or as a JSON
 * object, never both. The nested Builder collects id, method and params and always produces the
 * object form. toJsonString and toJsonObject serialise the request, and Callback is a hook for
 * delivering a response.
 */
package com.belvomex.capture.jrpc;

import com.belvomex.json.JsonObject;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RpcRequest is a Rpc protocol compliant request.
 * The parameters can be an Array or an Object.
 */
public final class RpcRequest implements JsonObject {

    public interface Callback {

        void onResponse(RpcResponse response);
    }

    public static class Builder {

        /**
         * Protocol version defaults to "2.0"; the builder has no setter to change it.
         */
        private String jsonrpc = "2.0";
        private Object id;
        private String method;
        private JsonObject params;

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setParams(JsonObject params) {
            this.params = params;
            return this;
        }

        public RpcRequest build() {
            // Params are converted to a JSONObject at build time, and the list argument is always
            // null, so every built request reports params type 2.
            JSONObject paramsObject = params != null ? params.toJsonObject() : null;
            return new RpcRequest(
                jsonrpc,
                id,
                method,
                null,
                paramsObject
            );
        }
    }

    private final String jsonrpc;
    private final Object id;
    private final String method;
    private final JSONArray paramsList;
    private final JSONObject paramsObject;

    private RpcRequest(
        String version,
        Object id,
        String method,
        @Nullable JSONArray paramsList,
        @Nullable JSONObject paramsObject) {
        this.id = id;
        this.jsonrpc = version;
        this.method = method;
        // The list form takes precedence: when a list is given, the object argument is discarded,
        // so only one params form is held.
        if (paramsList != null) {
            this.paramsList = paramsList;
            this.paramsObject = null;
            return;
        }
        this.paramsList = null;
        this.paramsObject = paramsObject;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RpcRequest that = (RpcRequest) o;

        // A notification has no id.
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        // jsonrpc and method are dereferenced without a null check, so both must be set before
        // equals or hashCode is called.
        if (!jsonrpc.equals(that.jsonrpc)) return false;
        if (!method.equals(that.method)) return false;
        if (paramsList != null ? !paramsList.equals(that.paramsList) : that.paramsList != null)
            return false;
        return paramsObject != null ? paramsObject.equals(that.paramsObject) : that.paramsObject == null;

    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + jsonrpc.hashCode();
        result = 31 * result + method.hashCode();
        result = 31 * result + (paramsList != null ? paramsList.hashCode() : 0);
        result = 31 * result + (paramsObject != null ? paramsObject.hashCode() : 0);
        return result;
    }

    public String toJsonString() {
        // Picks whichever params form is held; for a built request this is the object, possibly
        // null.
        Object params = getParamsType() == 1 ? getParamsList() : getParamsObject();
        try {
          // org.json removes a key when put is given null, so a request with no id or params is
          // written without those keys.
          return new JSONObject()
              .put("id", id)
              .put("jsonrpc", jsonrpc)
              .put("method", method)
              .put("params", params)
              .toString();
        } catch (JSONException e) {
          e.printStackTrace();
        }
        return null;
    }

    /**
     * @return 1 when the parameters are a list, 2 when they are an object.
     */
    public int getParamsType() {
        // When neither form is set this still returns 2, matching getParamsObject returning null.
        return paramsList != null ? 1 : 2;
    }

    public JSONArray getParamsList() {
        return paramsList;
    }

    public JSONObject getParamsObject() {
        return paramsObject;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject root = new JSONObject();
            // The id key is added only when set, so a request without an id serialises as a
            // notification.
            if (id != null) {
                root.put("id", id);
            }
            root.put("jsonrpc", jsonrpc);
            root.put("method", method);
            root.put("params", getParamsObject());
            return root;
        } catch (JSONException e) {
            // JSONException is checked; sneakyThrow lets it escape unchanged, while the declared
            // return type keeps the throw statement valid.
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
