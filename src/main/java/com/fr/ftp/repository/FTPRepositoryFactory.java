/*
 * Plugs the FTP storage type into the repository framework under the name "FTP". It declares
 * FTPConfig and FTPRepositoryProfile as its config and profile classes and builds
 * FTPResourceRepository instances from a config. It checks a config by opening one client and then
 * closing it. A single shared instance is created lazily.
 */
package com.fr.ftp.repository;

import com.fr.ftp.client.FineFTP;
import com.fr.ftp.config.FTPConfig;
import com.fr.ftp.pool.FineFTPClientFactory;
import com.fr.io.base.provider.RepositoryFactoryProvider;
import com.fr.io.base.provider.impl.ConfigRepositoryFactory;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.io.repository.ResourceRepository;
import com.fr.third.org.apache.commons.pool2.impl.DefaultPooledObject;

public class FTPRepositoryFactory extends ConfigRepositoryFactory<FTPConfig> {

    /**
     * Marked volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile RepositoryFactoryProvider instance;

    public static RepositoryFactoryProvider getInstance() {
        if (instance == null) {
            synchronized (FTPRepositoryFactory.class) {
                if (instance == null) {
                    instance = new FTPRepositoryFactory();
                }
            }
        }
        return instance;
    }

    private FTPRepositoryFactory() {
        super("FTP");
    }

    @Override
    public Class<? extends RepositoryProfile<FTPConfig>> getProfileClass() {
        return FTPRepositoryProfile.class;
    }

    @Override
    public Class<FTPConfig> getConfigClass() {
        return FTPConfig.class;
    }

    @Override
    public boolean verifyConfig(FTPConfig conf) {
        // Builds one client directly from the factory, outside any pool, and returns false if
        // creating it throws for any reason.
        FineFTPClientFactory factory = new FineFTPClientFactory(conf);
        FineFTP fineFTP = null;
        boolean result = true;
        try {
            fineFTP = factory.makeObject().getObject();
        } catch (Exception e) {
            result = false;
        } finally {
            try {
                // Runs whether or not creation succeeded, so fineFTP may still be null here; any
                // error from destroying the client is ignored, leaving the result to depend only
                // on creation.
                factory.destroyObject(new DefaultPooledObject<FineFTP>(fineFTP));
            } catch (Exception e) {
                // do nothing
            }
        }

        return result;
    }

    @Override
    public ResourceRepository produce(String repoName, String workRoot, FTPConfig config) {
        return new FTPResourceRepository(repoName, workRoot, config);
    }

}
