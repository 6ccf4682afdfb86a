/*
 * JGroups address type whose instances carry this machine's ID in the MACHINE_CODE header on top
 * of random per-instance UUID bytes. Class initialization registers the type with
 * ClassConfigurator under magic number 2000. It also computes the node ID (from the id key of
 * config/cluster.properties, else a generated UUID), a distinct backup ID and the host name.
 * enableBackupID switches markers created later to the backup ID. toString returns the stored
 * machine code, so markers from one machine print alike despite different UUIDs.
 */
package com.fr.cluster.engine.core.jchannel;

import com.fr.general.GeneralUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.third.jgroups.conf.ClassConfigurator;
import com.fr.third.jgroups.util.ExtendedUUID;
import com.fr.workspace.WorkContext;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * Address标记。
 */
public class MachineMarker extends ExtendedUUID {
    public static final String MACHINE_CODE = "MACHINE_CODE";

    private static final String ID;
    private static final String BACKUP_ID;
    /**
     * No method resets this flag; markers created before enableBackupID keep the ID they were
     * given.
     */
    private static boolean backupIDEnabled = false;
    private static final String MACHINE_NAME;

    /**
     * Magic number under which the transport writes and reads these addresses.
     */
    private static final short MAGIC_NUMBER = 2000;

    static {
        // This runs during class initialization, so the type is registered before any instance
        // exists.
        ClassConfigurator.add(MAGIC_NUMBER, MachineMarker.class);
    }

    static {
        // ID must be assigned first because createBackupID compares against ID; in reverse order
        // that comparison would read null.
        ID = getNodeID();
        BACKUP_ID = createBackupID();
        MACHINE_NAME = getMachineName();
    }

    private static String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            // An unresolvable local host yields an empty machine name rather than an exception.
            return "";
        }
    }

    public MachineMarker() {
        this(currentID());
    }

    private MachineMarker(String id) {
        // The random bytes keep each instance's UUID distinct even when the machine code is
        // shared.
        super(ExtendedUUID.generateRandomBytes());

        // A blank argument falls back to the node ID.
        if (StringUtils.isBlank(id)) {
            id = ID;
        }

        put(MACHINE_CODE, id.getBytes());
    }

    public static String currentID() {
        return backupIDEnabled ? BACKUP_ID : ID;
    }

    public static String currentName() {
        return MACHINE_NAME;
    }

    public static void enableBackupID() {
        backupIDEnabled = true;
    }

    private static String getNodeID() {
        String id = null;
        try {
            // Any failure reading the properties file is logged and treated as a missing ID.
            id = getConfigID();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }

        if (StringUtils.isBlank(id)) {
            //没有取到id,那就只好取UUID了.
            id = GeneralUtils.getUUID();
        }
        return id;

    }

    private static String createBackupID() {
        // Recurses until the random UUID differs from ID, so ID and BACKUP_ID never coincide.
        String backupID = randomUUID().toString();
        if (!backupID.equals(ID)) {
            return backupID;
        }

        //保证backupID与ID不冲突。
        return createBackupID();
    }

    private static String getConfigID() throws Exception {
        String id = "";
        String idParamFile = StableUtils.pathJoin("config", "cluster.properties");
        byte[] bytesArray = WorkContext.getWorkResource().readFully(idParamFile);
        // A missing or empty file leaves "", and a file without an id key yields null; both
        // trigger the UUID fallback in getNodeID.
        if (ArrayUtils.isEmpty(bytesArray) == false) {
            ByteArrayInputStream stream = new ByteArrayInputStream(bytesArray);
            Properties properties = new Properties();
            properties.load(stream);
            id = properties.getProperty("id");
        }

        return id;
    }

    @Override
    public String toString() {
        // Decodes the MACHINE_CODE bytes with the platform charset, matching the encoding used by
        // getBytes in the constructor.
        return new String(super.get(MACHINE_CODE));
    }
}
