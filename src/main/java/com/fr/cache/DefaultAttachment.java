/*
 * Keeps one attachment's content as a file under a repository directory and reads, writes and
 * deletes it through ResourceIOUtils. The object holds only the file name and the joined path, so
 * serializing it passes along where the content lies, not the bytes.
 */
package com.fr.cache;

import com.fr.cache.exception.AttachmentStoreException;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.stable.StableUtils;

import java.io.InputStream;

/**
 * An attachment file in a directory of the current resource repository, which the nodes of a
 * cluster share.
 */
public class DefaultAttachment extends AttachmentFileBase {

    private static final long serialVersionUID = 1L;

    private final String fileName;
    private final String path;

    public DefaultAttachment(String repo, String fileName) {
        this.fileName = fileName;
        // The path is joined once here, so every later call reads, writes or deletes that same
        // file.
        this.path = StableUtils.pathJoin(repo, fileName);
    }

    @Override
    public void storeFile(InputStream in) throws AttachmentStoreException {
        // Runtime write failures become the checked AttachmentStoreException, which callers of
        // storeFile have to handle.
        try {
            ResourceIOUtils.write(path, ResourceIOUtils.inputStream2Bytes(in));
        } catch (RuntimeException e) {
            throw new AttachmentStoreException(e);
        }
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public InputStream getInputStream() {
        return ResourceIOUtils.read(path);
    }

    @Override
    public void remove() {
        ResourceIOUtils.delete(path);
    }
}
