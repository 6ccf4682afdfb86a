/*
 * Default header encoding and recipient charset for email processors; subclasses still supply the
 * mail session properties.
 */
package com.fr.stable.fun.impl;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.fun.EmailProcessor;

import javax.mail.internet.MimeUtility;
import java.io.UnsupportedEncodingException;

/**
 * Header texts in UTF-8 "Q" encoding and recipients' names in the platform's charset.
 */
public abstract class AbstractEmailProcessor implements EmailProcessor {

    @Override
    public String encodeEmailText(String text) {
        try {
            // Q encoding keeps ASCII characters readable and escapes the rest, as RFC 2047 defines
            // for headers.
            return MimeUtility.encodeText(text, "UTF-8", "Q");
        } catch (UnsupportedEncodingException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            // On failure the text is returned unencoded, so the mail can still be built.
            return text;
        }
    }

    @Override
    public String charset() {
        return StringUtils.EMPTY;
    }
}
