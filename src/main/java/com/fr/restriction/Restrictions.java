/*
 * Keeps a process-wide registry that maps each TempRestrictionScene to the RestrictionDealer that
 * handles it. It is backed by a ConcurrentHashMap so that registration, removal and lookup can run
 * from different threads. Looking up an unregistered scene fails fast.
 */
package com.fr.restriction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description: 临时场景限制相关
 */
public class Restrictions {
    private static Map<TempRestrictionScene, RestrictionDealer> allScene = new ConcurrentHashMap<TempRestrictionScene, RestrictionDealer>();

    public static <T> RestrictionDealer<T> getRestriction(TempRestrictionScene scene) {
        RestrictionDealer restrictionDealer = allScene.get(scene);
        if (restrictionDealer == null) {
            throw new IllegalArgumentException("This parameter " + scene + " is not present and cannot be processed.");
        }
        return restrictionDealer;
    }

    /**
     * A ConcurrentHashMap rejects null keys and values, so a null scene or dealer throws
     * NullPointerException. Registering a scene again replaces its earlier dealer.
     */
    public static void register(TempRestrictionScene scene, RestrictionDealer dealer) {
        allScene.put(scene, dealer);
    }

    public static void remove(TempRestrictionScene scene) {
        allScene.remove(scene);
    }
}
