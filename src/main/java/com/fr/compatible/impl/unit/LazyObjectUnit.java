/*
 * Forwards FineObject lookups to whatever matched unit MatchedUnitFactory holds for the argument's
 * runtime class, through one shared UNIT. The no-argument get always throws, so callers must pass
 * an object, and a null argument fails at getClass().
 */
package com.fr.compatible.impl.unit;

import com.fr.compatible.AutoJDKMatchedUnit;
import com.fr.compatible.FineObject;
import com.fr.compatible.utils.MatchedUnitFactory;

public class LazyObjectUnit extends AbstractMatchedUnit<FineObject> {

    public static LazyObjectUnit UNIT = new LazyObjectUnit();

    @Override
    protected void prepareInit() {

    }

    @Override
    protected String getFineName() {
        return LazyObjectUnit.class.getName();
    }

    @Override
    protected FineObject newObject() {
        return null;
    }

    @Override
    protected String getClassName() {
        return LazyObjectUnit.class.getName();
    }

    @Override
    public FineObject get() {
        throw new UnsupportedOperationException();
    }

    @Override
    public FineObject get(Object obj) {
        AutoJDKMatchedUnit unit = MatchedUnitFactory.getInstance().getUnit(obj.getClass());
        // If the factory maps the class back to UNIT, delegating would re-enter this same
        // get(Object) without end, so that case returns null instead.
        if (validateRecursion(unit)) {
            return null;
        }
        return (FineObject) unit.get(obj);
    }

    private boolean validateRecursion(AutoJDKMatchedUnit<FineObject> unit) {
        return unit == UNIT;
    }
}
