/*
 * Marker annotation kept at runtime; WorkspaceActivator logs registered RPC classes lacking it.
 */
package com.fr.workspace.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface WorkspaceAPI {
}
