/*
 * Builds the error sent back for a failed device property request and renders it as a JSON object
 * with code and message keys. The constructor is private, so Builder is the only way to make one:
 * set the code and message, then call build.
 */
package com.belvomex.capture.troy;

import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/** Why a device property request failed, as sent back to the companion. */
public final class PropertyError implements JsonObject {
    private final int code;
    private final String message;

    private PropertyError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fields left unset keep their defaults, code 0 and an empty message.
     */
    public static final class Builder {
        private int code;
        private String message = "";

        public Builder setErrorCode(int code) {
            this.code = code;
            return this;
        }

        public Builder setErrorMessage(String message) {
            this.message = message;
            return this;
        }

        public PropertyError build() {
            return new PropertyError(code, message);
        }
    }
}
