package com.fr.cache;

import com.fr.cache.store.LocalAttachStore;

/**
 * The attachment registry in use.
 */
public class AttachmentSource {

    private static volatile AttachmentStore store = new LocalAttachStore();

    /**
     * Chooses the registry when the program starts.
     */
    public static void init() {
        store = new LocalAttachStore();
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
