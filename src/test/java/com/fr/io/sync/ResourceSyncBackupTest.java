package com.fr.io.sync;

import com.fr.module.TestWebApp;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.module.Module;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * Sync backups past their size limit are cleaned, oldest first, when the sync helper is loaded;
 * here at the stop of the server started from server-startup.xml, in a JVM of its own.
 */
public class ResourceSyncBackupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void oldestBackupsGoOnceTheirSizePassesTheLimit() throws Exception {
        final File webapp = folder.newFolder("webroot");
        // the default backup folder ../sync_backup lies beside the workspace WEB-INF
        File backups = new File(webapp, "sync_backup");
        for (String time : new String[]{"20260101000000", "20260201000000", "20260301000000"}) {
            File file = new File(backups, time + "/reportlets/a.cpt");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[6]);
        }
        Module root = TestWebApp.start("server-startup.xml", webapp);
        Configurations.update(new WorkerAdaptor(ResourceSyncConfig.class) {
            @Override
            public void run() {
                ResourceSyncConfig.getInstance().setSyncBackupMaxSize(10);
            }
        });
        root.stop();
        String[] left = backups.list();
        Arrays.sort(left);
        assertEquals("[20260301000000]", Arrays.toString(left));
    }
}
