package com.fr.compatible.utils;

import com.fr.compatible.AutoJDKMatchedUnit;
import com.fr.compatible.impl.unit.LazyObjectUnit;

/**
 * Picks the unit for a class. No other unit is defined, so every class gets LazyObjectUnit, which then
 * gives null rather than calling itself.
 */
public class MatchedUnitFactory {

    private static final MatchedUnitFactory INSTANCE = new MatchedUnitFactory();

    public static MatchedUnitFactory getInstance() {
        return INSTANCE;
    }

    public AutoJDKMatchedUnit getUnit(Class<?> type) {
        return LazyObjectUnit.UNIT;
    }
}
