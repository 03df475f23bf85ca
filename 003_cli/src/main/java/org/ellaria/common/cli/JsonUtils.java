/*
 * Reads values from json-simple objects along a path of keys, returns them as text, numbers or
 * booleans with fixed fallbacks, and parses text into objects or arrays. getValue walks the path
 * and toText renders what it finds; the typed getters build on these two. Every parse method goes
 * through getJsonObjectOrNullAsObject, which turns any parse failure into null.
 */
package org.ellaria.common.cli;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * json-simple helpers. Nested objects and arrays are handed out as JSON text, which callers parse
 * again with getJson or getJsonArray. A null object gives null; a missing key gives "" or 0.
 */
public class JsonUtils {

    private JsonUtils() {
    }

    /** The value at the end of the path of keys, or null where the path breaks off. */
    protected static Object getValue(JSONObject json, String... path) {
        // The walk starts at the object itself, so an empty path returns json. A key that lands on
        // an array or a plain value stops the walk: path a, b on {"a":[1]} gives null.
        Object value = json;
        for (String key : path) {
            if (!(value instanceof JSONObject)) {
                return null;
            }
            value = ((JSONObject) value).get(key);
        }
        return value;
    }

    /**
     * A nested object or array comes back as JSON text, anything else through toString, so a Long
     * 5 gives "5".
     */
    protected static String toText(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).toJSONString();
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).toJSONString();
        }
        return value == null ? null : value.toString();
    }

    public static String getString(JSONObject json, String... path) {
        if (json == null) {
            return null;
        }
        return StringUtils.defaultString(toText(getValue(json, path)));
    }

    public static String getStringOrNull(JSONObject json, String... path) {
        return json == null ? null : toText(getValue(json, path));
    }

    public static Object getJsonObjectOrNullAsObject(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // Returns whatever the top level is: object, array, string, number or boolean.
            return new JSONParser().parse(text);
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    public static JSONObject getJsonOrNull(String text) {
        Object object = getJsonObjectOrNullAsObject(text);
        return object instanceof JSONObject ? (JSONObject) object : null;
    }

    /** Never null: text that is no JSON object gives an empty object. */
    public static JSONObject getJson(String text) {
        JSONObject json = getJsonOrNull(text);
        return json == null ? new JSONObject() : json;
    }

    /** The object at the end of the path, or null. */
    public static JSONObject getJson(JSONObject json, String... path) {
        Object value = getValue(json, path);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /** Never null: text that is no JSON array gives an empty array. */
    public static JSONArray getJsonArray(String text) {
        Object object = getJsonObjectOrNullAsObject(text);
        return object instanceof JSONArray ? (JSONArray) object : new JSONArray();
    }

    public static JSONArray getJsonArray(JSONObject json, String key) {
        Object value = getValue(json, key);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    public static Integer getIntegerOrNull(JSONObject json, String key) {
        // Narrowed from long, so a value beyond the int range wraps: 4294967297 gives 1.
        Long value = getLongOrNull(json, key);
        return value == null ? null : value.intValue();
    }

    public static Integer getInteger(JSONObject json, String key) {
        // Parsed with toInt, so a missing key, 12.7 or any non-integer text gives 0; only a null
        // object gives null.
        return json == null ? null : NumberUtils.toInt(StringUtils.trimToEmpty(toText(getValue(json, key))));
    }

    public static Long getLongOrNull(JSONObject json, String key) {
        Object value = getValue(json, key);
        // A JSON number is truncated to long, so 12.7 gives 12; text is parsed too, so "12" gives
        // 12 and "abc" gives null.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = StringUtils.trimToEmpty(toText(value));
        return NumberUtils.isCreatable(text) ? NumberUtils.createNumber(text).longValue() : null;
    }

    public static Long getLong(JSONObject json, String key) {
        if (json == null) {
            return null;
        }
        Long value = getLongOrNull(json, key);
        return value == null ? 0L : value;
    }

    public static Boolean getBoolean(JSONObject json, String key) {
        // Only the text true, in any case, gives true; a missing key or a null object gives false,
        // never null.
        return Boolean.parseBoolean(toText(getValue(json, key)));
    }

    @SuppressWarnings("unchecked")
    public static JSONObject getElementJson(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    public static JSONObject getElementJson(String key1, String key2, String value) {
        // Nests the second key inside the first: a, b, v gives {"a":{"b":"v"}}.
        return getElementJson(key1, getElementJson(key2, value));
    }

    @SuppressWarnings("unchecked")
    public static JSONArray getElementJsonArray(JSONObject json) {
        JSONArray array = new JSONArray();
        array.add(json);
        return array;
    }

    public static boolean isEmpty(JSONArray array) {
        return array == null || array.isEmpty();
    }

    public static boolean isJson(String text) {
        // True for any JSON value except null, so a bare number or quoted string counts: 5 is
        // JSON, while the text null and blank text are not.
        return getJsonObjectOrNullAsObject(text) != null;
    }
}
