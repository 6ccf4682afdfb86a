package com.fr.cache;

import com.fr.cache.store.ClusterAttachStore;
import com.fr.cache.store.LocalAttachStore;
import com.fr.cluster.ClusterBridge;

/**
 * The attachment registry in use.
 */
public class AttachmentSource {

    private static volatile AttachmentStore store = new LocalAttachStore();

    /**
     * Chooses the registry when the program starts: in a cluster the state hub's, which every node
     * reads, else one in this JVM.
     */
    public static void init() {
        store = ClusterBridge.isClusterMode() ? new ClusterAttachStore() : new LocalAttachStore();
    }

    public static boolean hasAttachment(String id) {
        return store.hasAttachment(id);
    }

    public static void putAttachment(String id, Attachment attachment) {
        store.putAttachment(id, attachment);
    }

    public static void putDelegateAttachment(String id, Attachment attachment) {
        store.putDelegateAttachment(id, attachment);
    }

    public static Attachment getAttachment(String id) {
        return store.getAttachment(id);
    }

    public static void removeAttachment(String id) {
        store.removeAttachment(id);
    }
}
