package com.fr.json;

import com.fr.json.revise.EmbedJson;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object on a map. Values are normalized on the way in by {@link EmbedJson#checkAndCopy};
 * the JSON text is made by {@link EmbedJson#encode}.
 */
public class JSONObject implements JSON {

    /**
     * Shared and read-only: put on it throws UnsupportedOperationException.
     */
    public static final JSONObject EMPTY = new JSONObject(Collections.<String, Object>emptyMap());

    private final Map<String, Object> map;

    public JSONObject() {
        this(new LinkedHashMap<String, Object>());
    }

    /**
     * Sits on the given map itself, which is not copied.
     */
    public JSONObject(Map map) {
        this.map = map;
    }

    /**
     * Parses JSON object text; nested objects and arrays become JSONObject and JSONArray.
     *
     * @throws com.fr.json.revise.DecodeException if the text is not a JSON object
     */
    public JSONObject(String text) {
        this.map = new JSONObject(EmbedJson.decodeValue(text, LinkedHashMap.class)).copy().map;
    }

    public static JSONObject create() {
        return new JSONObject();
    }

    public static JSONObject create(Map map) {
        return new JSONObject(map);
    }

    public JSONObject put(String key, Object value) {
        map.put(key, EmbedJson.checkAndCopy(value, false));
        return this;
    }

    /**
     * The value, or null when the key is absent.
     */
    public Object get(String key) {
        return map.get(key);
    }

    /**
     * The value as text, or null when the key is absent.
     */
    public String getString(String key) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public Map getMap() {
        return map;
    }

    /**
     * A deep copy: nested maps, lists, JSONObjects and JSONArrays are copied too.
     */
    public JSONObject copy() {
        Map<String, Object> copied = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            copied.put(entry.getKey(), EmbedJson.checkAndCopy(entry.getValue(), true));
        }
        return new JSONObject(copied);
    }
}
