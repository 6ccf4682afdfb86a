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
import static org.junit.Assert.fail;

public class FineAssistTest {

    @Test
    public void forceGCWithoutNativeLibraryFailsAfterBeforeEvent() {
        final List<Event> fired = new ArrayList<Event>();
        Listener<Null> listener = new Listener<Null>() {
            @Override
            public void on(Event event, Null param) {
                fired.add(event);
            }
        };
        for (ForceGCEvent event : ForceGCEvent.values()) {
            EventDispatcher.listen(event, listener);
        }
        try {
            FineAssist.doForceGC();
            fail();
        } catch (UnsatisfiedLinkError expected) {
        } finally {
            EventDispatcher.stopListen(listener);
        }
        assertEquals(Arrays.<Event>asList(ForceGCEvent.BEFORE_GC), fired);
    }

    @Test
    public void attachApiIsFoundOnAFullJdk() {
        assertTrue(FineAssist.containsToolsJar());
    }
}
