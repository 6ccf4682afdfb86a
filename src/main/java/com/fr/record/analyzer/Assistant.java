package com.fr.record.analyzer;

import com.fr.third.net.bytebuddy.description.type.TypeDescription;
import com.fr.third.net.bytebuddy.dynamic.DynamicType;
import com.fr.third.net.bytebuddy.utility.JavaModule;

/**
 * Adds its own changes to a class the default analyzer rule instruments.
 */
public interface Assistant {

    DynamicType.Builder<?> supply(DynamicType.Builder<?> builder,
                                  TypeDescription typeDescription,
                                  ClassLoader classLoader,
                                  JavaModule module);
}
