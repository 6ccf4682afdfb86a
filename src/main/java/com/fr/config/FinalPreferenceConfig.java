/*
 * Keeps a lazily created singleton that copies ServerPreferenceConfig's first day of week into an
 * unmodifiable wrapper when solidify runs. solidify must come first, since getFirstDayOfWeek
 * otherwise reads a null field; each later solidify re-reads the server value and replaces the
 * wrapper.
 */
package com.fr.config;

/**
 * 该类的一些属性（比如每周的第一天）在启动preference时被固定下来。
 *
 * 这些属性只提供getter方法，使其不被外界所修改，因此放到该类中，而不是留在preferenceConfig中。
 */
public class FinalPreferenceConfig {

    private FinalAttr<DayOfWeek> firstDayOfWeek;

    private FinalPreferenceConfig() {
    }

    protected void init() {
        DayOfWeek firstDayOfWeek = ServerPreferenceConfig.getInstance().getFirstDayOfWeek();
        this.firstDayOfWeek = new FinalAttr<DayOfWeek>(firstDayOfWeek);
    }

    public static void solidify() {
        FinalPreferenceConfig.getInstance().init();
    }


    public static FinalPreferenceConfig getInstance() {
        return Holder.instance;
    }


    public DayOfWeek getFirstDayOfWeek() {
        return firstDayOfWeek.get();
    }


    /**
     * The nested class delays building the instance until getInstance first touches Holder.
     */
    private static class Holder {
        private static FinalPreferenceConfig instance = new FinalPreferenceConfig();
    }

    private class FinalAttr<T> {

        private final T val;

        private FinalAttr(T val) {
            this.val = val;
        }

        public T get() {
            return val;
        }
    }
}
