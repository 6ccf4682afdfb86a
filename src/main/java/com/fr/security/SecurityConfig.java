/*
 * Keeps four strings in the configuration store, all empty at first. initialize fills any that are
 * still empty. Both key strings come from one generated key pair, and each HMAC secret is 32
 * random bytes turned into hex. Stored values are left alone, so the keys stay the same across
 * restarts. getInstance caches the object from ConfigContext.
 */
package com.fr.security;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.stable.StringUtils;

import java.security.KeyPair;
import java.security.SecureRandom;

/**
 * The server's own keys: the Base64 RSA key pair that SecurityToolbox encrypts with, and the
 * HMAC secrets. They are made on the first start and kept from then on.
 */
public class SecurityConfig extends DefaultConfiguration {

    /**
     * Length in bytes of each random HMAC secret before it is hex-encoded.
     */
    private static final int SECRET_BYTES = 32;

    @Identifier("publicKey")
    private Conf<String> publicKey = Holders.simple(StringUtils.EMPTY);

    @Identifier("privateKey")
    private Conf<String> privateKey = Holders.simple(StringUtils.EMPTY);

    @Identifier("privateSHA256Key")
    private Conf<String> privateSHA256Key = Holders.simple(StringUtils.EMPTY);

    @Identifier("privateSHA256TokenKey")
    private Conf<String> privateSHA256TokenKey = Holders.simple(StringUtils.EMPTY);

    private volatile static SecurityConfig config = null;

    public static SecurityConfig getInstance() {
        if (config == null) {
            config = ConfigContext.getConfigInstance(SecurityConfig.class);
        }
        return config;
    }

    @Override
    protected void initialize() {
        // Both halves are remade together when either is empty, so the stored public and private
        // key come from the same pair.
        if (StringUtils.isEmpty(publicKey.get()) || StringUtils.isEmpty(privateKey.get())) {
            try {
                KeyPair keyPair = SecurityToolbox.getKeyPair();
                publicKey.set(SecurityToolbox.getPublicKey(keyPair));
                privateKey.set(SecurityToolbox.getPrivateKey(keyPair));
            } catch (Exception e) {
                // A failure to make keys stops initialization instead of leaving the config
                // without keys.
                throw new IllegalStateException(e);
            }
        }
        // Each secret is checked on its own, so one can be created while the other is kept.
        if (StringUtils.isEmpty(privateSHA256Key.get())) {
            privateSHA256Key.set(newSecret());
        }
        if (StringUtils.isEmpty(privateSHA256TokenKey.get())) {
            privateSHA256TokenKey.set(newSecret());
        }
    }

    private static String newSecret() {
        byte[] secret = new byte[SECRET_BYTES];
        // Fills the whole array from a new SecureRandom on each call.
        new SecureRandom().nextBytes(secret);
        return SecurityToolbox.byteArrayToHexString(secret);
    }

    public String getPublicKey() {
        return publicKey.get();
    }

    public String getPrivateKey() {
        return privateKey.get();
    }

    public String getPrivateSHA256Key() {
        return privateSHA256Key.get();
    }

    public String getPrivateSHA256TokenKey() {
        return privateSHA256TokenKey.get();
    }
}
