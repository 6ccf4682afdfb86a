package com.fr.stable;

/**
 * Array helpers (empty arrays, isEmpty, subarray, addAll, removeElement ...) from commons-lang3.
 */
public class ArrayUtils extends com.fr.third.org.apache.commons.lang3.ArrayUtils {
}
