package com.fr.json;

/**
 * A JSONString whose text is already JSON and is written verbatim, without quotes.
 */
public interface JSONUnquote extends JSONString {
}
