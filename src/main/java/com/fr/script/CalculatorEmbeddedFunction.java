/*
 * Base for formula functions that need a Calculator. The calculator is set from outside before
 * evalExpression runs, and subclasses read it through getCalculator. Both log helpers write at
 * error level, and toString gives the simple class name.
 */
package com.fr.script;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.Function;
import com.fr.stable.script.Node;

/**
 * A formula function that evaluates its arguments with the calculator it is given.
 */
public abstract class CalculatorEmbeddedFunction implements Function {

    private Calculator calculator;

    public void setCalculator(Calculator calculator) {
        this.calculator = calculator;
    }

    public Calculator getCalculator() {
        return calculator;
    }

    @Override
    public abstract Object evalExpression(Node[] args) throws UtilEvalError;

    protected void log(String message) {
        FineLoggerFactory.getLogger().error(message);
    }

    protected void log(String message, Throwable e) {
        FineLoggerFactory.getLogger().error(message, e);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
