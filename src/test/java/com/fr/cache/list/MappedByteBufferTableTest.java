/*
 * Gives each test a fresh web app folder and starts the modules from server-startup.xml. It fills
 * a two-column table with ROWS rows, then checks the files under WEB-INF/cache: one directory with
 * one file per column, and every row read back in order. clear must delete that directory.
 */
package com.fr.cache.list;

import com.fr.module.TestWebApp;
import com.fr.module.Module;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A table of the started program that holds more than its memory share, spilled under the
 * workspace's cache directory.
 */
public class MappedByteBufferTableTest {

    private static final int ROWS = 100000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File cache;
    private Module root;

    @Before
    public void start() throws Exception {
        final File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        // The directory where the table is expected to write its column files.
        cache = new File(webapp, "WEB-INF/cache");
        root = TestWebApp.start("server-startup.xml", webapp);
    }

    @After
    public void stop() {
        root.stop();
    }

    @Test
    public void rowsPastMemoryAreSpilledAndReadBackInOrder() {
        MappedByteBufferTable table = new MappedByteBufferTable(2);
        for (int i = 0; i < ROWS; i++) {
            table.addValueAt(0, "row " + i);
            table.addValueAt(1, i);
        }
        assertEquals(ROWS, table.rowCount());
        assertEquals(ROWS, table.getAssignLength(1));
        File[] dirs = cache.listFiles();
        // Each test has a fresh web app folder, so this table's directory is the only one there.
        assertEquals(1, dirs.length);
        File[] columns = dirs[0].listFiles();
        // One file per column, and at least one of them holds data.
        assertEquals(2, columns.length);
        assertTrue(columns[0].length() > 0);
        for (int i = 0; i < ROWS; i++) {
            assertEquals("row " + i, table.getValueAt(0, i));
            assertEquals(i, table.getValueAt(1, i));
        }
        // Column 2 is past the two columns and gives null.
        assertNull(table.getValueAt(2, 0));

        table.clear();
        // clear removes the table's directory along with its files.
        assertFalse(dirs[0].exists());
    }
}
