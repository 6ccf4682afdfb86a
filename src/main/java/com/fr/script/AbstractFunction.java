/*
 * Base for cell formula functions: evaluates the argument nodes of a call, hands the values to the
 * subclass's run, and logs a localised formula warning when the result is an error constant.
 * Functions of type HA receive the raw nodes instead.
 */
package com.fr.script;

import com.fr.common.annotations.Open;
import com.fr.locale.InterProviderFactory;
import com.fr.stable.Primitive;
import com.fr.stable.UtilEvalError;
import com.fr.stable.script.Node;

/**
 * Cell函数
 */
@Open
public abstract class AbstractFunction extends CalculatorEmbeddedFunction {
    @Override
    public Object evalExpression(Node[] node) throws UtilEvalError {
        Object result;
        // HA functions receive the unevaluated nodes; others get evaluated arguments
        if (getType() == HA) {
            result = run(node);
        } else {
            Object[] args = new Object[node.length];
            for (int i = 0; i < node.length; i++) {
                args[i] = getCalculator().evalValue(node[i]);
            }
            result = run(args);
        }
        // Identity comparison against the two shared Primitive error constants, so only those
        // exact objects trigger the log.
        if (result == Primitive.ERROR_VALUE || result == Primitive.ERROR_NAME) {
            log(InterProviderFactory.getProvider().getLocText("Fine-Core_Base_NS_Cell_Formula") + toString());
        }
        return result;
    }

    public abstract Object run(Object[] args);
}
