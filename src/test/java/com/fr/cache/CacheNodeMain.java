/*
 * Runs as a child JVM driven line by line over stdin and stdout. It holds a loopback socket on the
 * jetty.http.port property for its whole life, starts the modules, builds the cache, and prints a
 * ready line. It then answers each command with exactly one ">>" line until it reads "stop" or
 * stdin ends. A failing command becomes an "error" answer so the loop keeps going. Shutdown closes
 * the cache manager, the modules and the socket in that order, prints "stopped" and ends the JVM
 * explicitly.
 */
package com.fr.cache;

import com.fr.module.TestWebApp;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cache.jgroups.DefaultCacheManagerConfig;
import com.fr.data.cache.AttachmentCacheManagerFactory;
import com.fr.ehcache.manager.FineCacheManager;
import com.fr.module.Module;
import com.fr.third.net.sf.ehcache.Cache;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.third.net.sf.ehcache.Element;
import com.fr.third.net.sf.ehcache.config.CacheConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

/**
 * One cluster node for the two-node cache tests, in its own JVM: starts the modules of
 * cache-node-modules.xml on the web app folder of its first argument, makes the general cache
 * manager with a cache "shared", then answers one command a line on stdin with a line
 * "&gt;&gt; answer".
 */
public class CacheNodeMain {

    public static void main(String[] args) throws Exception {
        final File webapp = new File(args[0]);
        // Integer.getInteger returns null when the property is unset, and unboxing it then throws,
        // so the launching process must set jetty.http.port.
        ServerSocket http = new ServerSocket(Integer.getInteger("jetty.http.port"), 50, InetAddress.getByName("127.0.0.1"));
        Module root = TestWebApp.start("com/fr/cache/cache-node-modules.xml", webapp);
        FineCacheManager manager = new FineCacheManager(DefaultCacheManagerConfig.getInstance());
        manager.addCache(new Cache(new CacheConfiguration("shared", 1000)));
        Ehcache cache = manager.getCache("shared");
        // Printed only after the modules and the cache are up, and it carries this node's cluster
        // id.
        answer("ready " + MachineMarker.currentID());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            // Split on single spaces, so a value cannot contain spaces, and a command missing an
            // argument throws ArrayIndexOutOfBoundsException, which becomes an error answer.
            String[] parts = line.split(" ");
            try {
                switch (parts[0]) {
                    case "attach":
                        // The bytes are stored under the fixed name a.txt, and the answer is the
                        // id the other node uses for read and unattach.
                        answer(AttachmentCacheManagerFactory.getProvider().addAttachment("file", "a.txt", parts[1].getBytes(StandardCharsets.UTF_8)).getID());
                        break;
                    case "read":
                        Attachment attachment = AttachmentSource.getAttachment(parts[1]);
                        // Answers "null" or the file name and the content, for example "a.txt
                        // hello".
                        answer(attachment == null ? "null" : attachment.getFilename() + " " + new String(attachment.getBytes(), StandardCharsets.UTF_8));
                        break;
                    case "unattach":
                        AttachmentSource.removeAttachment(parts[1]);
                        answer("removed");
                        break;
                    case "put":
                        cache.put(new Element(parts[1], parts[2]));
                        answer("put");
                        break;
                    case "get":
                        Element element = cache.get(parts[1]);
                        answer(element == null ? "null" : String.valueOf(element.getObjectValue()));
                        break;
                    case "del":
                        // The answer is "true" or "false", depending on whether the key was
                        // present.
                        answer(String.valueOf(cache.remove(parts[1])));
                        break;
                    default:
                        answer("unknown " + line);
                }
            } catch (Throwable e) {
                // Catching Throwable keeps one answer per command even for errors.
                answer("error " + e);
            }
        }
        manager.shutdown();
        root.stop();
        http.close();
        answer("stopped");
        System.exit(0);
    }

    private static void answer(String text) {
        // Flushed after every answer so the parent reading the pipe sees it immediately.
        System.out.println(">> " + text);
        System.out.flush();
    }
}
