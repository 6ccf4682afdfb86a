package com.fr.general;

import java.math.BigDecimal;
import java.util.Objects;

public class ComparatorUtils {

    /**
     * Null-safe equality; numbers of different types are equal when their values are, so 1 and
     * 1.0 match.
     */
    public static boolean equals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
            } catch (NumberFormatException e) {
                // NaN or infinity: fall back to plain equality
            }
        }
        return Objects.equals(a, b);
    }

    /**
     * Column names of table data match regardless of case.
     */
    public static boolean tableDataColumnNameEquals(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
