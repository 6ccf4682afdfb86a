package com.fr.general.log;

import org.slf4j.helpers.FormattingTuple;

/**
 * Fills "{}" placeholders, as the logger does.
 */
public class MessageFormatter {

    public static FormattingTuple format(String pattern, Object... args) {
        return org.slf4j.helpers.MessageFormatter.arrayFormat(pattern, args);
    }
}
