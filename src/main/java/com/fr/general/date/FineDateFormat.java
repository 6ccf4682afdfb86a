package com.fr.general.date;

import java.text.SimpleDateFormat;

/**
 * A date format whose no-argument form uses the default pattern yyyy-MM-dd.
 */
public class FineDateFormat extends SimpleDateFormat {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    public FineDateFormat() {
        this(DEFAULT_PATTERN);
    }

    private FineDateFormat(String pattern) {
        super(pattern);
    }

    /**
     * A new format for the pattern; throws IllegalArgumentException for a bad pattern.
     */
    public static FineDateFormat getInstance(String pattern) {
        return new FineDateFormat(pattern);
    }
}
