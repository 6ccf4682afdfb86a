package com.fr.scheduler.listener;

import com.fr.third.v2.org.quartz.JobExecutionContext;

/**
 * Chooses the job events a registered job listener hears.
 */
public interface ScheduleJobListenerFilter {

    boolean accept(JobExecutionContext context);
}
