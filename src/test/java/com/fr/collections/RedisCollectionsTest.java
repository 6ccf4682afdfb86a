/*
 * Tests the collections client of a cluster node against a redis-server this class starts on a
 * free port. Setup starts Redis, then the modules, then points them at that Redis and turns
 * cluster mode on before fetching the client; teardown reverses those steps. Each test uses its
 * own object name so state does not leak between tests in the one Redis. Blocking behaviour is
 * checked by running a competitor on the OTHERS pool, sleeping to show its Future is not done,
 * then releasing and waiting with a timeout.
 */
package com.fr.collections;

import com.fr.collections.api.FineCollectionsClient;
import com.fr.collections.api.FineLock;
import com.fr.collections.api.FineSemaphore;
import com.fr.collections.api.FineSet;
import com.fr.collections.api.FineTokenLimiter;
import com.fr.module.Module;
import com.fr.store.StateServerHosts;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The collections client of a cluster node, on a redis-server process of this test.
 */
public class RedisCollectionsTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Process redis;
    private static Module root;
    private static FineCollectionsClient client;
    /**
     * Runs the competing callers; cached, so any number of them can block at once.
     */
    private static final ExecutorService OTHERS = Executors.newCachedThreadPool();

    @BeforeClass
    public static void start() throws Exception {
        int port = StateServerHosts.freePort();
        redis = StateServerHosts.startRedis(port, folder.getRoot());
        root = StateServerHosts.startModules(folder.getRoot());
        // Redis and cluster mode are set only after the modules are up; only then is the client
        // fetched.
        StateServerHosts.useRedis(port);
        StateServerHosts.clusterMode(true);
        client = FineCollections.getInstance().getClient();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Interrupts any caller still blocked before cluster mode, the modules and Redis go away.
        OTHERS.shutdownNow();
        StateServerHosts.clusterMode(false);
        root.stop();
        StateServerHosts.stop(redis);
    }

    @Test
    public void releasedPermitWakesTheThreadWaitingForIt() throws Exception {
        FineSemaphore semaphore = client.getSemaphore("permits");
        assertTrue(semaphore.trySetPermits(1));
        // trySetPermits succeeds only while no permits are set, so the count stays 1.
        assertFalse(semaphore.trySetPermits(5));
        semaphore.acquire();
        // The single permit is taken, so a second try fails.
        assertFalse(semaphore.tryAcquire());
        Future<Boolean> waiter = OTHERS.submit(() -> {
            client.getSemaphore("permits").acquire();
            return true;
        });
        Thread.sleep(300);
        // After 300 ms the waiter is still blocked on acquire.
        assertFalse(waiter.isDone());
        semaphore.release();
        assertTrue(waiter.get(5, TimeUnit.SECONDS));
        // The released permit went to the waiter, leaving 0.
        assertEquals(0, semaphore.availablePermits());
    }

    @Test
    public void setOperations() {
        FineSet<String> set = client.getSet("letters");
        assertTrue(set.addAll(Arrays.asList("a", "b", "c")));
        assertTrue(set.contains("a"));
        assertEquals(3, set.size());
        assertTrue(set.containsAll(Arrays.asList("a", "c")));
        assertFalse(set.containsAll(Arrays.asList("a", "z")));
        // Returns true only if something was removed: "c" goes here, nothing on the next line.
        assertTrue(set.retainAll(Arrays.asList("a", "b", "z")));
        assertFalse(set.retainAll(Arrays.asList("a", "b")));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(set));
        assertTrue(set.removeAll(Collections.singletonList("a")));
        // After removing "a", only "b" is left.
        assertEquals(Collections.singletonList("b"), Arrays.asList(set.toArray()));
    }

    @Test
    public void limiterGivesTwoTokensPerWindowAndAcquireTakesOneOfTheNext() {
        FineTokenLimiter limiter = client.getTokenLimiter("calls");
        // 2 tokens per 1-second window.
        limiter.setLimiter(2, 1, TimeUnit.SECONDS);
        assertTrue(limiter.tryAcquire());
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
        // Waits into the next window and returns a positive value; the test checks only its sign.
        assertTrue(limiter.acquire() > 0);
        // acquire used one of the new window's 2 tokens, so one more try succeeds and the next
        // fails.
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
    }

    @Test
    public void callersAtTheStartOfAWindowShareItsTokens() throws Exception {
        FineTokenLimiter limiter = client.getTokenLimiter("crowd");
        limiter.setLimiter(2, 1, TimeUnit.SECONDS);
        assertTrue(limiter.tryAcquire());
        assertTrue(limiter.tryAcquire());
        // Sleeps past the 1 s window, so the 8 callers below all start in a fresh one.
        Thread.sleep(1100);
        List<Future<Boolean>> calls = new ArrayList<Future<Boolean>>();
        for (int i = 0; i < 8; i++) {
            calls.add(OTHERS.submit(() -> client.getTokenLimiter("crowd").tryAcquire()));
        }
        int granted = 0;
        for (Future<Boolean> call : calls) {
            granted += call.get(10, TimeUnit.SECONDS) ? 1 : 0;
        }
        // Of the 8 concurrent tries, exactly the window's 2 succeed.
        assertEquals(2, granted);
    }

    @Test
    public void heldWriteLockBlocksAReaderUntilUnlock() throws Exception {
        FineLock write = client.getReadWriteLock("rw").writeLock();
        write.lock();
        assertTrue(write.isLocked());
        Future<Long> reader = OTHERS.submit(() -> {
            FineLock read = client.getReadWriteLock("rw").readLock();
            read.lock();
            // Timestamp taken as soon as the read lock is held.
            long locked = System.currentTimeMillis();
            read.unlock();
            return locked;
        });
        Thread.sleep(500);
        assertFalse(reader.isDone());
        // Taken before unlock, so a reader time of at least this value proves it got the lock only
        // after the write lock was released.
        long unlocked = System.currentTimeMillis();
        write.unlock();
        assertTrue(reader.get(5, TimeUnit.SECONDS) >= unlocked);
        assertFalse(write.isLocked());
    }

    @Test
    public void signalWakesTheWaiterAndNotOneWhoseTimeRanOut() throws Exception {
        FineLock lock = client.getReadWriteLock("condition").writeLock();
        lock.lock();
        // With no signal, the 100 ms await times out and returns false.
        assertFalse(lock.newCondition().await(100, TimeUnit.MILLISECONDS));
        lock.unlock();
        CountDownLatch locked = new CountDownLatch(1);
        Future<Boolean> waiter = OTHERS.submit(() -> {
            FineLock own = client.getReadWriteLock("condition").writeLock();
            own.lock();
            // The latch only shows the waiter holds the lock; the lock call below blocks until its
            // await releases the lock.
            locked.countDown();
            try {
                return own.newCondition().await(10, TimeUnit.SECONDS);
            } finally {
                own.unlock();
            }
        });
        locked.await();
        // got once the waiter awaits, which lets the lock go
        lock.lock();
        Condition condition = lock.newCondition();
        condition.signal();
        lock.unlock();
        // The waiter's await returns true well within its 10 s limit, so the signal woke it, while
        // the earlier timed-out await was not woken.
        assertTrue(waiter.get(5, TimeUnit.SECONDS));
    }
}
