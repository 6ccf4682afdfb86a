package com.fr.base;

import javax.activation.DataSource;
import javax.activation.FileTypeMap;
import javax.mail.util.ByteArrayDataSource;

/**
 * A file sent with a mail, as an attachment or as an inline image.
 */
public class EmailAttachment {

    private final String fileName;
    private final byte[] data;

    public EmailAttachment(String fileName, byte[] data) {
        this.fileName = fileName;
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The content, typed by the extension of the file name.
     */
    public DataSource getByteArrayDataSource() {
        ByteArrayDataSource source = new ByteArrayDataSource(data, FileTypeMap.getDefaultFileTypeMap().getContentType(fileName));
        source.setName(fileName);
        return source;
    }
}
