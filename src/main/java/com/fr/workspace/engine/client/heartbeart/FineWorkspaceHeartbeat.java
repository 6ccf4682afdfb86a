/*
 * Runs the server side of the heartbeat, keeping in a concurrent map the time each connection last
 * beat. beat adds or refreshes an entry and close removes it. start schedules a sweep every 10 s,
 * the first 10 s after start, that removes stale entries. stop shuts the sweeper down and forgets
 * every connection, and it needs start to have run first, since it uses the executor that start
 * makes.
 */
package com.fr.workspace.engine.client.heartbeart;

import com.fr.concurrent.NamedThreadFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.workspace.connect.WorkspaceConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Server side of the heartbeat: remembers when each remote connection last beat, and while
 * started closes the connections that missed three beats.
 */
public class FineWorkspaceHeartbeat implements WorkspaceHeartbeat {

    private static final int INTERVAL = 10000;
    private static final int MISSED_BEATS = 3;

    /**
     * A ConcurrentHashMap lets the sweep walk the entries and remove some while beats arrive on
     * other threads.
     */
    private final Map<WorkspaceConnection, Long> lastBeats = new ConcurrentHashMap<WorkspaceConnection, Long>();
    private ScheduledExecutorService sweeper;

    @Override
    public synchronized void start() {
        sweeper = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("WorkspaceHeartbeat"));
        sweeper.scheduleWithFixedDelay(this::closeSilent, INTERVAL, INTERVAL, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stop() {
        sweeper.shutdownNow();
        lastBeats.clear();
    }

    @Override
    public int getInterval() {
        return INTERVAL;
    }

    @Override
    public void beat(WorkspaceConnection connection) {
        lastBeats.put(connection, System.currentTimeMillis());
    }

    @Override
    public void close(WorkspaceConnection connection) {
        lastBeats.remove(connection);
    }

    private void closeSilent() {
        // With 10000 ms and 3 beats the cutoff is now minus 30000 ms, so an entry last beaten 31 s
        // ago is removed and one beaten 29 s ago stays. The long cast keeps the product from
        // overflowing an int.
        long oldest = System.currentTimeMillis() - (long) INTERVAL * MISSED_BEATS;
        for (Map.Entry<WorkspaceConnection, Long> entry : lastBeats.entrySet()) {
            if (entry.getValue() < oldest) {
                FineLoggerFactory.getLogger().info("Workspace connection {} missed its heartbeat and is closed.", entry.getKey());
                close(entry.getKey());
            }
        }
    }
}
