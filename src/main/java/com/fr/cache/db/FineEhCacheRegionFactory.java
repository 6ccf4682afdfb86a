/*
 * Supplies Hibernate's second-level cache regions, each backed by an Ehcache cache that lives
 * under a namespace unique to this factory instance. The constructor fixes the namespace and the
 * per-region cache settings. start builds a FineCacheManager named by that namespace, registers it
 * with EhCacheFactory, and may launch two background loops: one logs cache statistics, the other
 * evicts expired elements and flushes. Every build*Region call goes through getCache, which
 * creates a cache in the namespace under a name derived from the region. stop unregisters and
 * shuts down the manager and interrupts both loops; start must run before regions are built,
 * because it assigns the settings the regions receive.
 */
package com.fr.cache.db;

import com.fr.cache.jgroups.DefaultCacheManagerConfig;
import com.fr.cluster.ClusterBridge;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.ehcache.EhCacheFactory;
import com.fr.ehcache.cluster.peer.JGroupsCacheManagerPeerProviderFactory;
import com.fr.ehcache.config.FineCacheConfig;
import com.fr.ehcache.config.FineCacheManagerConfig;
import com.fr.ehcache.config.GenericCacheManagerConfig;
import com.fr.ehcache.manager.FineCacheManager;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.cache.RegionFactoryProvider;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.third.net.sf.ehcache.config.CacheConfiguration;
import com.fr.third.net.sf.ehcache.config.FactoryConfiguration;
import com.fr.third.net.sf.ehcache.config.PersistenceConfiguration;
import com.fr.third.net.sf.ehcache.statistics.StatisticsGateway;
import com.fr.third.net.sf.ehcache.util.Timestamper;
import com.fr.third.org.hibernate.boot.registry.classloading.spi.ClassLoaderService;
import com.fr.third.org.hibernate.boot.spi.SessionFactoryOptions;
import com.fr.third.org.hibernate.cache.CacheException;
import com.fr.third.org.hibernate.cache.ehcache.internal.nonstop.NonstopAccessStrategyFactory;
import com.fr.third.org.hibernate.cache.ehcache.internal.regions.EhcacheCollectionRegion;
import com.fr.third.org.hibernate.cache.ehcache.internal.regions.EhcacheEntityRegion;
import com.fr.third.org.hibernate.cache.ehcache.internal.regions.EhcacheNaturalIdRegion;
import com.fr.third.org.hibernate.cache.ehcache.internal.regions.EhcacheQueryResultsRegion;
import com.fr.third.org.hibernate.cache.ehcache.internal.regions.EhcacheTimestampsRegion;
import com.fr.third.org.hibernate.cache.ehcache.internal.strategy.EhcacheAccessStrategyFactory;
import com.fr.third.org.hibernate.cache.ehcache.internal.strategy.EhcacheAccessStrategyFactoryImpl;
import com.fr.third.org.hibernate.cache.spi.CacheDataDescription;
import com.fr.third.org.hibernate.cache.spi.CollectionRegion;
import com.fr.third.org.hibernate.cache.spi.EntityRegion;
import com.fr.third.org.hibernate.cache.spi.NaturalIdRegion;
import com.fr.third.org.hibernate.cache.spi.QueryResultsRegion;
import com.fr.third.org.hibernate.cache.spi.TimestampsRegion;
import com.fr.third.org.hibernate.cache.spi.access.AccessType;
import com.fr.third.org.hibernate.service.spi.InjectService;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

public class FineEhCacheRegionFactory implements RegionFactoryProvider {
    private String namespace;
    private FineCacheManager manager;
    private FineCacheConfig cacheConfig;
    /**
     * Static, so it counts across every instance: two factories built with the same configURL
     * still get distinct namespaces, such as "<DB_CACHE name>:url:0" and then "<DB_CACHE
     * name>:url:1".
     */
    private static final AtomicInteger suffixCount = new AtomicInteger(0);
    /**
     * Both intervals are in seconds; start launches a loop only when its interval is above zero,
     * so zero or a negative value disables it.
     */
    private int reportCacheStatusInterval;
    private int recycleCacheMemoryInterval;
    /**
     * Both thread references stay null until start launches the loops, and stop sets them back to
     * null.
     */
    private Thread reportThread = null;
    private Thread recycleThread = null;
    /**
     * Assigned in start and passed to entity, natural-id and collection regions; it is still null
     * if a region is built before start.
     */
    protected SessionFactoryOptions settings;
    /**
     * A single strategy factory, the Ehcache implementation wrapped in the nonstop variant, is
     * shared by every region this factory builds.
     */
    private final EhcacheAccessStrategyFactory accessStrategyFactory = new NonstopAccessStrategyFactory( new EhcacheAccessStrategyFactoryImpl() );

    public interface Config {

        FineCacheConfig getFineCacheConfig();

        int getReportCacheStatusInterval();

        int getRecycleCacheMemoryInterval();
    }

    /**
     * The Config is read only here, so later changes to the values it returns do not reach this
     * instance.
     */
    public FineEhCacheRegionFactory(String configURL, Config config) {
        namespace = ProtocolStackType.DB_CACHE.getName() + ":" + configURL + ":" + suffixCount.getAndIncrement();
        cacheConfig = config.getFineCacheConfig();
        reportCacheStatusInterval = config.getReportCacheStatusInterval();
        recycleCacheMemoryInterval = config.getRecycleCacheMemoryInterval();
    }


    @Override
    public void start(SessionFactoryOptions settings, Properties properties) throws CacheException {
        this.settings = settings;
        // The wrapper gives the manager the namespace as its name and takes the defaults and
        // listener factories from DefaultCacheManagerConfig.
        manager = new FineCacheManager(new NameWrappingCacheManagerConfig(
                DefaultCacheManagerConfig.getInstance(), namespace));
        // Registration under the namespace is what lets stop remove this manager by name and lets
        // getCache create caches in it.
        EhCacheFactory.addCacheManager(manager);
        // A new Thread inherits daemon status from the thread calling start, so both loops keep
        // running until stop interrupts them.
        if (reportCacheStatusInterval > 0) {
            reportThread = new Thread(new ReportStatusRunnable(manager, reportCacheStatusInterval));
            reportThread.start();
        }
        if (recycleCacheMemoryInterval > 0) {
            recycleThread = new Thread(new RecycleMemoryRunnable(this, recycleCacheMemoryInterval));
            recycleThread.start();
        }
    }

    @Override
    public synchronized void stop() {
        if (manager != null) {
            EhCacheFactory.removeCacheManager(namespace);
            manager.shutdown();
            manager = null;
        }

        if (reportThread != null) {
            reportThread.interrupt();
            reportThread = null;
        }

        if (recycleThread != null) {
            recycleThread.interrupt();
            recycleThread = null;
        }
    }

    @Override
    public boolean isMinimalPutsEnabledByDefault() {
        // Returning true makes Hibernate check the cache before putting data it loaded, instead of
        // overwriting entries that are already present.
        return true;
    }

    @Override
    public long nextTimestamp() {
        // Uses Ehcache's Timestamper, whose values increase from call to call; Hibernate uses them
        // to order cache writes against query invalidations.
        return Timestamper.next();
    }

    @Override
    public EntityRegion buildEntityRegion(String regionName, Properties properties, CacheDataDescription metadata) throws CacheException {
        // Each build call creates a fresh cache configuration from the shared cacheConfig, named
        // after the region. Only the entity, natural-id and collection regions receive the
        // settings and metadata.
        return new EhcacheEntityRegion( accessStrategyFactory, getCache( regionName ), settings, metadata, properties );
    }

    @Override
    public NaturalIdRegion buildNaturalIdRegion(String regionName, Properties properties, CacheDataDescription metadata) throws CacheException {
        return new EhcacheNaturalIdRegion( accessStrategyFactory, getCache( regionName ), settings, metadata, properties );
    }

    @Override
    public CollectionRegion buildCollectionRegion(String regionName, Properties properties, CacheDataDescription metadata) throws CacheException {
        return new EhcacheCollectionRegion( accessStrategyFactory, getCache( regionName ), settings, metadata, properties );
    }

    @Override
    public QueryResultsRegion buildQueryResultsRegion(String regionName, Properties properties) throws CacheException {
        return new EhcacheQueryResultsRegion( accessStrategyFactory, getCache( regionName ), properties );
    }

    /**
     * Injected by Hibernate's service registry; the service is accepted but not used.
     */
    @InjectService
    public void setClassLoaderService(ClassLoaderService classLoaderService) {

    }

    @Override
    public TimestampsRegion buildTimestampsRegion(String regionName, Properties properties) throws CacheException {
        return new EhcacheTimestampsRegion( accessStrategyFactory, getCache( regionName ), properties );
    }


    /**
     * Logs the Hibernate region name, while the Ehcache cache gets the transformed name: for
     * example "com.fr.Foo" becomes "hibernate_cache_com_fr_foo".
     */
    private Ehcache getCache(String regionName) throws CacheException {
        FineLoggerFactory.getLogger().info("Using cache: " + regionName);
        return EhCacheFactory.createCache(namespace, new NameWrappingFineCacheConfig(cacheConfig, regionName));
    }

    @Override
    public AccessType getDefaultAccessType() {
        return AccessType.READ_WRITE;
    }

    /**
     * Keeps the manager it was given at start instead of reading the factory's field, so it stops
     * only when interrupted, not when the field is cleared.
     */
    private static class ReportStatusRunnable implements Runnable {
        private FineCacheManager manager;
        private int intervalSecond;

        public ReportStatusRunnable(FineCacheManager manager, int intervalSecond) {
            this.manager = manager;
            this.intervalSecond = intervalSecond;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // It sleeps before the first report, so a 60-second interval sleeps 60000 ms
                    // and then reports.
                    Thread.sleep(1000 * intervalSecond);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before leaving the loop. An interrupt that
                    // arrives while reportStatus runs is not lost: the next sleep sees the flag
                    // and throws at once.
                    Thread.currentThread().interrupt();
                    break;
                }
                reportStatus();
            }
        }

        private void reportStatus() {
            FineLoggerFactory.getLogger().debug(">>>>>>>>>>>>>>>>>>>>>> Ehcache status report >>>>>>>>>>>>>>>>>>>");
            FineLoggerFactory.getLogger().debug("Cache manager: " + manager.getName());

            // Logged at debug level; for each cache name the manager reports, it logs hit and miss
            // counts, the miss breakdown and the size.
            for (String cacheName : manager.getCacheNames()) {
                StatisticsGateway statistics = manager.getCache(cacheName).getStatistics();
                FineLoggerFactory.getLogger().debug(
                        "Cache {} -> {} hint, {} miss ({} expired, {} not found), {} size",
                        cacheName,
                        statistics.cacheHitCount(),
                        statistics.cacheMissCount(),
                        statistics.cacheMissExpiredCount(),
                        statistics.cacheMissNotFoundCount(),
                        statistics.getSize());
            }
            FineLoggerFactory.getLogger().debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        }
    }

    /**
     * Calls back into the factory rather than holding the manager, so each pass runs under the
     * factory lock and sees a null manager after stop.
     */
    private static class RecycleMemoryRunnable implements Runnable {
        private FineEhCacheRegionFactory factory;
        private int intervalSecond;

        public RecycleMemoryRunnable(FineEhCacheRegionFactory factory, int intervalSecond) {
            this.factory = factory;
            this.intervalSecond = intervalSecond;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(1000 * intervalSecond);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                factory.recycleMemory();
                FineLoggerFactory.getLogger().debug("Recycled cache memory");
            }
        }
    }

    @Override
    public synchronized void recycleMemory() {
        // Guards against calls before start and after stop; synchronized with stop, so a stop on
        // another thread waits for a recycle under way instead of shutting its caches.
        if (manager != null) {
            // For each cache, evictExpiredElements removes entries past their idle or live time,
            // and flush then writes the remaining in-memory items to the disk store.
            for (String cacheName : manager.getCacheNames()) {
                Ehcache cache = manager.getCache(cacheName);
                cache.evictExpiredElements();
                cache.flush();
            }
        }
    }

    /**
     * Names the manager with the factory namespace. The disk store path and heap and disk limits
     * are read from DefaultDBCacheConfig on every call, and the default cache config and listener
     * factories come from the wrapped config.
     */
    private class NameWrappingCacheManagerConfig extends GenericCacheManagerConfig {
        private FineCacheManagerConfig cacheManagerConfig;

        private String namespace;

        public NameWrappingCacheManagerConfig(FineCacheManagerConfig cacheManagerConfig, String namespace) {
            this.cacheManagerConfig = cacheManagerConfig;
            this.namespace = namespace;
        }

        @Override
        public String getName() {
            return namespace;
        }

        @Override
        public String getDiskStore() {
            return DefaultDBCacheConfig.getInstance().getDiskStorePath();
        }

        @Override
        public String getMaxBytesLocalHeap() {
            return DefaultDBCacheConfig.getInstance().getMaxBytesLocalHeap();
        }

        @Override
        public String getMaxBytesLocalDisk() {
            return DefaultDBCacheConfig.getInstance().getMaxBytesLocalDisk();
        }

        @Override
        public FineCacheConfig getDefaultCacheConfig() {
            return cacheManagerConfig.getDefaultCacheConfig();
        }

        @Override
        public FactoryConfiguration getCacheManagerPeerProviderFactory() {
            // In cluster mode it configures a JGroups peer provider whose properties select the
            // DB_CACHE protocol stack, so caches replicate over that channel. Outside cluster mode
            // it returns null, and no provider configuration is supplied.
            if (ClusterBridge.isClusterMode()) {
                FactoryConfiguration factory = new FactoryConfiguration();
                factory.setClass(JGroupsCacheManagerPeerProviderFactory.class.getName());
                factory.setProperties("ProtocolStackType=" + ProtocolStackType.DB_CACHE.name());
                return factory;
            } else {
                return null;
            }
        }

        @Override
        public FactoryConfiguration getCacheManagerPeerListenerFactory() {
            return cacheManagerConfig.getCacheManagerPeerListenerFactory();
        }

        @Override
        public FactoryConfiguration getCacheManagerEventListenerFactory() {
            return cacheManagerConfig.getCacheManagerEventListenerFactory();
        }
    }

    /**
     * Passes every setting through from the shared config and replaces only the name, so all
     * regions share expiry, eviction and persistence rules but get separate caches.
     */
    private static class NameWrappingFineCacheConfig implements FineCacheConfig {
        private FineCacheConfig cacheConfig;
        private String name;

        public NameWrappingFineCacheConfig(FineCacheConfig cacheConfig, String name) {
            this.cacheConfig = cacheConfig;
            // The name is transformed once, at construction; a null region name would throw here
            // at toLowerCase.
            this.name = beautifyName(name);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isEternal() {
            return cacheConfig.isEternal();
        }

        @Override
        public int getTimeToIdleSecond() {
            return cacheConfig.getTimeToIdleSecond();
        }

        @Override
        public int getTimeToLiveSecond() {
            return cacheConfig.getTimeToLiveSecond();
        }

        @Override
        public String getMemoryStoreEvictionPolicy() {
            return cacheConfig.getMemoryStoreEvictionPolicy();
        }

        @Override
        public long getDiskExpiryThreadIntervalSeconds() {
            return cacheConfig.getDiskExpiryThreadIntervalSeconds();
        }

        @Override
        public PersistenceConfiguration getPersistenceConfiguration() {
            return cacheConfig.getPersistenceConfiguration();
        }

        @Override
        public CacheConfiguration.CacheEventListenerFactoryConfiguration[] getCacheEventListenerFactoryConfigurations() {
            return cacheConfig.getCacheEventListenerFactoryConfigurations();
        }

        @Override
        public CacheConfiguration.BootstrapCacheLoaderFactoryConfiguration getBootstrapCacheLoaderFactoryConfiguration() {
            return cacheConfig.getBootstrapCacheLoaderFactoryConfiguration();
        }

        private String beautifyName(String name) {
            // The regex "\\." matches a literal dot, so "Org.Pkg.Entity" becomes
            // "hibernate_cache_org_pkg_entity".
            return "hibernate_cache_" + name.toLowerCase().replaceAll("\\.", "_");
        }
    }
}
