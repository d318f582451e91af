package com.belvomex.helpers;

import com.belvomex.json.JsonObject;

import org.json.JSONObject;

/** Hands on a ready JSONObject as a JsonObject (null stays null). */
public final class JsonObjectWrapper implements JsonObject {
    private final JSONObject object;

    public JsonObjectWrapper(JSONObject object) {
        this.object = object;
    }

    @Override
    public JSONObject toJsonObject() {
        return object;
    }
}
