/*
 * Unchecked JSONException for values that cannot be encoded, message only.
 */
package com.fr.json.revise;

import com.fr.json.JSONException;

public class EncodeException extends JSONException {

    public EncodeException(String message) {
        super(message);
    }
}
