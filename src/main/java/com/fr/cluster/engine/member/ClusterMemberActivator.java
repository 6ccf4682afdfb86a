/*
 * Starts the cluster member layer when cluster mode is on. It opens a JGroups channel, backs node
 * records with a replicated map, wires the persistence, view, node controller and consistency
 * detector to module events, and then publishes them through ClusterMemberModule. Before the map
 * is used, it is checked for another live node holding this node's ID; on a conflict the map and
 * channel are torn down and rebuilt under a backup ID. Once the node becomes a member, a heartbeat
 * is published on a timer. Node joins, leaves and merges start consistency checks against the
 * earliest-started node on separate threads, and stop shuts down the map, the view, the heartbeat
 * publisher and the scheduler.
 */
package com.fr.cluster.engine.member;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterMergeView;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.core.event.ClusterLifecycle;
import com.fr.cluster.core.event.ClusterStateChangeEvent;
import com.fr.cluster.core.event.ClusterViewEvent;
import com.fr.cluster.engine.base.ClusterCommand;
import com.fr.cluster.engine.base.ClusterEngineUtils;
import com.fr.cluster.engine.base.FineClusterConfig;
import com.fr.cluster.engine.core.PortDetectorService;
import com.fr.cluster.engine.core.jchannel.JChannelFactory;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.engine.member.consistence.ClusterConsistenceDetector;
import com.fr.cluster.engine.member.consistence.FineConsistenceDetector;
import com.fr.cluster.engine.member.consistence.probe.jar.JarConsistenceProbe;
import com.fr.cluster.engine.member.controller.ClusterNodeController;
import com.fr.cluster.engine.member.controller.FineClusterNodeController;
import com.fr.cluster.engine.member.persistence.ClusterPersistence;
import com.fr.cluster.engine.member.persistence.FineClusterNode;
import com.fr.cluster.engine.member.persistence.FineClusterPersistence;
import com.fr.cluster.engine.member.persistence.PersistenceNotification;
import com.fr.cluster.engine.member.view.FineClusterView;
import com.fr.event.Event;
import com.fr.event.Listener;
import com.fr.event.ListenerAdaptor;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.network.NetworkUtils;
import com.fr.stable.collections.combination.Pair;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.View;
import com.fr.third.jgroups.blocks.ReplicatedHashMap;
import com.fr.third.jgroups.util.HashedTimingWheel;
import com.fr.third.jgroups.util.TimeScheduler;
import com.fr.third.jgroups.util.Util;
import com.fr.workspace.WorkContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 集群成员管理模块激活器
 * 1、集群节点持久化（基于 ReplicatedHashMap）
 * 2、集群视图管理及监听（基于 JGroups View）
 * 3、集群节点控制器（节点加入集群、离开集群）
 * 4、集群节点一致性校验
 */
public class ClusterMemberActivator extends Activator {

    // 配置信息
    private static final int RETRY_BIND_COUNT = 3;
    /**
     * Allows up to three bind attempts three seconds apart; the method sleeps after every failure,
     * so a port that never frees costs nine seconds.
     */
    private static final long RETRY_BIND_INTERVAL = 3 * 1000L;

    /**
     * Created in start and released in stop; each stays null when start returns early outside
     * cluster mode or fails before reaching it.
     */
    private ReplicatedHashMap<String, FineClusterNode> nodeMap;
    private FineClusterView clusterView;
    private TimeScheduler scheduler;

    @Override
    public void start() {
        // Outside cluster mode nothing is created or registered, so the module's components are
        // not set.
        if (!FineClusterConfig.getInstance().isCluster()) {
            return;
        }
        // Construction follows dependencies: the persistence wraps the map, the view wraps the
        // persistence, and the controller wraps the view. All listeners register before the
        // components are published to the module.
        try {
            // 持久化对象
            nodeMap = createReplicatedMap();
            // 时间计划
            scheduler = new HashedTimingWheel();
            // 集群持久化器
            FineClusterPersistence persistence = new FineClusterPersistence(nodeMap);
            // 通讯视图
            clusterView = new FineClusterView(persistence);
            // 集群节点控制器
            FineClusterNodeController controller = new FineClusterNodeController(clusterView);
            // 一致性检测
            FineConsistenceDetector detector = new FineConsistenceDetector(persistence);
            // 注册持久化器监听事件
            registerClusterPersistenceListener(persistence);
            // 注册视图监听事件
            registerClusterViewListener(clusterView);
            // 注册集群控制器监听事件
            registerClusterControllerListener(controller);
            // 注册集群一致性检测事件
            registerClusterConsistenceDetector(detector, clusterView);
            // 注册集群成员状态汇报
            registerClusterMemberHeartbeat();
            // 绑定至模块
            ClusterMemberModule.setClusterPersistence(persistence);
            ClusterMemberModule.setClusterView(clusterView);
            ClusterMemberModule.setClusterNodeController(controller);
            ClusterMemberModule.setClusterConsistenceDetector(detector);

            FineLoggerFactory.getLogger().debug("Cluster member module started!");
        } catch (Exception e) {
            // A failure is logged and swallowed; because the module setters come last, an earlier
            // failure leaves the module's components unset while listeners already registered stay
            // active.
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * 创建 ReplicatedHashMap
     *
     * @return ReplicatedHashMap 对象
     * @throws Exception JGroups Exception
     */
    private ReplicatedHashMap<String, FineClusterNode> createReplicatedMap() throws Exception {
        // The channel uses the member protocol stack and joins the cluster named after that stack.
        JChannel channel = JChannelFactory.build(ProtocolStackType.MEMBER);
        // 通道连接
        channel.connect(ProtocolStackType.MEMBER.getName());
        // 创建分布式存储器
        ReplicatedHashMap<String, FineClusterNode> replicatedMap = new ReplicatedHashMap<String, FineClusterNode>(channel);

        // 同步更新
        replicatedMap.setBlockingUpdates(true);
        // 启动
        replicatedMap.start(5000L);
        // 注册更新通知持久化
        replicatedMap.addNotifier(new PersistenceNotification());

        // 检测 ID 地址重复问题
        if (isNodeIDConflict(replicatedMap)) {
            // 报错
            FineLoggerFactory.getLogger().error("Node ID CONFLICT with existence node! Backup ID would be applied.");

            // The map and channel are closed before the retry, so the next attempt connects on a
            // fresh channel.
            replicatedMap.stop();
            channel.close();

            // After the backup ID is enabled, the recursive call repeats the whole setup and
            // conflict check and returns the first map that shows no conflict.
            MachineMarker.enableBackupID();

            return createReplicatedMap();
        }

        return replicatedMap;
    }

    /**
     * 检测当前节点是否节点 ID 重复
     * 1、当前 ID 在持久化集合中存在
     * 2、持久化节点已启动
     * 3、IP 不同时，持久化节点可连接
     * 4、IP 相同时，本机无法侦听服务端口
     *
     * @param map 节点持久化集合
     * @return 是否冲突
     */
    private boolean isNodeIDConflict(ReplicatedHashMap<String, FineClusterNode> map) {
        // A record under this node's own ID may belong to another live node or be a stale record;
        // the checks below tell these two cases apart.
        ClusterNode existenceNode = map.get(MachineMarker.currentID());
        if (null != existenceNode) {
            // 单机多实例
            if (isIPShared(existenceNode)) {
                // On the same machine the record is treated as stale if its port is the detector
                // port, if the port can still be bound here, or if the record never left
                // NotStarted. Example: a record at a local IP whose port 8080 binds successfully
                // is ignored, and no conflict is reported.
                if (isPortShared(existenceNode) || bindable(existenceNode) || !isStateStarted(existenceNode)) {
                    FineLoggerFactory.getLogger().info("Phantom view node will be ignored and covered.");
                } else {
                    // 冲突、持久化节点已启动
                    FineLoggerFactory.getLogger().info("Another node at same server already get started.");

                    // Same host, a port that cannot be bound, and a started state: another
                    // instance already runs under this ID.
                    return true;
                }
            } else {
                // IP 不等同
                FineLoggerFactory.getLogger().warn("It seems current node has same id with {}:{}.", existenceNode.getIP(), existenceNode.getHttpPort());

                // On another host a conflict needs both a reachable HTTP port and a started state;
                // an unreachable or never-started record is ignored and false is returned.
                if (connectable(existenceNode) && isStateStarted(existenceNode)) {
                    // 持久化节点可连接且已启动
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 目标节点是否可连接
     *
     * @param node 集群节点
     * @return true可连接，false不可连接
     */
    private boolean connectable(ClusterNode node) {
        return NetworkUtils.connectable(node.getIP(), node.getHttpPort());
    }

    /**
     * Retries because a bind can fail briefly. It returns true on the first success and false only
     * after every attempt has failed.
     */
    private boolean bindable(ClusterNode node) {
        for (int i = 0; i < RETRY_BIND_COUNT; i++) {
            if (NetworkUtils.bindable(node.getIP(), node.getHttpPort(), true)) {
                return true;
            } else {
                //防止偶现绑定不上
                Util.sleep(RETRY_BIND_INTERVAL);
            }
        }

        return false;
    }

    /**
     * 异常探测端口和集群节点端口是否一致
     *
     * @param node 集群节点
     * @return 是否一致
     */
    private boolean isPortShared(ClusterNode node) {
        // Compares the record's HTTP port with the port held by PortDetectorService;
        // isNodeIDConflict treats equal ports as a sign of a stale record.
        return PortDetectorService.getDetectorPort() == node.getHttpPort();
    }

    /**
     * 集群节点 IP 是否为本机地址
     *
     * @param node 集群节点
     * @return 是否同一地址
     */
    private boolean isIPShared(ClusterNode node) {
        // Matches the record's IP against every address of this machine, so a node on any local
        // interface counts as the same host.
        return ClusterEngineUtils.getAllAddresses().contains(node.getIP());
    }

    /**
     * 集群节点在当前集群中是否已启动
     *
     * @param node 集群节点
     * @return 是否已启动
     */
    private boolean isStateStarted(ClusterNode node) {
        // Any state other than NotStarted counts as started.
        return node.getState() != ClusterNodeState.NotStarted;
    }

    /**
     * 注册集群持久化器监听
     *
     * @param persistence 集群持久化器
     */
    private void registerClusterPersistenceListener(final ClusterPersistence persistence) {
        // 状态更新（集群节点状态）
        listenEvent(ClusterStateChangeEvent.StateChanged, new Listener<ClusterNodeState>() {
            @Override
            public void on(Event event, ClusterNodeState param) {
                // The new state is handed to the persistence, so the replicated record follows it.
                persistence.updateCurrentNode(param);
            }
        });
        // 视图变更
        listenEvent(ClusterViewEvent.VIEW_CHANGED, new Listener<ClusterView>() {
            @Override
            public void on(Event event, ClusterView view) {
                persistence.updateConnectivity(view);
            }
        });
        // 节点名称更变
        listenEvent(ClusterCommand.UPDATE_NODE_NAME, new Listener<Pair<String, String>>() {
            @Override
            public void on(Event event, Pair<String, String> param) {
                // The pair is split into the two arguments in order, in the same way as for the IP
                // and port commands below.
                persistence.updateNodeName(param.getFirst(), param.getSecond());
            }
        });
        // 节点 IP 更变
        listenEvent(ClusterCommand.UPDATE_NODE_IP, new Listener<Pair<String, String>>() {
            @Override
            public void on(Event event, Pair<String, String> param) {
                persistence.updateNodeIp(param.getFirst(), param.getSecond());
            }
        });
        // 节点端口更变
        listenEvent(ClusterCommand.UPDATE_NODE_PORT, new Listener<Pair<String, Integer>>() {
            @Override
            public void on(Event event, Pair<String, Integer> param) {
                persistence.updateNodeHttpPort(param.getFirst(), param.getSecond());
            }
        });
    }

    /**
     * 注册集群视图监听
     *
     * @param clusterView 集群视图
     */
    private void registerClusterViewListener(final ClusterView clusterView) {
        // 刷新视图
        listenEvent(ClusterCommand.REFRESH, new Listener<View>() {
            @Override
            public void on(Event event, View param) {
                clusterView.refresh(param);
            }
        });
    }

    /**
     * 注册集群控制器监听
     *
     * @param clusterNodeController 集群节点控制器
     */
    private void registerClusterControllerListener(final ClusterNodeController clusterNodeController) {
        // 节点加入（开始接入流程）
        listenEvent(ClusterCommand.APPROACH, new ListenerAdaptor() {
            @Override
            protected void on(Event event) {
                clusterNodeController.approach();
            }
        });
        // 节点离开
        listenEvent(ClusterCommand.LEAVE, new ListenerAdaptor() {
            @Override
            protected void on(Event event) {
                clusterNodeController.leave();
            }
        });
        // 节点接入完毕（接收 ClusterLifecycle 中 AfterApproach 事件）
        listenEvent(ClusterLifecycle.AfterApproach, new Listener<ClusterNode>() {
            // Each AfterApproach event adds one more merge listener, so catch-up on merge begins
            // only after this node has finished approaching.
            @Override
            public void on(Event event, ClusterNode param) {
                // 接入完成后，视图合并时重新同步
                listenEvent(ClusterViewEvent.MERGE_VIEW, new Listener<ClusterMergeView>() {
                    @Override
                    public void on(Event event, ClusterMergeView mergeView) {
                        FineLoggerFactory.getLogger().info("merger view trigger catchUpWith");
                        clusterNodeController.catchUpWith();
                    }
                });
            }
        });
    }

    @Override
    public void stop() {
        if (nodeMap != null) {
            nodeMap.stop();
        }
        if (clusterView != null) {
            clusterView.destroy();
        }
        // The heartbeat publisher is stopped even outside cluster mode, because stopReportStatus
        // does not check whether start ran.
        stopReportStatus();

    }

    private void stopReportStatus() {
        // The heartbeat message is removed before the publisher stops; this key must match the one
        // published in registerClusterMemberHeartbeat.
        ClusterBridge.getMemberPublishCenter().removeMessage("__node__heartbeat__");
        ClusterBridge.getMemberPublishCenter().stop();
        if (scheduler != null) {
            scheduler.stop();
        }
    }

    /**
     * 注册集群成员汇报
     */
    private void registerClusterMemberHeartbeat() {
        listenEvent(ClusterStateChangeEvent.StateChanged, new Listener<ClusterNodeState>() {
            @Override
            public void on(Event event, ClusterNodeState param) {
                // Only a change to Member starts the heartbeat, and each such event schedules one
                // more task on the shared scheduler.
                if (ClusterNodeState.Member.equals(param)) {
                    //这个投放的Msg就是个心跳
                    scheduler.scheduleWithFixedDelay(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The task runs at once and then 4000 ms after each run ends; the
                                // 6000 ms argument is longer than that delay.
                                ClusterBridge.getMemberPublishCenter().publish("__node__heartbeat__", "ok", 6000L);
                            } catch (Exception er) {
                                FineLoggerFactory.getLogger().error(er.getMessage(), er);
                            }
                        }
                    }, 0l, 4000l, TimeUnit.MILLISECONDS);
                }
            }
        });
    }


    /**
     * 注册一致性检测器
     */
    private void registerClusterConsistenceDetector(final ClusterConsistenceDetector detector, final ClusterView clusterView) {
        //非 war 部署时检测 jar 一致性
        if (!WorkContext.getCurrent().isWarDeploy()) {
            // War deployments skip the jar probe.
            detector.registerProbe(new JarConsistenceProbe());
        }

        //节点加入事件，参照节点检测一致性
        listenEvent(ClusterViewEvent.NODE_JOINED, new Listener<ClusterNode>() {
            @Override
            public void on(Event event, final ClusterNode newNode) {
                // The reference is the earliest-started node; with fewer than two nodes it is null
                // and no check runs.
                final ClusterNode referNode = getFirstNode(clusterView);
                if (referNode != null) {
                    // Detection runs on a new thread so that probing does not hold up event
                    // dispatch.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            detector.detect(referNode, newNode);
                        }
                    }).start();
                }
            }
        });

        //节点离开事件，参照节点检测一致性
        listenEvent(ClusterViewEvent.NODE_LEFT, new Listener<ClusterNode>() {
            @Override
            public void on(Event event, ClusterNode param) {
                // This node re-checks itself against the new earliest node only when the departed
                // node started before every node still in the view.
                if (isFirstNodeLeft(clusterView, param)) {
                    final ClusterNode currentNode = clusterView.getCurrent();
                    final ClusterNode referNode = getFirstNode(clusterView);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            detector.detect(referNode, currentNode);
                        }
                    }).start();
                } else {
                    FineLoggerFactory.getLogger().info("Not the first node left, no need to detect consistence again.");
                }
            }
        });

        //集群节点合并事件
        listenEvent(ClusterViewEvent.MERGE_VIEW, new Listener<ClusterMergeView>() {
            @Override
            public void on(Event event, ClusterMergeView param) {
                // Every merge re-checks this node against the earliest-started node.
                final ClusterNode referNode = getFirstNode(clusterView);
                final ClusterNode currentNode = clusterView.getCurrent();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FineLoggerFactory.getLogger().info("merger view trigger detector.");
                        detector.detect(referNode, currentNode);
                    }
                }).start();
            }
        });
    }


    /**
     * 参照点节点，StartTime最小的
     */
    private ClusterNode getFirstNode(ClusterView clusterView) {
        // Returns null for a view with one node or none, so a lone node has no reference. Example:
        // start times 300, 100 and 200 sort to 100, 200, 300, and the node with 100 is returned.
        if (clusterView.listNodes().size() > 1) {
            List<ClusterNode> nodes = clusterView.listNodes();
            //按照启动时间从小到大排序
            Collections.sort(nodes, new Comparator<ClusterNode>() {
                @Override
                public int compare(ClusterNode node1, ClusterNode node2) {
                    // START_TIME traits are compared directly; because Collections.sort is stable,
                    // ties keep their listed order.
                    return node1.getTrait(NodeTrait.Type.START_TIME).compareTo(node2.getTrait(NodeTrait.Type.START_TIME));
                }
            });

            return nodes.get(0);
        }
        return null;
    }

    /**
     * 判断节点是否是第一个开启的节点
     * true 第一个开启的节点
     */
    private boolean isFirstNodeLeft(ClusterView clusterView, ClusterNode node) {
        // The trait value is cast to Long, so START_TIME must hold a Long.
        Long startTime = (Long) node.getTrait(NodeTrait.Type.START_TIME).get();
        boolean isFirstNode = true;
        for (ClusterNode currentNode : clusterView.listNodes()) {
            Long currentTime = (Long) currentNode.getTrait(NodeTrait.Type.START_TIME).get();
            // The comparison is strict, so any remaining node with an equal or earlier start makes
            // the result false. Example: a departed node at 100 with remaining nodes at 200 and
            // 150 gives true, and a remaining node at 100 gives false.
            isFirstNode &= startTime < currentTime;
        }

        return isFirstNode;
    }

}
