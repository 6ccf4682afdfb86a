package com.fr.stable.plugin;

import java.util.Set;

/**
 * The objects plug-ins add to the program's extension points, by tag.
 */
public interface ExtraClassManagerProvider {

    <T> Set<T> getArray(String tagName);

    Object getSingle(String tagName);
}
