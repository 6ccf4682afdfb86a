/*
 * Unchecked JSONException for text that cannot be decoded, optionally carrying the underlying
 * cause.
 */
package com.fr.json.revise;

import com.fr.json.JSONException;

public class DecodeException extends JSONException {

    public DecodeException(String message) {
        super(message);
    }

    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
