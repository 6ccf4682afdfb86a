package com.fr.ftp.client;

import com.fr.io.repository.FineFileEntry;

import java.io.InputStream;

/**
 * One logged-in connection to an FTP or SFTP host; every path is a full path on the host.
 */
public interface FineFTP {

    boolean login() throws Exception;

    /**
     * Logs in, waiting at most connectTimeout milliseconds for the connection.
     */
    boolean login(int connectTimeout) throws Exception;

    void logout();

    boolean isConnected() throws Exception;

    void disconnect() throws Exception;

    /**
     * The entry of the path, or null when there is none.
     */
    FineFileEntry getEntry(String fullPath) throws Exception;

    FineFileEntry[] lsEntries(String fullPath) throws Exception;

    /**
     * Names in the directory.
     */
    String[] ls(String fullPath) throws Exception;

    /**
     * Names of the directories in the directory.
     */
    String[] lsDir(String fullPath) throws Exception;

    InputStream get(String fullPath) throws Exception;

    void put(InputStream inputStream, String fullPath) throws Exception;

    void appendFile(String fullPath, InputStream inputStream) throws Exception;

    void rename(String originPath, String destinationPath) throws Exception;

    boolean mkdir(String fullPath) throws Exception;

    boolean rmdir(String fullPath) throws Exception;

    boolean rm(String fullPath) throws Exception;

    /**
     * Working directory.
     */
    String pwd() throws Exception;

    /**
     * Changes the working directory; false when the path is no directory.
     */
    boolean cd(String fullPath) throws Exception;

    /**
     * Status text of the path, "" when it cannot be read.
     */
    String stat(String fullPath);

    /**
     * Last modification, milliseconds since 1970.
     */
    long mdtm(String fullPath) throws Exception;

    long size(String fullPath) throws Exception;
}
