package com.fr.stable;

import org.slf4j.helpers.MessageFormatter;

/**
 * String helpers. The null-safe checks (isEmpty, isBlank, equals ...) come from commons-lang3.
 */
public class StringUtils extends com.fr.third.org.apache.commons.lang3.StringUtils {

    /**
     * Joins the parts with the separator, e.g. join(".", "fr", "lib") gives "fr.lib".
     */
    public static String join(String separator, String... parts) {
        return String.join(separator, parts);
    }

    /**
     * Fills the "{}" placeholders of the pattern with the arguments in order.
     */
    public static String messageFormat(String pattern, Object... args) {
        return MessageFormatter.arrayFormat(pattern, args).getMessage();
    }
}
