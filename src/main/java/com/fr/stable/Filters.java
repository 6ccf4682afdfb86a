package com.fr.stable;

public class Filters {

    /**
     * Filter that accepts everything.
     */
    public static <T> Filter<T> all() {
        return new Filter<T>() {
            @Override
            public boolean accept(T t) {
                return true;
            }
        };
    }

    /**
     * A missing filter lets everything through.
     */
    public static <T> boolean accept(Filter<T> filter, T t) {
        return filter == null || filter.accept(t);
    }
}
