/*
 * Checks FineAssist: a forced GC through the attached library returns 0 and fires BEFORE_GC then
 * GC_SUCCEED to a listener registered for every ForceGCEvent, and the attach API is found on the
 * running JDK.
 */
package com.fr.jvm.assist;

import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.event.Null;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FineAssistTest {

    @Test
    public void forceGCThroughTheAttachedLibraryFiresBeforeAndSucceeded() {
        final List<Event> fired = new ArrayList<Event>();
        Listener<Null> listener = new Listener<Null>() {
            @Override
            public void on(Event event, Null param) {
                fired.add(event);
            }
        };
        for (ForceGCEvent event : ForceGCEvent.values()) {
            // One listener on all values records the order, so any extra, missing or reordered
            // event changes the list.
            EventDispatcher.listen(event, listener);
        }
        try {
            assertEquals(0, FineAssist.doForceGC());
        } finally {
            // Removed in finally so that a failure does not leave the listener registered.
            EventDispatcher.stopListen(listener);
        }
        assertTrue(FineAssist.isStartUp());
        assertEquals(Arrays.<Event>asList(ForceGCEvent.BEFORE_GC, ForceGCEvent.GC_SUCCEED), fired);
    }

    @Test
    public void attachApiIsFoundOnAFullJdk() {
        assertTrue(FineAssist.containsToolsJar());
    }
}
