package com.fr.stable.script;

/**
 * Resolves the variables of a formula by name.
 */
public interface NameSpace {

    /**
     * Null when this name space does not know the name.
     */
    Object getVariable(Object var, CalculatorProvider calculator);
}
