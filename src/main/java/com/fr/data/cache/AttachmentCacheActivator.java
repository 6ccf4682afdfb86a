package com.fr.data.cache;

import com.fr.cache.AttachmentSource;
import com.fr.module.Activator;

/**
 * Chooses the attachment registry for this node and registers the attachment manager.
 */
public class AttachmentCacheActivator extends Activator {

    @Override
    public void start() {
        AttachmentSource.init();
        AttachmentCacheManagerFactory.registerProvider(AttachmentCacheManagerImpl.getInstance());
    }

    @Override
    public void stop() {
        AttachmentCacheManagerFactory.registerProvider(null);
    }
}
