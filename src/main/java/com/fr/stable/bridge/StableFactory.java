package com.fr.stable.bridge;

import com.fr.plugin.injectable.PluginModule;
import com.fr.stable.plugin.ExtraClassManagerProvider;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the program's parts find what plug-ins add and what other parts register by mark.
 */
public class StableFactory {

    private static final Map<String, List<Object>> MARKED_COLLECTIONS = new ConcurrentHashMap<String, List<Object>>();

    public static ExtraClassManagerProvider getExtraClassManager() {
        return PluginModule.getAgent(PluginModule.ExtraCore);
    }

    /**
     * Adds the object to the collection kept under the mark.
     */
    public static void registerMarkedObject(String mark, Object object) {
        MARKED_COLLECTIONS.computeIfAbsent(mark, k -> new CopyOnWriteArrayList<Object>()).add(object);
    }

    /**
     * The objects of the given type registered under the mark, in the order they were added.
     */
    public static <T> T[] getMarkedObjectsFromCollection(String mark, Class<T> type) {
        List<T> found = new ArrayList<T>();
        List<Object> objects = MARKED_COLLECTIONS.get(mark);
        if (objects != null) {
            for (Object object : objects) {
                if (type.isInstance(object)) {
                    found.add(type.cast(object));
                }
            }
        }
        return found.toArray((T[]) Array.newInstance(type, found.size()));
    }
}
