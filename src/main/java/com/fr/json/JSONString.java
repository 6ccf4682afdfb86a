package com.fr.json;

/**
 * A value that supplies its own text; it is written as a quoted JSON string.
 */
public interface JSONString {

    String toJSONString();
}
