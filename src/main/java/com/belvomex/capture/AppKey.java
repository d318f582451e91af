package com.belvomex.capture;

import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/** The client application's key, its id and its developer id, as the companion checks them. */
public final class AppKey implements JsonObject {
    public static final AppKey EMPTY = new AppKey("", "", "");

    private final String appKey;
    private final String appId;
    private final String developerId;

    public AppKey(String appKey, String appId, String developerId) {
        this.appKey = appKey;
        this.appId = appId;
        this.developerId = developerId;
    }

    /** True when any of the three parts is missing. */
    public boolean isIncomplete() {
        return isBlank(appKey) || isBlank(appId) || isBlank(developerId);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            return new JSONObject().put("appKey", appKey).put("appId", appId).put("developerId", developerId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
