package com.fr.intelli.record;

/**
 * One measured call: the method and the milliseconds it took.
 */
public class MeasureObject {

    private final String name;
    private final long time;

    public MeasureObject(String name, long time) {
        this.name = name;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return name + " took " + time + " ms";
    }
}
