/*
 * Checks HybridResourceRepository, which joins a main repository with fellow repositories.
 * repository(name, files) creates a temporary FileSystemRepository in which every file contains
 * the repository's own name, so each read shows which repository answered it. The hybrid is given
 * absolute paths under main's work root, while a FellowRepository on its own takes paths relative
 * to its root.
 */
package com.fr.io.repository;

import com.fr.io.repository.base.fs.FileSystemRepository;
import com.fr.io.utils.ResourceIOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HybridResourceRepositoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ResourceRepository repository(String name, String... files) throws Exception {
        File root = folder.newFolder(name);
        for (String file : files) {
            File target = new File(root, file);
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), name.getBytes());
        }
        // Forward slashes keep root + "/a/..." a consistent path on any platform.
        return new FileSystemRepository(name, root.getAbsolutePath().replace('\\', '/'));
    }

    @Test
    public void mainIsReadFirstThenTheFellowsInTurn() throws Exception {
        ResourceRepository main = repository("main", "a/x.cpt");
        ResourceRepository first = repository("first", "a/x.cpt", "a/y.cpt");
        ResourceRepository second = repository("second", "a/z.cpt");
        HybridResourceRepository hybrid = new HybridResourceRepository(main, FellowRepository.create(first), FellowRepository.create(second));
        String root = main.getWorkRoot();

        // x.cpt exists in both main and first. Main is read first, so its content wins.
        assertArrayEquals("main".getBytes(), ResourceIOUtils.inputStream2Bytes(hybrid.read(root + "/a/x.cpt")));
        assertArrayEquals("first".getBytes(), ResourceIOUtils.inputStream2Bytes(hybrid.read(root + "/a/y.cpt")));
        assertArrayEquals("second".getBytes(), hybrid.readFully(root + "/a/z.cpt"));
        assertTrue(hybrid.exist(root + "/a/z.cpt"));
        assertNull(hybrid.read(root + "/a/none.cpt"));
        // Entries are not merged by name: main's x, first's x and y, and second's z make 4.
        assertEquals(4, hybrid.listEntry(root + "/a").length);
        // the root itself can be listed, each repository giving its "a"
        assertEquals(3, hybrid.listEntry(root).length);
        // Listing names gives one "a", while listEntry above gave one "a" from each of the 3
        // repositories.
        assertArrayEquals(new String[]{"a"}, hybrid.list(root));
    }

    @Test
    public void aFellowTakesRelativePathsAndCopiesReachMain() throws Exception {
        ResourceRepository main = repository("main");
        ResourceRepository fellow = FellowRepository.create(repository("first", "a/y.cpt"));
        assertTrue(fellow.isDirectory("a"));
        // 5 is the byte count of "first", the content of y.cpt.
        assertEquals(5, fellow.length("a/y.cpt"));
        assertTrue(fellow.createDirectory("b"));
        assertTrue(fellow.exist("b"));

        HybridResourceRepository hybrid = new HybridResourceRepository(main, fellow);
        String root = main.getWorkRoot();
        // y.cpt exists only in the fellow. The copy reads it from there and writes c.cpt into
        // main.
        assertTrue(hybrid.copy(root + "/a/y.cpt", root + "/c.cpt"));
        assertArrayEquals("first".getBytes(), main.readFully(root + "/c.cpt"));
    }
}
