/*
 * The checked wrapper that DefaultAttachment.storeFile throws when writing its file fails.
 */
package com.fr.cache.exception;

public class AttachmentStoreException extends Exception {

    public AttachmentStoreException(Throwable cause) {
        super(cause);
    }
}
