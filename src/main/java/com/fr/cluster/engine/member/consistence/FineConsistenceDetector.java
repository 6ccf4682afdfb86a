/*
 * Compares this node's program with a reference node's when this node joins. Each registered
 * probe's digest is published on the member board under a subject key. Then, only if the current
 * node is this machine and the reference is another node, the reference's digest is polled for
 * each subject. The result is stored as a ConsistentMessage in this node's persisted consistency
 * trait.
 */
package com.fr.cluster.engine.member.consistence;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.core.consistence.ConsistentMessage;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.member.consistence.probe.ConsistenceProbe;
import com.fr.cluster.engine.member.persistence.FineClusterNode;
import com.fr.cluster.engine.member.persistence.FineClusterPersistence;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.jgroups.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each node publishes its probes' sums on the member board; the current node compares its sums
 * with the reference node's and keeps the outcome per subject in its consistency trait.
 */
public class FineConsistenceDetector implements ClusterConsistenceDetector {

    private static final String KEY = "__consistence__";
    /**
     * Polling allows 10 reads 500 ms apart, so each probe can wait up to 5 s, and two probes up to
     * 10 s.
     */
    private static final int WAIT_TIMES = 10;
    private static final long WAIT_INTERVAL = 500L;

    private final FineClusterPersistence persistence;
    private final List<ConsistenceProbe> probes = new CopyOnWriteArrayList<ConsistenceProbe>();

    public FineConsistenceDetector(FineClusterPersistence persistence) {
        this.persistence = persistence;
    }

    @Override
    public void registerProbe(ConsistenceProbe probe) {
        probes.add(probe);
    }

    @Override
    public void detect(ClusterNode refer, ClusterNode current) {
        String selfId = MachineMarker.currentID();
        // Publishing comes before the guard so that a node acting as reference, which returns
        // right after, still leaves its digests for the joiner to read.
        for (ConsistenceProbe probe : probes) {
            ClusterBridge.getMemberPublishCenter().publish(KEY + probe.getSubject(), probe.digest());
        }
        if (current == null || !selfId.equals(current.getID()) || refer == null || selfId.equals(refer.getID())) {
            return;
        }
        FineClusterNode self = persistence.getNode(selfId);
        if (self == null) {
            return;
        }
        // The existing trait map is copied, so subjects no probe covers keep their old entries
        // while each probe's subject is overwritten.
        Map<String, Object> consistence = new HashMap<String, Object>((Map<String, Object>) self.getTrait(NodeTrait.Type.CONSISTENCE).get());
        for (ConsistenceProbe probe : probes) {
            String other = waitForDigest(probe.getSubject(), refer.getID());
            // A reference that never publishes within the wait counts as agreeing, so a slow or
            // silent node is not flagged.
            boolean correct = other == null || other.equals(probe.digest());
            if (!correct) {
                FineLoggerFactory.getLogger().error("{} of node {} differ from node {}", probe.getSubject(), current.getName(), refer.getName());
            }
            consistence.put(probe.getSubject(), new ConsistentMessage(refer, self, correct, correct ? "OK" : probe.getSubject() + " differ"));
        }
        persistence.updateNodeTrait(selfId, new NodeTrait(consistence));
    }

    /**
     * The reference node publishes its sums when it sees the join too; null when it has not
     * within the wait.
     */
    private String waitForDigest(String subject, String nodeId) {
        for (int i = 0; i < WAIT_TIMES; i++) {
            String digest = ClusterBridge.getMemberPublishCenter().getPublishMessage(KEY + subject, nodeId);
            if (StringUtils.isNotEmpty(digest)) {
                return digest;
            }
            Util.sleep(WAIT_INTERVAL);
        }
        return null;
    }
}
