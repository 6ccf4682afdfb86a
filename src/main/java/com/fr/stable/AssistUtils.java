/*
 * Null-safe equality, float comparison within a tolerance, and array-based hashing, for use in
 * equals and hashCode.
 */
package com.fr.stable;

import java.util.Arrays;
import java.util.Objects;

public class AssistUtils {

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * The bound is inclusive: 1.0 and 1.5 with diff 0.5 count as equal.
     */
    public static boolean equalsFloat(float a, float b, float diff) {
        return Math.abs(a - b) <= diff;
    }

    public static int hashCode(Object... values) {
        return Arrays.hashCode(values);
    }
}
