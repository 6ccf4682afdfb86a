package com.fr.io.config;

import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.utils.UniqueKey;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.GetConfig;
import com.fr.io.context.info.SetConfig;

/**
 * Settings of a repository on a remote host: protocol, host, port, user, password and the
 * charset of file names. Kept in the profile of the repository; a copy is a deep copy.
 */
public class CommonRepoConfig extends UniqueKey implements RepositoryConfig {

    /**
     * The identity of the repository factory these settings belong to, e.g. "FTP".
     */
    private final String identity;

    @Identifier("protocol")
    private Conf<String> protocol = Holders.simple("");
    @Identifier("host")
    private Conf<String> host = Holders.simple("");
    @Identifier("port")
    private Conf<Integer> port = Holders.simple(0);
    @Identifier("username")
    private Conf<String> username = Holders.simple("");
    @Identifier("password")
    private Conf<String> password = Holders.simple("");
    @Identifier("charset")
    private Conf<String> charset = Holders.simple("UTF-8");

    public CommonRepoConfig(String identity) {
        this.identity = identity;
    }

    @GetConfig("protocol")
    public String getProtocol() {
        return protocol.get();
    }

    @SetConfig("protocol")
    public void setProtocol(String protocol) {
        this.protocol.set(protocol);
    }

    @GetConfig("host")
    public String getHost() {
        return host.get();
    }

    @SetConfig("host")
    public void setHost(String host) {
        this.host.set(host);
    }

    @GetConfig("port")
    public int getPort() {
        return port.get();
    }

    @SetConfig("port")
    public void setPort(int port) {
        this.port.set(port);
    }

    @GetConfig("username")
    public String getUsername() {
        return username.get();
    }

    @SetConfig("username")
    public void setUsername(String username) {
        this.username.set(username);
    }

    @GetConfig("password")
    public String getPassword() {
        return password.get();
    }

    @SetConfig("password")
    public void setPassword(String password) {
        this.password.set(password);
    }

    @GetConfig("charset")
    public String getCharset() {
        return charset.get();
    }

    @SetConfig("charset")
    public void setCharset(String charset) {
        this.charset.set(charset);
    }

    /**
     * Takes the settings now given to the factory for the repository, if it has any.
     */
    @Override
    public void update(String repoName) {
        CommonRepoConfig config = (CommonRepoConfig) ResourceModuleContext.getRepoConfig(identity, repoName);
        if (config != null) {
            this.protocol.set(config.getProtocol());
            this.host.set(config.getHost());
            this.port.set(config.getPort());
            this.username.set(config.getUsername());
            this.password.set(config.getPassword());
            this.charset.set(config.getCharset());
        }
    }
}
