package com.fr.web.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Records the sessions that were closed because their time ran out.
 */
public class TimeoutSessionRecorder {

    private static final Set<String> ENDED = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static void addLifecycleEndSession(String sessionID) {
        ENDED.add(sessionID);
    }

    /**
     * The ids of the sessions that timed out, oldest first.
     */
    public static List<String> getLifecycleEndSessions() {
        synchronized (ENDED) {
            return new ArrayList<String>(ENDED);
        }
    }
}
