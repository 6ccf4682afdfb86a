package com.fr.scheduler;

import com.fr.data.core.db.dialect.Dialect;
import com.fr.log.FineLoggerFactory;
import com.fr.scheduler.quartz.QuartzConfig;
import com.fr.stable.StringUtils;
import com.fr.third.v2.org.quartz.Scheduler;
import com.fr.third.v2.org.quartz.SchedulerException;
import com.fr.third.v2.org.quartz.impl.StdSchedulerFactory;

import java.util.Properties;

/**
 * 此类用于获取scheduler对象
 */
public class QuartzContext {

    private Scheduler scheduler = null;
    /**
     * One shared instance; initScheduler replaces the scheduler it holds each time it runs.
     */
    private static final QuartzContext INSTANCE = new QuartzContext();
    /**
     * Consturctor.
     */
    private QuartzContext() {

    }

    /**
     * 获取单例QuartzContext对象
     *
     * @return 单例QuartzContext对象
     */
    public static QuartzContext getInstance() {
        return INSTANCE;
    }

    public void initScheduler(Properties hibernateProperties, Dialect dialect) {
        try {
            // The scheduler is started before ScheduleJobManager.init, so the jobs it replays go
            // to a running instance. Any failure is only logged, and getScheduler may then return
            // null or a scheduler that never started.
            scheduler = new StdSchedulerFactory(initQuartzProperties(hibernateProperties, dialect)).getScheduler();
            scheduler.start();
            ScheduleJobManager.getInstance().init(scheduler);
            FineLoggerFactory.getLogger().info("Scheduler has been started...");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Scheduler start error", e);
        }
    }

    /**
     * 初始化配置
     *
     * @return Properties
     * @throws Exception 抛出异常
     */
    private Properties initQuartzProperties(Properties hibernateProperties, Dialect dialect) throws Exception {

        Properties p = new Properties();

        p.put("com.fr.third.v2.org.quartz.jobStore.class", "com.fr.third.v2.org.quartz.impl.jdbcjobstore.JobStoreTX");

        // "myDS" names the data source; every dataSource.myDS key below must use the same name.
        p.put("com.fr.third.v2.org.quartz.jobStore.dataSource", "myDS");

        /**
         * Default: null
         * Optional: no
         * Description: You can specify the name of a user-defined class that implements the ConnectionProvider interface (discussed above in the section about using a DataSource). Such as database connections will be used to connect to a database (and to its quartz tables).
         */

        p.put("com.fr.third.v2.org.quartz.dataSource.myDS.connectionProvider.class", "com.fr.scheduler.ScheduleConnection");

        /**
         * Default: false
         * Optional: yes
         * Description: This must be set to 'true' if you are wanting to cluster Quartz Scheduler instances (i.e. multiple Schedulers sharing the same set of tables in a single database, and watching for each others 'check-ins' so that they can recover each other's jobs when a failure occurs).
         */
        p.put("com.fr.third.v2.org.quartz.jobStore.isClustered", Boolean.FALSE);

        /**
         * Default: QRTZ_
         * Optional: yes
         * Description: The prefix that was used when you created your quartz tables. This defaults to 'QRTZ_' but can be set to anything. This is needed because within certain expressions (such as trigger group locks and checkin times, etc) the table prefix is used within SQL in the JobStoreSupport class. NOTE: Multiple schedulers that are intended to be part of the same cluster cannot use different table prefixes, so if clustering is being used - then this should be left as the default 'QRTZ_'. So if using clustering, then having a Scheduler instance on your funky machine using different tables than a Scheduler instance on your server is not allowed.
         */
        String schema = hibernateProperties.getProperty("hibernate.default_schema");
        // An empty or missing schema gives "QRTZ_"; schema "fine" gives "fine.QRTZ_", so every
        // Quartz table name is qualified by that schema.
        p.put("com.fr.third.v2.org.quartz.jobStore.tablePrefix", StringUtils.isEmpty(schema) ? "QRTZ_" : (schema + ".QRTZ_"));
        /**
         * Default: false
         * Optional: yes
         * Description: Whether to treat de-serialized job data in the JobDataMap (in the JobStore) only as String's  more in the FAQ about why this might be useful - but its generally smart to have this set to true.
         */
        p.put("com.fr.third.v2.org.quartz.jobStore.useProperties", Boolean.FALSE);

        p.put("com.fr.third.v2.org.quartz.threadPool.class", "com.fr.third.v2.org.quartz.simpl.SimpleThreadPool");

        /**
         * Default: 5
         * Optional: yes
         * Description: The number of threads to keep within the thread pool (must be a positive integer). More threads allow for more concurrent job executions. However, do keep in mind that there are practical limits dependent upon system resources and DB connections. Re A "reasonable number"  certainly if you have thousands of triggers and/or triggers that can/do fire at the same time, you will need more than 5. In extreme cases, you might need 100, 200, or more. But 5 will usually be plenty - especially if you don't have any "overlapping jobs". (see the value of org.quartz.jobStore.misfireThreshold).
         */

        p.put("com.fr.third.v2.org.quartz.threadPool.threadCount", String.valueOf(QuartzConfig.getInstance().getThreadCount()));

        /**
         * Default: 10
         * Description: Maximum number of connections
         */
        p.put("com.fr.third.v2.org.quartz.dataSource.myDS.maxConnections", String.valueOf(QuartzConfig.getInstance().getMaxConnections()));

        // The Quartz connection reuses the Hibernate settings, so the Quartz tables are expected
        // in that same database.
        p.put("com.fr.third.v2.org.quartz.dataSource.myDS.URL", hibernateProperties.getProperty("hibernate.connection.url"));

        p.put("com.fr.third.v2.org.quartz.dataSource.myDS.driver", hibernateProperties.getProperty("hibernate.connection.driver_class"));

        // A missing username defaults to "root", and a missing password defaults to the empty
        // string below.
        p.put("com.fr.third.v2.org.quartz.dataSource.myDS.user", hibernateProperties.getProperty("hibernate.connection.username", "root"));

        p.put("com.fr.third.v2.org.quartz.dataSource.myDS.password", hibernateProperties.getProperty("hibernate.connection.password", ""));

        // The dialect supplies both the property key and the driver delegate class that match its
        // database.
        p.put(dialect.quartzDelegateKey(), dialect.quartzDelegateClass());

        // Quartz resolves job and plugin classes through this helper class.
        p.put("com.fr.third.v2.org.quartz.scheduler.classLoadHelper.class", "com.fr.scheduler.QuartzFineClassLoadHelper");

        return p;
    }

    /**
     * 获取Scheduler对象
     *
     * @return 已初始化的Scheduler
     */
    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * 关闭scheduler
     */
    public void destroy() {
        // Once a shutdown has succeeded, repeat calls return here.
        if (scheduler == null) {
            return;
        }
        try {
            // If shutdown throws, the field keeps the old scheduler and ScheduleJobManager still
            // holds its reference.
            scheduler.shutdown();
            scheduler = null;
            // Clearing the manager makes later addJob calls queue again until the next
            // initScheduler.
            ScheduleJobManager.getInstance().destroy();
        } catch (SchedulerException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }
}
