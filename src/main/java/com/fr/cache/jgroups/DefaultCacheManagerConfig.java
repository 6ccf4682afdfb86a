/*
 * Cache manager configuration for the general cache protocol stack. In cluster mode it names the
 * stack and wires a JGroups peer provider with a bootstrap manager. In standalone mode it still
 * gives a name but no peer provider.
 */
package com.fr.cache.jgroups;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.config.ConfigContext;
import com.fr.ehcache.cluster.bootstrap.DefaultBootstrapManager;
import com.fr.ehcache.cluster.peer.JGroupsCacheManagerPeerProviderFactory;
import com.fr.ehcache.config.FineCacheManagerConfig;
import com.fr.ehcache.config.GenericCacheManagerConfig;
import com.fr.third.net.sf.ehcache.config.FactoryConfiguration;

public class DefaultCacheManagerConfig extends GenericCacheManagerConfig {
    private volatile static FineCacheManagerConfig instance;

    public static FineCacheManagerConfig getInstance() {
        // Fetched from ConfigContext on the first call and cached in the volatile field for later
        // calls.
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(DefaultCacheManagerConfig.class);
        }
        return instance;
    }

    @Override
    public String getName() {
        if(ClusterBridge.isClusterMode()) {
            // Cluster mode uses the enum's getName value, while standalone uses the constant's
            // name(), which need not be the same string.
            return ProtocolStackType.GENERAL_CACHE.getName();
        }
        //单机模式协议栈一样,也提供一个唯一标识,防止使用cluster的相关方法时有潜在风险
        return ProtocolStackType.GENERAL_CACHE.name();
    }

    @Override
    public FactoryConfiguration getCacheManagerPeerProviderFactory() {
        if (ClusterBridge.isClusterMode()) {
            FactoryConfiguration factory = new FactoryConfiguration();
            factory.setClass(JGroupsCacheManagerPeerProviderFactory.class.getName());
            // Produces ProtocolStackType=GENERAL_CACHE::BootstrapManagerProvider=<bootstrap class
            // name>, which the separator set below splits into two key/value pairs.
            factory.setProperties("ProtocolStackType=" + ProtocolStackType.GENERAL_CACHE.name() + "::BootstrapManagerProvider=" + DefaultBootstrapManager.class.getName());
            factory.setPropertySeparator("::");
            return factory;
        }
        // Null means standalone mode configures no peer provider.
        return null;

    }
}
