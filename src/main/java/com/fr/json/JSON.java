package com.fr.json;

import java.io.Serializable;

/**
 * A JSON container, object or array. The constants name the two kinds for {@link JSONFactory}.
 */
public interface JSON extends Serializable {

    Class<JSONObject> OBJECT = JSONObject.class;

    Class<JSONArray> ARRAY = JSONArray.class;
}
