/*
 * Checks module lifecycle order with order-modules.xml, whose modules use RecordingActivator. Each
 * activator takes the next index from created, adds that index under KEY in prepare, and in start
 * logs how many values KEY holds and listens to PING. The expected LOG shows that every prepare
 * runs before any start, that starts and pings follow index order and stops run in reverse, and
 * that neither the listeners nor the KEY values outlive stop.
 */
package com.fr.module;

import com.fr.event.BaseEvent;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.module.extension.Prepare;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ModuleTest {

    private static final List<String> LOG = new ArrayList<String>();
    private static final StableKey<Integer> KEY = new BaseStableKey<Integer>();
    private static final Event<String> PING = new BaseEvent<String>();
    /**
     * Numbers activators in the order they are constructed; the test resets it so indexes begin at
     * 0.
     */
    private static int created;

    public static class RecordingActivator extends Activator implements Prepare {

        /**
         * Each construction takes the current counter and advances it, so three activators get 0,
         * 1 and 2.
         */
        private final int index = created++;

        @Override
        public void prepare() {
            LOG.add("prepare" + index);
            addMutable(KEY, index);
        }

        @Override
        public void start() {
            // every module prepared before the first one starts
            LOG.add("start" + index + " sees " + findMutable(KEY).size());
            // The listener is registered through the module, so once the module stops, firing
            // "late" records nothing.
            listenEvent(PING, new Listener<String>() {
                @Override
                public void on(Event event, String param) {
                    LOG.add(param + index);
                }
            });
        }

        @Override
        public void stop() {
            LOG.add("stop" + index);
        }
    }

    @Test
    public void startsParentFirstInOrderAndStopsInReverse() {
        created = 0;
        Module root = ModuleContext.parseRoot("com/fr/module/order-modules.xml");
        assertTrue(ModuleRole.Root.isNotAbsent());
        root.start();
        EventDispatcher.fire(PING, "ping");
        root.stop();
        EventDispatcher.fire(PING, "late");
        assertEquals(Arrays.asList("prepare0", "prepare1", "prepare2",
                "start0 sees 3", "start1 sees 3", "start2 sees 3",
                "ping0", "ping1", "ping2",
                "stop2", "stop1", "stop0"), LOG);
        // stop also removes the values that prepare added under KEY.
        assertTrue(root.findMutable(KEY).isEmpty());
    }
}
