package com.fr.ftp.entry;

import com.fr.io.repository.FineFileEntry;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Entry of a file listed by an FTP host.
 */
public class FineFTPFile extends FineFileEntry {

    public FineFTPFile(String path, FTPFile file) {
        super(path);
        setDirectory(file.isDirectory());
        setSize(file.getSize());
        // A listing may leave out the time of an entry.
        if (file.getTimestamp() != null) {
            setTimestamp(file.getTimestamp().getTimeInMillis());
        }
    }
}
