package com.fr.cache;

import com.fr.io.utils.ResourceIOUtils;

import java.io.InputStream;
import java.io.Serializable;

/**
 * A file kept for a while for a template or a session, such as an image or a download. Its id is
 * the name of its file. In a cluster it is shared through the state hub, so it holds where its
 * file lies, not the bytes.
 */
public class Attachment implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String type;
    private final String filename;
    private final AttachmentFileBase file;
    private final int width;
    private final int height;
    /**
     * In whole seconds, as an HTTP date (If-Modified-Since) carries it back.
     */
    private final long createTime = System.currentTimeMillis() / 1000 * 1000;

    public Attachment(String id, String type, String filename, AttachmentFileBase file, int width, int height) {
        this.id = id;
        this.type = type;
        this.filename = filename;
        this.file = file;
        this.width = width;
        this.height = height;
    }

    public String getID() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getFilename() {
        return filename;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Null when the file is gone.
     */
    public InputStream getInputStream() {
        return file.getInputStream();
    }

    /**
     * Null when the file is gone.
     */
    public byte[] getBytes() {
        return ResourceIOUtils.inputStream2Bytes(getInputStream());
    }

    /**
     * Deletes the file.
     */
    public void remove() {
        file.remove();
    }
}
