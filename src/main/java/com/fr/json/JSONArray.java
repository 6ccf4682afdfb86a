package com.fr.json;

import com.fr.json.revise.EmbedJson;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array on a list. Values are normalized on the way in by {@link EmbedJson#checkAndCopy}.
 */
public class JSONArray implements JSON {

    private final List<Object> list;

    public JSONArray() {
        this(new ArrayList<Object>());
    }

    /**
     * Sits on the given list itself, which is not copied.
     */
    public JSONArray(List list) {
        this.list = list;
    }

    /**
     * Holds the elements of a Java array, such as an int[] or a String[].
     */
    public JSONArray(Object array) {
        this();
        int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            put(Array.get(array, i));
        }
    }

    public JSONArray put(Object value) {
        list.add(EmbedJson.checkAndCopy(value, false));
        return this;
    }

    public List getList() {
        return list;
    }

    /**
     * A deep copy: nested maps, lists, JSONObjects and JSONArrays are copied too.
     */
    public JSONArray copy() {
        List<Object> copied = new ArrayList<Object>(list.size());
        for (Object value : list) {
            copied.add(EmbedJson.checkAndCopy(value, true));
        }
        return new JSONArray(copied);
    }
}
