package com.fr.web.core.cluster.pressure;

import java.util.List;

/**
 * 节点压力的抽象视图。负责为上层提供本节点以及集群的所有节点的压力信息
 */
public interface NodePressureView {

    /**
     * 获取本节点压力
     * @return 本节点压力
     */
    ValuatedNode getCurrentNodePressure();

    /**
     * 获取节点id为nodeID的节点
     * @param nodeID 节点id
     * @return 该节点的压力
     */
    ValuatedNode getNodePressure(String nodeID);

    /**
     * 获取集群中所有成员节点的当前的压力
     * @return 若干节点的压力
     */
    List<ValuatedNode> getNodePressures();

    /**
     * 释放资源
     */
    void close();
}
