package com.fr.data.cache;

/**
 * The attachment manager that the program registered when it started; null before.
 */
public class AttachmentCacheManagerFactory {

    private static volatile AttachmentCacheManagerProvider provider;

    public static void registerProvider(AttachmentCacheManagerProvider current) {
        provider = current;
    }

    public static AttachmentCacheManagerProvider getProvider() {
        return provider;
    }
}
