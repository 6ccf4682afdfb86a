package com.fr.json;

/**
 * A JSON container, object or array. The constants name the two kinds for {@link JSONFactory}.
 */
public interface JSON {

    Class<JSONObject> OBJECT = JSONObject.class;

    Class<JSONArray> ARRAY = JSONArray.class;
}
