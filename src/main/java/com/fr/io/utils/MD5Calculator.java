package com.fr.io.utils;

import com.fr.third.org.apache.commons.codec.digest.DigestUtils;

/**
 * Digest of resource content, the same on every node for the same bytes.
 */
public class MD5Calculator {

    /**
     * Lower-case hex MD5 of the bytes.
     */
    public static String calculateMD5(byte[] data) {
        return DigestUtils.md5Hex(data);
    }
}
