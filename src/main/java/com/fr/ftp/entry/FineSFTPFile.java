package com.fr.ftp.entry;

import com.fr.io.repository.FineFileEntry;
import com.fr.ssh.jsch.ChannelSftp;
import com.fr.ssh.jsch.SftpATTRS;

/**
 * Entry of a file listed by an SFTP host.
 */
public class FineSFTPFile extends FineFileEntry {

    public FineSFTPFile(String path, ChannelSftp.LsEntry entry) {
        super(path);
        SftpATTRS attrs = entry.getAttrs();
        setDirectory(attrs.isDir());
        setSize(attrs.getSize());
        // SFTP gives seconds.
        setTimestamp(attrs.getMTime() * 1000L);
    }
}
