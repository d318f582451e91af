/*
 * Holds an immutable device event, made only through create, and writes it as a JSON object for
 * the companion.
 */
package com.belvomex.capture;

import com.belvomex.capture.types.DecodedData;
import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/** A device event sent to the companion: its id, the decoded data it carries and a value. */
public final class Event implements JsonObject {
    private final int id;
    private final DecodedData data;
    private final long value;

    private Event(int id, DecodedData data, long value) {
        this.id = id;
        this.data = data;
        this.value = value;
    }

    public static Event create(int id, DecodedData data, long value) {
        return new Event(id, data, value);
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            // The decoded data is written as a nested JSON object under decodedData.
            return new JSONObject().put("id", id).put("decodedData", data.toJsonObject()).put("value", value);
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers of toJsonObject handle no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
