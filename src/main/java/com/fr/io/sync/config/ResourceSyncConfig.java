/*
 * Holds the cluster resource-sync settings as persisted configuration entries. Each setting is a
 * Conf holder stored under its @Identifier key and seeded with a default. One instance is taken
 * from ConfigContext when the class loads, and every getter and setter reads or writes the
 * matching holder on that instance.
 */
package com.fr.io.sync.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

public class ResourceSyncConfig extends DefaultConfiguration {
    /**
     * The instance comes from ConfigContext.getConfigInstance rather than a constructor call, and
     * it is resolved once at class initialisation; getInstance only returns this reference.
     */
    private static volatile ResourceSyncConfig instance = ConfigContext.getConfigInstance(ResourceSyncConfig.class);

    @Identifier("calibrationNode")
    private Conf<String> calibrationNode = Holders.simple("");
    @Identifier("syncBackupPath")
    private Conf<String> syncBackupPath = Holders.simple("../sync_backup");
    /**
     * The default is larger than Integer.MAX_VALUE, which is why this holder is a Long and the
     * literal carries the L suffix.
     */
    @Identifier("syncBackupMaxSize")
    private Conf<Long> syncBackupMaxSize = Holders.simple(2147483648L);
    @Identifier("nodesLimit")
    private Conf<Integer> nodesLimit = Holders.simple(2);
    @Identifier("sendTimeout")
    private Conf<Long> sendTimeout = Holders.simple(10000L);
    @Identifier("retryCount")
    private Conf<Integer> retryCount = Holders.simple(3);
    @Identifier("retryInterval")
    private Conf<Long> retryInterval = Holders.simple(10000L);

    public static ResourceSyncConfig getInstance(){
        return instance;
    }

    public String getCalibrationNode(){
        return calibrationNode.get();
    }

    public void setCalibrationNode(String calibrationNode){
        this.calibrationNode.set(calibrationNode);
    }

    /**
     * The holder's Long is auto-unboxed here, so a null stored value would throw
     * NullPointerException; the same applies to every numeric getter below.
     */
    public long getSyncBackupMaxSize(){
        return syncBackupMaxSize.get();
    }

    public void setSyncBackupMaxSize(long maxSize){
        this.syncBackupMaxSize.set(maxSize);
    }

    public int getNodesLimit(){
        return nodesLimit.get();
    }

    public void setNodesLimit(int limit){
        this.nodesLimit.set(limit);
    }

    public String getSyncBackupPath(){
        return syncBackupPath.get();
    }

    public void setSyncBackupPath(String path){
        this.syncBackupPath.set(path);
    }

    public long getSendTimeout() {
        return sendTimeout.get();
    }

    public void setSendTimeout(long timeout) {
        this.sendTimeout.set(timeout);
    }

    public int getRetryCount() {
        return retryCount.get();
    }

    public void setRetryCount(int retryCount) {
        this.retryCount.set(retryCount);
    }

    public long getRetryInterval() {
        return retryInterval.get();
    }

    public void setRetryInterval(long retryInterval) {
        this.retryInterval.set(retryInterval);
    }
}
