/*
 * Holds the array's values in a growable list, indexed from zero.
 */
package com.fr.general;

import java.util.ArrayList;
import java.util.List;

/**
 * Array value of formulas.
 */
public class FArray {

    private final List<Object> list = new ArrayList<Object>();

    public void add(Object o) {
        list.add(o);
    }

    public int length() {
        return list.size();
    }

    /**
     * An index outside 0 to length() - 1 throws.
     */
    public Object elementAt(int index) {
        return list.get(index);
    }
}
