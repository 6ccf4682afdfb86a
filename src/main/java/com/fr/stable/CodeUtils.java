package com.fr.stable;

import com.fr.third.org.apache.commons.codec.binary.Base64;
import com.fr.third.org.apache.commons.codec.binary.Hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CodeUtils {

    /**
     * Lower-case hex digest of text + salt with the given algorithm ("MD5", "SHA-256" ...).
     */
    public static String md5Encode(String text, String salt, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            return Hex.encodeHexString(digest.digest((text + salt).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Reversible encoding for passwords written to configuration files, so they are not stored
     * as plain text. passwordDecode undoes it. A null password stays null.
     */
    public static String passwordEncode(String password) {
        return password == null ? null : Base64.encodeBase64String(password.getBytes(StandardCharsets.UTF_8));
    }

    public static String passwordDecode(String encoded) {
        return encoded == null ? null : new String(Base64.decodeBase64(encoded), StandardCharsets.UTF_8);
    }
}
