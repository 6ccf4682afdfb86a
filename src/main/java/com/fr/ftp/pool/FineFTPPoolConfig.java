/*
 * Holds the stored settings for FTP client pools and turns them into a commons-pool
 * GenericObjectPoolConfig. Each setting sits in a Conf holder under its @Identifier name. The
 * static getPoolConfig reads every value through the single instance obtained from ConfigContext
 * and copies it into a fresh config object. Because each call builds a new object, a change to the
 * stored settings reaches only pools created after the change, not pools already running.
 */
package com.fr.ftp.pool;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.third.org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class FineFTPPoolConfig extends DefaultConfiguration {

    /**
     * Resolved once, when the class initializes; getPoolConfig reads only through this instance,
     * never through another instance a caller might create.
     */
    private static final FineFTPPoolConfig singleton = ConfigContext.getConfigInstance(FineFTPPoolConfig.class);

    /**
     * Upper bound on clients the pool holds at once, borrowed and idle together; with the default
     * of 40, the 41st concurrent borrower has to wait or fail.
     */
    @Identifier("maxTotal")
    private Conf<Integer> maxTotal = Holders.simple(40);// 最大对象数目

    @Identifier("maxIdle")
    private Conf<Integer> maxIdle = Holders.simple(20);// 最大空闲对象数目

    /**
     * A value of 0 means the pool keeps no minimum number of idle clients open.
     */
    @Identifier("minIdle")
    private Conf<Integer> minIdle = Holders.simple(0);// 最小空闲对象数目

    @Identifier("testOnCreate")
    private Conf<Boolean> testOnCreate = Holders.simple(false);// 创建时检测对象有效性

    /**
     * When true, commons-pool validates each client through the factory's validateObject before
     * lending it, and discards one that fails.
     */
    @Identifier("testOnBorrow")
    private Conf<Boolean> testOnBorrow = Holders.simple(true);// 获取对象时检测对象有效性

    @Identifier("testOnReturn")
    private Conf<Boolean> testOnReturn = Holders.simple(false);// 归还对象时检测对象有效性

    @Identifier("testWhileIdle")
    private Conf<Boolean> testWhileIdle = Holders.simple(false);// 空闲时检测对象有效性

    /**
     * In commons-pool a negative value such as this default of -1 makes a blocking borrow wait
     * with no time limit for a client to become free.
     */
    @Identifier("maxWaitMillis")
    private Conf<Long> maxWaitMillis = Holders.simple(-1L);

    /**
     * When true, a borrower facing an exhausted pool waits, up to maxWaitMillis; when false,
     * borrowObject fails at once with NoSuchElementException.
     */
    @Identifier("blockWhenExhausted")
    private Conf<Boolean> blockWhenExhausted = Holders.simple(true);

    /**
     * @return Pool配置
     */
    public static GenericObjectPoolConfig getPoolConfig() {
        // Every setter call targets a different property, so their order has no effect; the object
        // is new on each call and owned by the caller.
        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        config.setMaxTotal(singleton.getMaxTotal());
        config.setMaxIdle(singleton.getMaxIdle());
        config.setMinIdle(singleton.getMinIdle());
        config.setTestOnCreate(singleton.getTestOnCreate());
        config.setTestOnReturn(singleton.getTestOnReturn());
        config.setTestWhileIdle(singleton.getTestWhileIdle());
        config.setTestOnBorrow(singleton.getTestOnBorrow());
        config.setMaxWaitMillis(singleton.getMaxWaitMillis());
        config.setBlockWhenExhausted(singleton.getBlockWhenExhausted());
        return config;
    }

    public int getMaxTotal() {
        return maxTotal.get();
    }

    public void setMaxTotal(int maxTotal) {
        this.maxTotal.set(maxTotal);
    }

    public int getMaxIdle() {
        return maxIdle.get();
    }

    public void setMaxIdle(int maxIdle) {
        this.maxIdle.set(maxIdle);
    }

    public int getMinIdle() {
        return minIdle.get();
    }

    public void setMinIdle(int minIdle) {
        this.minIdle.set(minIdle);
    }

    public boolean getTestOnCreate() {
        return testOnCreate.get();
    }

    public void setTestOnCreate(boolean testOnCreate) {
        this.testOnCreate.set(testOnCreate);
    }

    public boolean getTestOnBorrow() {
        return testOnBorrow.get();
    }

    public void setTestOnBorrow(boolean testOnBorrow) {
        this.testOnBorrow.set(testOnBorrow);
    }

    public boolean getTestOnReturn() {
        return testOnReturn.get();
    }

    public void setTestOnReturn(boolean testOnReturn) {
        this.testOnReturn.set(testOnReturn);
    }

    public boolean getTestWhileIdle() {
        return testWhileIdle.get();
    }

    public void setTestWhileIdle(boolean testWhileIdle) {
        this.testWhileIdle.set(testWhileIdle);
    }

    public long getMaxWaitMillis() {
        return maxWaitMillis.get();
    }

    public void setMaxWaitMillis(long maxWaitMillis) {
        this.maxWaitMillis.set(maxWaitMillis);
    }

    public boolean getBlockWhenExhausted() {
        return blockWhenExhausted.get();
    }

    public void setBlockWhenExhausted(boolean blockWhenExhausted) {
        this.blockWhenExhausted.set(blockWhenExhausted);
    }
}
