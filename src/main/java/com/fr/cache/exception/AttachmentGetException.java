/*
 * A checked exception that carries a cause and no message.
 */
package com.fr.cache.exception;

public class AttachmentGetException extends Exception {

    public AttachmentGetException(Throwable cause) {
        super(cause);
    }
}
