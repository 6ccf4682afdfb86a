/*
 * Exposes an FTP server as a resource repository whose paths use "/" as the separator. Each
 * instance builds its own pool of FineFTP clients from the given config and the global pool
 * settings. Every file operation borrows a client through acquireClient, hands it to an FTPUtils
 * helper and gives it back through returnClient in a finally block. The client therefore goes back
 * to the pool whether the call succeeds or throws. shutDown clears and closes the pool; a borrow
 * after that throws IllegalStateException, which acquireClient reports as a closed pool.
 */
package com.fr.ftp.repository;

import com.fr.ftp.FTPUtils;
import com.fr.ftp.client.FineFTP;
import com.fr.ftp.config.FTPConfig;
import com.fr.ftp.pool.FineFTPClientFactory;
import com.fr.ftp.pool.FineFTPPoolConfig;
import com.fr.ftp.pool.GenericFineFTPPool;
import com.fr.io.base.exception.ConnectionException;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.base.BaseResourceRepository;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;
import com.fr.third.org.apache.commons.pool2.ObjectPool;
import com.fr.workspace.resource.ResourceIOException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.NoSuchElementException;

/**
 * FTP资源仓库
 */
public class FTPResourceRepository extends BaseResourceRepository {


    private static final String SEPARATOR = "/";
    /**
     * Each repository instance owns its pool; repositories never share clients, even when their
     * configs match.
     */
    private ObjectPool<FineFTP> clientPool;
    private FTPConfig config;

    public FTPResourceRepository(String name, String path, FTPConfig config) {
        super(name, path);
        FineFTPClientFactory factory = new FineFTPClientFactory(config);
        this.clientPool = new GenericFineFTPPool(factory, FineFTPPoolConfig.getPoolConfig());
        this.config = config;
    }

    @Override
    public String getSeparator() {
        return SEPARATOR;
    }

    @Override
    public String getIdentity() {
        return "FTP";
    }

    /**
     * 从连接池中获取连接
     *
     * @return FineFTP
     */
    private FineFTP acquireClient() {
        // Translates pool failures: IllegalStateException means the pool is closed, and
        // NoSuchElementException means no client could be supplied, for example when all maxTotal
        // clients are busy and blocking is off. Any other failure, such as an error while opening
        // a connection, becomes a ConnectionException.
        try {
            return clientPool.borrowObject();
        } catch (IllegalStateException e) {
            throw new RuntimeException("clientPool is closed!");
        } catch (NoSuchElementException e) {
            throw new RuntimeException("No FineFTP available, clientPool is exhausted!");
        } catch (Exception e) {
            throw new ConnectionException("No FineFTP available, Please check configuration or network state!");
        }
    }

    /**
     * 归还连接到连接池
     *
     * @param client FineFTP对象
     */
    private void returnClient(FineFTP client) {
        // A ConnectionException is rethrown, but every other failure while returning a client is
        // only logged. A finished operation therefore still returns its result.
        try {
            clientPool.returnObject(client);
        } catch (ConnectionException e) {
            throw e;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage());
        }
    }

    @Override
    public FineFileEntry getEntry(String path) {
        FineFTP client = acquireClient();
        // A ConnectionException is rethrown unchanged and every other exception is wrapped in
        // ResourceIOException; listEntry and read use the same pattern.
        try {
            return FTPUtils.getEntry(client, path);
        } catch (ConnectionException e) {
            throw e;
        } catch (Exception e) {
            throw new ResourceIOException(e);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public FineFileEntry[] listEntry(String path) {
        FineFTP client = acquireClient();
        try {
            return FTPUtils.lsEntries(client, path);
        } catch (ConnectionException e) {
            throw e;
        } catch (Exception e) {
            throw new ResourceIOException(e);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public InputStream read(String path) throws ResourceIOException {
        FineFTP client = acquireClient();
        try {
            return FTPUtils.read(client, path);
        } catch (ConnectionException e) {
            throw e;
        } catch (Exception e) {
            throw new ResourceIOException(e);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public String[] list(String path, Filter<String> filter) {
        FineFTP client = acquireClient();
        // Unlike getEntry, this method and the operations below catch nothing, so whatever
        // FTPUtils throws reaches the caller as thrown, after the client is returned.
        try {
            return FTPUtils.list(client, path, filter);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public boolean delete(String path) {
        FineFTP client = acquireClient();
        try {
            return FTPUtils.delete(client, path);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public boolean createFile(String path) throws ResourceIOException {
        FineFTP client = acquireClient();
        try {
            return FTPUtils.create(client, path);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public void write(String path, InputStream resourceAsStream) throws ResourceIOException {
        FineFTP client = acquireClient();
        try {
            FTPUtils.write(client, path, resourceAsStream);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public void write(String path, byte[] resourceAsBytes) throws ResourceIOException {
        // Wraps the bytes in a stream and delegates to the stream overload, which borrows and
        // returns its own client; for example, a 10-byte array is written exactly as a 10-byte
        // stream would be.
        write(path, new ByteArrayInputStream(resourceAsBytes));
    }


    @Override
    public URL getResource(String path) {
        try {
            return new URL(config.getProtocol(), config.getHost(), config.getPort(), path);
        } catch (MalformedURLException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public boolean exist(String path) {
        FineFTP client = acquireClient();
        try {
            return FTPUtils.exist(client, path);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public boolean createDirectory(String path) {
        FineFTP client = acquireClient();
        try {
            return FTPUtils.createDirectory(client, path);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public boolean isDirectory(String path) {
        FineFTP client = acquireClient();
        try {
            return FTPUtils.isDirectory(client, path);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public boolean rename(String oldPath, String newPath) throws ResourceIOException {
        FineFTP client = acquireClient();
        try {
            return FTPUtils.rename(client, oldPath, newPath);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public void appendWrite(String path, InputStream stream) throws ResourceIOException {
        FineFTP client = acquireClient();
        try {
            FTPUtils.appendWrite(client, path, stream);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public void appendWrite(String path, byte[] bytes) throws ResourceIOException {
        FineFTP client = acquireClient();
        try {
            // Borrows its own client rather than delegating to the stream overload; either way,
            // one client is used per call.
            FTPUtils.appendWrite(client, path, new ByteArrayInputStream(bytes));
        } finally {
            returnClient(client);
        }
    }

    @Override
    public long lastModified(String path) {
        FineFTP client = acquireClient();
        try {
            return FTPUtils.getModificationTime(client, path);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public long length(String fileName) {
        FineFTP client = acquireClient();
        try {
            return FTPUtils.getLength(client, fileName);
        } finally {
            returnClient(client);
        }
    }

    @Override
    public void shutDown() {
        try {
            // clear destroys the idle clients first and close then shuts the pool, so later
            // borrows fail; any exception is logged and not thrown.
            clientPool.clear();
            clientPool.close();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage());
        }
    }
}
