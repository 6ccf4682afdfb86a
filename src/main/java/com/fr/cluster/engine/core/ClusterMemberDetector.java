/*
 * Decides whether cluster nodes are alive. A node counts as alive if it is this node, or if its
 * publish board holds the heartbeat value. To decide whether another node exists, the detector
 * first checks the membership view, then falls back to checking the heartbeat of each node
 * recorded in the database persistence.
 */
package com.fr.cluster.engine.core;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.MemberDetector;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.member.persistence.ClusterDBPersistence;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;
import com.fr.stable.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * 集群成员探测器
 */
public class ClusterMemberDetector implements MemberDetector {
    /**
     * The heartbeat is looked up under this key in the target node's own publish board. A missing
     * entry or any other value counts as not alive.
     */
    public static final String HEART_BEAT = "__node__heartbeat__";
    public static final String HEART_VALUE = "ok";
    private static final ClusterMemberDetector INSTANCE = new ClusterMemberDetector();

    public static ClusterMemberDetector getInstance() {
        return INSTANCE;
    }


    /**
     * 判断集群中的某一节点是否存活
     *
     * @param memberNode 节点
     * @return 是否存活
     */
    @Override
    public boolean alive(ClusterNode memberNode) {

        // This node is taken as alive without reading its own board.
        if (MachineMarker.currentID().equals(memberNode.getID())) {
            return true;
        }


        String value = ClusterBridge.getMemberPublishCenter().getPublishMessage(HEART_BEAT, memberNode.getID());

        boolean flag = StringUtils.equals(value, HEART_VALUE);
        FineLoggerFactory.getLogger().info("detector node name {} id {} is {}", memberNode.getName(), memberNode.getID(), flag);
        return flag;
    }

    /**
     * 判断集群中是否存在除了自身之外的存活节点
     *
     * @return 是否存在
     */
    @Override
    public boolean isExistOtherNode() {
        final String currentId = MachineMarker.currentID();
        // 优先判断集群view中是否有多个节点
        ClusterView view = ClusterBridge.getView();
        // Only nodes in Member state other than this one count. For example, a view holding just
        // this node and one node in another state gives an empty list, so the check falls through
        // to heartbeats.
        List<ClusterNode> nodeList = view.listNodes(new Filter<ClusterNode>() {
            @Override
            public boolean accept(ClusterNode clusterMachine) {
                return clusterMachine.getState() == ClusterNodeState.Member && !currentId.equals(clusterMachine.getID());
            }
        });

        if (nodeList.size() > 0) {
            return true;
        }

        //无法判断出是否存在其他节点，尝试心跳
        List<ClusterNode> registerNodes = Arrays.asList(ClusterDBPersistence.getInstance().getAll());
        // Registered nodes are checked in the order returned, and the first live one ends the
        // loop. If no other node is registered, or none answers, the result is false.
        for (ClusterNode currNode : registerNodes) {
            if (currentId.equals(currNode.getID())) {
                continue;
            }
            //检测到一个节点存活则判定有其他节点存在
            if (alive(currNode)) {
                FineLoggerFactory.getLogger().info("node {} alive", currNode.getID());
                return true;
            }
        }
        return false;
    }
}
