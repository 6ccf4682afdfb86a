package com.fr.json;

/**
 * An object that can describe itself as a JSONObject.
 */
public interface JSONCreator {

    JSONObject createJSON() throws Exception;
}
