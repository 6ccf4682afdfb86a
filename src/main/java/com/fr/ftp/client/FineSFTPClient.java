/*
 * Implements FineFTP over an SSH session and an SFTP channel from the bundled JSch library. The
 * constructor copies the settings and derives a host:port name for registering a private key.
 * login opens the session and then the channel, and every file method uses channelSftp afterwards,
 * so login must succeed first. mkdir, rmdir, rm and cd turn an SftpException into false, while
 * put, get, rename and the listing calls let it propagate. The listing methods drop . and ..
 * entries, and getEntry, mdtm and size find a single entry by listing its parent directory.
 */
package com.fr.ftp.client;

import com.fr.ftp.config.FTPConfig;
import com.fr.ftp.entry.FineSFTPFile;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.ssh.jsch.Channel;
import com.fr.ssh.jsch.ChannelSftp;
import com.fr.ssh.jsch.JSch;
import com.fr.ssh.jsch.JSchException;
import com.fr.ssh.jsch.Session;
import com.fr.ssh.jsch.SftpException;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class FineSFTPClient implements FineFTP {

    private ChannelSftp channelSftp;

    private Session sshSession;
    private String host;
    private int port;
    private String username;
    private String password;
    private String privateKey;
    private String passPhrase;
    private int connectTimeout;
    /**
     * Name under which the private key is registered with JSch. It is computed once in the
     * constructor, so later setHost or setPort calls do not change it.
     */
    private String keyIdentity;


    public FineSFTPClient(FTPConfig config) {
        this.host = config.getHost();
        this.port = config.getPort();
        this.username = config.getUsername();
        this.password = config.getPassword();
        this.privateKey = config.getPrivateKey();
        this.passPhrase = config.getPassPhrase();
        this.connectTimeout = config.getConnectTimeout();
        this.keyIdentity = createIdentity();
    }

    private String createIdentity() {
        // Example: host sftp-host with port 22 gives "sftp-host:22".
        return host.concat(":").concat(String.valueOf(port));
    }

    /**
     * These setters only affect the next login; a session that is already open keeps its settings.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public void setPassPhrase(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

	@Override
	public boolean login(int connectTimeout) throws JSchException {
	    // A value of zero or less keeps the configured timeout; a positive value replaces it for
	    // this and all later logins.
	    if (connectTimeout > 0) {
	    	this.connectTimeout = connectTimeout;
		}
	    return login();
	}
	    
    @Override
    public boolean login() throws JSchException {
        try {
            JSch jsch = new JSch();
            // The key is added only when privateKey is non-empty, and passPhrase must then be
            // non-null because getBytes is called on it.
            if (StringUtils.isNotEmpty(privateKey)) {
                jsch.addIdentity(keyIdentity, privateKey.getBytes(), null, passPhrase.getBytes());
            }
            sshSession = jsch.getSession(username, host, port);
            sshSession.setConfig("StrictHostKeyChecking", "no");
            // The password is set even when a key was added, so the server may accept either
            // credential.
            sshSession.setPassword(password);
            // The timeout is set before connect so that it covers the connection attempt.
            sshSession.setTimeout(connectTimeout);
            sshSession.connect();
            Channel channel = sshSession.openChannel("sftp");
            channel.connect();
            channelSftp = (ChannelSftp) channel;
            return channelSftp.isConnected();
        } catch (JSchException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void logout() {
        if (channelSftp != null && channelSftp.isConnected()) {
            channelSftp.disconnect();
        }
        if (sshSession != null && sshSession.isConnected()) {
            sshSession.disconnect();
        }
    }

    @Override
    public void put(InputStream inputStream, String fullPath) throws SftpException {
        channelSftp.put(inputStream, fullPath);
    }

    /**
     * 先列出父目录，再按名字查找对应的条目
     * @return 返回文件对象，找不到时返回null
     */
    @Override
    public FineFileEntry getEntry(String fullPath) throws Exception {
        String parent = ResourceIOUtils.getParent(fullPath);
        String name = ResourceIOUtils.getName(fullPath);
        // The whole parent directory is listed even to find one entry, and names must match
        // exactly.
        Vector<ChannelSftp.LsEntry> lsFiles = channelSftp.ls(parent);
        if (!lsFiles.isEmpty()) {
            for (ChannelSftp.LsEntry entry : lsFiles) {
                if (entry.getFilename().equals(name)) {
                    return new FineSFTPFile(fullPath, entry);
                }
            }
        }
        return null;
    }

    @Override
    public FineFileEntry[] lsEntries(String fullPath) throws Exception {
        List<FineFileEntry> entries = new ArrayList<FineFileEntry>();
        // Each kept name is joined to fullPath so that the wrapped entry carries its full path.
        Vector<ChannelSftp.LsEntry> fileAndFolderList = channelSftp.ls(fullPath);
        for (ChannelSftp.LsEntry entry : fileAndFolderList) {
            if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                entries.add(new FineSFTPFile(StableUtils.pathJoin(fullPath, entry.getFilename()), entry));
            }
        }
        return entries.toArray(new FineFileEntry[0]);
    }

    @Override
    public InputStream get(String fullPath) throws SftpException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        channelSftp.get(fullPath, bos);
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        try {
            bos.close();
        } catch (IOException e) {
        }

        return bis;
    }

    @Override
    public String[] ls(String path) throws SftpException {
        // The HashSet removes duplicate names and gives them no defined order.
        Set<String> set = new HashSet<String>();
        Vector<ChannelSftp.LsEntry> fileAndFolderList = channelSftp.ls(path);
        for (ChannelSftp.LsEntry entry : fileAndFolderList) {
            if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                set.add(entry.getFilename());
            }
        }
        return set.toArray(new String[0]);
    }

    @Override
    public void rename(String fullPath, String destPath) throws SftpException {
        channelSftp.rename(fullPath, destPath);
    }

    @Override
    public boolean rm(String fullPath) throws Exception {
        // Failure is reported as false, matching the boolean that FTPUtils.delete combines across
        // children.
        try {
            channelSftp.rm(fullPath);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    @Override
    public long mdtm(String fullPath) throws Exception {
        return getEntry(fullPath).getTimestamp();
    }

    @Override
    public long size(String fullPath) throws Exception {
        return getEntry(fullPath).getSize();
    }

    @Override
    public String stat(String fullPath) {
        try {
            // Returns the string form of the remote attributes, or an empty string when stat
            // fails.
            return channelSftp.stat(fullPath).toString();
        } catch (SftpException e) {
            return "";
        }
    }

    @Override
    public String[] lsDir(String fullPath) throws Exception {
        Set<String> set = new HashSet<String>();
        Vector<ChannelSftp.LsEntry> fileAndFolderList = channelSftp.ls(fullPath);
        for (ChannelSftp.LsEntry entry : fileAndFolderList) {
            // Only entries whose listed attributes mark them as directories are kept.
            if (entry.getAttrs().isDir()) {
                if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
                    set.add(entry.getFilename());
                }
            }
        }
        return set.toArray(new String[0]);
    }

    @Override
    public boolean rmdir(String fullPath) throws SftpException {
        try {
            channelSftp.rmdir(fullPath);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    /**
     * mkdir不递归创建目录,上一级目录不存在时创建失败,返回false
     */
    @Override
    public boolean mkdir(String fullPath) throws SftpException {
        try {
            // Any SftpException gives false; FTPUtils.createDirectory then creates the parent and
            // retries.
            channelSftp.mkdir(fullPath);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    @Override
    public String pwd() throws SftpException {
        return channelSftp.pwd();
    }

    @Override
    public boolean cd(String path) throws SftpException {
        try {
            // Later relative paths resolve against the directory set here, and a failure gives
            // false, which FTPUtils.isDirectory reads as not a directory.
            channelSftp.cd(path);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    @Override
    public void appendFile(String fullPath, InputStream inputStream) throws Exception {
        // APPEND mode adds the stream's bytes to the end of the remote file instead of overwriting
        // it.
        channelSftp.put(inputStream, fullPath, ChannelSftp.APPEND);
    }

    @Override
    public boolean isConnected() {
        // Checks only the channel, not the session, and needs a prior login because channelSftp is
        // null until then.
        return channelSftp.isConnected();
    }

    @Override
    public void disconnect() {
        channelSftp.disconnect();
    }
}
