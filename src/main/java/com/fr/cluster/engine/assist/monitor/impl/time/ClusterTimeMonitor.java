/*
 * Checks that node clocks agree within a configured error and raises a cluster time reminder when
 * they do not. A non-master node compares the master with itself through monitorSelf, while
 * monitor and monitorAll compare the given node or every other node with the local clock. Each
 * comparison samples the remote time through the shared ClusterTimeMeasureTicket and counts the
 * samples that fall inside the error window. On failure it stores the mean deviation in
 * ClusterTimeMonitorConfig, and inform then sends a message through the handler chain built in the
 * constructor.
 */
package com.fr.cluster.engine.assist.monitor.impl.time;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.assist.monitor.config.ClusterTimeMonitorConfig;
import com.fr.cluster.engine.assist.monitor.impl.AbstractClusterMonitor;
import com.fr.cluster.engine.assist.monitor.message.MessageHandlerChain;
import com.fr.cluster.engine.assist.monitor.message.template.ClusterMessageTemplate;
import com.fr.cluster.engine.member.ClusterMemberModule;
import com.fr.cluster.extension.ClusterExtensionLoader;
import com.fr.cluster.extension.MasterNodeExtension;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 监测集群时间
 *  Master监测集群的其他节点，Slave监测Master，Master/Slave监测的节点时间都在误差范围内，就是时间没问题
 */
public class ClusterTimeMonitor extends AbstractClusterMonitor {

    private final long ONE_SECOND_MILLISECONDS = 1000L;
    //(ontime为严格时间，也Master的时间，本地时间为onlineTime)，ontime+time=onlineTime
    //ontime + netDelay((未知)发包和回包的网络延迟) + taskRunTime(处理其他任务的时间) = 我本地的时间
    private ClusterTimeMeasure timeMeasure = ClusterTimeMeasureTicket.getInstance();
    private MasterNodeExtension extension;

    public ClusterTimeMonitor() {
        super(new MessageHandlerChain());
        // The master extension is looked up once per monitor instance and decides both the master
        // check in monitorSelf and the target in detectTimeAsSlave.
        extension = ClusterExtensionLoader.getInstance().getMasterExtension();
    }

    /**
     * 自检：非master节点检测master的时钟
     */
    @Override
    public void monitorSelf() {
        //如果我不是master节点就检测Master
        if (!extension.isMaster(ClusterMemberModule.getClusterView().getCurrent())) {
            detectTimeAsSlave();
        }
    }

    /**
     * 检测当前节点
     *
     * @param node 集群节点
     */
    @Override
    public void monitor(ClusterNode node) {
        detectTimeAsMaster(node);
    }

    /**
     * 检测除当前节点外的所有节点
     */
    @Override
    public void monitorAll() {
        // Nodes are excluded by ID equality, so only the entry whose ID matches the local node is
        // skipped.
        final ClusterNode currentNode = ClusterMemberModule.getClusterView().getCurrent();
        List<ClusterNode> nodeList = ClusterMemberModule.getClusterView().listNodes(
                new Filter<ClusterNode>() {
                    @Override
                    public boolean accept(ClusterNode node) {
                        //不是当前节点
                        return !StringUtils.equals(currentNode.getID(), node.getID());
                    }
                });
        for (ClusterNode node : nodeList) {
            detectTimeAsMaster(node);
        }
    }

    /**
     * 检测指定节点的时钟与本地是否一致
     */
    private void detectTimeAsMaster(ClusterNode node) {
        String nodeID = node.getID();
        String nodeName = node.getName();
        ClusterTimeMonitorConfig config = ClusterTimeMonitorConfig.getInstance();
        //按配置的次数尝试，一致的次数达到配置的通过数就ok
        if (!isTimeConsistence(config.getSumCount(), config.getPermitCount(), config.getPermitError(), nodeID)) {
            // The local node name goes first and the checked node second, the same order
            // detectTimeAsSlave uses when calling inform.
            inform(ClusterMemberModule.getClusterView().getCurrent().getName(), nodeName);
        }
    }

    /**
     * 本地节点检测Master节点的时钟
     */
    private void detectTimeAsSlave() {
        ClusterNode masterNode = extension.getMasterNode();
        // With no known master there is nothing to compare against, so the check only logs an
        // error and sends no reminder.
        if (masterNode == null) {
            FineLoggerFactory.getLogger().error("masterNode is null");
            return;
        }
        String localNodeName = ClusterMemberModule.getClusterView().getCurrent().getName();
        ClusterTimeMonitorConfig config = ClusterTimeMonitorConfig.getInstance();
        // slave按配置的次数尝试，一致的次数达到配置的通过数就通过
        if (!isTimeConsistence(config.getSumCount(), config.getPermitCount(), config.getPermitError(), masterNode.getID())) {
            inform(localNodeName, masterNode.getName());
        }
    }

    private void inform(String localNodeName, String nodeName) {
        final List<String> params = new ArrayList<String>();
        params.add(localNodeName);
        params.add(nodeName);
        // The stored deviation is in milliseconds and is shown in whole seconds, with integer
        // division truncating, so 2500 ms appears as 2. inform is only reached after
        // isTimeConsistence has failed and stored this value for the same check.
        params.add(String.valueOf(ClusterTimeMonitorConfig.getInstance().getTimeDeviation() / ONE_SECOND_MILLISECONDS));
        inform(ClusterMessageTemplate.CLUSTER_TIME_REMINDER_ID.getId(), params);
    }

    /**
     * 本地时钟和节点时钟比对
     *
     * @param permitError 允许的误差值（毫秒）
     * @param nodeID      节点ID
     * @return 判断时差是否在范围之内
     */
    private boolean isTimeConsistence(long permitError, String nodeID) {
        return isTimeConsistence(1, 1, permitError, nodeID);
    }

    /**
     * 本地时钟和节点时钟比对
     *
     * @param totalCount  总次数
     * @param permitMinCount 通过总数
     * @param permitError 允许的误差值（毫秒）
     * @param nodeID       节点ID
     * @return 判断时差是否在范围之内，不一致时记录平均时钟偏移值
     */
    private boolean isTimeConsistence(int totalCount, int permitMinCount, long permitError, String nodeID) {
        //有效的测试结果
        int effectiveResultCount = 0;
        long timeDeviation = 0L;

        // totalCount must be positive because the summed deviation is divided by it afterwards.
        // Example: before 1000, remote 1500 and after 1040 give a delay of 20. With permitError
        // 1000 the window check passes, since 1520 lies between 40 and 2040, and the deviation
        // grows by |1000 + 20 - 1500| = 480.
        for (int i = 0; i < totalCount; ++i) {
            long beforeTime = System.currentTimeMillis();
            long nodeTime = timeMeasure.getCurrentTime(nodeID);
            long afterTime = System.currentTimeMillis();
            // Half the round trip is taken as the one-way delay, treating the remote clock as read
            // midway through the call.
            long averageNetworkDelay = (afterTime - beforeTime) / 2;
            if (isPermitInTimeScope(nodeTime, afterTime, averageNetworkDelay, permitError)) {
                effectiveResultCount++;
            }
            // Deviation accumulates for every sample, whether it passed or not, so the stored mean
            // covers all attempts.
            timeDeviation += Math.abs(beforeTime + averageNetworkDelay - nodeTime);
        }

        timeDeviation /= totalCount;
        // Only a failing check overwrites the configured deviation; a passing one leaves the
        // previous value in place.
        if (effectiveResultCount < permitMinCount) {
            FineLoggerFactory.getLogger().error("Attention: Inconsistent time of each node in the cluster ");
            ClusterTimeMonitorConfig.getInstance().setTimeDeviation(timeDeviation);
        }
        return effectiveResultCount >= permitMinCount;
    }

    /**
     * @param nodeTime          节点时间
     * @param afterTime         调用后时间
     * @param averageNetworkDelay 网络往返的平均开销
     * @param permitError       允许的最大时间误差
     * @return 节点时间是否在允许范围内
     */
    private boolean isPermitInTimeScope(long nodeTime, long afterTime, long averageNetworkDelay, long permitError) {
        // Both bounds are strict, so a remote time off by exactly permitError counts as
        // inconsistent.
        return nodeTime + averageNetworkDelay > afterTime - permitError &&
                nodeTime + averageNetworkDelay < afterTime + permitError;
    }
}
