package com.fr.ftp.repository;

import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.ftp.config.FTPConfig;
import com.fr.io.context.info.RepositoryProfile;

/**
 * Profile of an FTP or SFTP repository; its settings are stored with it.
 */
public class FTPRepositoryProfile extends RepositoryProfile<FTPConfig> {

    @Identifier("config")
    private Conf<FTPConfig> config = Holders.obj(null, FTPConfig.class);

    @Override
    public FTPConfig getConfig() {
        return config.get();
    }

    @Override
    public void setConfig(FTPConfig config) {
        this.config.set(config);
    }
}
