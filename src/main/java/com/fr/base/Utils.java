package com.fr.base;

/**
 * Checks on values.
 */
public class Utils {

    /**
     * True for a non-empty string of decimal digits.
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
