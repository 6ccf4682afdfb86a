package com.fr.stable.script;

import com.fr.stable.UtilEvalError;

/**
 * A node of a parsed formula. The calculator evaluating the formula asks each node for its value.
 */
public interface Node {

    Object eval(CalculatorProvider calculator) throws UtilEvalError;
}
