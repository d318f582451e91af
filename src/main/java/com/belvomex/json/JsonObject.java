package com.belvomex.json;

import org.json.JSONObject;

/** A value that renders itself as a JSON object (RPC params, results, events). */
public interface JsonObject {
    JSONObject toJsonObject();
}
