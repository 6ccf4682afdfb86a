package com.fr.ftp.pool;

import com.fr.ftp.client.FineFTP;
import com.fr.ftp.client.FineFTPClient;
import com.fr.ftp.client.FineSFTPClient;
import com.fr.ftp.config.FTPConfig;
import com.fr.io.base.exception.ConnectionException;
import com.fr.third.org.apache.commons.pool2.BasePooledObjectFactory;
import com.fr.third.org.apache.commons.pool2.PooledObject;
import com.fr.third.org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Makes logged-in clients for one FTP config: SFTP clients when its protocol is "SFTP", FTP
 * clients otherwise.
 */
public class FineFTPClientFactory extends BasePooledObjectFactory<FineFTP> {

    private final FTPConfig config;

    public FineFTPClientFactory(FTPConfig config) {
        this.config = config;
    }

    /**
     * A client that cannot log in is closed and the making fails, so that a pool lends only
     * logged-in clients and a config check sees the failure. An SFTP client reports an unreachable
     * host only as a failed login, so the failure is a lost connection to the repository.
     */
    @Override
    public FineFTP create() throws Exception {
        FineFTP client = "SFTP".equalsIgnoreCase(config.getProtocol()) ? new FineSFTPClient(config) : new FineFTPClient(config);
        if (!client.login(config.getConnectTimeout())) {
            client.logout();
            throw new ConnectionException("Failed to log in to " + config.getHost() + ":" + config.getPort());
        }
        return client;
    }

    @Override
    public PooledObject<FineFTP> wrap(FineFTP client) {
        return new DefaultPooledObject<FineFTP>(client);
    }

    /**
     * The pooled object may hold no client, when making one failed.
     */
    @Override
    public void destroyObject(PooledObject<FineFTP> pooled) throws Exception {
        if (pooled.getObject() != null) {
            pooled.getObject().logout();
        }
    }

    @Override
    public boolean validateObject(PooledObject<FineFTP> pooled) {
        try {
            return pooled.getObject().isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
