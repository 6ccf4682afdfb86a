/*
 * Decodes Base64 text with the JDK basic decoder after removing carriage returns and line feeds.
 */
package com.fr.utils;

import java.util.Base64;

public class Base64Adapter {

    private Base64Adapter() {
    }

    /**
     * 解码base64字符串，解码前去掉其中的换行符
     */
    public static byte[] decode(String str) {
        str = str.replaceAll("[\r\n]", "");
        return Base64.getDecoder().decode(str);
    }
}
