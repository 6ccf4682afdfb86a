/*
 * Runs one cluster node for the sync tests. main starts the module tree from server-startup.xml on
 * the folder given as args[0] and prints a ready line. It then reads stdin a line at a time,
 * splits each line into at most three space-separated parts and dispatches on the first part until
 * it meets "stop" or end of input. Each command, and each failure caught as a Throwable, is
 * answered through answer with one line prefixed ">> ", so a driver can pair requests with
 * replies. The lock commands share the local held across loop turns, and lockLater reports through
 * the volatile waited field from a thread of its own.
 */
package com.fr.io.sync;

import com.fr.module.TestWebApp;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.lock.ClusterFileLock;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.message.impl.BaseMessagePoolImpl;
import com.fr.module.Module;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import com.fr.workspace.WorkContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One node of the resource sync tests, run in its own JVM on the web app folder of its first
 * argument: starts the modules of server-startup.xml, then answers one command a line on stdin with a line "&gt;&gt; answer".
 */
public class ResourceNodeMain {

    /**
     * Holds the outcome of the latest lockLater thread and is read by the "waited" command; it is
     * volatile because the thread writing it is not the one answering. It starts as "waiting" and
     * is never reset, so after several lockLater calls it holds whatever the last finishing thread
     * wrote.
     */
    private static volatile String waited = "waiting";

    public static void main(String[] args) throws Exception {
        final File webapp = new File(args[0]);
        Module root = TestWebApp.start("server-startup.xml", webapp);
        // Printed before any command is read, so the driver can wait for this line to know the
        // modules are up.
        answer("ready " + MachineMarker.currentID());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        ClusterFileLock held = null;
        // The loop ends on "stop" or when stdin closes and readLine gives null; in both cases the
        // shutdown below still runs.
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            // The limit of 3 keeps spaces inside the third part, so "write reportlets/x.cpt first
            // text" writes "first text". A command that lacks parts throws
            // ArrayIndexOutOfBoundsException, which the catch answers as an error line.
            final String[] parts = line.split(" ", 3);
            try {
                switch (parts[0]) {
                    case "write":
                        WorkContext.getWorkResource().write(parts[1], parts[2].getBytes(StandardCharsets.UTF_8));
                        answer("written");
                        break;
                    case "read":
                        byte[] data = WorkContext.getWorkResource().readFully(parts[1]);
                        // A missing resource is answered with the word null instead of failing.
                        answer(data == null ? "null" : new String(data, StandardCharsets.UTF_8));
                        break;
                    case "delete":
                        answer(String.valueOf(WorkContext.getWorkResource().delete(parts[1])));
                        break;
                    case "disk":
                        // Reads the workspace folder on disk directly, bypassing the resource
                        // layer, so the tests can see whether a sync really reached the file; a
                        // missing file is answered with none.
                        File file = new File(WorkContext.getCurrent().getPath(), parts[1]);
                        answer(file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "none");
                        break;
                    case "messages":
                        answer(BaseMessagePoolImpl.getInstance().getMessages().toString());
                        break;
                    case "calibration":
                        // The calibration node is changed inside Configurations.update with a
                        // worker bound to ResourceSyncConfig; the anonymous worker reads parts,
                        // which is why parts is final.
                        Configurations.update(new WorkerAdaptor(ResourceSyncConfig.class) {
                            @Override
                            public void run() {
                                ResourceSyncConfig.getInstance().setCalibrationNode(parts[1]);
                            }
                        });
                        answer("set");
                        break;
                    case "repo":
                        answer(ResourceModuleContext.getCurrentRepo().getRepoName());
                        break;
                    case "lock":
                        // Only the latest lock is remembered: a second lock overwrites held, and
                        // unlock before any lock throws a NullPointerException that comes back as
                        // an error line.
                        held = ResourceModuleContext.getLockFactory().getWriteLock(parts[1]);
                        held.lock();
                        answer("locked");
                        break;
                    case "unlock":
                        held.release();
                        answer("unlocked");
                        break;
                    case "lockLater":
                        // The lock is taken on a separate thread so the loop keeps answering. That
                        // thread releases the lock as soon as it gets it and records the outcome
                        // in waited.
                        final ClusterFileLock later = ResourceModuleContext.getLockFactory().getWriteLock(parts[1]);
                        new Thread(() -> {
                            try {
                                later.lock();
                                waited = "locked";
                                later.release();
                            } catch (Exception e) {
                                waited = "error " + e;
                            }
                        }).start();
                        answer("started");
                        break;
                    case "waited":
                        answer(waited);
                        break;
                    default:
                        answer("unknown " + parts[0]);
                }
            } catch (Throwable e) {
                answer("error " + e);
            }
        }
        root.stop();
        answer("stopped");
        // System.exit ends the JVM even if threads started by the modules are still running.
        System.exit(0);
    }

    private static void answer(String text) {
        // The flush after each line lets the driver reading the pipe see the answer at once, not
        // only after a buffer fills.
        System.out.println(">> " + text);
        System.out.flush();
    }
}
