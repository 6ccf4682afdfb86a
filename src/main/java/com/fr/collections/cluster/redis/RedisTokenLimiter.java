/*
 * A cluster-wide token limiter. A shared atomic integer holds the tokens left in the current
 * window, and a shared map holds the interval, the window size, the next free ticket time and an
 * init flag. doSetLimiter fills these. tryAcquire decrements the counter and, once it runs out,
 * takes a shared write lock to refill the counter after the stopwatch passes the next free ticket
 * time, then advances that time through the TicketIssuer. acquire retries through reserve,
 * sleeping until that time. localConf mirrors every written value so reads have fallbacks, and so
 * dealConf can republish the config if the shared map loses its init entry.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.FineCollections;
import com.fr.collections.api.FineAtomicInteger;
import com.fr.collections.api.FineLock;
import com.fr.collections.api.FineMap;
import com.fr.collections.api.FineTokenLimiter;
import com.fr.collections.api.FineTokenLimiterConfig;
import com.fr.collections.api.SleepingStopwatch;
import com.fr.collections.api.TicketIssuer;
import com.fr.collections.base.DistributedSleepingStopwatch;
import com.fr.collections.base.TokenLimiterConfigBuilder;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.stable.StringUtils;
import com.fr.store.impl.redis.accessor.FineJedisPool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RedisTokenLimiter extends RedisObject implements FineTokenLimiter {

    /**
     * Keys of the shared config map returned by getConf; localConf uses the same keys.
     */
    private static String NEXT_FREE_TICKET_MICROS = "nextFreeTicketMicros";

    private static String STABLE_INTERVAL_MICROS = "stableIntervalMicros";

    private static String LIMITER = "limiter";

    private static String INIT = "init";

    /**
     * Value stored under INIT once the limiter has been configured.
     */
    private static final Long INIT_FLAG = 1L;

    private SleepingStopwatch stopwatch;

    private TicketIssuer ticketIssuer;

    private int limiter;

    private long stableIntervalMicros;

    /**
     * Per-instance copy of the config, written by each setter and consulted when the shared map
     * lacks a value.
     */
    private Map<String, Long> localConf ;

    private boolean init;


    public RedisTokenLimiter(String name, RedisCollectionsClient client, FineJedisPool pool) {
        super(name, client, pool);
        localConf = new HashMap<String, Long>();
        init = false;
        // With no config, a DistributedSleepingStopwatch is used as the time source.
        config(null);
    }


    public RedisTokenLimiter(String name, RedisCollectionsClient client, FineJedisPool pool,
                             FineTokenLimiterConfig config) {
        super(name, client, pool);
        localConf = new HashMap<String, Long>();
        init = false;
        config(config);
    }

    private void config(FineTokenLimiterConfig config) {
        if (config == null) {
            config = new TokenLimiterConfigBuilder().setSleepingStopwatch(new DistributedSleepingStopwatch()).build();
        }

        this.stopwatch = config.getSleepingStopwatch();

        this.ticketIssuer = config.getTicketIssuer();
    }


    private FineMap<String, Long> getConf() {
        // The shared map is named name + "__config" and is fetched from the global client on every
        // call rather than cached.
        return FineCollections.getInstance().getClient().
                getMap(getTokenLimiterConfigName(name));
    }

    private FineAtomicInteger getTokenLimiter() {
        return FineCollections.getInstance().getClient().
                getAtomicInteger(getTokenLimiterName(name));
    }

    private String getTokenLimiterConfigName(String name) {
        return name + "__config";
    }

    private String getTokenLimiterName(String name) {
        return name + "__limiter";
    }


    @Override
    public double acquire() {
        checkInit();
        long waitMicros = 0;
        // Sleeps to the next window until a token is taken there; another node may take the
        // window's tokens first.
        long wait;
        while ((wait = reserve()) > 0) {
            stopwatch.sleepMicrosUninterruptibly(wait);
            waitMicros += wait;
        }
        // Converts the total sleep to seconds; for example, 800000 µs gives 0.8.
        return 1.0 * waitMicros / TimeUnit.SECONDS.toMicros(1L);
    }

    @Override
    public boolean tryAcquire() {

        FineAtomicInteger tokenLimiter = getTokenLimiter();

        checkInit();

        // A token is taken only when the value before decrementing was positive. Otherwise the
        // counter drops below zero until the refill or reset below sets it again.
        if (tokenLimiter.getAndDecrement() > 0) {

            return true;
        }

        // The refill or reset below runs under one lock shared by all instances, and a token is
        // tried again there, so a refill made meanwhile is taken from, not repeated or wiped.
        FineLock lock = FineCollections.getInstance().getClient().getReadWriteLock(getTokenLimiterName(name)).writeLock();
        lock.lock();
        try {
            if (tokenLimiter.getAndDecrement() > 0) {
                return true;
            }

            long timeStamp = stopwatch.readMicros();

            long nextFreeTicketMicros = getNextFreeTicketMicros();

            // Refill only once the current time has passed the stored next free ticket time.
            if (timeStamp > nextFreeTicketMicros) {

                // Set to the window size minus one, because this call takes a token; a window of
                // 10 leaves 9.
                tokenLimiter.set(getLimiter() - 1);

                setNextFreeTicketMicros(ticketIssuer.getNextFreeTicketMicros(stopwatch, nextFreeTicketMicros,
                        getStableIntervalMicros()));

                return true;
            } else {
                // Resetting to 0 undoes the negative values that failed decrements left behind.
                tokenLimiter.set(0);
                return false;
            }
        } finally {
            lock.unlock();
        }

    }

    @Override
    public void setLimiter(int limiter, long timeOut, TimeUnit timeUnit) {
        doSetLimiter(limiter, timeOut, timeUnit, false);
    }

    @Override
    public void resetLimiter(int limiter, long timeOut, TimeUnit timeUnit) {
        doSetLimiter(limiter, timeOut, timeUnit, true);
    }

    @Override
    public void resetTokenNumber(int number) {
        FineAtomicInteger tokenLimiter = getTokenLimiter();
        checkInit();
        // Changes the window size in both maps and refills the counter at once, without moving the
        // next free ticket time.
        this.limiter = number;
        setLimiter(number);
        tokenLimiter.set(number);
    }

    @Override
    public boolean isInit() {
        return getInit();

    }

    private void doSetLimiter(int limiter, long timeOut, TimeUnit timeUnit, boolean isReset) {
        if (timeUnit == null) {
            timeUnit = TimeUnit.SECONDS;
        }

        // Both the size and the timeout must be positive, or an IllegalArgumentException is
        // thrown; a null unit means seconds.
        checkArgument(limiter > 0 && timeOut > 0, StringUtils.messageFormat(
                " {} FineTokenLimiter  limiter {}  timeout {} ", name, limiter, timeOut));

        // setLimiter configures only the first time, while resetLimiter always overwrites.
        if (isReset || !isInit()) {
            FineAtomicInteger tokenLimiter = getTokenLimiter();
            // The timeout becomes the interval in microseconds; for example, 1 SECONDS gives
            // 1000000.
            stableIntervalMicros = TimeUnit.MICROSECONDS.convert(timeOut, timeUnit);
            setStableIntervalMicros(stableIntervalMicros);
            // The first next free ticket time is computed from the current stopwatch reading.
            setNextFreeTicketMicros(ticketIssuer.getNextFreeTicketMicros(stopwatch, stopwatch.readMicros(), stableIntervalMicros));
            setLimiter(limiter);
            tokenLimiter.set(limiter);
            setInit(INIT_FLAG);
        }

    }

    private void checkArgument(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    private void checkInit() {
        if (!getInit()) {
            throw new RuntimeException(StringUtils.messageFormat("not init TokenLimiter {} ", name));
        }
    }

    private boolean getInit() {
        FineMap<String, Long> conf = getConf();
        Long init = conf.get(INIT);
        dealConf(conf);

        // The shared flag decides; the presence of a local INIT is the fallback given to the
        // converter.
        return BOOLEAN_CONVERTOR.convert(init, localConf.get(INIT) != null);
    }

    private void dealConf(FineMap<String, Long> conf) {
        // If the shared map lost INIT but this instance was configured, INIT, the interval and the
        // window size are written back from the local copy (the next free ticket time is not).
        // Otherwise an empty local copy is filled from the shared map once.
        if (conf.get(INIT) == null && localConf.get(INIT) != null) {
            conf.put(INIT, INIT_FLAG);
            conf.put(STABLE_INTERVAL_MICROS, localConf.get(STABLE_INTERVAL_MICROS));
            conf.put(LIMITER, localConf.get(LIMITER));
        } else {
            if (localConf.isEmpty()) {
                localConf.putAll(conf);
            }
        }
    }


    private long reserve() {
        if(tryAcquire()){
            return 0;
        }else{
            // Wait time is the next free ticket minus now. For example, 5000000 minus 4200000
            // gives 800000 µs; at least 1, since 0 means a token was taken.
            return Math.max(getNextFreeTicketMicros() - stopwatch.readMicros(), 1);
        }
    }

    public long getNextFreeTicketMicros() {
        // Unlike the other getters, no local fallback is passed here.
        return LONG_CONVERTOR.convert(getConf().get(NEXT_FREE_TICKET_MICROS));
    }

    public long getStableIntervalMicros() {
        return LONG_CONVERTOR.convert(getConf().get(STABLE_INTERVAL_MICROS), localConf.get(STABLE_INTERVAL_MICROS));
    }

    public int getLimiter() {
        return INT_CONVERTOR.convert(getConf().get(LIMITER), localConf.get(LIMITER).intValue());
    }


    public void setNextFreeTicketMicros(long nextFreeTicketMicros) {
        // Each setter writes the shared map first and then the local copy.
        getConf().put(NEXT_FREE_TICKET_MICROS, nextFreeTicketMicros);
        localConf.put(NEXT_FREE_TICKET_MICROS, nextFreeTicketMicros);
    }

    private void setStableIntervalMicros(long stableIntervalMicros) {
        getConf().put(STABLE_INTERVAL_MICROS, stableIntervalMicros);
        localConf.put(STABLE_INTERVAL_MICROS, stableIntervalMicros);
    }


    private void setLimiter(long limiter) {
        getConf().put(LIMITER, limiter);
        localConf.put(LIMITER, limiter);
    }

    private void setInit(long init) {
        getConf().put(INIT, init);
        localConf.put(INIT, init);
    }

}
