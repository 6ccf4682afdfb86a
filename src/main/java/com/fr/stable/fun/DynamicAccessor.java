/*
 * Declares a mutable extension contract made of a target name, an array of ByteBuddy method
 * matchers, and an execute hook that receives a method, its arguments and the instance to use.
 */
package com.fr.stable.fun;

import com.fr.stable.fun.mark.Mutable;
import com.fr.third.net.bytebuddy.matcher.ElementMatcher;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

public interface DynamicAccessor extends Mutable {

    String MARK_STRING = "DynamicRecorder";

    int CURRENT_LEVEL = 1;

    @NotNull
    String target();

    ElementMatcher.Junction[] methods();

    Object execute(Method virtualMethod, Object[] args, Object instanceToUse);
}
