/*
 * Checks that Base64Adapter.decode restores bytes from chunked Base64 whose lines end in CRLF, and
 * also from the same text with bare LF line ends.
 */
package com.fr.utils;

import com.fr.third.org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;

public class Base64AdapterTest {

    @Test
    public void decodesWrappedBase64() {
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            // The values 0 to 199 wrap to negative bytes past 127, so every bit pattern in that
            // range appears in the data.
            data[i] = (byte) i;
        }
        // MIME style: lines of 76 characters ending in CRLF
        String crlf = new String(Base64.encodeBase64Chunked(data), StandardCharsets.US_ASCII);
        assertArrayEquals(data, Base64Adapter.decode(crlf));
        assertArrayEquals(data, Base64Adapter.decode(crlf.replace("\r\n", "\n")));
    }
}
