package com.fr.stable.fun;

import java.util.Map;

/**
 * How mail is sent, replaceable by a plug-in registered under the tag "EmailProcessor".
 */
public interface EmailProcessor {

    /**
     * The JavaMail session properties for the given server settings.
     */
    Map<String, Object> loadMailProperties(String mailHost, String encryption, String port, String fromEmailAddress, String password);

    /**
     * Encodes a subject or file name for a mail header.
     */
    String encodeEmailText(String text);

    /**
     * The charset of the recipients' names; empty for the platform's.
     */
    String charset();
}
