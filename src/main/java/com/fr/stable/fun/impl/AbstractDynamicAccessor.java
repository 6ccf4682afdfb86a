/*
 * Base class for dynamic accessors that reports DynamicAccessor.CURRENT_LEVEL both through its API
 * annotation and from currentAPILevel.
 */
package com.fr.stable.fun.impl;

import com.fr.stable.fun.DynamicAccessor;
import com.fr.stable.fun.mark.API;

@API(level = DynamicAccessor.CURRENT_LEVEL)
public abstract class AbstractDynamicAccessor extends AbstractProvider implements DynamicAccessor{
    @Override
    public int currentAPILevel() {
        return DynamicAccessor.CURRENT_LEVEL;
    }
}
