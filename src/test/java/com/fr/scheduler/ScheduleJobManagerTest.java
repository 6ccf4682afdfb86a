/*
 * Drives the scheduler module through ScheduleJobManager on one module tree, started once for the
 * class. Each test schedules one-shot CountingJob runs with add(). A run counts down the latch
 * kept in RUNS under its name, and the tests wait on those latches to see when and whether jobs
 * fire. A listener for the test group reports each executed job to HEARD. Some tests stop and
 * restart the tree and must leave it started.
 */
package com.fr.scheduler;

import com.fr.module.TestWebApp;
import com.fr.module.Module;
import com.fr.scheduler.job.FineScheduleJob;
import com.fr.third.v2.org.quartz.JobExecutionContext;
import com.fr.third.v2.org.quartz.JobExecutionException;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.TriggerBuilder;
import com.fr.third.v2.org.quartz.listeners.JobListenerSupport;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs of the scheduler that the program's scheduler module starts on its database, in a
 * workspace in a temp folder.
 */
public class ScheduleJobManagerTest {

    private static final String GROUP = "test";
    /**
     * Maps each job name to the latch its run counts down. add() stores the latch before
     * scheduling, since execute looks it up and would throw on a missing name.
     */
    private static final Map<String, CountDownLatch> RUNS = new ConcurrentHashMap<String, CountDownLatch>();
    /**
     * Holds name=data for each executed job of the group, from any test.
     */
    private static final BlockingQueue<String> HEARD = new LinkedBlockingQueue<String>();
    /**
     * Holds jobs whose names start with busy for up to 10 s; once counted down, it never blocks
     * again.
     */
    private static final CountDownLatch BUSY = new CountDownLatch(1);

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Module root;

    public static class CountingJob extends FineScheduleJob {
        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException {
            String name = context.getJobDetail().getKey().getName();
            RUNS.get(name).countDown();
            try {
                // a busy job keeps running until the test lets it go
                BUSY.await(name.startsWith("busy") ? 10 : 0, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new JobExecutionException(e);
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        final File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        root = TestWebApp.start("com/fr/scheduler/scheduler-modules.xml", webapp);
        ScheduleJobManager.getInstance().registerJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "test";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
                // The merged data map holds the entry given to addJob, so the job named once
                // yields once=once-data.
                HEARD.add(context.getJobDetail().getKey().getName() + "=" + context.getMergedJobDataMap().get("data"));
            }
        }, context -> GROUP.equals(context.getJobDetail().getKey().getGroup()));
    }

    @AfterClass
    public static void stop() {
        root.stop();
    }

    /**
     * Schedules the named job in the test group to fire once, delayMillis from now, with data
     * name-data, and returns its run latch.
     */
    private static CountDownLatch add(String name, long delayMillis) throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        RUNS.put(name, latch);
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(name, GROUP)
                .startAt(new Date(System.currentTimeMillis() + delayMillis)).build();
        ScheduleJobManager.getInstance().addJob(name, GROUP, "a test job", CountingJob.class, trigger,
                Collections.<String, Object>singletonMap("data", name + "-data"));
        return latch;
    }

    @Test
    public void jobRunsOnItsTriggerAndItsListenerHearsIt() throws Exception {
        CountDownLatch run = add("once", 2000);
        // The trigger is 2 s away, so there must be no run in the first second.
        assertFalse(run.await(1000, TimeUnit.MILLISECONDS));
        assertTrue(run.await(10, TimeUnit.SECONDS));
        String heard;
        do {
            // jobs of the other tests are heard too
            heard = HEARD.poll(5, TimeUnit.SECONDS);
        } while (heard != null && !heard.startsWith("once="));
        // A 5-second poll that returns null ends the loop, and this check then fails.
        assertEquals("once=once-data", heard);
    }

    @Test
    public void jobSurvivesARestartOfTheModules() throws Exception {
        CountDownLatch run = add("persisted", 3000);
        // The modules are stopped and restarted before the 3-second trigger is due. The job must
        // still exist and run, and RUNS, being static, keeps its latch.
        root.stop();
        root.start();
        assertTrue(ScheduleJobManager.getInstance().checkJobIsExist("persisted", GROUP));
        assertTrue(run.await(15, TimeUnit.SECONDS));
    }

    @Test
    public void pausedJobWaitsForResumeAndRemovedJobIsGone() throws Exception {
        ScheduleJobManager manager = ScheduleJobManager.getInstance();
        CountDownLatch run = add("paused", 1000);
        manager.pauseJob("paused", GROUP);
        // The 1000 ms start passes while the job is paused, so there is no run; after resume it
        // must run.
        assertFalse(run.await(2500, TimeUnit.MILLISECONDS));
        manager.resumeJob("paused", GROUP);
        assertTrue(run.await(10, TimeUnit.SECONDS));

        // This job is 60 s away, so it cannot fire before its removal.
        add("removed", 60000);
        assertTrue(manager.checkJobIsExist("removed", GROUP));
        assertTrue(manager.getJobNextFireTime("removed", GROUP) != null);
        manager.removeJob("removed", GROUP);
        assertFalse(manager.checkJobIsExist("removed", GROUP));
        assertNull(manager.getJobNextFireTime("removed", GROUP));
    }

    @Test
    public void eachOfTwoRunningJobsIsExecuting() throws Exception {
        CountDownLatch first = add("busy1", 0);
        CountDownLatch second = add("busy2", 0);
        try {
            assertTrue(first.await(10, TimeUnit.SECONDS) && second.await(10, TimeUnit.SECONDS));
            // Both jobs are waiting in BUSY.await, so both are executing now.
            assertTrue(ScheduleJobManager.getInstance().checkJobIsExecuting("busy1"));
            assertTrue(ScheduleJobManager.getInstance().checkJobIsExecuting("busy2"));
            // No job is named busy, and a prefix of a job name does not match.
            assertFalse(ScheduleJobManager.getInstance().checkJobIsExecuting("busy"));
        } finally {
            // Released in finally so the two jobs end even if a check fails.
            BUSY.countDown();
        }
    }

    @Test
    public void jobsAddedBeforeTheSchedulerStartsWaitForIt() throws Exception {
        root.stop();
        // Nine jobs are added while the modules are stopped. The finally block restarts the
        // modules so later tests find a started tree.
        CountDownLatch[] runs = new CountDownLatch[9];
        try {
            for (int i = 0; i < runs.length; i++) {
                runs[i] = add("queued" + i, 500);
            }
        } finally {
            root.start();
        }
        for (CountDownLatch run : runs) {
            // Each queued job must run within 10 s after the restart.
            assertTrue(run.await(10, TimeUnit.SECONDS));
        }
    }
}
