package com.fr.stable.db;

import com.fr.cache.db.DefaultDBCacheConfig;
import com.fr.cache.db.FineEhCacheRegionFactory;
import com.fr.stable.project.ProjectConstants;
import com.fr.third.org.hibernate.SessionFactory;
import com.fr.third.org.hibernate.boot.MetadataSources;
import com.fr.third.org.hibernate.boot.registry.StandardServiceRegistry;
import com.fr.third.org.hibernate.boot.registry.StandardServiceRegistryBuilder;

import java.util.Properties;

/**
 * The program's own database, through Hibernate, with FineEhCacheRegionFactory as its
 * second-level cache.
 */
public class DBContext {

    private static Properties properties;
    private static SessionFactory sessionFactory;

    /**
     * Builds the session factory from the given hibernate.* settings for the given entities; the
     * tables are created or updated to match them.
     */
    public static synchronized void start(Properties settings, Class... entities) {
        properties = settings;
        Properties all = new Properties();
        all.putAll(settings);
        all.put("hibernate.cache.region.factory_class",
                new FineEhCacheRegionFactory(ProjectConstants.FINE_DB_NAME, DefaultDBCacheConfig.getInstance()));
        StandardServiceRegistry registry = new StandardServiceRegistryBuilder().applySettings(all).build();
        try {
            MetadataSources sources = new MetadataSources(registry);
            for (Class entity : entities) {
                sources.addAnnotatedClass(entity);
            }
            sessionFactory = sources.buildMetadata().buildSessionFactory();
        } catch (RuntimeException e) {
            StandardServiceRegistryBuilder.destroy(registry);
            throw e;
        }
    }

    public static SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * The settings the database was started with.
     */
    public static Properties getProperties() {
        return properties;
    }

    public static synchronized void stop() {
        if (sessionFactory != null) {
            sessionFactory.close();
            sessionFactory = null;
        }
    }
}
