/*
 * Checks which node each ForwardStrategy picks from lists of ValuatedNode pressures by calling
 * decide many times and collecting the distinct ids it returns. nodes names the nodes A, B, C and
 * so on in argument order. picks builds a fresh list for every decision, so no decision sees a
 * list that an earlier one changed. The same inputs give different results across calls in the
 * BALANCE test, so the strategy keeps state between calls and that test's steps and sleep must
 * stay in this order.
 */
package com.fr.web.core.cluster.forward;

import com.fr.web.core.cluster.pressure.ValuatedNode;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * How each strategy picks the node a request is forwarded to.
 */
public class ForwardStrategyTest {

    private static List<ValuatedNode> nodes(float... pressures) {
        List<ValuatedNode> nodes = new ArrayList<ValuatedNode>();
        for (int i = 0; i < pressures.length; i++) {
            // The id comes from the position: pressures 0.5f, 0.2f, 0.3f become nodes A, B and C.
            nodes.add(new ValuatedNode(String.valueOf((char) ('A' + i)), pressures[i]));
        }
        return nodes;
    }

    private static Set<String> picks(ForwardStrategy strategy, int times, float... pressures) {
        Set<String> picked = new HashSet<String>();
        for (int i = 0; i < times; i++) {
            // A set keeps only distinct ids, so the assertions check which nodes can be picked,
            // not how often each one is.
            picked.add(strategy.decide(nodes(pressures)).getNodeID());
        }
        return picked;
    }

    @Test
    public void leastPressureAndStandardWindow() {
        // B carries the lowest pressure, 0.2, so it must be the only pick in ten tries.
        assertEquals(new HashSet<String>(Arrays.asList("B")), picks(ForwardStrategy.LEAST_PRESSURE, 10, 0.5f, 0.2f, 0.3f));
        // within 0.03 of the least pressure only
        assertEquals(new HashSet<String>(Arrays.asList("A", "B")), picks(ForwardStrategy.STANDARD, 60, 0.42f, 0.40f, 0.50f));
        // An unknown name falls back to STANDARD rather than failing.
        assertEquals(ForwardStrategy.STANDARD, ForwardStrategy.fromString("no such"));
        assertEquals(ForwardStrategy.BALANCE, ForwardStrategy.fromString("balance"));
    }

    @Test
    public void balanceLeavesOutAPickedNodeForFiveSeconds() throws Exception {
        // B shares the pool with A until it has been picked more than 5 times
        Set<String> first = picks(ForwardStrategy.BALANCE, 60, 0.10f, 0.11f);
        // Sixty picks between pressures 0.10 and 0.11 are enough for B to turn up at least once.
        assertTrue(first.contains("B"));
        // Straight after the first batch B is left out, so all twenty picks go to A.
        assertEquals(new HashSet<String>(Arrays.asList("A")), picks(ForwardStrategy.BALANCE, 20, 0.10f, 0.11f));
        // Sleeping 5.2 s, just past the window the test is named for, lets B back into the pool.
        Thread.sleep(5200);
        assertTrue(picks(ForwardStrategy.BALANCE, 60, 0.10f, 0.11f).contains("B"));
    }
}
