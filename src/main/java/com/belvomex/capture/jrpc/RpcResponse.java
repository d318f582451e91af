/*
 * Represents a JSON-RPC response carrying either a result object or an error, parsed from a JSON
 * string by createFromJsonString and written back by toJsonString. Parsing reads the fields into a
 * Builder, which keeps result and error exclusive and converts the result to a JSONObject when
 * build is called. Equality and hashing cover version, error, id and result.
 */
package com.belvomex.capture.jrpc;

import com.belvomex.helpers.JsonObjectWrapper;
import com.belvomex.json.JsonObject;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class RpcResponse {
    public static class Builder {

        private String jsonrpc = "2.0";
        private Object id;
        private RpcError error;
        private JsonObject result;

        public Builder setId(Object id) {
            this.id = id;
            return this;
        }

        /**
         * setError and setResult clear each other, so whichever is called last decides the
         * response kind.
         */
        public Builder setError(RpcError error) {
            this.error = error;
            this.result = null;
            return this;
        }

        public Builder setResult(JsonObject result) {
            this.result = result;
            this.error = null;
            return this;
        }

        public Builder setVersion(String version) {
            this.jsonrpc = version;
            return this;
        }

        public RpcResponse build() {
            JSONObject result = this.result != null ? this.result.toJsonObject() : null;
            return new RpcResponse(
                jsonrpc,
                id,
                error,
                result
            );
        }
    }

    public static RpcResponse createFromJsonString(String response) {
        JSONObject root;
        try {
          // Text that is not a JSON object fails here and is reported as a parse error.
          root = new JSONObject(response);
        } catch (JSONException ex) {
          throw JsonRpcException.parseError(ex);
        }

        RpcResponse.Builder builder = new RpcResponse.Builder();
        try {
              // A missing jsonrpc member makes getString throw, which is reported below as an
              // invalid request; id, error and result are optional and read as null when absent.
              String version = root.getString("jsonrpc");
              Object id = root.opt("id");
              JSONObject error = root.optJSONObject("error");
              JSONObject result = root.optJSONObject("result");
              builder.setVersion(version);
              builder.setId(id);
              // An error object wins over a result; with neither present, the result is a wrapper
              // around null.
              if (error != null) {
                  builder.setError(RpcError.createFromJSONObject(error));
              } else {
                  builder.setResult(new JsonObjectWrapper(result));
              }
        } catch (JSONException ex) {
            throw JsonRpcException.invalidRequest(ex);
        }
        return builder.build();
  }

    private String jsonrpc;
    private RpcError error;
    private Object id;
    private JSONObject result;

    private RpcResponse(
        String jsonrpc,
        Object id,
        @Nullable RpcError error,
        @Nullable JSONObject result) {
        this.jsonrpc = jsonrpc;
        this.id = id;
        this.error = error;
        this.result = result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RpcResponse response = (RpcResponse) o;
        if (!jsonrpc.equals(response.jsonrpc)) return false;
        // RpcError equality uses the code only, so two responses whose errors differ only in
        // message compare equal.
        if (error != null ? !error.equals(response.error) : response.error != null) return false;
        if (id != null ? !id.equals(response.id) : response.id != null) return false;
        return result != null ? result.equals(response.result) : response.result == null;
    }

    @Override
    public int hashCode() {
        int result1 = jsonrpc.hashCode();
        result1 = 31 * result1 + (error != null ? error.hashCode() : 0);
        result1 = 31 * result1 + (id != null ? id.hashCode() : 0);
        result1 = 31 * result1 + (result != null ? result.hashCode() : 0);
        return result1;
    }

    public String toJsonString() {
        try {
          // put with a null value removes the key, so a null id or result leaves that member out
          // of the output.
          JSONObject jobj = new JSONObject()
              .put("jsonrpc", jsonrpc)
              .put("id", id)
              .put("result", result);
          // The error member is written only when present, and the builder clears the result in
          // that case, so an error response normally has no result key.
          if (error != null) {
              jobj.put("error", error.toJsonObject());
          }
          return jobj.toString();
        } catch (JSONException e) {
          e.printStackTrace();
        }
        return null;
    }

    public RpcError getError() {
        return error;
    }

    public Object getId() {
        return id;
    }

    public JSONObject getResult() {
        return result;
    }
}
