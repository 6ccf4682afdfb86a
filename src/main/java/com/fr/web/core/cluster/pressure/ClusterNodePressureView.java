package com.fr.web.core.cluster.pressure;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;
import com.fr.third.org.apache.http.HttpResponse;
import com.fr.third.org.apache.http.client.config.RequestConfig;
import com.fr.third.org.apache.http.client.methods.HttpGet;
import com.fr.third.org.apache.http.util.EntityUtils;
import com.fr.web.core.cluster.ClusterRedirectHelper;
import com.fr.web.core.cluster.ClusterStatusHelper;
import com.fr.web.core.cluster.forward.ClusterForwardConfig;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The pressure of each member node, from 0 to 1: this node's is measured when asked, the other
 * nodes' are what they last answered on {@link #PRESSURE_PATH}, asked once a second while
 * forwarding is enabled.
 */
public class ClusterNodePressureView extends BaseNodePressureView {

    /**
     * Where a node answers its own pressure, under its context path.
     */
    public static final String PRESSURE_PATH = "/cluster/pressure";

    private static final int INTERVAL = 1000;

    private final Map<String, Float> pressures = new ConcurrentHashMap<String, Float>();

    private final ScheduledExecutorService fetcher = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("NodePressure"));

    public ClusterNodePressureView() {
        fetcher.scheduleWithFixedDelay(this::fetch, 0, INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * This node's pressure: the higher of the machine's CPU load and the share of the heap in use.
     */
    public static float measure() {
        double cpu = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getCpuLoad();
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
        return (float) Math.max(cpu, (double) heap.getUsed() / max);
    }

    @Override
    public ValuatedNode getNodePressure(String nodeID) {
        if (CURRENT_NODE_ID.equals(nodeID)) {
            return new ValuatedNode(nodeID, measure());
        }
        Float pressure = pressures.get(nodeID);
        return pressure == null ? null : new ValuatedNode(nodeID, pressure);
    }

    private void fetch() {
        // only forwarding asks for the other nodes' pressure
        if (!ClusterForwardConfig.getInstance().isEnable()) {
            return;
        }
        for (ClusterNode node : ClusterBridge.getView().listNodes(new Filter<ClusterNode>() {
            @Override
            public boolean accept(ClusterNode node) {
                return node.getState() == ClusterNodeState.Member && !CURRENT_NODE_ID.equals(node.getID());
            }
        })) {
            HttpGet get = new HttpGet("http://" + node.getIP() + ":" + node.getHttpPort() + ClusterStatusHelper.getServletPath() + PRESSURE_PATH);
            get.setConfig(RequestConfig.custom().setConnectTimeout(INTERVAL).setSocketTimeout(INTERVAL).build());
            try {
                HttpResponse response = ClusterRedirectHelper.getHttpClient().execute(get);
                pressures.put(node.getID(), Float.parseFloat(EntityUtils.toString(response.getEntity()).trim()));
            } catch (Exception e) {
                // a node that does not answer gets no request until it does
                pressures.remove(node.getID());
                FineLoggerFactory.getLogger().debug("No pressure from node {}: {}", node.getID(), e.getMessage());
            }
        }
    }

    @Override
    public void close() {
        fetcher.shutdownNow();
    }
}
