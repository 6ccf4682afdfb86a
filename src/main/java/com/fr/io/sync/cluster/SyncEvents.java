/*
 * Holds the event that is fired once a ConsistenceEntry check concludes, either locally or from a
 * reply.
 */
package com.fr.io.sync.cluster;

import com.fr.event.BaseEvent;
import com.fr.event.Event;

public class SyncEvents {

    // 传入的Object消息是ConsistenceEntry
    public static final Event<ConsistenceEntry> CONSISTENCE_CHECKED = new BaseEvent<ConsistenceEntry>();
}
