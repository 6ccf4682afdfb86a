/*
 * Pools FTP or SFTP clients, which the given factory makes, checks and logs out under the given
 * pool settings.
 */
package com.fr.ftp.pool;

import com.fr.ftp.client.FineFTP;
import com.fr.third.org.apache.commons.pool2.impl.GenericObjectPool;
import com.fr.third.org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * Pool of the clients of one FTP repository.
 */
public class GenericFineFTPPool extends GenericObjectPool<FineFTP> {

    public GenericFineFTPPool(FineFTPClientFactory factory, GenericObjectPoolConfig config) {
        super(factory, config);
    }
}
