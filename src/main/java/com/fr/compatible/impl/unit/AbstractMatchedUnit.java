/*
 * Base of matched units whose subclasses supply the preparation step, the names and how the object
 * is built.
 */
package com.fr.compatible.impl.unit;

import com.fr.compatible.AutoJDKMatchedUnit;

public abstract class AbstractMatchedUnit<T> implements AutoJDKMatchedUnit<T> {

    protected abstract void prepareInit();

    protected abstract String getFineName();

    protected abstract T newObject();

    protected abstract String getClassName();
}
