package com.fr.plugin;

import com.fr.stable.plugin.ExtraClassManagerProvider;

import java.util.Collections;
import java.util.Set;

/**
 * The objects plug-ins add to the program's extension points. This program has no plug-in
 * runtime, so nothing is ever added: every tag is empty.
 */
public class ExtraClassManager implements ExtraClassManagerProvider {

    private static final ExtraClassManager INSTANCE = new ExtraClassManager();

    public static ExtraClassManager getInstance() {
        return INSTANCE;
    }

    private ExtraClassManager() {
    }

    @Override
    public <T> Set<T> getArray(String tagName) {
        return Collections.emptySet();
    }

    @Override
    public Object getSingle(String tagName) {
        return null;
    }
}
