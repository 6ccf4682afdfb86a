/*
 * Starts the program's modules for a node running alone. It checks memory state hub services, the
 * standalone collection client, and the refusal of store types that do not fit.
 * assertExpiryAndAlias holds the checks every store must pass and is shared with the Redis and
 * Redis Cluster tests, each calling it with its own service name.
 */
package com.fr.store;

import com.fr.collections.FineCollections;
import com.fr.collections.api.FineCacheMap;
import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.module.Module;
import com.fr.store.impl.redis.RedisTemplate;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The state hub and the collections of a node that runs alone, as the program starts them.
 */
public class StateHubTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Module root;

    @BeforeClass
    public static void start() {
        root = StateServerHosts.startModules(folder.getRoot());
    }

    @AfterClass
    public static void stop() {
        // Cluster mode is turned off so it does not outlive this class.
        StateServerHosts.clusterMode(false);
        root.stop();
    }

    @Test
    public void memoryServiceExpiresAfterLastAccessAndFindsByAlias() throws Exception {
        assertExpiryAndAlias(StateHubManager.applyForService("memory"));
    }

    /**
     * What a service of any store must do: sliding expiry, aliases and the set-if-absent lock.
     */
    static void assertExpiryAndAlias(StateHubService service) throws Exception {
        // a is in group; b is in both group and other.
        service.put("a", "A", new String[]{"group"});
        service.put("b", "B", new String[]{"group", "other"});
        // short expires 400 ms after its last access.
        service.put("short", "S", 400);
        assertEquals("A", service.get("a"));
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), service.keysOfSameAlias("group"));
        assertEquals(new HashSet<String>(Arrays.asList("group", "other")), service.aliasesOfKey("b"));
        assertEquals(2, service.getAlias("group").size());
        // Deleting an alias deletes its keys, so b is gone and also leaves group.
        service.deleteAlias("other");
        assertNull(service.get("b"));
        assertEquals(Collections.singleton("a"), service.keysOfSameAlias("group"));
        // saved again, a key keeps neither the expiry nor the aliases of an earlier save
        service.put("again", "first", 300);
        service.put("again", "second", new String[]{"group"});
        service.put("again", "third");
        assertEquals(Collections.singleton("a"), service.keysOfSameAlias("group"));

        // Timeline for short: reads at 250 ms and 500 ms each restart the 400 ms, so at 1000 ms it
        // is 500 ms since the last read and the key is gone.
        Thread.sleep(250);
        assertEquals("S", service.get("short"));
        Thread.sleep(250);
        // 500 ms after the put, but only 250 after the last read
        assertEquals("S", service.get("short"));
        Thread.sleep(500);
        assertNull(service.get("short"));
        // again keeps only its last save, which has no expiry.
        assertEquals("third", service.get("again"));

        assertTrue(service.setIfNotExist("lock", "one"));
        assertFalse(service.setIfNotExist("lock", "two"));
        // Only after deleteLock can another value take the lock.
        service.deleteLock("lock");
        assertTrue(service.setIfNotExist("lock", "two"));
        service.deleteLock("lock");

        // clearAll removes entries and alias sets alike.
        service.clearAll();
        assertTrue(service.getAllEntries().isEmpty());
        assertTrue(service.keysOfSameAlias("group").isEmpty());
    }

    @Test
    public void standaloneClientKeepsOneMapPerNameWithExpiringEntries() throws Exception {
        FineCacheMap<String, String> map = FineCollections.getInstance().getClient().getCacheMap("standalone");
        // gone expires after 200 ms; kept has no expiry.
        map.put("gone", "soon", 200);
        map.put("kept", "yes");
        // Asking again for the same name, even as a plain map, returns the same instance.
        assertSame(map, FineCollections.getInstance().getClient().getMap("standalone"));
        assertEquals("soon", map.get("gone"));
        Thread.sleep(300);
        assertNull(map.get("gone"));
        assertEquals("yes", map.get("kept"));
    }

    @Test
    public void poolOfNoRedisTypeRefusesConnections() {
        // A pool refreshed with the non-Redis type memory must refuse execute with
        // IllegalStateException.
        FineJedisPool.getPool().refresh(new RedisCollectionConfig("memory", StateServerHosts.HOST, 0, "", 1));
        try {
            RedisTemplate.getInstance().execute(holder -> null);
            fail();
        } catch (IllegalStateException expected) {
        } finally {
            // The pool is refreshed back to the configured Redis settings whatever happens.
            FineJedisPool.getPool().refresh(SelectorFactory.getRedisConfig());
        }
    }

    @Test
    public void clusterRefusesAStateServerTypeThatIsNotRedis() throws Exception {
        StateServerHosts.clusterMode(true);
        StateServerHosts.useType("memory");
        try {
            // In cluster mode a memory store type is refused with IllegalArgumentException.
            StateHubManager.applyForService("memory");
            fail();
        } catch (IllegalArgumentException expected) {
        } finally {
            StateServerHosts.clusterMode(false);
            StateServerHosts.useType("REDIS");
        }
        // Outside cluster mode the memory service works again.
        StateHubManager.applyForService("memory").put("back", "in memory");
        assertEquals("in memory", StateHubManager.applyForService("memory").get("back"));
    }
}
