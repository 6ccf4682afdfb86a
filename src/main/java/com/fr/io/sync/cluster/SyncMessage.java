/*
 * Immutable, serializable envelope passed between nodes: an event code, a key that pairs requests
 * with their replies, an optional payload and a backup flag that the receiver passes on to
 * persist.
 */
package com.fr.io.sync.cluster;

import com.fr.io.base.arch.DiffElement;

import java.io.Serializable;

/**
 * 同步消息，发送时必须是 Serializable 的
 */
public class SyncMessage implements Serializable {

    /* 同步事件 */
    public static final int SYNC_REQ = 20;
    /**
     * Codes run from 20 to 24, and the receiver switches on them, so changing a value changes what
     * every node understands.
     */
    public static final int SYNC_ACK = 21;
    public static final int SYNC_RCV = 22;
    public static final int SYNC_DAT = 23;
    public static final int SYNC_OK  = 24;

    private final int event;
    private final String key;
    /**
     * Payload chosen by the senders, such as a DiffElement, a list of them, a ConsistenceEntry or
     * a ResourceArchitectureProvider; it may be null.
     */
    private final Serializable data;
    private final boolean requireBackup;

    public SyncMessage(int event, String key, Serializable data) {
        // The three-argument form sets requireBackup to false.
        this(event, key, data, false);
    }

    public SyncMessage(int event, String key, Serializable data, boolean requireBackup) {
        this.event = event;
        this.key = key;
        this.data = data;
        this.requireBackup = requireBackup;
    }

    public int getEvent() {
        return event;
    }

    public String getKey() {
        return key;
    }

    public Serializable getData() {
        return data;
    }

    public boolean isRequireBackup() {
        return requireBackup;
    }

    /**
     * Unknown codes yield an empty name rather than failing.
     */
    public String getEventName() {
        switch (getEvent()) {
            case SYNC_REQ:
                return "SYNC_REQ";
            case SYNC_ACK:
                return "SYNC_ACK";
            case SYNC_RCV:
                return "SYNC_RCV";
            case SYNC_DAT:
                return "SYNC_DAT";
            case SYNC_OK:
                return "SYNC_OK";
            default:
                return "";
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SyncMessage{");
        sb.append("event=").append(getEventName());
        // Only the diff's type name is printed, never the payload bytes or other data.
        if (data instanceof DiffElement) {
            sb.append(", diff=").append(((DiffElement)data).getTypeName());
        }
        sb.append(", key='").append(key).append('\'');
        sb.append(", requireBackup=").append(requireBackup);
        sb.append('}');
        return sb.toString();
    }
}
