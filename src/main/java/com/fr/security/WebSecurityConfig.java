/*
 * Holds web security switches and limits as Conf holders made with Holders.simple, each tagged
 * with an @Identifier name, and exposes them through plain getters and setters. Callers reach a
 * single shared instance through getInstance, which asks ConfigContext for it once and caches it.
 * Getters unwrap the current holder value and setters replace it, so defaults apply until a setter
 * runs.
 */
package com.fr.security;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.stable.FileTypeInspector;

public class WebSecurityConfig extends DefaultConfiguration {

    /**
     * Off by default; its identifier is securityCookie, not the field name.
     */
    @Identifier("securityCookie")
    private Conf<Boolean> securityCookieEnabled = Holders.simple(false);

    @Identifier("fileVerificationEnabled")
    private Conf<Boolean> fileVerificationEnabled = Holders.simple(true);

    /**
     * Kept as the int code of a FileTypeInspector, defaulting to the white-list inspector's code;
     * getFileInspector turns it back into a FileTypeInspector.
     */
    @Identifier("fileInspectorType")
    private Conf<Integer> fileInspectorType = Holders.simple(FileTypeInspector.WHITE_LIST.getType());

    @Identifier("remoteEvaluateLimitEnabled")
    private Conf<Boolean> remoteEvaluateLimitEnabled = Holders.simple(true);

    /**
     * Off by default, unlike most switches here, which default to true.
     */
    @Identifier("loginValidateStrict")
    private Conf<Boolean> loginValidateStrict = Holders.simple(false);

    @Identifier("rateLimitEnabled")
    private Conf<Boolean> rateLimitEnabled = Holders.simple(true);

    /**
     * Length of the rate-limit window, 60 by default; its unit is set by the code that reads it.
     */
    @Identifier("rateLimitUnitTime")
    private Conf<Long> rateLimitUnitTime = Holders.simple(60L);

    /**
     * Count allowed per rateLimitUnitTime window, 200 by default.
     */
    @Identifier("rateLimitCount")
    private Conf<Integer> rateLimitCount = Holders.simple(200);

    @Identifier("httpHeadersEnabled")
    private Conf<Boolean> httpHeadersEnabled = Holders.simple(true);

    @Identifier("xssProtectionEnabled")
    private Conf<Boolean> xssProtectionEnabled = Holders.simple(true);

    @Identifier("frameOptionsEnabled")
    private Conf<Boolean> frameOptionsEnabled = Holders.simple(true);

    @Identifier("contentTypeOptionsEnabled")
    private Conf<Boolean> contentTypeOptionsEnabled = Holders.simple(true);

    @Identifier("contentSecurityPolicyEnabled")
    private Conf<Boolean> contentSecurityPolicyEnabled = Holders.simple(true);

    @Identifier("cacheControlEnabled")
    private Conf<Boolean> cacheControlEnabled = Holders.simple(true);


    /**
     * Cached instance; volatile so a value stored by one thread is visible to others.
     */
    private volatile static WebSecurityConfig config = null;

    /**
     * Fetches the instance from ConfigContext on first use and returns the cached one afterwards.
     */
    public static WebSecurityConfig getInstance() {
        if(config == null) {
            config = ConfigContext.getConfigInstance(WebSecurityConfig.class);
        }
        return config;
    }

    public boolean isSecurityCookieEnabled() {
        return securityCookieEnabled.get();
    }

    public void setSecurityCookieEnabled(boolean securityCookieEnabled) {
        this.securityCookieEnabled.set(securityCookieEnabled);
    }

    public boolean isFileVerificationEnabled() {
        return fileVerificationEnabled.get();
    }

    public void setFileVerificationEnabled(boolean enabled) {
        this.fileVerificationEnabled.set(enabled);
    }

    public boolean isRemoteEvaluateLimitEnabled() {
        return remoteEvaluateLimitEnabled.get();
    }

    public void setRemoteEvaluateLimitEnabled(boolean remoteEvaluateLimitEnabled) {
        this.remoteEvaluateLimitEnabled.set(remoteEvaluateLimitEnabled);
    }

    public boolean isHttpHeadersEnabled() {
        return httpHeadersEnabled.get();
    }

    public void setHttpHeadersEnabled(boolean httpHeadersEnabled) {
        this.httpHeadersEnabled.set(httpHeadersEnabled);
    }

    public boolean isXssProtectionEnabled() {
        return xssProtectionEnabled.get();
    }

    public void setXssProtectionEnabled(boolean enabled) {
        this.xssProtectionEnabled.set(enabled);
    }

    public boolean isFrameOptionsEnabled() {
        return frameOptionsEnabled.get();
    }

    public void setFrameOptionsEnabled(boolean enabled) {
        this.frameOptionsEnabled.set(enabled);
    }

    public boolean isContentTypeOptionsEnabled() {
        return contentTypeOptionsEnabled.get();
    }

    public void setContentTypeOptionsEnabled(boolean enabled) {
        this.contentTypeOptionsEnabled.set(enabled);
    }

    public boolean isContentSecurityPolicyEnabled() {
        return contentSecurityPolicyEnabled.get();
    }

    public void setContentSecurityPolicyEnabled(boolean enabled) {
        this.contentSecurityPolicyEnabled.set(enabled);
    }

    public boolean isCacheControlEnabled() {
        return cacheControlEnabled.get();
    }

    /**
     * Stores the cache-control flag that isCacheControlEnabled() returns.
     */
    public void isCacheControlEnabled(boolean enabled) {
        this.cacheControlEnabled.set(enabled);
    }

    /**
     * Returns whether rate limiting is on, true by default.
     */
    public boolean getRateLimitEnabled() {
        return rateLimitEnabled.get();
    }

    public void setRateLimitEnabled(boolean enabled) {
        this.rateLimitEnabled.set(enabled);
    }

    public long getRateLimitUnitTime() {
        return rateLimitUnitTime.get();
    }

    public void setRateLimitUnitTime(long rateLimitUnitTime) {
        this.rateLimitUnitTime.set(rateLimitUnitTime);
    }
    public int getRateLimitCount() {
        return rateLimitCount.get();
    }

    public void setRateLimitCount(int rateLimitCount) {
        this.rateLimitCount.set(rateLimitCount);
    }

    public boolean isLoginValidateStrict() {
        return loginValidateStrict.get();
    }

    public void setLoginValidateStrict(boolean enabled) {
        this.loginValidateStrict.set(enabled);
    }

    public int getFileInspectorType() {
        return fileInspectorType.get();
    }

    /**
     * Converts the stored int code through FileTypeInspector.parse on every call, so a changed
     * type takes effect on the next call.
     */
    public FileTypeInspector getFileInspector() {
        return FileTypeInspector.parse(getFileInspectorType());
    }

    /**
     * Stores the raw int code as given; only getFileInspector interprets it.
     */
    public void setFileInspectorType(int fileInspectorType) {
        this.fileInspectorType.set(fileInspectorType);
    }

}
