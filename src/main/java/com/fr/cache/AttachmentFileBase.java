package com.fr.cache;

import com.fr.cache.exception.AttachmentStoreException;

import java.io.InputStream;
import java.io.Serializable;

/**
 * Where the content of an attachment is kept.
 */
public abstract class AttachmentFileBase implements Serializable {

    public abstract void storeFile(InputStream in) throws AttachmentStoreException;

    public abstract String getFileName();

    /**
     * Null when nothing is stored.
     */
    public abstract InputStream getInputStream();

    public abstract void remove();
}
