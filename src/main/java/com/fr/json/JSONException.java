/*
 * Unchecked base of the JSON package's errors, with an optional cause.
 */
package com.fr.json;

public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
