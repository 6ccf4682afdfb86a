/*
 * Hears Quartz scheduler events by overriding four of the no-op methods of
 * SchedulerListenerSupport, and writes them to the program log. Scheduling and deletion go to
 * debug, errors go to error with their cause, and shutdown goes to info.
 */
package com.fr.scheduler.listener;

import com.fr.log.FineLoggerFactory;
import com.fr.third.v2.org.quartz.JobKey;
import com.fr.third.v2.org.quartz.SchedulerException;
import com.fr.third.v2.org.quartz.Trigger;
import com.fr.third.v2.org.quartz.listeners.SchedulerListenerSupport;

/**
 * Logs what happens to the scheduler and its jobs.
 */
public class FineSchedulerListener extends SchedulerListenerSupport {

    @Override
    public void jobScheduled(Trigger trigger) {
        // Logs both keys, since one job can be scheduled by several triggers.
        FineLoggerFactory.getLogger().debug("Schedule job {} scheduled by trigger {}", trigger.getJobKey(), trigger.getKey());
    }

    @Override
    public void jobDeleted(JobKey jobKey) {
        FineLoggerFactory.getLogger().debug("Schedule job {} deleted", jobKey);
    }

    @Override
    public void schedulerError(String msg, SchedulerException cause) {
        FineLoggerFactory.getLogger().error(msg, cause);
    }

    @Override
    public void schedulerShutdown() {
        FineLoggerFactory.getLogger().info("Scheduler has been shut down.");
    }
}
