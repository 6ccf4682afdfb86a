/*
 * Registry of profile and settings classes by factory identity, held in two concurrent maps that
 * register and unregister change together. create instantiates the registered classes by
 * reflection, or falls back to a SimpleRepositoryProfile. It then sets the identity, repository
 * name and work root on whichever profile it made.
 */
package com.fr.io.context.info;

import com.fr.io.config.RepositoryConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes profiles by factory identity: of the profile type the factory registered, with new
 * settings of its config type, or else a profile without settings.
 */
public class ProfileFactory {

    /**
     * Keyed by the same identities as CONFIGS, since register and unregister always write both
     * maps.
     */
    private static final Map<String, Class<? extends RepositoryProfile>> PROFILES = new ConcurrentHashMap<String, Class<? extends RepositoryProfile>>();
    private static final Map<String, Class<? extends RepositoryConfig>> CONFIGS = new ConcurrentHashMap<String, Class<? extends RepositoryConfig>>();

    public static <T extends RepositoryConfig> void register(String identity, Class<? extends RepositoryProfile<T>> profileClass, Class<T> configClass) {
        PROFILES.put(identity, profileClass);
        CONFIGS.put(identity, configClass);
    }

    public static void unregister(String identity) {
        PROFILES.remove(identity);
        CONFIGS.remove(identity);
    }

    public static RepositoryProfile create(String identity, String repoName, String workRoot) {
        // Default for an identity that was never registered; its setConfig ignores any settings,
        // so it carries none.
        RepositoryProfile profile = new SimpleRepositoryProfile();
        Class<? extends RepositoryProfile> profileClass = PROFILES.get(identity);
        if (profileClass != null) {
            try {
                // Both classes need public no-argument constructors. Any failure, including a null
                // from CONFIGS.get, is caught and rethrown as a RuntimeException naming the
                // identity.
                profile = profileClass.newInstance();
                profile.setConfig(CONFIGS.get(identity).newInstance());
            } catch (Exception e) {
                throw new RuntimeException("Can not create profile of " + identity, e);
            }
        }
        profile.setIdentity(identity);
        profile.setRepoName(repoName);
        profile.setWorkRoot(workRoot);
        return profile;
    }
}
