/*
 * Stores marketplace settings, namely the forum account in a BBSAttr, SMS credentials and cloud
 * operation-maintenance credentials and flags, each in a Conf holder, and exposes one shared
 * instance obtained through ConfigContext. Building an instance registers passport listeners:
 * login or logout clears the SMS and cloud key/secret pairs through a Configurations.update
 * worker, and login success stores the current username. The availability checks combine these
 * values, and the forum accessors forward to whichever BBSAttr the holder currently has.
 */
package com.fr.config;

import com.fr.base.passport.FinePassportListenerAdapter;
import com.fr.base.passport.FinePassportManager;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.plugin.injectable.PluginModule;
import com.fr.stable.FCloneable;
import com.fr.stable.StringUtils;
import com.fr.stable.fun.SMSServiceProvider;
import com.fr.stable.plugin.ExtraClassManagerProvider;
import com.fr.transaction.Configurations;
import com.fr.transaction.Worker;

import java.util.Set;
import java.util.UUID;

/**
 * 存储插件相关信息
 */
public class MarketConfig extends Configuration implements FCloneable {


    /**
     * Caches the ConfigContext result; volatile so other threads see the reference once written.
     * ConfigContext builds each type at most once while registered, so two threads racing here
     * only repeat the lookup.
     */
    private volatile static MarketConfig factory = null;
    private static final String DEFAULT_CLOUD_OPERATION_MAINTENANCE_APP_NAME = "decision";
    @Identifier(value = "bbsAttr", sensitive = true)
    private Conf<BBSAttr> bbsAttr = Holders.obj(new BBSAttr(), BBSAttr.class);
    private Conf<Boolean> smsOpen = Holders.simple(false);
    @Identifier(value = "smsAppKey", sensitive = true)
    private Conf<String> smsAppKey = Holders.simple("");
    @Identifier(value = "smsAppSecret", sensitive = true)
    private Conf<String> smsAppSecret = Holders.simple("");

    /**
     * 云运维ID
     */
    @Identifier(value = "cloudOperationMaintenanceId", sensitive = true)
    private Conf<String> cloudOperationMaintenanceId = Holders.simple(UUID.randomUUID().toString());
    /**
     * 云运维AppName
     */
    @Identifier(value = "cloudOperationMaintenanceAppName", sensitive = true)
    private Conf<String> cloudOperationMaintenanceAppName = Holders.simple(DEFAULT_CLOUD_OPERATION_MAINTENANCE_APP_NAME);
    /**
     * 是否纳入云运维
     */
    private Conf<Boolean> cloudOperationMaintenanceAvailable = Holders.simple(false);
    /**
     * 云运维APPKEY
     */
    @Identifier(value = "cloudOperationMaintenanceAppKey", sensitive = true)
    private Conf<String> cloudOperationMaintenanceAppKey = Holders.simple("");
    /**
     * 云运维APPSecret
     */
    @Identifier(value = "cloudOperationMaintenanceAppSecret", sensitive = true)
    private Conf<String> cloudOperationMaintenanceAppSecret = Holders.simple("");

    /**
     * 是否自动上传
     */
    private Conf<Boolean> cloudOperationMaintenanceAutoUpload = Holders.simple(false);

    @Override
    public String getNameSpace() {
        return "MarketConfig";
    }

    /**
     * Once set, factory is only reassigned inside this null check, so later calls return the
     * cached reference without asking ConfigContext.
     */
    public static MarketConfig getInstance() {
        if (factory == null) {
            factory = ConfigContext.getConfigInstance(MarketConfig.class);
        }
        return factory;
    }

    /**
     * When built by ConfigContext.getConfigInstance, this runs inside the reflective create,
     * before checkField and initialize. Field initializers have already run, so getBbsUsername
     * reads the fresh BBSAttr's username and the cloud id holds a new random UUID. Copies made
     * through clone() skip this constructor and so register no further listeners.
     */
    public MarketConfig() {

        //注册登录监听
        registerFinePassportListener();
        //尝试登录
        FinePassportManager.getInstance().checkStoredPassport(getBbsUsername(), null);
    }

    //更新token等用户信息
    private void registerFinePassportListener() {
        //注册登录监听
        FinePassportManager.getInstance().addPassportListener(new FinePassportListenerAdapter() {
            @Override
            public void onLoginSuccess() {
                // Login success and logout both lead to the same reset of the SMS and cloud
                // key/secret pairs.
                resetUserInfo();
            }

            @Override
            public void onLogout() {
                resetUserInfo();
            }
        });

        //直接存储登录账户信息
        FinePassportManager.getInstance().addPassportListener(new FinePassportListenerAdapter() {
            @Override
            public void onLoginSuccess() {
                // Looks the config up through getInstance rather than this, so it reads whichever
                // instance ConfigContext holds when the event fires.
                FinePassportManager.getInstance().storePassport(MarketConfig.getInstance().getBbsUsername(), null);
            }
        });
    }

    //重置用户信息
    private void resetUserInfo() {
        // Runs the four setters inside Configurations.update with MarketConfig as the only target,
        // again through getInstance. Only the key/secret pairs are emptied; smsOpen, the forum
        // account, the cloud id, app name and boolean flags keep their values.
        Configurations.update(new Worker() {
            @Override
            public void run() {
                MarketConfig.getInstance().setSmsAppKey("");
                MarketConfig.getInstance().setSmsAppSecret("");
                MarketConfig.getInstance().setCloudOperationMaintenanceAppKey("");
                MarketConfig.getInstance().setCloudOperationMaintenanceAppSecret("");
            }

            @Override
            public Class<? extends Configuration>[] targets() {
                return new Class[]{MarketConfig.class};
            }
        });
    }


    /**
     * BBS网站参数
     *
     * @return BBS网站参数
     */
    public BBSAttr getBBSAttr() {
        return bbsAttr.get();
    }

    /**
     * 设置BBS网站参数
     *
     * @param bbsAttr BBS网站参数
     */
    public void setBBsAttr(BBSAttr bbsAttr) {
        // Replaces the whole BBSAttr, so the forwarding forum accessors below then act on the new
        // object.
        this.bbsAttr.set(bbsAttr);
    }

    /**
     * 判断是否打开短信服务
     *
     * @return 是否打开短信服务
     */
    public boolean isSMSOpen() {
        return smsOpen.get();
    }

    /**
     * 设置是否打开短信服务
     *
     * @param smsOpen 是否打开短信服务
     */
    public void setSMSOpen(boolean smsOpen) {
        this.smsOpen.set(smsOpen);
    }


    /**
     * These forward to the BBSAttr in bbsAttr and change that object in place instead of setting a
     * new value into the holder.
     */
    public String getBbsUsername() {
        return bbsAttr.get().getBbsUsername();
    }

    public void setBbsUsername(String bbsUsername) {
        bbsAttr.get().setBbsUsername(bbsUsername);
    }

    /**
     * Returns the decrypted password, since BBSAttr decrypts on every read.
     */
    public String getBbsPassword() {
        return bbsAttr.get().getBbsPassword();
    }

    public void setBbsPassword(String bbsPassword) {
        bbsAttr.get().setBbsPassword(bbsPassword);
    }

    public int getBbsUid() {
        return bbsAttr.get().getBbsUid();
    }

    public void setBbsUid(int bbsUid) {
        bbsAttr.get().setBbsUid(bbsUid);
    }

    public String getInShowBBsName() {
        return bbsAttr.get().getInShowBBsName();
    }

    public void setInShowBBsName(String inShowBBsName) {
        bbsAttr.get().setInShowBBsName(inShowBBsName);
    }

    /**
     * 获取短信Key
     *
     * @return 短信Key
     */
    public String getSmsAppKey() {
        return smsAppKey.get();
    }

    /**
     * 设置短信key
     *
     * @param smsAppKey 短信key
     */
    public void setSmsAppKey(String smsAppKey) {
        this.smsAppKey.set(smsAppKey);
    }

    /**
     * 获取短信密钥
     *
     * @return 短信密钥
     */
    public String getSmsAppSecret() {
        return smsAppSecret.get();
    }

    /**
     * 设置短信密钥
     *
     * @param smsAppSecret 短信密钥
     */
    public void setSmsAppSecret(String smsAppSecret) {
        this.smsAppSecret.set(smsAppSecret);
    }

    /**
     * 判断短信服务是否可用，market自己的短信服务证书 + 第三方短信服务
     * @return market自己的短信服务证书 + 第三方短信服务
     */
    public boolean isSMSAppEnable() {
        // True when both the SMS key and secret are non-empty, or when any plugin registers an
        // SMSServiceProvider. Example: key "k" with secret "" and one provider gives false ||
        // true, so true; with no provider it is false.
        return (StringUtils.isNotEmpty(smsAppKey.get()) && StringUtils.isNotEmpty(smsAppSecret.get()))
                || !others().isEmpty();
    }

    // 插件注册的第三方短信服务
    private Set<SMSServiceProvider> others(){
        // Asks the plugin ExtraCore agent for every object registered under "SMSServiceProvider";
        // isSMSAppEnable only checks whether this set is empty.
        return ((ExtraClassManagerProvider) PluginModule.ExtraCore.getAgent())
                .getArray("SMSServiceProvider");
    }

    /**
     * 获取纳入云运维的ID
     *
     * @return 纳入云运维的ID
     */
    public String getCloudOperationMaintenanceId() {
        return cloudOperationMaintenanceId.get();
    }

    /**
     * 设置纳入云运维的ID
     *
     * @param cloudOperationMaintenanceId 纳入云运维的ID
     */
    public void setCloudOperationMaintenanceId(String cloudOperationMaintenanceId) {
        this.cloudOperationMaintenanceId.set(cloudOperationMaintenanceId);
    }

    /**
     * 获取纳入云运维的app名字
     *
     * @return 获取纳入云运维的app名字
     */
    public String getCloudOperationMaintenanceAppName() {
        return cloudOperationMaintenanceAppName.get();
    }

    /**
     * 设置纳入云运维的app名字
     *
     * @param cloudOperationMaintenanceAppName 纳入云运维的app名字
     */
    public void setCloudOperationMaintenanceAppName(String cloudOperationMaintenanceAppName) {
        this.cloudOperationMaintenanceAppName.set(cloudOperationMaintenanceAppName);
    }

    /**
     * 是否纳入云运维
     *
     * @return 是否纳入云运维
     */
    public boolean isCloudOperationMaintenanceAvailable() {
        return cloudOperationMaintenanceAvailable.get();
    }

    /**
     * 设置是否纳入云运维
     *
     * @param cloudOperationMaintenanceAvailable 是否纳入云运维
     */
    public void setCloudOperationMaintenanceAvailable(boolean cloudOperationMaintenanceAvailable) {
        this.cloudOperationMaintenanceAvailable.set(cloudOperationMaintenanceAvailable);
    }

    /**
     * 获取云运维的key
     *
     * @return 获取云运维的key
     */
    public String getCloudOperationMaintenanceAppKey() {
        return cloudOperationMaintenanceAppKey.get();
    }

    /**
     * 设置云运维的key
     *
     * @param cloudOperationMaintenanceAppKey 云运维的key
     */
    public void setCloudOperationMaintenanceAppKey(String cloudOperationMaintenanceAppKey) {
        this.cloudOperationMaintenanceAppKey.set(cloudOperationMaintenanceAppKey);
    }

    /**
     * 获取云运维的密钥
     *
     * @return 云运维的密钥
     */
    public String getCloudOperationMaintenanceAppSecret() {
        return this.cloudOperationMaintenanceAppSecret.get();
    }

    /**
     * 设置云运维的密钥
     *
     * @param cloudOperationMaintenanceAppSecret 云运维的密钥
     */
    public void setCloudOperationMaintenanceAppSecret(String cloudOperationMaintenanceAppSecret) {
        this.cloudOperationMaintenanceAppSecret.set(cloudOperationMaintenanceAppSecret);
    }

    /**
     * 是否自动上传
     *
     * @return 是否自动上传
     */
    public boolean isCloudOperationMaintenanceAutoUpload() {
        return cloudOperationMaintenanceAutoUpload.get();
    }

    /**
     * 设置是否自动上传
     *
     * @param cloudOperationMaintenanceAutoUpload 是否自动上传
     */
    public void setCloudOperationMaintenanceAutoUpload(Boolean cloudOperationMaintenanceAutoUpload) {
        this.cloudOperationMaintenanceAutoUpload.set(cloudOperationMaintenanceAutoUpload);
    }

    /**
     * 判断云运维的账号token是否有效
     *
     * @return 云运维的账号token是否有效
     */
    public boolean isCloudOperationMaintenanceTokenAvailable() {
        // Needs both the cloud app key and secret non-empty; resetUserInfo empties both, so this
        // is false after a login or logout until they are set again.
        return StringUtils.isNotEmpty(this.getCloudOperationMaintenanceAppKey()) && StringUtils.isNotEmpty(this.getCloudOperationMaintenanceAppSecret());
    }

    /**
     * 判断短信服务的账号token是否有效
     *
     * @return 短信服务的账号token是否有效
     */
    public boolean isSMSTokenAvailable() {
        // Unlike isSMSAppEnable, this ignores plugin providers and checks only the SMS key and
        // secret.
        return StringUtils.isNotEmpty(this.getSmsAppKey()) && StringUtils.isNotEmpty(this.getSmsAppSecret());
    }

    /**
     * 判断fine passport账号是否有效
     *
     * @return fine passport账号是否有效
     */
    public boolean isFinePassportAvailable() {
        // bbsUid starts at 0, so this stays false until a positive uid and a non-empty username
        // are both set. Example: uid 12 with username "" gives false.
        return getBbsUid() > 0 && StringUtils.isNotEmpty(getBbsUsername());
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() reaches Object.clone through Configuration, so no constructor runs; each
        // of the ten holders is then replaced by its own clone() result instead of keeping the
        // reference Object.clone copied.
        MarketConfig marketConfig = (MarketConfig) super.clone();
        marketConfig.bbsAttr = (Conf<BBSAttr>) this.bbsAttr.clone();
        marketConfig.smsOpen = (Conf<Boolean>) this.smsOpen.clone();
        marketConfig.smsAppKey = (Conf<String>) this.smsAppKey.clone();
        marketConfig.smsAppSecret = (Conf<String>) this.smsAppSecret.clone();
        marketConfig.cloudOperationMaintenanceId = (Conf<String>) this.cloudOperationMaintenanceId.clone();
        marketConfig.cloudOperationMaintenanceAppName = (Conf<String>) this.cloudOperationMaintenanceAppName.clone();
        marketConfig.cloudOperationMaintenanceAvailable = (Conf<Boolean>) this.cloudOperationMaintenanceAvailable.clone();
        marketConfig.cloudOperationMaintenanceAppKey = (Conf<String>) this.cloudOperationMaintenanceAppKey.clone();
        marketConfig.cloudOperationMaintenanceAppSecret = (Conf<String>) this.cloudOperationMaintenanceAppSecret.clone();
        marketConfig.cloudOperationMaintenanceAutoUpload = (Conf<Boolean>) this.cloudOperationMaintenanceAutoUpload.clone();

        return marketConfig;
    }
}
