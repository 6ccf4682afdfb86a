package com.fr.stable.script;

import com.fr.stable.UtilEvalError;

/**
 * A formula function. Its type tells how it is offered and how its arguments are given: HA
 * functions get the unevaluated nodes.
 */
public interface Function {

    Type HA = Type.HA;
    Type REPORT = Type.REPORT;
    Type MATH = Type.MATH;

    Object evalExpression(Node[] args) throws UtilEvalError;

    Type getType();

    enum Type {
        HA, REPORT, MATH
    }
}
