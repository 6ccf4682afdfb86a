/*
 * Holds the SMTP settings as holder fields, each with a default, in the table named after this
 * class. Getters and setters pass straight to each holder, which reads and writes the store when
 * bound and memory otherwise. getInstance hands out one shared instance obtained from
 * ConfigContext.
 */
package com.fr.config;

import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.stable.StringUtils;

/**
 * The settings of the SMTP server that mail is sent through.
 */
public class EmailServerConfig extends DefaultConfiguration {

    /**
     * Cached result of getInstance; volatile so that a thread sees the instance another thread
     * stored.
     */
    private static volatile EmailServerConfig config = null;

    @Identifier("mailHost")
    private Conf<String> mailHost = Holders.simple(StringUtils.EMPTY);

    /**
     * Held as text, so the default is the string "25" and any value is stored exactly as written.
     */
    @Identifier("port")
    private Conf<String> port = Holders.simple("25");

    /**
     * "TLS", "SSL", or empty for none.
     */
    @Identifier("encryptionMethod")
    private Conf<String> encryptionMethod = Holders.simple(StringUtils.EMPTY);

    @Identifier("user")
    private Conf<String> user = Holders.simple(StringUtils.EMPTY);

    /**
     * sensitive marks the stored password as secret; the getter still returns it as stored.
     */
    @Identifier(value = "password", sensitive = true)
    private Conf<String> password = Holders.simple(StringUtils.EMPTY);

    @Identifier("fromEmailAddress")
    private Conf<String> fromEmailAddress = Holders.simple(StringUtils.EMPTY);

    public static EmailServerConfig getInstance() {
        if (config == null) {
            config = ConfigContext.getConfigInstance(EmailServerConfig.class);
        }
        return config;
    }

    public String getMailHost() {
        return mailHost.get();
    }

    public void setMailHost(String mailHost) {
        this.mailHost.set(mailHost);
    }

    public String getPort() {
        return port.get();
    }

    public void setPort(String port) {
        this.port.set(port);
    }

    public String getEncryptionMethod() {
        return encryptionMethod.get();
    }

    public void setEncryptionMethod(String encryptionMethod) {
        this.encryptionMethod.set(encryptionMethod);
    }

    public String getUser() {
        return user.get();
    }

    public void setUser(String user) {
        this.user.set(user);
    }

    public String getPassword() {
        return password.get();
    }

    public void setPassword(String password) {
        this.password.set(password);
    }

    public String getFromEmailAddress() {
        return fromEmailAddress.get();
    }

    public void setFromEmailAddress(String fromEmailAddress) {
        this.fromEmailAddress.set(fromEmailAddress);
    }

    /**
     * Mail can be sent once a server and the address to send from are set.
     */
    public boolean isEmailConfigValid() {
        return StringUtils.isNotBlank(getMailHost()) && StringUtils.isNotBlank(getFromEmailAddress());
    }
}
