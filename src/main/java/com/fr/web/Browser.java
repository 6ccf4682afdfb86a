package com.fr.web;

import javax.servlet.http.HttpServletRequest;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The browser that sent a request.
 */
public class Browser {

    private static final Browser DEFAULT = new Browser();

    public static Browser resolve(HttpServletRequest req) {
        return DEFAULT;
    }

    /**
     * The file name for a Content-disposition header, UTF-8 percent-encoded.
     */
    public String getEncodedFileName4Download(String fileName) throws UnsupportedEncodingException {
        return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
    }
}
