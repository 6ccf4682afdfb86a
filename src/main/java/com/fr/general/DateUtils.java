package com.fr.general;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * Formats the date with the pattern, e.g. ("yyyyMMdd", date) gives "20240131".
     */
    public static String getDate2Str(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
