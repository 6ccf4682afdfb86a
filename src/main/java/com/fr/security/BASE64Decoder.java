package com.fr.security;

import com.fr.utils.Base64Adapter;

import java.io.IOException;

/**
 * Reads Base64 text, one line or wrapped over several.
 */
public class BASE64Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        return Base64Adapter.decode(text);
    }
}
