/*
 * Implements FineFTP over an Apache Commons Net FTPClient, mapping each interface call to one
 * client command. The constructor only copies settings from FTPConfig, and each login builds a new
 * FTPClient, so every other method needs a successful login first. For get, put, rename and
 * appendFile, a false result from the client becomes a ResourceIOException, while mkdir, rmdir, rm
 * and cd pass the boolean through. Listed entries are wrapped as FineFTPFile with a full path
 * joined from the directory that was listed.
 */
package com.fr.ftp.client;

import com.fr.ftp.config.FTPConfig;
import com.fr.ftp.entry.FineFTPFile;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.workspace.resource.ResourceIOException;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FineFTPClient implements FineFTP {

    /**
     * Null until the first login; each login replaces it with a new instance.
     */
    private FTPClient client;
    private String host;
    private int port;
    /**
     * Anonymous-login defaults, kept unless the config supplies a non-empty username.
     */
    private String username = "anonymous";
    private String password = "anonymous@example.com";
    private String charset;
    private boolean passive;
    private int connectTimeout;
    private int soTimeout;
    private int dataTimeout;

    public FineFTPClient(FTPConfig config) {
        this.host = config.getHost();
        this.port = config.getPort();
        // The password is taken only together with a non-empty username; otherwise both defaults
        // stay.
        if (StringUtils.isNotEmpty(config.getUsername())) {
            this.username = config.getUsername();
            this.password = config.getPassword();
        }
        this.connectTimeout = config.getConnectTimeout();
        this.soTimeout = config.getSoTimeout();
        this.dataTimeout = config.getDataTimeout();
        this.charset = config.getCharset();
        this.passive = config.isPassive();
    }

    @Override
    public FineFileEntry[] lsEntries(String fullPath) throws Exception {
        List<FineFileEntry> entries = new ArrayList<FineFileEntry>();
        // The server returns relative names, so each is joined to fullPath to give the wrapped
        // entry its full path. No . or .. filtering happens here.
        for (FTPFile file : client.listFiles(fullPath)) {
            entries.add(new FineFTPFile(StableUtils.pathJoin(fullPath, file.getName()), file));
        }
        return entries.toArray(new FineFileEntry[0]);
    }

    @Override
    public FineFileEntry getEntry(String fullPath) throws Exception {
        FTPFile file = null;
        try {
            file = client.mlistFile(fullPath);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }

        if (file != null) {
            return new FineFTPFile(fullPath, file);
        }
        final String parent = ResourceIOUtils.getParent(fullPath);
        final String fileName = ResourceIOUtils.getName(fullPath);

        if (StringUtils.isNotEmpty(parent)) {
            FTPFile[] files = client.listFiles(parent, new FTPFileFilter() {
                @Override
                public boolean accept(FTPFile f) {
                    return f.getName().equals(fileName);
                }
            });

            if (files.length > 0) {
                // Only the first matching entry is used.
                return new FineFTPFile(fullPath, files[0]);
            }
        }
        return null;
    }

    @Override
    public InputStream get(String fullPath) throws Exception {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        InputStream result = null;
        try {
            if (!client.retrieveFile(fullPath, bytesOut)) {
                throw new ResourceIOException(StringUtils.messageFormat("Failed to read file {}", fullPath));
            }

            result = new ByteArrayInputStream(bytesOut.toByteArray());

        } finally {
            bytesOut.flush();
            bytesOut.close();
        }

        return result;
    }

    @Override
    public void put(InputStream inputStream, String fullPath) throws Exception {
        if (!client.storeFile(fullPath, inputStream)) {
            throw new ResourceIOException(StringUtils.messageFormat("Failed to write file {}", fullPath));
        }
    }

    @Override
    public void rename(String originPath, String destinationPath) throws Exception {
        if (!client.rename(originPath, destinationPath)) {
            throw new ResourceIOException(StringUtils.messageFormat("Failed to rename {} to {}", originPath, destinationPath));
        }
    }

    @Override
    public String pwd() throws Exception {
        return client.printWorkingDirectory();
    }

    @Override
    public String stat(String fullPath) {
        // An IOException gives an empty string instead of an exception.
        try {
            return client.getStatus(fullPath);
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public boolean mkdir(String fullPath) throws Exception {
        return client.makeDirectory(fullPath);
    }

    @Override
    public boolean rmdir(String fullPath) throws Exception {
        return client.removeDirectory(fullPath);
    }

    @Override
    public boolean rm(String fullPath) throws Exception {
        return client.deleteFile(fullPath);
    }

    @Override
    public String[] lsDir(String fullPath) throws Exception {
        List<String> files = new ArrayList<String>();
        FTPFile[] ftpFiles = client.listDirectories(fullPath);
        for (FTPFile ftpFile : ftpFiles) {
            files.add(ftpFile.getName());
        }
        return files.toArray(new String[0]);
    }

    @Override
    public String[] ls(String filePath) throws Exception {
        String[] result;
        FTPFile[] files = client.listFiles(filePath);
        result = new String[files.length];
        for (int i = 0; i < files.length; i ++) {
            result[i] = files[i].getName();
        }
        return result;
    }

    @Override
    public boolean cd(String fullPath) throws Exception {
        return client.changeWorkingDirectory(fullPath);
    }

    @Override
    public long mdtm(String fullPath) throws Exception {
        // Both the time and the size are read from the entry that getEntry finds.
        return getEntry(fullPath).getTimestamp();
    }

    @Override
    public long size(String fullPath) throws Exception {
        return getEntry(fullPath).getSize();
    }

    @Override
    public void appendFile(String fullPath, InputStream inputStream) throws Exception {
        if (!client.appendFile(fullPath, inputStream)) {
            throw new ResourceIOException(StringUtils.messageFormat("Failed to append file {}", fullPath));
        }
    }

    @Override
    public boolean isConnected() throws Exception {
        // The NOOP round trip detects a connection the server has dropped, which the local
        // isConnected state alone would miss.
        return client.isConnected() && client.sendNoOp();
    }

    @Override
    public void disconnect() throws Exception {
        client.disconnect();
    }

    @Override
    public boolean login() throws Exception {
        client = new FTPClient();
        client.setConnectTimeout(connectTimeout);
        client.setControlEncoding(charset);
        client.connect(host, port);
        client.setDataTimeout(dataTimeout);
        client.setSoTimeout(soTimeout);
        boolean success = client.login(username, password);
        if (success) {
            //改成传输二进制流
            client.setFileType(FTPClient.BINARY_FILE_TYPE);
            //按配置开启被动模式
            if (passive) {
                client.enterLocalPassiveMode();
            }
        }
        return success;
    }
    
	@Override
	public boolean login(int connectTimeout) throws Exception {
       client = new FTPClient();
       client.setConnectTimeout(connectTimeout);
       client.setControlEncoding(charset);
       client.connect(host, port);
       client.setDataTimeout(dataTimeout);
       client.setSoTimeout(soTimeout);
       boolean success = client.login(username, password);
       if (success) {
           //改成传输二进制流
           client.setFileType(FTPClient.BINARY_FILE_TYPE);
           //按配置开启被动模式
           if (passive) {
               client.enterLocalPassiveMode();
           }
       }
       return success;
	}

    @Override
    public void logout() {
        try {
            if (client != null) {
                client.logout();
                client.disconnect();
            }
        } catch (IOException e) {
            //  do nothing
        }
    }
}
