package com.fr.json.revise;

public class EmbedJsonUtils {

    private EmbedJsonUtils() {
    }

    /**
     * False for a NaN or infinite Double or Float, which JSON cannot represent; true otherwise.
     */
    public static boolean isValidity(Object value) {
        if (value instanceof Double) {
            return !((Double) value).isNaN() && !((Double) value).isInfinite();
        }
        if (value instanceof Float) {
            return !((Float) value).isNaN() && !((Float) value).isInfinite();
        }
        return true;
    }
}
