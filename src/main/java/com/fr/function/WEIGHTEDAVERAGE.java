package com.fr.function;

import com.fr.general.script.FunctionHelper;
import com.fr.script.AbstractFunction;
import com.fr.stable.AssistUtils;
import com.fr.stable.script.Function;

/**
 * Both args are comma-separated number lists paired by position; entries past the shorter list
 * are ignored. A total weight of zero divides by 1. For example, "2,4" with "1,3" gives (2+12)/4 = 3.5.
 */
public class WEIGHTEDAVERAGE extends AbstractFunction {
    @Override
    public Object run(Object[] args) {
        if (args.length != 2) {
            return new Integer(0);
        }
        double sum = 0;
        double weights = 0;
        String[] values = args[0].toString().split(",");
        String[] weightedValues = args[1].toString().split(",");
        int length = Math.min(values.length, weightedValues.length);
        for (int i = 0; i < length; i++) {
            sum += Double.parseDouble(values[i]) * Double.parseDouble(weightedValues[i]);
            weights += Double.parseDouble(weightedValues[i]);
        }

        if (AssistUtils.equals(weights, 0.0)) {
            weights = 1.0;
        }
        return FunctionHelper.asNumber(sum / weights);
    }

    @Override
    public Type getType() {
        return Function.MATH;
    }
}
