package com.fr.security;

import java.util.Base64;

/**
 * Writes bytes as one line of Base64 text.
 */
public class BASE64Encoder {

    /**
     * Null stays null, so a failed encryption yields null text rather than an exception.
     */
    public String encode(byte[] bytes) {
        return bytes == null ? null : Base64.getEncoder().encodeToString(bytes);
    }
}
