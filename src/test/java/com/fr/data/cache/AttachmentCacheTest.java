/*
 * Starts a server in a temporary web root before each test and drives the attachment manager that
 * the factory returns, checking the files it writes under WEB-INF/assets/temp_attach. An
 * attachment added without a file name gets an id that begins with MapCache and also names its
 * file, and AttachmentSource finds and removes attachments by id. A delegate attachment is
 * replaced by a plain one on its first lookup. After a restart, a delete-on-startup pattern clears
 * the files that match it.
 */
package com.fr.data.cache;

import com.fr.module.TestWebApp;
import com.fr.cache.Attachment;
import com.fr.cache.AttachmentSource;
import com.fr.cache.factory.AttachmentFileFactory;
import com.fr.module.Module;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Attachments made through the manager that the server started from server-startup.xml registers.
 */
public class AttachmentCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so that a test can start the server again on the same web root.
     */
    private File webapp;
    private Module root;

    @Before
    public void start() throws Exception {
        webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        startServer();
    }

    private void startServer() {
        root = TestWebApp.start("server-startup.xml", webapp);
    }

    @After
    public void stop() {
        root.stop();
    }

    /**
     * Maps an attachment id to the file the manager writes for it.
     */
    private File attachFile(String name) {
        return new File(webapp, "WEB-INF/assets/temp_attach/" + name);
    }

    @Test
    public void addGetAndRemove() {
        byte[] bytes = "content".getBytes(StandardCharsets.UTF_8);
        Attachment added = AttachmentCacheManagerFactory.getProvider().addAttachment("file", "a.txt", bytes);
        assertTrue(added.getID().startsWith("MapCache"));
        assertTrue(attachFile(added.getID()).isFile());

        Attachment found = AttachmentSource.getAttachment(added.getID());
        assertEquals("a.txt", found.getFilename());
        assertArrayEquals(bytes, found.getBytes());

        AttachmentSource.removeAttachment(added.getID());
        assertNull(AttachmentSource.getAttachment(added.getID()));
        // Removing by id deletes the file on disk as well as the cache entry.
        assertFalse(attachFile(added.getID()).exists());
    }

    @Test
    public void namedFileKeepsItsNameUnlessItClimbsOut() {
        byte[] bytes = {1, 2, 3};
        AttachmentCacheManagerProvider provider = AttachmentCacheManagerFactory.getProvider();
        // A given name becomes both the id and the file name.
        assertEquals("chart1", provider.addAttachment("image", "chart1.png", "chart1", bytes).getID());
        assertTrue(attachFile("chart1").isFile());
        // A name that would leave the attachment folder is dropped in favour of a generated
        // MapCache id, and nothing is written outside the folder.
        String id = provider.addAttachment("image", "x.png", "../x", bytes).getID();
        assertTrue(id.startsWith("MapCache"));
        assertTrue(attachFile(id).isFile());
        assertFalse(new File(webapp, "WEB-INF/assets/x").exists());
    }

    @Test
    public void delegateIsCopiedToANewFileOnFirstGet() {
        byte[] png = {(byte) 0x89, 0x50, 0x4E, 0x47, 9};
        // Adding a delegate already makes a file for its id.
        Attachment delegate = AttachmentCacheManagerFactory.getProvider().addAttachment("image", "Download", () -> png);
        assertTrue(attachFile(delegate.getID()).isFile());

        // The first lookup swaps in, under the same id, a plain attachment whose bare name
        // Download gains .png and whose bytes come from the supplier.
        Attachment promoted = AttachmentSource.getAttachment(delegate.getID());
        assertFalse(promoted instanceof DelegateAttachment);
        assertEquals(delegate.getID(), promoted.getID());
        assertEquals("Download.png", promoted.getFilename());
        assertArrayEquals(png, promoted.getBytes());
        // the delegate's own file went with it
        assertFalse(attachFile(delegate.getID()).exists());
        // Later lookups return that same replacement object.
        assertTrue(AttachmentSource.getAttachment(delegate.getID()) == promoted);
    }

    @Test
    public void deleteOnStartUpPatternClearsMatchingFilesAtTheNextStart() {
        byte[] bytes = {7};
        AttachmentCacheManagerProvider provider = AttachmentCacheManagerFactory.getProvider();
        String temp = provider.addAttachment("file", "t.txt", bytes).getID();
        String kept = provider.addAttachment("file", "k.txt", "kept.txt", bytes).getID();
        // Both files stay on disk across the stop, so the next start decides what happens to them.
        root.stop();

        startServer();
        // Only names starting with MapCache match, so the generated id's file goes and kept.txt
        // stays.
        AttachmentFileFactory.registerDeleteOnStartUpPattern(name -> name.startsWith("MapCache"));
        assertFalse(attachFile(temp).exists());
        assertTrue(attachFile(kept).isFile());
    }
}
