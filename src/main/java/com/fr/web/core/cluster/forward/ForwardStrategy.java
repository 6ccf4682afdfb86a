/*
 * Picks one target node from a list of ValuatedNode candidates; each constant is one rule, applied
 * through decide. Most constants first sort the list in place by ascending pressure, so the
 * caller's list order changes. Every constant reads candidates.get(0) or calls nextInt on the
 * size, so an empty list throws. RANDOM and BALANCE share one static Random, and only BALANCE
 * keeps state between calls: a per-node queue of its recent picks.
 */
package com.fr.web.core.cluster.forward;

import com.fr.stable.AssistUtils;
import com.fr.web.core.cluster.pressure.ValuatedNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * 转发策略
 */
public enum ForwardStrategy {

    /**
     * 以综合负载为参考, 直接选择综合负载最小的节点
     */
    LEAST_PRESSURE {
        // Collections.sort is stable, so among equal lowest pressures the one earliest in the
        // input wins.
        @Override
        public ValuatedNode decide(List<ValuatedNode> candidates) {
            Collections.sort(candidates, PRESSURE_COMPARATOR);
            return candidates.get(0);
        }
    },

    /**
     * 随机选择, 忽略综合负载, 无法保证均衡性
     */
    RANDOM() {
        @Override
        public ValuatedNode decide(List<ValuatedNode> candidates) {
            return candidates.get(random.nextInt(candidates.size()));
        }
    },

    /**
     * 在pick后的一段时间内(默认5秒), 记录并排除请求次数超过一定数量(默认5个)的节点
     */
    BALANCE {
        // diffPermitted is the pressure tolerance, and timeWithin is the 5-second window for which
        // a pick is remembered. records maps each node ID to its recent picks.
        private final float diffPermitted = 0.03f;
        private final long timeWithin = 5 * 1000L;
        private final int countConsecutive = 5;
        private final Map<String, TimedEliminateQueue<Record>> records = new ConcurrentHashMap<>();


        @Override
        public ValuatedNode decide(List<ValuatedNode> candidates) {
            // The lowest-pressure node is always a candidate, whatever its pick count; only the
            // others are filtered by tolerance and by selectable. Example: with pressures 0.40,
            // 0.42 and 0.60, and the 0.42 node picked six times in the last 5 s, that node's queue
            // size is 6 > 5. The 0.60 node is out of tolerance, so only the 0.40 node remains and
            // is returned.
            List<ValuatedNode> nodes = new ArrayList<>();
            sort(candidates);
            ValuatedNode firstCandidate = candidates.get(0);
            nodes.add(firstCandidate);

            if (candidates.size() > 1) {
                for (int i = 1; i < candidates.size(); i++) {
                    ValuatedNode candidate = candidates.get(i);
                    // 与最小值相差不超过diffPermitted (diffPermitted为负载允许误差范围)
                    // 且当前已被选中<=countConsecutive次, 才加入待选列表
                    if (AssistUtils.equalsFloat(firstCandidate.getPressure(), candidate.getPressure(), diffPermitted)
                            && selectable(candidate.getNodeID())) {
                        nodes.add(candidates.get(i));
                    }
                }
                if (nodes.size() > 1) {
                    firstCandidate = nodes.get(random.nextInt(nodes.size()));
                }
            }
            // Every returned node is recorded, including a sole candidate, and these records feed
            // later selectable checks.
            record(firstCandidate);
            return firstCandidate;
        }

        private void sort(List<ValuatedNode> nodes) {
            Collections.sort(nodes, PRESSURE_COMPARATOR);
        }

        /**
         * @param decided 被选中的节点
         */
        private void record(ValuatedNode decided) {
            if (!records.containsKey(decided.getNodeID())) {
                records.put(decided.getNodeID(), new TimedEliminateQueue<Record>(timeWithin));
            }
            records.get(decided.getNodeID()).add(new Record(decided));
        }

        private boolean selectable(String nodeID) {
            // A node with no queue has never been picked, so it is selectable.
            if (records.containsKey(nodeID)) {
                // Picks older than timeWithin are dropped before counting.
                TimedEliminateQueue<Record> queue = records.get(nodeID);
                queue.eliminate();
                return queue.size() <= countConsecutive;
            }
            return true;
        }

        // The queue's expiry reads only timestamp; id and pressure are kept alongside it.
        class Record implements TimedEliminateQueue.Entry {
            String id;
            float pressure;
            long timestamp;

            Record(ValuatedNode node) {
                id = node.getNodeID();
                pressure = node.getPressure();
                timestamp = System.currentTimeMillis();
            }

            @Override
            public long getTimestamp() {
                return timestamp;
            }
        }
    },

    /**
     * 以综合负载为参考, 假设A为综合负载最小的节点, 从负载与A相差0.03范围内的节点中随机选择
     */
    STANDARD {
        @Override
        public ValuatedNode decide(List<ValuatedNode> candidates) {
            Collections.sort(candidates, PRESSURE_COMPARATOR);

            List<ValuatedNode> nodes = new ArrayList<>();
            nodes.add(candidates.get(0));
            if (candidates.size() > 1) {
                for (int i = 1; i < candidates.size(); i++) {
                    // Example: pressures 0.40, 0.42 and 0.50 keep the first two, and one of them
                    // is returned at random. 0.50 is outside the 0.03 tolerance.
                    if (AssistUtils.equalsFloat(candidates.get(i).getPressure(), candidates.get(0).getPressure(), 0.03f)) {
                        nodes.add(candidates.get(i));
                    }
                }
                Random random = new Random();
                if (nodes.size() > 1) {
                    return nodes.get(random.nextInt(nodes.size()));
                }
            }
            return candidates.get(0);
        }
    };


    /**
     * Shared by the RANDOM and BALANCE constants across calls.
     */
    private static Random random = new Random();
    private static final Comparator<ValuatedNode> PRESSURE_COMPARATOR = new Comparator<ValuatedNode>() {
        @Override
        public int compare(ValuatedNode v1, ValuatedNode v2) {
            return Float.compare(v1.getPressure(), v2.getPressure());
        }
    };


    /**
     * 从候选节点列表中选择一个节点并返回
     *
     * @param candidates 候选节点列表
     * @return 选中的节点
     */
    public abstract ValuatedNode decide(List<ValuatedNode> candidates);

    /**
     * Matching ignores case, and an unmatched name falls back to STANDARD rather than throwing. A
     * null name throws NullPointerException.
     */
    @NotNull
    public static ForwardStrategy fromString(@NotNull String name) {
        for (ForwardStrategy strategy : values()) {
            if (name.equalsIgnoreCase(strategy.name())) {
                return strategy;
            }
        }
        return STANDARD;
    }
}
