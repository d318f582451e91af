/*
 * Carries either a successful scan or a scan error, and renders both in one JSON shape.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A scan's data and the data source it was read as, or the error that ended the scan. */
public final class DecodedData implements JsonObject {
    private final int dataSourceId;
    private final byte[] data;
    private final long error;

    private DecodedData(int dataSourceId, byte[] data, long error) {
        this.dataSourceId = dataSourceId;
        this.data = data;
        this.error = error;
    }

    public static DecodedData create(int dataSourceId, byte[] data) {
        // A successful scan has error 0, which toJsonObject treats as no error.
        return new DecodedData(dataSourceId, data, 0);
    }

    public static DecodedData create(long error) {
        return new DecodedData(0, new byte[0], error);
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            JSONArray bytes = new JSONArray();
            // Masking with 0xff sends each byte unsigned, so byte -1 becomes 255 instead of -1.
            for (byte b : data) bytes.put(b & 0xff);
            JSONObject json = new JSONObject().put("dataSourceId", dataSourceId).put("data", bytes);
            // The error key appears only when error is nonzero, so create(0) renders like an empty
            // scan from data source 0.
            if (error != 0) json.put("error", error);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
