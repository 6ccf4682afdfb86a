package com.fr.json;

public class JSONFactory {

    private JSONFactory() {
    }

    /**
     * An empty container of the given kind, {@link JSON#OBJECT} or {@link JSON#ARRAY}.
     */
    public static <T extends JSON> T createJSON(Class<T> type) {
        return type.cast(type == JSON.ARRAY ? new JSONArray() : new JSONObject());
    }
}
