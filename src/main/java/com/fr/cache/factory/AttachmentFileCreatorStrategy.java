/*
 * Eager singleton that picks the AttachmentFileCreator the attachment factory uses: a creator set
 * through setCreator wins, otherwise the one loaded reflectively at construction.
 */
package com.fr.cache.factory;

import com.fr.stable.StableUtils;

public class AttachmentFileCreatorStrategy {

    private AttachmentFileCreator defaultCreator;

    private AttachmentFileCreator creator = null;

    private static AttachmentFileCreatorStrategy ourInstance = new AttachmentFileCreatorStrategy();

    public static AttachmentFileCreatorStrategy getInstance() {
        return ourInstance;
    }

    private AttachmentFileCreatorStrategy() {
        try {
            // If loading fails, the error is swallowed and defaultCreator stays null, so
            // getCreator returns null until a creator is set.
            defaultCreator = (AttachmentFileCreator) StableUtils.classForName("com.fr.cache.factory.DefaultAttachmentCreator").newInstance();
        } catch (Exception ex) {
            // ignore
        }
    }

    public void setCreator(AttachmentFileCreator creator) {
        this.creator = creator;
    }

    public AttachmentFileCreator getCreator() {
        return this.creator != null ? this.creator : this.defaultCreator;
    }
}
