/*
 * Checks cluster behaviour across two child JVMs started with NodeProcess, plus a few JGroups
 * channel cases run inside this JVM. Setup writes a fixed node id and starts the modules here in
 * standalone mode to record that the empty parts are in place. NodeProcess.clusterMode then starts
 * Redis and stores cluster settings, and the clock tolerance is set to zero before the local
 * modules stop and nodes a and b start from the same folder. Each test drives the nodes with ask,
 * which reads one reply, or poll, which repeats a command while state spreads between nodes. Name
 * order matters only for the test that stops b.
 */
package com.fr.cluster;

import com.fr.module.TestWebApp;
import com.fr.cluster.core.EmptyCluster;
import com.fr.cluster.core.EmptyClusterView;
import com.fr.cluster.core.EmptyMemberPublishCenter;
import com.fr.cluster.engine.assist.monitor.config.ClusterTimeMonitorConfig;
import com.fr.cluster.engine.core.ClusterBuilder;
import com.fr.cluster.engine.core.jchannel.JChannelFactory;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.engine.core.lock.StandaloneLockFactory;
import com.fr.module.Module;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.protocols.SHARED_LOOPBACK;
import com.fr.third.jgroups.protocols.SHARED_LOOPBACK_PING;
import com.fr.third.jgroups.protocols.UNICAST3;
import com.fr.third.jgroups.protocols.pbcast.GMS;
import com.fr.third.jgroups.protocols.pbcast.NAKACK2;
import com.fr.third.jgroups.protocols.pbcast.STABLE;
import com.fr.third.jgroups.stack.Protocol;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Two nodes of the program as two JVMs on 127.0.0.1 that share one workspace, and so one database
 * (H2 AUTO_SERVER) and one node id from config/cluster.properties: the second node finds the id
 * taken and joins under a backup id.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterNodesTest {

    /**
     * Holds the workspace both nodes share; JUnit deletes it after the class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Process redis;
    /**
     * Measured during setup and asserted in its own test, so a mismatch fails a named test instead
     * of setup.
     */
    private static boolean standalone;
    /**
     * Started first, so it is the node that claims the configured id.
     */
    private static NodeProcess a;
    /**
     * Set to null by the last test once stopped, so stopAll skips it.
     */
    private static NodeProcess b;

    @BeforeClass
    public static void start() throws Exception {
        final File webapp = folder.newFolder("webroot");
        File config = new File(webapp, "WEB-INF/config");
        config.mkdirs();
        // Both nodes read this id at start; only the first keeps it.
        Files.write(new File(config, "cluster.properties").toPath(), "id=shared-node".getBytes(StandardCharsets.UTF_8));
        // cluster mode is off until the settings say otherwise: the cluster modules leave the standalone parts
        Module alone = TestWebApp.start("com/fr/cluster/cluster-modules.xml", webapp);
        // Identity checks against the singletons, plus the absence of a core channel, while
        // cluster mode is still off.
        standalone = ClusterBridge.getCluster() == EmptyCluster.getInstance()
                && ClusterBridge.getView() == EmptyClusterView.getInstance()
                && ClusterBridge.getLockFactory() == StandaloneLockFactory.getInstance()
                && ClusterBridge.getMemberPublishCenter() == EmptyMemberPublishCenter.getInstance()
                && JChannelFactory.getChannel(ProtocolStackType.CORE) == null;
        // Runs while the local modules are up, so the Redis and JGroups settings are stored in the
        // workspace the nodes will read.
        redis = NodeProcess.clusterMode("cluster-redis");
        Configurations.update(new WorkerAdaptor(ClusterTimeMonitorConfig.class) {
            @Override
            public void run() {
                // no clock agrees within zero milliseconds
                ClusterTimeMonitorConfig.getInstance().setPermitError(0);
            }
        });
        // The nodes start only after the local modules stop; each NodeProcess constructor waits
        // for "ready", so a is fully up before b launches.
        alone.stop();
        a = new NodeProcess(ClusterNodeMain.class, "cluster-node-a", webapp);
        b = new NodeProcess(ClusterNodeMain.class, "cluster-node-b", webapp);
    }

    @AfterClass
    public static void stop() throws Exception {
        // b, then a, then Redis; a node already stopped and set to null is skipped.
        NodeProcess.stopAll(redis, b, a);
    }

    @Test
    public void standaloneStartKeepsTheEmptyParts() {
        assertTrue(standalone);
    }

    @Test
    public void bothViewsListBothNodes() throws Exception {
        // Mirrors the sorted, comma-joined output of "view"; compareTo gives the same order as the
        // TreeMap there.
        String both = a.id.compareTo(b.id) < 0 ? a.id + "," + b.id : b.id + "," + a.id;
        // Polled because membership can take time to settle in each view.
        assertEquals(both, a.poll("view", both));
        assertEquals(both, b.poll("view", both));
    }

    @Test
    public void nodeNameSetOnOneNodeIsSeenOnTheOther() throws Exception {
        a.ask("rename alpha");
        // The new name is written on a and only later seen on b, hence poll.
        assertEquals("alpha", b.poll("name " + a.id, "alpha"));
    }

    @Test
    public void clashingNodeIdSwitchesToABackupId() {
        assertEquals("shared-node", a.id);
        assertNotEquals(a.id, b.id);
    }

    @Test
    public void lockHeldOnOneNodeIsNotTakenOnTheOther() throws Exception {
        assertEquals("true", a.ask("lock job"));
        // a holds the lock, so b's tryLock fails.
        assertEquals("false", b.ask("lock job"));
        a.ask("unlock job");
        // Once a unlocks, b can take the lock and a in turn is refused.
        assertEquals("true", b.ask("lock job"));
        assertEquals("false", a.ask("lock job"));
        b.ask("unlock job");
    }

    @Test
    public void clockCheckAgainstTheMasterWritesItsMessage() throws Exception {
        // node b checks the master's clock; its message lands in the database both nodes share
        String message = "The clock of node";
        // Read through a: b's message sits in the database both nodes share, and poll allows up to
        // 30 s for it.
        assertTrue(a.poll("messages", message).contains(message));
    }

    @Test
    public void rpcProxyRunsOnBothNodesAndReturnsTheLocalResult() throws Exception {
        String answer = a.ask("rpc hello");
        // Expected shape "A [B returned B]": a's own result comes first, then REMOTE.
        assertTrue(answer, answer.startsWith(a.id + " ["));
        assertTrue(answer, answer.contains(b.id + " returned " + b.id));
        // the node's own run is its local result, not a remote one
        assertFalse(answer, answer.contains(a.id + " returned"));
        // "ran" on both nodes proves the call ran locally and remotely.
        assertTrue(a.ask("ran").contains("hello"));
        assertTrue(b.ask("ran").contains("hello"));
    }

    @Test
    public void remoteErrorReachesTheResultHandler() throws Exception {
        // The message names the node where the call ran, so b's exception carries b's id.
        assertTrue(a.ask("refuse").contains(b.id + " threw refused on " + b.id));
    }

    @Test
    public void eventFiredThroughTheTriggerIsSeenOnceOnEachNode() throws Exception {
        assertEquals("fired", b.ask("fire ping"));
        // Fired on b but read on a with poll, since delivery there is asynchronous; "[ping]"
        // exactly shows a single delivery.
        assertEquals("[ping]", a.poll("events", "ping"));
        // b's own listener also saw it, once.
        assertEquals("[ping]", b.ask("events"));
    }

    @Test
    public void requestGetsTheAnswerOfTheNodeItIsSentTo() throws Exception {
        assertEquals(b.id + " answers hi from " + a.id, a.ask("send " + b.id + " hi"));
    }

    @Test
    public void castGetsTheAnswerOfEachOtherNode() throws Exception {
        // the connections' channel leaves out the node's own messages
        String answer = b.id + " answers all from " + a.id;
        assertEquals(answer, a.ask("cast all"));
        assertEquals(answer, a.ask("castlater all"));
    }

    @Test
    public void requestSentWithoutWaitingTellsItsHandlerOfAFailure() throws Exception {
        // The same path as "send", but the answer arrives through the callback.
        assertEquals("answered " + b.id + " answers hi from " + a.id, a.ask("sendlater " + b.id + " hi"));
        // The server throws on "refuse" and the callback receives null. A timeout would print
        // "null" without "answered".
        assertEquals("answered null", a.ask("sendlater " + b.id + " refuse"));
    }

    @Test
    public void localOnlyCallThrowsTheTargetsOwnError() throws Exception {
        // The proxy's toString reaches the local target, whose exception comes back as the error
        // line.
        assertEquals("error java.lang.IllegalStateException: no text", a.ask("text"));
    }

    @Test
    public void failedConnectOfTheCoreChannelIsThrown() {
        JChannel closed = JChannelFactory.build(loopback());
        // Closed before use, so connecting the core channel during build must fail.
        closed.close();
        try {
            ClusterBuilder.create(closed).build();
            fail();
        } catch (RuntimeException expected) {
            // The failure comes wrapped in a RuntimeException whose cause is
            // IllegalStateException.
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }

    @Test
    public void channelsAreComparedWhileNoCoreChannelIsRegistered() throws Exception {
        // Built in this JVM, where no core channel is registered, because the local modules
        // stopped during setup.
        JChannel other = JChannelFactory.build(loopback());
        try {
            other.connect("loopback-only");
            // Must return within the given 2000 ms and 100 ms arguments, even with only this
            // non-core channel present.
            JChannelFactory.waitUntilAllChannelsHaveSameView(2000, 100);
        } finally {
            // Runs even if the wait throws, releasing the channels this test built.
            JChannelFactory.shutdown();
        }
    }

    private static Protocol[] loopback() {
        // In-memory loopback transport and discovery, so these channels never touch the network.
        return new Protocol[]{new SHARED_LOOPBACK(), new SHARED_LOOPBACK_PING(), new NAKACK2(), new UNICAST3(), new STABLE(), new GMS()};
    }

    @Test
    public void requestToANameNobodyServesIsAnsweredNotReady() throws Exception {
        // No node serves the name "nobody", so b replies not ready.
        assertEquals("not ready", a.ask("nobody " + b.id));
    }

    @Test
    public void valuePublishedOnOneNodeIsReadOnTheOther() throws Exception {
        assertEquals("published", a.ask("publish greeting hello"));
        // Read on b under a's id, the publisher's.
        assertEquals("hello", b.ask("read greeting " + a.id));
    }

    @Test
    public void sharedValueBelongsToTheNodeThatPutItFirst() throws Exception {
        assertEquals("true", a.ask("share owner a"));
        // a put the key first, so b's put leaves it a's.
        assertEquals("false", b.ask("share owner b"));
    }

    /**
     * Named to run last: it stops node b.
     */
    @Test
    public void whenTheOtherNodeStopsItIsNoLongerAlive() throws Exception {
        // Kept because b is set to null below.
        String other = b.id;
        assertEquals("true", a.ask("alive " + other));
        assertEquals("true", a.ask("others"));
        assertEquals("published", b.ask("publish note left"));
        b.stop();
        // Stops stopAll from asking b to stop a second time.
        b = null;
        // its board leaves Redis with its stop: neither its heartbeat nor its note is read
        assertEquals("false", a.ask("alive " + other));
        assertEquals("null", a.ask("read note " + other));
        assertEquals("false", a.ask("others"));
    }
}
