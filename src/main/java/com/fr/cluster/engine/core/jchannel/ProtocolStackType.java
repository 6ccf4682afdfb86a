/*
 * Lists the cluster channel kinds, each with a default start port. getConfigPath gives each kind's
 * template file name, e.g. CORE gives core.xml. getName gives the key "CORE(clusterID_<id>)" that
 * JChannelFactory uses for its channel map and view checks.
 */
package com.fr.cluster.engine.core.jchannel;

import com.fr.cluster.engine.base.FineClusterConfig;

public enum ProtocolStackType {
    /**
     * 核心任务
     */
    CORE(7800),

    /**
     * RPC
     * 历史遗留物。
     */
    @Deprecated
    RPC(7810),

    /**
     * Channel
     * 历史遗留物。
     */
    @Deprecated
    CHANNEL(7820),

    /**
     * 文件同步
     */
    FILE_SYNC(7830),

    /**
     * 所有缓存
     */
    GENERAL_CACHE(7840),

    /**
     * 数据库缓存
     */
    DB_CACHE(7850),
    
    /**
     * 集群成员
     */
    MEMBER(7870);
    
	private static final String POST_FIX = ".xml";

    /**
     * The port given in each constant's declaration, e.g. 7800 for CORE, returned by
     * getDefaultStartPort.
     */
    private final int defaultStartPort;

    private ProtocolStackType(int defaultStartPort) {
        this.defaultStartPort = defaultStartPort;
    }

    public String getConfigPath() {
        return toString().toLowerCase() + POST_FIX;
    }

    public String getName() {
        return getChannelName();
    }

    /**
     * 通道名称，由类型和集群ID组成
     * @return 通道名称
     */
    private String getChannelName() {
        // The cluster ID is read on each call, so the name follows the current configuration
        // rather than being fixed at startup.
        return this.toString() + "(clusterID_" + FineClusterConfig.getInstance().getClusterID() + ")";
    }

    public int getDefaultStartPort() {
        return defaultStartPort;
    }
}
