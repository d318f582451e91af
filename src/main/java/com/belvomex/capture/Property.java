/*
 * Holds a property id with one typed value and converts it to and from JSON. The type code, fixed
 * at construction, chooses which of the four value fields counts, and valueOf reads back what
 * toJsonObject writes.
 */
package com.belvomex.capture;

import com.belvomex.capture.types.DataSource;
import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/** A device or client property: its id and one typed value (none, byte, number, string, data source). */
public final class Property implements JsonObject {
    /**
     * These type codes are written to and read from the JSON type field; TYPE_NONE carries no
     * value.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_BYTE = 1;
    public static final int TYPE_ULONG = 2;
    public static final int TYPE_STRING = 3;
    public static final int TYPE_DATA_SOURCE = 4;

    public final int id;
    public final int type;
    public byte byte_;
    private long ulong;
    private String string;
    private DataSource dataSource;

    private Property(int id, int type) {
        this.id = id;
        this.type = type;
    }

    public static Property create(int id) {
        return new Property(id, TYPE_NONE);
    }

    public static Property create(int id, Byte value) {
        Property p = new Property(id, TYPE_BYTE);
        p.byte_ = value;
        return p;
    }

    public static Property create(int id, Integer value) {
        Property p = new Property(id, TYPE_ULONG);
        // The Integer is unboxed and widened into the long field.
        p.ulong = value;
        return p;
    }

    public static Property create(int id, String value) {
        Property p = new Property(id, TYPE_STRING);
        p.string = value;
        return p;
    }

    public static Property create(int id, DataSource value) {
        Property p = new Property(id, TYPE_DATA_SOURCE);
        p.dataSource = value;
        return p;
    }

    public byte getByte() {
        return byte_;
    }

    public String getString() {
        return string;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /** The property a JSON object describes, or null when it has no id. */
    public static Property valueOf(JSONObject json) {
        if (json == null || !json.has("id")) return null;
        int id = json.optInt("id");
        // A missing type reads as TYPE_NONE, and an unknown code also falls to the default, giving
        // a property without a value.
        switch (json.optInt("type", TYPE_NONE)) {
            case TYPE_BYTE:
                // The int is narrowed to a byte, so 300 becomes 44.
                return create(id, (byte) json.optInt("value"));
            case TYPE_ULONG:
                // Built directly rather than through create(int, Integer), so values beyond the
                // int range, such as 4294967295, are kept.
                Property p = new Property(id, TYPE_ULONG);
                p.ulong = json.optLong("value");
                return p;
            case TYPE_STRING:
                return create(id, json.optString("value"));
            case TYPE_DATA_SOURCE:
                JSONObject ds = json.optJSONObject("value");
                // A missing value object gives the data source create(0, 0).
                return create(id, ds == null ? DataSource.create(0, 0) : DataSource.valueOf(ds));
            default:
                return create(id);
        }
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            // id and type are always written; value is added only for the four valued types.
            JSONObject json = new JSONObject().put("id", id).put("type", type);
            switch (type) {
                case TYPE_BYTE: json.put("value", byte_); break;
                case TYPE_ULONG: json.put("value", ulong); break;
                case TYPE_STRING: json.put("value", string); break;
                case TYPE_DATA_SOURCE: json.put("value", dataSource.toJsonObject()); break;
                default: break;
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // The text is the JSON form, such as {"id":3,"type":1,"value":5}.
        return toJsonObject().toString();
    }
}
