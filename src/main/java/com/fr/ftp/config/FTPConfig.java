package com.fr.ftp.config;

import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.io.config.CommonRepoConfig;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.GetConfig;
import com.fr.io.context.info.SetConfig;

/**
 * Repository settings for the "FTP" protocol. Each Conf field is stored under the key named by its
 * Identifier and is read and written through the matching GetConfig/SetConfig pair.
 */
public class FTPConfig extends CommonRepoConfig {

    @Identifier("privateKey")
    private Conf<String> privateKey = Holders.simple("");
    @Identifier("passPhrase")
    private Conf<String> passPhrase = Holders.simple("");
    @Identifier("connectTimeout")
    private Conf<Integer> connectTimeout = Holders.simple(30000);
    @Identifier("passive")
    private Conf<Boolean> passive = Holders.simple(true);
    /**
     * 读数据的超时时间
     */
    @Identifier("soTimeout")
    private Conf<Integer> soTimeout = Holders.simple(30000);
    /**
     * data操作超时时间
     */
    @Identifier("dataTimeout")
    private Conf<Integer> dataTimeout = Holders.simple(30000);

    /**
     * Every new instance starts as protocol "FTP" on port 21. The field defaults hold until set:
     * 30000 for each timeout, passive mode on, and an empty private key and passphrase.
     */
    public FTPConfig() {
        super("FTP");
        this.setProtocol("FTP");
        this.setPort(21);
    }

    /**
     * Returns whether remote passive mode should be used.
     * The default value for this property is <code>true</code>.
     */
    @GetConfig("passive")
    public boolean isPassive() {
        return passive.get();
    }

    /**
     * Sets whether remote passive mode should be used.
     * The default value for this property is <code>true</code>.
     */
    @SetConfig("passive")
    public void setPassive(boolean passive) {
        this.passive.set(passive);
    }

    @GetConfig("soTimeout")
    public int getSoTimeout() {
        return soTimeout.get();
    }

    @SetConfig("soTimeout")
    public void setSoTimeout(Integer soTimeout) {
        this.soTimeout.set(soTimeout);
    }

    @GetConfig("dataTimeout")
    public int getDataTimeout() {
        return dataTimeout.get();
    }

    @SetConfig("dataTimeout")
    public void setDataTimeout(int dataTimeout) {
        this.dataTimeout.set(dataTimeout);
    }

    @GetConfig("connectTimeout")
    public int getConnectTimeout() {
        return connectTimeout.get();
    }

    @SetConfig("connectTimeout")
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout.set(connectTimeout);
    }

    @GetConfig("privateKey")
    public String getPrivateKey() {
        return privateKey.get();
    }

    @SetConfig("privateKey")
    public void setPrivateKey(String privateKey) {
        this.privateKey.set(privateKey);
    }

    @GetConfig("passPhrase")
    public String getPassPhrase() {
        return passPhrase.get();
    }

    @SetConfig("passPhrase")
    public void setPassPhrase(String passPhrase) {
        this.passPhrase.set(passPhrase);
    }

    /**
     * The private key, passphrase and connect timeout holders are replaced with their own clones,
     * so setting them on the copy goes to holders separate from this instance's.
     */
    @Override
    public FTPConfig clone() throws CloneNotSupportedException {
        FTPConfig config = (FTPConfig) super.clone();
        config.privateKey = (Conf<String>) this.privateKey.clone();
        config.passPhrase = (Conf<String>) this.passPhrase.clone();
        config.connectTimeout = (Conf<Integer>) this.connectTimeout.clone();
        return config;
    }

    /**
     * The base class refreshes first. Then the stored FTP config for this id is looked up and its
     * private key, passphrase, passive mode and timeouts are copied in. If no config is found, only
     * the base update applies.
     */
    @Override
    public void update(String id) {
        super.update(id);
        // The cast relies on the config registered under "FTP" for this id being an FTPConfig.
        FTPConfig newRepoConfig = (FTPConfig)ResourceModuleContext.getRepoConfig("FTP", id);
        if (newRepoConfig != null) {
            this.setPrivateKey(newRepoConfig.getPrivateKey());
            this.setPassPhrase(newRepoConfig.getPassPhrase());
            this.setConnectTimeout(newRepoConfig.getConnectTimeout());
            this.setPassive(newRepoConfig.isPassive());
            this.setSoTimeout(newRepoConfig.getSoTimeout());
            this.setDataTimeout(newRepoConfig.getDataTimeout());
        }
    }
}
