package com.fr.general.script;

/**
 * Helpers for the results of formula functions.
 */
public class FunctionHelper {

    /**
     * A whole number within the int range becomes an Integer, any other value a Double.
     */
    public static Object asNumber(double value) {
        if (value == Math.rint(value) && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return (int) value;
        }
        return value;
    }
}
