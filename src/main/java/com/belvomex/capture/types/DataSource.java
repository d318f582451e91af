/*
 * Holds a data source id and its status and converts it to and from JSON with id and status keys;
 * create builds one from values, valueOf from a received object.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/** A data source (a symbology) and its status: 0 disabled, 1 enabled, 2 not supported. */
public final class DataSource implements JsonObject {
    private final int id;
    private final int status;

    private DataSource(int id, int status) {
        this.id = id;
        this.status = status;
    }

    public static DataSource create(int id, int status) {
        return new DataSource(id, status);
    }

    /**
     * optInt yields 0 for a missing or unconvertible key, so an object without status reads as
     * disabled and one without id reads as id 0.
     */
    public static DataSource valueOf(JSONObject json) {
        return new DataSource(json.optInt("id"), json.optInt("status"));
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            return new JSONObject().put("id", id).put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
