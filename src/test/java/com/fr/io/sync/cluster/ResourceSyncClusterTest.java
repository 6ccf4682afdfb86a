/*
 * Checks tracked sends of the sync cluster inside one JVM. It starts the server modules so the
 * sync settings exist, then connects a JGroups channel over SHARED_LOOPBACK with a stack that
 * delivers the channel's own messages, and wraps the channel in a ResourceSyncManager. A SYNC_RCV
 * sent with sendWithFuture gives a Future whose get returns false when nothing confirms it within
 * the wait. A later SYNC_OK for the same key then makes both futures of that key return true. The
 * finally block closes the receiver, the cluster and the modules in that order.
 */
package com.fr.io.sync.cluster;

import com.fr.module.Module;
import com.fr.module.TestWebApp;
import com.fr.third.jgroups.Address;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.protocols.SHARED_LOOPBACK;
import com.fr.third.jgroups.protocols.SHARED_LOOPBACK_PING;
import com.fr.third.jgroups.protocols.UNICAST3;
import com.fr.third.jgroups.protocols.pbcast.GMS;
import com.fr.third.jgroups.protocols.pbcast.NAKACK2;
import com.fr.third.jgroups.protocols.pbcast.STABLE;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tracked sends of the file sync channel, on a channel of this JVM alone that hears its own
 * messages, with the sync settings of the server started from server-startup.xml.
 */
public class ResourceSyncClusterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The timeout guards against a future that never completes.
     */
    @Test(timeout = 60000)
    public void aSyncResultIsAwaitedNoLongerThanAskedAndSharedBySendsOfOneKey() throws Exception {
        Module root = TestWebApp.start("server-startup.xml", folder.newFolder("webroot"));
        JChannel channel = new JChannel(new SHARED_LOOPBACK(), new SHARED_LOOPBACK_PING(), new NAKACK2(),
                new UNICAST3(), new STABLE(), new GMS());
        channel.connect("resource-sync-cluster-test");
        ResourceSyncManager manager = new ResourceSyncManager(channel);
        try {
            ResourceSyncCluster cluster = manager.getCluster();
            // The only target is the channel itself.
            Address[] self = {channel.getAddress()};
            // a receipt notice is confirmed by no one
            Future<Boolean> first = cluster.sendWithFuture(self, new SyncMessage(SyncMessage.SYNC_RCV, "key", null));
            long start = System.currentTimeMillis();
            assertFalse(first.get(200, TimeUnit.MILLISECONDS));
            // The 5000 ms bound checks that get waited about the 200 ms asked for and not some
            // longer wait of its own.
            assertTrue(System.currentTimeMillis() - start < 5000);

            Future<Boolean> second = cluster.sendWithFuture(self, new SyncMessage(SyncMessage.SYNC_RCV, "key", null));
            // One SYNC_OK for "key" confirms every pending send with that key, so both futures
            // answer true, including the one that already returned false.
            cluster.send(self, new SyncMessage(SyncMessage.SYNC_OK, "key", null));
            assertTrue(second.get(5, TimeUnit.SECONDS));
            assertTrue(first.get(5, TimeUnit.SECONDS));
        } finally {
            manager.getSyncReceiver().close();
            manager.getCluster().close();
            root.stop();
        }
    }
}
