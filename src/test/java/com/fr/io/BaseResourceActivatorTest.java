/*
 * Checks startup of a packed war deployment whose contents can only be reached through a
 * ServletContext. start builds a war folder with two reportlets, a lib jar and a plugin zip. It
 * also builds an env home whose webroot already holds a local b.cpt, and a dynamic-proxy
 * ServletContext that answers resource calls from the war folder. The module tree from
 * war-modules.xml receives that context as a singleton and is started. stop shuts the modules down
 * and clears the env-home property so it does not carry over into other tests.
 */
package com.fr.io;

import com.fr.module.Module;
import com.fr.module.ModuleContext;
import com.fr.workspace.WorkContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.ServletContext;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Starts the server's first modules on a packed war (no real path), served by a servlet context
 * over a temp folder.
 */
public class BaseResourceActivatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File war;
    private File work;
    private Module root;

    private void put(File dir, String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Before
    public void start() throws Exception {
        war = folder.newFolder("war");
        put(war, "WEB-INF/reportlets/a.cpt", "war a");
        put(war, "WEB-INF/reportlets/b.cpt", "war b");
        put(war, "WEB-INF/lib/x.jar", "jar");
        put(war, "WEB-INF/plugins/p.zip", "plugin");
        File env = folder.newFolder("env");
        // env/webroot is the local work directory. The test expects the war's reportlets to be
        // copied here.
        work = new File(env, "webroot");
        put(work, "reportlets/b.cpt", "local b");
        // Set before root.start so that startup finds the env home.
        System.setProperty("fine.env.home", env.getAbsolutePath());
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServletContext.class}, (proxy, method, args) -> {
                    // The first String argument is resolved against the war folder. Calls with no
                    // String first argument get a null file and are meant to fall through to the
                    // default branch.
                    File file = args == null || !(args[0] instanceof String) ? null : new File(war, (String) args[0]);
                    switch (method.getName()) {
                        case "getResourcePaths":
                            Set<String> paths = new HashSet<String>();
                            for (File child : file.listFiles() == null ? new File[0] : file.listFiles()) {
                                // Each child is reported as the requested prefix plus its name,
                                // with a trailing "/" for directories. This matches the
                                // getResourcePaths form, where directory entries end in a slash.
                                paths.add(args[0] + child.getName() + (child.isDirectory() ? "/" : ""));
                            }
                            // A missing or empty directory answers null rather than an empty set.
                            return paths.isEmpty() ? null : paths;
                        case "getResource":
                            // getResource answers for any existing path, directories included.
                            // getResourceAsStream below answers only for regular files.
                            return file.exists() ? file.toURI().toURL() : null;
                        case "getResourceAsStream":
                            return file.isFile() ? new FileInputStream(file) : null;
                        default:
                            // Every other ServletContext method returns null, getRealPath
                            // included. That is what makes the war look packed, with no real path
                            // on disk.
                            return null;
                    }
                });
        root = ModuleContext.parseRoot("com/fr/io/war-modules.xml");
        root.setSingleton(ServletContext.class, context);
        root.start();
    }

    @After
    public void stop() {
        root.stop();
        System.clearProperty("fine.env.home");
    }

    @Test
    public void warContentIsCopiedAndServedWithTheLocalFirst() throws Exception {
        assertTrue(WorkContext.getCurrent().isWarDeploy());
        // Reportlets are copied into the work directory, but lib and plugins are not.
        assertArrayEquals("war a".getBytes(), Files.readAllBytes(new File(work, "reportlets/a.cpt").toPath()));
        assertFalse(new File(work, "lib").exists());
        assertFalse(new File(work, "plugins").exists());

        // a local file is kept, and served before the war's
        assertArrayEquals("local b".getBytes(), WorkContext.getWorkResource().readFully("reportlets/b.cpt"));
        // what the war gained after the copy is served from the war
        put(war, "WEB-INF/reportlets/c.cpt", "war c");
        // c.cpt appeared in the war after startup, so it is read from the war without being copied
        // into the work directory.
        assertArrayEquals("war c".getBytes(), WorkContext.getWorkResource().readFully("reportlets/c.cpt"));
        assertFalse(new File(work, "reportlets/c.cpt").exists());
        // writes go to the local work directory
        WorkContext.getWorkResource().write("reportlets/d.cpt", "new".getBytes());
        assertTrue(new File(work, "reportlets/d.cpt").isFile());
    }
}
