package com.fr.ehcache.cluster.peer;

import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.ehcache.cluster.bootstrap.DefaultBootstrapManager;
import com.fr.third.net.sf.ehcache.CacheException;
import com.fr.third.net.sf.ehcache.CacheManager;
import com.fr.third.net.sf.ehcache.distribution.CacheManagerPeerProvider;
import com.fr.third.net.sf.ehcache.distribution.CacheManagerPeerProviderFactory;

import java.util.Properties;

/**
 * Built by the cache library from a cache manager's settings. ProtocolStackType names the stack
 * whose cluster the caches join; BootstrapManagerProvider, when given, the class that fills a new
 * cache from another node.
 */
public class JGroupsCacheManagerPeerProviderFactory extends CacheManagerPeerProviderFactory {

    @Override
    public CacheManagerPeerProvider createCachePeerProvider(CacheManager cacheManager, Properties properties) {
        ProtocolStackType type = ProtocolStackType.valueOf(properties.getProperty("ProtocolStackType").trim());
        String bootstrap = properties.getProperty("BootstrapManagerProvider");
        DefaultBootstrapManager bootstrapManager = null;
        if (bootstrap != null) {
            try {
                bootstrapManager = (DefaultBootstrapManager) Class.forName(bootstrap.trim()).newInstance();
            } catch (Exception e) {
                throw new CacheException(e);
            }
        }
        return new JGroupsCacheManagerPeerProvider(cacheManager, type, bootstrapManager);
    }
}
