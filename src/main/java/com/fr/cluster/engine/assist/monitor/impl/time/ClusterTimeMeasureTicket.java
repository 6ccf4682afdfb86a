/*
 * Acts as the singleton cluster ticket that reports the current time on a given node. Until
 * approach runs, and again after onLeft, it answers with the local clock through the inner
 * implementation. After approach, calls go through an RPC proxy whose invoke strategy is the
 * shared switcher, and getCurrentTime sets the switcher target before each call so the proxy
 * reaches the requested node. catchUpWith ignores its node argument and runs a one-off self check
 * through a new ClusterTimeMonitor.
 */
package com.fr.cluster.engine.assist.monitor.impl.time;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.entry.ClusterTicketAdaptor;
import com.fr.cluster.entry.ClusterToolKit;
import com.fr.cluster.rpc.proxy.RPCTargetSwitcher;

/**
 * 时钟相关监测接口，用于集群时间监测
 */
public class ClusterTimeMeasureTicket extends ClusterTicketAdaptor implements ClusterTimeMeasure {

    private static volatile ClusterTimeMeasureTicket instance = new ClusterTimeMeasureTicket();

    private ClusterTimeMeasure timeMeasure = new ClusterTimeMeasureImpl();
    private RPCTargetSwitcher switcher = new RPCTargetSwitcher();

    /**
     * 单例模式
     *
     * @return 返回实例
     */
    public static ClusterTimeMeasureTicket getInstance() {
        return instance;
    }

    public RPCTargetSwitcher getSwitcher() {
        return switcher;
    }

    /**
     * 添加时间测量代理，获取远端节点时间
     *
     * @param kit 工具类
     */
    @Override
    public void approach(ClusterToolKit kit) {
        // The proxy wraps whatever timeMeasure holds at this moment and sends every call to the
        // target last set on the switcher.
        this.timeMeasure = kit.getRPCProxyFactory()
                .newBuilder(timeMeasure)
                .setCustomInvokeStrategy(switcher)
                .build();
    }

    /**
     * 监测时钟
     *
     * @param node 跟进节点
     */
    @Override
    public void catchUpWith(ClusterNode node) {
        ClusterTimeMonitor timeMonitor = new ClusterTimeMonitor();
        timeMonitor.monitorSelf();
    }

    /**
     * 集群成员离开
     */
    @Override
    public void onLeft() {
        this.timeMeasure = new ClusterTimeMeasureImpl();
    }

    @Override
    public long getCurrentTime(String nodeID) {
        switcher.setTarget(nodeID);
        return timeMeasure.getCurrentTime(nodeID);
    }

    private class ClusterTimeMeasureImpl implements ClusterTimeMeasure {

        /**
         * @return 告知调用方本地时间戳
         */
        @Override
        public long getCurrentTime(String nodeID) {
            return System.currentTimeMillis();
        }
    }
}
