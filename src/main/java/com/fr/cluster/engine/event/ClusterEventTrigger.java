/*
 * Broadcasts events to cluster nodes by looping over the view's nodes that pass a filter and
 * invoking a trigger once per node. The nested Trigger is a cluster ticket: on approach it builds
 * an RPC proxy around its local, dispatcher-backed trigger, steered by a shared target switcher,
 * and it drops the proxy on leaving. Each fire method first points the switcher at one node, then
 * calls through the proxy, or dispatches locally when there is no proxy. A failure for one node is
 * logged and the loop moves on to the next.
 */
package com.fr.cluster.engine.event;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.member.ClusterMemberModule;
import com.fr.cluster.entry.ClusterTicket;
import com.fr.cluster.entry.ClusterToolKit;
import com.fr.cluster.rpc.proxy.RPCTargetSwitcher;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.EventTrigger;
import com.fr.event.Null;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;
import com.fr.stable.Filters;

/**
 * 发送集群事件
 */
public class ClusterEventTrigger implements EventTrigger {

    private final Filter<ClusterNode> filter;

    public ClusterEventTrigger(Filter<ClusterNode> filter) {
        // A null filter means every node in the view is targeted.
        if (filter == null) {
            filter = Filters.all();
        }

        this.filter = filter;
    }

    /**
     * Exposes the nested trigger as a lifecycle ticket, so the cluster can call approach and
     * onLeft on it.
     */
    public static ClusterTicket getTicket() {
        return Trigger.getTicket();
    }


    private static class Trigger implements EventTrigger, ClusterTicket {

        // 代理
        private static volatile EventTrigger PROXY;
        /**
         * LOCAL forwards straight to EventDispatcher on this node and is the object the proxy is
         * built around.
         */
        private static final Trigger LOCAL = new Trigger();

        /**
         * All fire calls share one static switcher; setting its target and then invoking the proxy
         * are two separate steps.
         */
        private static final RPCTargetSwitcher SWITCHER = new RPCTargetSwitcher();


        public static ClusterTicket getTicket() {
            return LOCAL;
        }

        // 触发
        public static EventTrigger getTrigger() {
            // Before approach, or after leaving, events are dispatched only in this JVM, once for
            // each filtered node.
            if (PROXY != null) {
                return PROXY;
            }
            return LOCAL;
        }

        public static RPCTargetSwitcher getSwitcher() {
            return SWITCHER;
        }

        @Override
        public void fire(Event<Null> event) {
            EventDispatcher.fire(event);
        }

        @Override
        public <T> void fire(Event<T> event, T param) {
            EventDispatcher.fire(event, param);
        }

        @Override
        public void asyncFire(Event<Null> event) {
            EventDispatcher.asyncFire(event);
        }

        @Override
        public <T> void asyncFire(Event<T> event, T param) {
            EventDispatcher.asyncFire(event, param);
        }

        @Override
        public void beforeJoin() {
        }

        @Override
        public void approach(ClusterToolKit kit) {
            // The proxy delegates to LOCAL and uses the switcher as its invoke strategy, which
            // decides the node that receives each call.
            PROXY = (EventTrigger) kit.getRPCProxyFactory().newBuilder(LOCAL)
                    .setCustomInvokeStrategy(SWITCHER)
                    .build();
        }

        @Override
        public void catchUpWith(ClusterNode node) {

        }

        @Override
        public void afterJoin() {

        }

        @Override
        public void onLeft() {
            PROXY = null;
        }
    }

    @Override
    public void fire(Event<Null> event) {
        // The view is read from ClusterMemberModule, so the member activator must already have set
        // it.
        for (ClusterNode node : ClusterMemberModule.getClusterView().listNodes(filter)) {
            try {
                // 切换目标
                Trigger.getSwitcher().setTarget(node.getID());

                // 远程调用
                Trigger.getTrigger().fire(event);
            } catch (Throwable e) {
                FineLoggerFactory.getLogger().warn("RPC Error to {}", node.getID());
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    @Override
    public <T> void fire(Event<T> event, T param) {
        for (ClusterNode node : ClusterMemberModule.getClusterView().listNodes(filter)) {
            try {
                Trigger.getSwitcher().setTarget(node.getID());
                Trigger.getTrigger().fire(event, param);
            } catch (Throwable e) {
                FineLoggerFactory.getLogger().warn("RPC Error to {}", node.getID());
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void asyncFire(Event<Null> event) {
        for (ClusterNode node : ClusterMemberModule.getClusterView().listNodes(filter)) {
            try {
                Trigger.getSwitcher().setTarget(node.getID());
                Trigger.getTrigger().asyncFire(event);
            } catch (Throwable e) {
                FineLoggerFactory.getLogger().warn("RPC Error to {}", node.getID());
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    @Override
    public <T> void asyncFire(Event<T> event, T param) {
        for (ClusterNode node : ClusterMemberModule.getClusterView().listNodes(filter)) {
            try {
                Trigger.getSwitcher().setTarget(node.getID());
                Trigger.getTrigger().asyncFire(event, param);
            } catch (Throwable e) {
                FineLoggerFactory.getLogger().warn("RPC Error to {}", node.getID());
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }
}
