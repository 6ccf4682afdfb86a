package com.fr.io.cache.ehcache.listener;

import com.fr.third.net.sf.ehcache.event.CacheEventListener;
import com.fr.third.net.sf.ehcache.event.CacheEventListenerFactory;

import java.util.Properties;

/**
 * Named in the resource cache's settings, so the cache gets the listener that writes through.
 */
public class EhCacheResourceEventListenerFactory extends CacheEventListenerFactory {

    @Override
    public CacheEventListener createCacheEventListener(Properties properties) {
        return new EhCacheResourceEventListener();
    }
}
